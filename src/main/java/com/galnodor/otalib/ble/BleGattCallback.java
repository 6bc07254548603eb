/*
 * Runs a firmware upgrade over BLE as the GATT callback, for two device families told apart by
 * their service and characteristic UUIDs. Connecting starts service discovery under a five second
 * timer, then an MTU request of 512 and notification enabling, after which the listener learns
 * whether the device is ready. SLB devices exchange framed opcode messages: data is cut into
 * MTU-sized segments queued in mHex, and the next segment is written only after the previous write
 * is confirmed, while the device's offset replies pick the next chunk of the image. SBH devices
 * get partition and block command lists from the firmware file; FF03 notifications are kept as hex
 * text and, with the static partition, block and command indexes, decide what each FF02 or FF04
 * write confirmation sends next. Progress, status text, numeric error codes and completion go to
 * the BleGattCallbackImpl listener.
 */
package com.galnodor.otalib.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.galnodor.otalib.PhyCore;
import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FileType;
import com.galnodor.otalib.bean.FirmWareFile;
import com.galnodor.otalib.bean.Partition;
import com.galnodor.otalib.utils.AESTool;
import com.galnodor.otalib.utils.HexString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @description: ble 通信，蓝牙数据收发
 */
@SuppressLint("MissingPermission")
public class BleGattCallback extends BluetoothGattCallback {
    private final static String TAG = BleGattCallback.class.getSimpleName();

    /**
     * Must be an Activity: initCountDownTimer casts it to post the timer's construction to the UI
     * thread.
     */
    private final Context mContext;
    /**
     * Set in onServicesDiscovered and null when none of the known services is found. Only DEV_SLB
     * takes the SLB handlers; every other value, null included, goes to the SBH handlers.
     */
    private DeviceType mDeviceType; // Type of Dev_Current device
    private FirmWareFile mFirmWareFile; // Firmware path object
    private FileType mFileType; // Firmware type
    /**
     * Listener for every status, progress and failure report; the timer's onTick dereferences it,
     * so set it before a connection starts.
     */
    private BleGattCallbackImpl bleGattCallback;

    /**
     * SLB image; upgrade offsets, the length sent in the upgrade request, the CRC and the progress
     * percentage are all taken from it.
     */
    private byte[] mBinData;    // ota bin

    /**
     * Hex text of the last written value and of the last notified value. The SBH write handler
     * branches on receiveData, so a write confirmation reacts to whichever notification arrived
     * most recently.
     */
    private String writeData, receiveData;
    /**
     * Set by every FF03 notification and cleared after each FF02 write confirmation, so a 0081,
     * 0084 or 0089 reply triggers one follow-up write.
     */
    private boolean isResponse;

    /**
     * Discovery timeout in milliseconds; onTick fires each INTERVAL_TIME, giving a countdown of
     * about five reports.
     */
    private final long TOTAL_TIME = 5000;
    private final long INTERVAL_TIME = 1000;
    private CountDownTimer discoveryServiceCountDownTimer;
    /**
     * Remembered on connect so the timeout can name the device in its 2005 failure.
     */
    private BluetoothDevice currentDevice;

    //-----------------SBH----------------//
    //The size of the current time that has been completed [Byte]
    private float finishSize;
    //Total length of bin file read [Byte]
    private float totalSize;
    //A list to hold trailer
    private static List<String> cmdList;

    /**
     * These are static and therefore shared by every instance. initData resets the position
     * fields, the error ids and the block retry count.
     */
    private static int errorPartitionId = -1;
    /**
     * Together with errorPartitionId, marks the block being re-sent by retry so its bytes are not
     * counted twice toward progress.
     */
    private static int errorBlockId = -1;
    private static int partitionIndex = 0;
    private static int blockIndex = 0;
    private static int cmdIndex = 0;
    private static long flashAddress = 0;
    /**
     * Number of re-sends allowed for one block before retry reports failure 1005.
     */
    private static int retryTimes = 3;
    private static int cmdErrorTimes = 0;
    /**
     * Counts re-sends of the current block; reset to zero when the device accepts a block with
     * 0087.
     */
    private static int blockErrorTimes = 0;
    /**
     * Session value used in the SBH security exchange: sent in plain form after 71 or 8B and used
     * as the inner AES key when answering 72 or 8C.
     */
    private String randomStr;
    /**
     * The 32 hex characters that follow the 71 or 8B prefix of a 34-character notification;
     * decrypted later with password for comparison.
     */
    private String firmwareData;
    private String password;

    //-----------------SLB----------------//
    private final static int MESSAGE_HEADER_SIZE = 4;
    /**
     * Queue of hex strings, one per SLB segment; the head is the packet in flight and is removed
     * when a write confirmation echoes it.
     */
    private final List<String> mHex = new ArrayList<>();
    /**
     * True when no SLB write is outstanding. sendSlbCmd and sendSlbData refuse to send while it is
     * false; it becomes true again on a matching write confirmation, on disconnect and on upgrade
     * success.
     */
    private boolean isWriteOver = true;
    /**
     * Four-bit rolling counter stamped into byte 0 of every SLB segment; it runs 0 to 15 and
     * wraps.
     */
    private int messageNumber;
    /**
     * Number of payload-sized segments sent per data chunk, taken from the upgrade reply as its
     * low nibble plus one, so 1 to 16.
     */
    private int mPacketSize;


    public BleGattCallback(Context context) {
        this.mContext = context;
        // The timer exists only after the posted runnable runs on the UI thread.
        initCountDownTimer();
    }

    public void setBinData(byte[] data) {
        mBinData = data;
        // Logs the length, so a null array throws here.
        Log.d(TAG, "mBinData: " + data.length);
    }

    public void setRandomStr(String randomStr) {
        this.randomStr = randomStr;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBleGattCallback(BleGattCallbackImpl bleGattCallback) {
        this.bleGattCallback = bleGattCallback;
    }

    /**
     * Also resets the shared SBH position state, so call it before each SBH upgrade and after the
     * listener and type are known.
     */
    public void setFirmWareFile(FirmWareFile firmWareFile, FileType fileType) {
        mFirmWareFile = firmWareFile;
        mFileType = fileType;
        totalSize = firmWareFile.getLength(); // 获取总数据长度
        // totalSize above is the denominator of SBH progress; a zero length would make the
        // percentage meaningless.
        initData(); // 初始化数据
    }

    /**
     * Clears cmdList, so an FF04 confirmation must not arrive before a block has been loaded by
     * 0084, 0087 or retry.
     */
    private void initData() {
        partitionIndex = 0;
        blockIndex = 0;
        cmdIndex = 0;
        flashAddress = 0;
        errorPartitionId = -1;
        errorBlockId = -1;
        blockErrorTimes = 0;
        cmdList = null;
        finishSize = 0;
    }

    private void initCountDownTimer() {
        ((Activity) mContext).runOnUiThread(() -> {
            discoveryServiceCountDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Whole seconds left, rounded down: 3990 ms left reports 3.
                    long time = millisUntilFinished / 1000;
                    bleGattCallback.onStatus("discoveryService " + time + " s");
                }

                @Override
                public void onFinish() {
                    // Without a recorded device, the timeout goes to the special-exception path
                    // with the same code.
                    if (currentDevice != null) {
                        bleGattCallback.onFailed(new BasePhyDevice(currentDevice.getName(), currentDevice.getAddress(), String.valueOf(2005)));
                    } else  bleGattCallback.onSpecialExceptionHandling(2005);
                }
            };});
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Discovery starts before the timer; onServicesDiscovered cancels it, otherwise onFinish
        // reports 2005 after five seconds.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            bleGattCallback.onConnectionStateChange(true, status, newState);
            gatt.discoverServices();
            bleGattCallback.onStatus("discoverServices");
            currentDevice = gatt.getDevice();
            discoveryServiceCountDownTimer.start();
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // A disconnect drops any queued SLB segments and unblocks sending, and closes the
            // gatt, so a new connection needs a fresh BluetoothGatt. States other than connected
            // and disconnected are ignored.
            isWriteOver = true;
            mHex.clear();
            gatt.close();
            bleGattCallback.onConnectionStateChange(false, status, newState);
        }
    }

    /**
     * 发现服务回调
     *
     * @param gatt   gatt
     * @param status status
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Cancelled first, so even a failed discovery does not also raise the timeout error.
        discoveryServiceCountDownTimer.cancel();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "onServicesDiscovered: " + gatt.getServices().size() + " services");
            // The type decides every later branch between SLB and SBH handling.
            mDeviceType = getDeviceType(gatt.getServices());    // getting the current device type
            bleGattCallback.onDeviceType(mDeviceType);
            // SLB counters restart for each connection so segment numbering begins at 0.
            messageNumber = 0;
            mPacketSize = 0;

            bleGattCallback.onStatus("requestMtu");
            // 512 is only a request; the granted value arrives in onMtuChanged.
            gatt.requestMtu(512);
        } else gatt.disconnect();
    }

    /**
     * 请求MTU的回调
     *
     * @param gatt gatt
     * @param mtu  the MTU number now(MTU 变化 时触发)
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        bleGattCallback.onStatus("Enable notify...");
        // On failure the listener gets 23, the default ATT MTU. Segment sizes here come from
        // PhyCore.MTU_SIZE, not from this argument.
        bleGattCallback.onMtuChanged(status == BluetoothGatt.GATT_SUCCESS ? mtu : 23);
        // The result is only logged; readiness is reported when the descriptor write completes in
        // onDescriptorWrite.
        boolean enableNotify = BleHelper.enableNotify(gatt, mDeviceType); // 使能通知
        Log.e(TAG, "enableNotify: " + enableNotify);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // 0x2902 is the Client Characteristic Configuration descriptor written to enable
        // notifications. Failing to write it disconnects; writes to any other descriptor report
        // not ready without disconnecting.
        if ("00002902-0000-1000-8000-00805F9B34FB".equalsIgnoreCase(descriptor.getUuid().toString())) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bleGattCallback.onDeviceReady(true);
            } else {
                bleGattCallback.onDeviceReady(false);
                gatt.disconnect();
            }
        } else {
            Log.d(TAG, "onDescriptorWrite: onReady Failed");
            bleGattCallback.onDeviceReady(false);
        }
    }

    /**
     * 设置数据回调
     *
     * @param gatt           gatt
     * @param characteristic characteristic
     * @param status         status
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Kept as hex text so the SLB path can compare it with the queued segment strings in mHex.
        writeData = HexString.parseStringHex(characteristic.getValue());
        Log.i(TAG, "writeData：" + writeData);
        if (mDeviceType == DeviceType.DEV_SLB) {
            handleSlbWrite(gatt, characteristic);
        } else {
            handleSbhWrite(gatt, characteristic);
        }
    }

    /**
     * 读取的数据
     *
     * @param gatt           gatt
     * @param characteristic characteristic
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Stored before dispatch because both handlers, and later SBH write confirmations, read
        // receiveData.
        receiveData = HexString.parseStringHex(characteristic.getValue());
        Log.e(TAG, "receiveData：" + receiveData);
        if (mDeviceType == DeviceType.DEV_SLB) {
            handleSlbChanged(gatt, characteristic);
        } else {
            handleSbhChanged(gatt, characteristic);
        }
    }

    /**
     * Byte 1 of an SLB message is the opcode, matching the header generateSlbData builds. Replies
     * shorter than two bytes and unknown opcodes are ignored.
     */
    private void handleSlbChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (data == null || data.length < 2) return;
        switch (data[1]) {
            case 0x21:
                handleDeviceVersion(gatt, data);
                break; // 获取设备版本
            case 0x23:
                handleUpgradeRequest(gatt, data);
                break;// 发送升级请求
            case 0x24:
                handlerOtasSegm(gatt, data);
                break; // 分段&压缩
            case 0x26: {
                byte[] param = BleHelper.getMessageData(data);
                // A first parameter byte of 1 means the device accepted the image: disconnect,
                // report success and reset the send queue; any other answer reports failure 1009.
                if (param.length > 0 && 0x01 == param[0]) {
                    gatt.disconnect();
                    bleGattCallback.onSlbUpgradeSuccess();
                    mHex.clear();
                    isWriteOver = true;
                } else
                    bleGattCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), String.valueOf(1009)));
                break;
            }
            default:
                break;
        }
    }

    /**
     * The device asks for data from an offset carried in parameter bytes 1 to 4; parameter byte 0
     * is not used. An offset inside the image queues the next chunk starting there, an offset at
     * or past the end sends the completion command, and short messages or negative offsets are
     * dropped.
     */
    private void handlerOtasSegm(BluetoothGatt gatt, byte[] data) {
        // Data Response - Start
        byte[] para = BleHelper.getMessageData(data);
        if (para.length < 5) {
            Log.e(TAG, "handlerOtasSegm: invalid message length " + para.length);
            return;
        }

        int offset = BleHelper.bytesToInt(Arrays.copyOfRange(para, 1, 5));
        if (offset < 0) {
            Log.e(TAG, "handlerOtasSegm: invalid offset " + offset);
            return;
        }

        if (offset < mBinData.length) {
            // Payload per segment is the MTU minus 3 ATT header bytes minus the 4-byte message
            // header; with an MTU of 247 that is 240 bytes, and with mPacketSize 4 each chunk is
            // 960 bytes.
            final int payLoad = PhyCore.MTU_SIZE - 3 - MESSAGE_HEADER_SIZE;
            // generate data
            /* send data*/
            generateSlbData(0x2f, getBinsData(offset, payLoad * mPacketSize));
            sendOtaSegmentedData(gatt);
        } else {
            sendOtaComplete(gatt);
        }

        // Percentage of the image already taken by the device: offset 5000 of a 20000-byte image
        // reports 25.
        int progress = offset * 100 / mBinData.length;
        bleGattCallback.onProgress(progress);
    }

    /**
     * 发送 Slb 获取版本指令
     *
     * @param mGatt
     */
    public void sendGetDeviceVersionCmd(BluetoothGatt mGatt) {
        // Opcode 0x20 with one parameter byte 0; generateSlbData also queues the segment in mHex,
        // which the write confirmation then removes.
        byte[] data = generateSlbData(0x20, new byte[]{0x00});
        String cmd = HexString.parseStringHex(data);
        sendSlbCmd(mGatt, cmd, mDeviceType);
        bleGattCallback.onStatus("Get device version");
    }

    /**
     * Slb 处理设备版本
     *
     * @param gatt
     * @param data
     */
    private void handleDeviceVersion(BluetoothGatt gatt, byte[] data) {
        byte[] param = BleHelper.getMessageData(data);
        if (param.length < 4) {
            Log.e(TAG, "handleDeviceVersion: invalid message length " + param.length);
            return;
        }
        // Version bytes are parameter bytes 1 to 3 plus a zero fourth byte; parameter byte 0 is
        // skipped.
        String versionStr = BleHelper.getVersionCode(new byte[]{param[1], param[2], param[3], 0x00});
        int version = BleHelper.versionStringToCode(versionStr);
        Log.i(TAG, "Device firmware version: " + String.format("%d", version));
        bleGattCallback.onStatus("Device version：" + version);

        // Any valid version reply moves straight to the upgrade request; the version is only
        // logged and reported, never compared.
        sendUpgradeRequestCmd(gatt);
    }

    /**
     * 处理 Slb 升级请求响应
     *
     * @param gatt
     */
    private void handleUpgradeRequest(BluetoothGatt gatt, byte[] data) {
        // Reply layout: byte 0 is the accept flag and must be 1, bytes 1 to 4 give the resume
        // offset, byte 5's low nibble gives packets per chunk minus one. Byte 5 of 0x03 gives
        // mPacketSize 4. Short replies, a different flag or an offset outside 0 to the image
        // length report 2003.
        byte[] messageData = BleHelper.getMessageData(data);
        if (messageData.length < 6) {
            bleGattCallback.onSpecialExceptionHandling(2003);
            return;
        }
        int upgradeFlag = messageData[0];
        int offset = BleHelper.bytesToInt(Arrays.copyOfRange(messageData, 1, 5));
        // Assigned before validation, so a rejected reply still changes mPacketSize.
        mPacketSize = (messageData[5] & 0x0f) + 1;
        Log.i(TAG, "onUpgradeRequest: " + String.format("upgradeFlag:%d, last:%08x, packetSize:%d", upgradeFlag, offset, mPacketSize));
        if (upgradeFlag != 0x01 || offset < 0 || offset > mBinData.length) {
            bleGattCallback.onSpecialExceptionHandling(2003);
            return;
        }

        bleGattCallback.onStatus("Start the upgrade");

        final int payLoad = PhyCore.MTU_SIZE - 3 - MESSAGE_HEADER_SIZE;

        //generate data
        generateSlbData(0x2f, getBinsData(offset, payLoad * mPacketSize));
        //send data
        sendOtaSegmentedData(gatt);
    }

    /**
     * Splits data into segments of up to payLoad bytes, each preceded by a 4-byte header: message
     * number, opcode, total segments minus one in the high nibble with the segment index in the
     * low nibble, and payload size. With payLoad 240, 500 bytes become 3 segments of 240, 240 and
     * 20 bytes and a 512-byte message; empty data becomes one segment of size 0.
     */
    private byte[] generateSlbData(int opcode, byte[] data) {
        final int packetData = PhyCore.MTU_SIZE - 3;
        final int payLoad = packetData - MESSAGE_HEADER_SIZE;

        int segments;
        if (data.length > 0)
            segments = (data.length / payLoad) + (((data.length % payLoad) > 0) ? 1 : 0);
        else segments = 1;

        // Segment i starts at i times packetData, and only the last segment can be shorter than a
        // full packet, so the array holds exactly the data plus one header per segment.
        byte[] message = new byte[data.length + segments * MESSAGE_HEADER_SIZE];
        Log.d(TAG, String.format("Total segments : %d, Total data length: %d", segments, message.length));
        for (int segIterator = 0; segIterator < segments; segIterator++) {
            final int actualSize = Math.min((data.length - segIterator * payLoad), payLoad);

            message[segIterator * packetData] = (byte) ((messageNumber & 0x0f) | 0x00);//generate
            message[segIterator * packetData + 1] = (byte) opcode;
            message[segIterator * packetData + 2] = (byte) ((((segments - 1) & 0x0f) << 4) | (segIterator & 0x0f));
            message[segIterator * packetData + 3] = (byte) actualSize;

            if (data.length > 0) {
                System.arraycopy(data, (segIterator * payLoad), message, segIterator * packetData + 4, actualSize);
            }
            // The counter advances per segment, not per message, and wraps from 15 back to 0.
            messageNumber++;
            messageNumber %= 16; //max 15
            //transfer to hex
            String bytesToHex = BleHelper.bytesToHex(message, segIterator * packetData, packetData, false);
            Log.d(TAG, String.format("Current segments:%d , Content：%s ", segIterator, bytesToHex));
            mHex.add(bytesToHex);
        }
        return message;
    }

    /**
     * Writes only the queue head; handleSlbWrite sends the following segment when this one is
     * confirmed, so segments leave one at a time in order.
     */
    private void sendOtaSegmentedData(BluetoothGatt gatt) {
        if (mHex.size() > 0)
            sendSlbData(gatt, mHex.get(0), mDeviceType);
    }

    /**
     * Same as sendOtaSegmentedData but through the command path that requests a write response.
     */
    private void sendOtaSegmentedCmd(BluetoothGatt gatt) {
        if (mHex.size() > 0)
            sendSlbCmd(gatt, mHex.get(0), mDeviceType);
    }

    /**
     * Opcode 0x25 with parameter 1 tells the device the whole image has been sent; the reply
     * arrives as opcode 0x26.
     */
    private void sendOtaComplete(BluetoothGatt gatt) {
        byte[] data = generateSlbData(0x25, new byte[]{0x01});
        String cmd = HexString.parseStringHex(data);
        sendSlbCmd(gatt, cmd, mDeviceType);
    }

    /**
     * Opcode 0x22 with a 12-byte parameter: byte 0 is 0, bytes 1 to 4 a start offset of 0, bytes 5
     * to 8 the image length, bytes 9 and 10 the first two bytes of the CRC16 seeded with 0xFFFF,
     * byte 11 zero. An empty image sends nothing.
     */
    private void sendUpgradeRequestCmd(BluetoothGatt gatt) {
        if (mBinData.length <= 0) return;
        //calculate CRC16
        int crc16 = BleHelper.calculateCRC16(65535, mBinData);
        byte[] param = new byte[12];
        param[0] = 0x00;
        System.arraycopy(BleHelper.intToBytes(0x00000000), 0, param, 1, 4);
        System.arraycopy(BleHelper.intToBytes(mBinData.length), 0, param, 5, 4);
        System.arraycopy(BleHelper.intToBytes(crc16), 0, param, 9, 2);
        param[11] = 0; //MMS

        byte[] data = generateSlbData(0x22, param);
        String cmd = HexString.parseStringHex(data);
        sendSlbCmd(gatt, cmd, mDeviceType);
        bleGattCallback.onStatus("Send an upgrade request");
    }

    /**
     * Clamps the chunk to the image end: for a 1000-byte image, offset 900 and size 960 give the
     * 100 bytes from 900 to 999.
     */
    private byte[] getBinsData(int offs, int size) {
        final int rema = mBinData.length - offs;
        return Arrays.copyOfRange(mBinData, offs, offs + Math.min(rema, size));
    }

    /**
     * Handles notifications from FF03 only. 0087 accepts a block, 0085 a partition, 0083 ends hex
     * and resource uploads, 6887 asks for the block again, 0081, 0084 and 0089 wait for the next
     * FF02 write confirmation, and 34-character replies belong to the security exchange.
     */
    private void handleSbhChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString().toUpperCase();
        if (uuid.equals("5833FF03-9B8B-5191-6142-22A4536EF123")) {
            isResponse = true;
            Log.e(TAG, receiveData);

            if ("0087".equals(receiveData)) {
                if (blockErrorTimes > 0)
                    blockErrorTimes = 0;

                // Moves to the next block and sends its first command; FF04 confirmations send the
                // rest. After the partition's last block nothing is sent here.
                blockIndex++;
                cmdIndex = 0;

                if (blockIndex < mFirmWareFile.getList().get(partitionIndex).getBlocks().size()) {
                    cmdList = mFirmWareFile.getList().get(partitionIndex).getBlocks().get(blockIndex);
                    sendData(gatt, cmdList.get(cmdIndex), mDeviceType);
                }

            } else if ("0085".equals(receiveData)) {

                // For hex files the flash address grows by the previous partition's length plus 8,
                // or plus 4 for files ending in hexe16, unless that partition's address lies in
                // 285212672..285736959 (0x11000000..0x1107FFFF). A 4096-byte partition from
                // address 0 moves a plain hex upload to 4104.
                partitionIndex++;
                blockIndex = 0;

                if (partitionIndex < mFirmWareFile.getList().size()) {
                    if (mFileType == FileType.FILE_HEX || mFileType == FileType.FILE_HEX_SECURITY) {
                        Partition prePartition = mFirmWareFile.getList().get(partitionIndex - 1);
                        if (!(285212672 <= Long.parseLong(prePartition.getAddress(), 16) && Long.parseLong(prePartition.getAddress(), 16) <= 285736959)) {
                            if (mFirmWareFile.getPath().endsWith("hexe16")) {
                                flashAddress = flashAddress + prePartition.getPartitionLength() + 4;
                            } else {
                                flashAddress = flashAddress + prePartition.getPartitionLength() + 8;
                            }
                        }
                    }
                    sendPartition(gatt, mFirmWareFile, partitionIndex, flashAddress);
                }
            } else if ("0083".equals(receiveData)) {
                if (mFileType == FileType.FILE_HEX || mFileType == FileType.FILE_HEX_SECURITY || mFileType == FileType.FILE_RES) {
                    bleGattCallback.onFinish(gatt);
                }
            } else if ("6887".equals(receiveData)) {
                Log.d(TAG, "handleSbhChanged: 6887");
                // retry re-sends the current block or, once its re-sends are used up, reports
                // 1005.
                retry(gatt);
            } else if ("0081".equals(receiveData) || "0084".equals(receiveData) || "0089".equals(receiveData)) {
                Log.d(TAG, "handleSbhChanged: 0081 || 0084 || 0089 result: " + receiveData);
            } else {
                //加密
                if (receiveData.length() == 34 && receiveData.startsWith("71")) {
                    firmwareData = receiveData.substring(2);
                } else if (!(receiveData.length() == 34 && receiveData.startsWith("72")) && !(receiveData.length() == 34 && receiveData.startsWith("73")) && !(receiveData.length() == 34 && receiveData.startsWith("8B")) && !(receiveData.length() == 34 && receiveData.startsWith("8C")) && !(receiveData.length() == 34 && receiveData.startsWith("8D"))) {
                    Log.d(TAG, "error:" + receiveData);
                    bleGattCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), String.valueOf(1005)));
                }
            }
        }
    }

    // 分包
    private void handleSlbWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Confirmations that do not echo the queue head are ignored. A confirmed 0x2f data segment
        // continues through the data path; any other opcode continues through the command path.
        byte[] value = characteristic.getValue();
        if (mHex.size() > 0 && mHex.get(0).equals(writeData)) {
            isWriteOver = true;
            mHex.remove(0);
            if (value.length >= 2 && value[1] == 0x2f) {
                sendOtaSegmentedData(gatt);
            } else {
                sendOtaSegmentedCmd(gatt);
            }
        }
    }

    /**
     * FF02 confirmations continue the control exchange based on the last notification; FF04
     * confirmations stream the commands of the current block one after another.
     */
    private void handleSbhWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString().toUpperCase();
        Log.d(TAG, "handleSbhWrite: " + uuid);
        switch (uuid) {
            case "5833FF02-9B8B-5191-6142-22A4536EF123":
                if ("0081".equals(receiveData) && isResponse) {
                    //进行中
                    if (mFileType == FileType.FILE_HEX || mFileType == FileType.FILE_HEX_SECURITY) {
                        sendPartition(gatt, mFirmWareFile, partitionIndex, flashAddress);
                        blockIndex = 0;
                    } else if (mFileType == FileType.FILE_RES) {
                        sendResource(gatt, mFirmWareFile);
                    }

                } else if ("0084".equals(receiveData) && isResponse) {
                    // trailer
                    cmdIndex = 0;
                    // 0084 loads the current block and sends its first command; the rest follow on
                    // FF04 confirmations.
                    cmdList = mFirmWareFile.getList().get(partitionIndex).getBlocks().get(blockIndex);
                    sendData(gatt, cmdList.get(cmdIndex), mDeviceType);
                } else if ("0089".equals(receiveData) && isResponse) {
                    sendPartition(gatt, mFirmWareFile, partitionIndex, flashAddress);
                    blockIndex = 0;
                }
                // Security exchange: 71 stores the data and answers 06 with randomStr. 72 decrypts
                // the stored data with password and, if it equals the new payload, answers 07 with
                // that text encrypted by randomStr and then by password. 8B and 8C repeat this
                // pattern with 07 and 08, and 8D tells the listener the secure phase may start.
                if (receiveData != null && (receiveData.length() == 34) && receiveData.startsWith("71")) {
                    firmwareData = receiveData.substring(2);
                    sendCmd(gatt, "06" + randomStr, mDeviceType, true);
                } else if (receiveData != null && (receiveData.length() == 34) && receiveData.startsWith("72")) {
                    //解密
                    String firmwareStr = AESTool.decrypt(firmwareData, password);
                    Log.e(TAG, "onCharacteristicWrite: " + firmwareStr + " :" + receiveData.substring(2));
                    if (receiveData.substring(2).equals(firmwareStr)) {
                        String encString = AESTool.encrypt(firmwareStr, randomStr);
                        String secondEncStr = AESTool.encrypt(encString, password);

                        sendCmd(gatt, "07" + secondEncStr, mDeviceType, true);
                    } else {
                        Log.e(TAG, "responseSecurity: AES encryption verification failed");
                    }

                } else if (receiveData != null && (receiveData.length() == 34) && receiveData.startsWith("73")) {
                    // Setting receiveData to 0102 makes the confirmation of this write take the
                    // 0102 branch below and disconnect.
                    sendCmd(gatt, "0102", mDeviceType, true);
                    receiveData = "0102";
                } else if (receiveData != null && (receiveData.length() == 34) && receiveData.startsWith("8B")) {
                    firmwareData = receiveData.substring(2);
                    sendCmd(gatt, "07" + randomStr, mDeviceType, true);
                } else if (receiveData != null && (receiveData.length() == 34) && receiveData.startsWith("8C")) {
                    String firmwareStr = AESTool.decrypt(firmwareData, password);
                    if (receiveData.substring(2).equals(firmwareStr)) {
                        String encString = AESTool.encrypt(firmwareStr, randomStr);
                        String secondEncStr = AESTool.encrypt(encString, password);

                        sendCmd(gatt, "08" + secondEncStr, mDeviceType, true);
                    } else {
                        Log.e(TAG, "responseSecurity: AES encryption verification failed");
                    }
                } else if (receiveData != null && (receiveData.length() == 34) && receiveData.startsWith("8D")) {
                    bleGattCallback.onStartSecurityData();
                } else if ("0102".equals(receiveData)) {
                    gatt.disconnect();
                }
                // Cleared after every FF02 write confirmation. The 34-character branches do not
                // check it.
                isResponse = false;
                break;
            // FF04 carries block data commands; each confirmation counts bytes and sends the next
            // command of cmdList until the block ends, after which the device's 0087 or 6887
            // decides what follows.
            case "5833FF04-9B8B-5191-6142-22A4536EF123":
                if (cmdErrorTimes > 0)
                    cmdErrorTimes = 0;

                // Bytes count toward progress unless they belong to the block that retry re-sends,
                // so that block is counted once. Both ids start at -1, so before any retry every
                // write counts.
                if (!(errorPartitionId == partitionIndex && errorBlockId == blockIndex)) {
                    finishSize = finishSize + characteristic.getValue().length;
                    // Percentage of the file's total length written so far: 2500 of 10000 bytes
                    // reports 25.
                    int progress = (int) (finishSize * 100 / totalSize);
                    Log.e(TAG, "progress: " + progress + "%");
                    bleGattCallback.onProgress(progress);
                }
                //单条指令批量下发
                cmdIndex++;
                if (cmdIndex < cmdList.size())
                    sendData(gatt, cmdList.get(cmdIndex), mDeviceType);
                break;
        }
    }

    /**
     * The flashAddress parameter shadows the static field: partitions whose own address lies in
     * the fixed range use that address, and resource files force both the parameter and the static
     * field to 0. A failed write reports 1003.
     */
    private void sendPartition(BluetoothGatt gatt, FirmWareFile firmWareFile, int partitionIndex, long flashAddress) {
        Partition partition = firmWareFile.getList().get(partitionIndex);
        if ((285212672 <= Long.parseLong(partition.getAddress(), 16))
                && (Long.parseLong(partition.getAddress(), 16) <= 285736959)) {
            flashAddress = Long.parseLong(partition.getAddress(), 16);
        }
        if (mFileType == FileType.FILE_RES) {
            flashAddress = 0;
            BleGattCallback.flashAddress = 0;
        }
        int checkSum = BleHelper.getPartitionCheckSum(partition);
        String cmd = BleHelper.makePartitionCmd(partitionIndex, flashAddress, partition.getAddress(), partition.getPartitionLength(), checkSum);

        // For hexe16 files the checksum is replaced by the last 8 hex characters of the final
        // entry of the final block; when that entry is shorter than 8, the entry before it is
        // joined in front so the tail spans both.
        if (firmWareFile.getPath().endsWith("hexe16")) {
            List<List<String>> blocks = partition.getBlocks();
            List<String> lastBlock = blocks.get(blocks.size() - 1);
            String lastData = lastBlock.get(lastBlock.size() - 1);
            if (lastData.length() < 8) {
                lastData = lastBlock.get(lastBlock.size() - 2) + lastData;
            }
            String micCode = lastData.substring(lastData.length() - 8, lastData.length());
            cmd = BleHelper.makePartitionCmd(partitionIndex, flashAddress, partition.getAddress(), partition.getPartitionLength(), micCode);
        }

        boolean success = sendCmd(gatt, cmd, mDeviceType, true);
        if (!success) {
            bleGattCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), String.valueOf(1003)));
        }
    }

    private void sendResource(BluetoothGatt gatt, FirmWareFile firmWareFile) {
        // The resource file is announced with a single command; a failed write reports 1003.
        String cmd = BleHelper.makeResourceCmd(firmWareFile);
        boolean success = sendCmd(gatt, cmd, mDeviceType, true);
        if (!success) {
            bleGattCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), String.valueOf(1003)));
        }
    }

    /**
     * Re-sends the current block from its first command and marks it so its bytes do not count
     * again. With a limit of 3, counts 0, 1 and 2 re-send, and a fourth 6887 without an
     * intervening 0087 reports 1005.
     */
    private void retry(BluetoothGatt gatt) {
        //重发
        Log.d(TAG, "retry block:");
        //记录错误包序号
        if (blockErrorTimes < retryTimes) {
            errorBlockId = blockIndex;
            errorPartitionId = partitionIndex;
            cmdIndex = 0;
            cmdList = mFirmWareFile.getList().get(partitionIndex).getBlocks().get(blockIndex);
            sendData(gatt, cmdList.get(cmdIndex), mDeviceType);
            blockErrorTimes++;
        } else {
            bleGattCallback.onFailed(new BasePhyDevice(gatt.getDevice().getName(), gatt.getDevice().getAddress(), String.valueOf(1005)));
        }
    }

    /*Get device type*/
    private DeviceType getDeviceType(List<BluetoothGattService> services) {
        DeviceType deviceType = null;
        for (BluetoothGattService service : services) {
            String serviceUUID = service.getUuid().toString().toUpperCase();
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            switch (serviceUUID) {
                case "0000FEB3-0000-1000-8000-00805F9B34FB":
                    deviceType = getDeviceType(0, characteristics);
                    break;
                case "0000FF01-0000-1000-8000-00805F9B34FB":
                    deviceType = getDeviceType(1, characteristics);
                    break;
                case "5833FF01-9B8B-5191-6142-22A4536EF123":
                    deviceType = getDeviceType(2, characteristics);
                    break;
            }
        }
        return deviceType;
    }

    /**
     * Service type 0 needs FED5, FED8 and FED7 for SLB; type 1 needs FF02 for SBH app mode; type 2
     * needs FF02, FF03 and FF04 for SBH OTA mode, or falls back to app mode with only FF02 and
     * FF03.
     */
    private DeviceType getDeviceType(int type, List<BluetoothGattCharacteristic> characteristics) {
        List<String> characteristicList = new ArrayList<>();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            characteristicList.add(characteristic.getUuid().toString().toUpperCase());
        }
        if (type == 0) {
            if (characteristicList.contains("0000FED5-0000-1000-8000-00805F9B34FB") && characteristicList.contains("0000FED8-0000-1000-8000-00805F9B34FB") && characteristicList.contains("0000FED7-0000-1000-8000-00805F9B34FB")) {
                return DeviceType.DEV_SLB;
            } else return DeviceType.UNKNOWN;
        } else if (type == 1) {
            if (characteristicList.contains("0000FF02-0000-1000-8000-00805F9B34FB"))
                return DeviceType.DEV_SBH_APP;
            else return DeviceType.UNKNOWN;
        } else if (type == 2) {
            if (characteristicList.contains("5833FF02-9B8B-5191-6142-22A4536EF123") && characteristicList.contains("5833FF03-9B8B-5191-6142-22A4536EF123") && characteristicList.contains("5833FF04-9B8B-5191-6142-22A4536EF123")) {
                return DeviceType.DEV_SBH_OTA;
            } else if ((characteristicList.contains("5833FF02-9B8B-5191-6142-22A4536EF123") && characteristicList.contains("5833FF03-9B8B-5191-6142-22A4536EF123"))) {
                return DeviceType.DEV_SBH_APP;
            } else return DeviceType.UNKNOWN;
        }
        return DeviceType.UNKNOWN;
    }

    /**
     * Returns whether BleHelper accepted the write; the response flag is passed through unchanged.
     */
    private boolean sendCmd(BluetoothGatt gatt, String cmd, DeviceType deviceType, boolean response) {
        return BleHelper.sendCmd(gatt, cmd, deviceType, response);
    }

    private void sendData(BluetoothGatt gatt, String data, DeviceType deviceType) {
        BleHelper.sendData(gatt, data, deviceType);
    }

    /**
     * Allows one outstanding SLB write: the flag is cleared before writing and set again only on a
     * matching confirmation, a disconnect or success. A refused send returns false and queues
     * nothing.
     */
    private boolean sendSlbCmd(BluetoothGatt gatt, String cmd, DeviceType deviceType) {
        if (isWriteOver) {
            isWriteOver = false;
            return BleHelper.sendCmd(gatt, cmd, deviceType, true);
        } else {
            Log.e(TAG, "sendSlbCmd: isWriteOver is false");
            return false;
        }
    }

    /**
     * Same guard as sendSlbCmd for data segments, written through BleHelper.sendData with no
     * result returned.
     */
    private void sendSlbData(BluetoothGatt gatt, String data, DeviceType deviceType) {
        if (isWriteOver) {
            isWriteOver = false;
            BleHelper.sendData(gatt, data, deviceType);
        } else {
            Log.e(TAG, "sendSlbCmd: isWriteOver is false");
        }
    }
}
