/*
 * Runs a Bluetooth LE firmware upgrade on one device and reports every step through one
 * UpgradeCallback. connect opens GATT and starts a 15 s timer; BleGattCallback then calls back
 * into the BleGattCallbackImpl methods here with the connection state, device type, MTU,
 * readiness, progress and finish. Those methods update the shared flags and mUpgradeState, and the
 * disconnect handlers branch on that state. startUpgrade picks a path by the device type that
 * onDeviceType reported. An app-mode single-bank device gets a start command and then disconnects,
 * which starts a scan for its OTA counterpart. The scan reconnects to it, and the next ready event
 * calls startUpgrade again. A setUpgradeCallback call must come before connect, and the Context
 * must be an Activity because the constructor casts it.
 */
package com.galnodor.otalib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.BinFile;
import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FileType;
import com.galnodor.otalib.bean.FirmWareFile;
import com.galnodor.otalib.bean.OtaType;
import com.galnodor.otalib.bean.UpgradeState;
import com.galnodor.otalib.ble.BleGattCallback;
import com.galnodor.otalib.ble.BleGattCallbackImpl;
import com.galnodor.otalib.ble.BleHelper;
import com.galnodor.otalib.utils.AESTool;
import com.galnodor.otalib.utils.EasySP;
import com.galnodor.otalib.utils.HexString;

/**
 * The Bluetooth calls in this class make no runtime permission checks of their own, so the lint
 * warning is suppressed for the whole class.
 */
@SuppressLint("MissingPermission")
public class PhyCore implements BleGattCallbackImpl {
    public static final String TAG = PhyCore.class.getSimpleName();
    @SuppressLint("StaticFieldLeak")
    private static volatile PhyCore mInstance;
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    private BluetoothGatt mGatt;
    private BleGattCallback mGattCallback;

    /**
     * Static and shared by all instances. Almost every path calls it without a null check, so it
     * must be set before connect or startUpgradeMulti.
     */
    private static UpgradeCallback mUpgradeCallback;

    /**
     * Written by onMtuChanged and readable from anywhere; it stays 0 until the first MTU report.
     */
    public static int MTU_SIZE;
    private DeviceType mDeviceType;
    private FileType mFileType;

    private boolean isConnected;
    private boolean isReady;
    private boolean isUpgrade;
    /**
     * Moves from INIT to SCAN_DEVICE (app command sent), then IN_UPGRADE (first progress report),
     * then REBOOT (onFinish). Success, failure, special exception handling and cancelUpgrade all
     * return it to INIT.
     */
    private UpgradeState mUpgradeState;
    private MyScanCallBack myScanCallBack;
    /**
     * Peripheral device that needs to be upgraded
     */
    private BluetoothDevice mDevice;
    private String mFilePath;
    /**
     * Set only by startUpgradeMulti, so onDeviceReady starts an upgrade on its own only in
     * multi-device mode.
     */
    private OtaType mOtaType;

    /**
     * Both timers run for 15000 ms and tick every 1000 ms.
     */
    private final long TOTAL_TIME = 15000;
    private final long INTERVAL_TIME = 1000;
    private CountDownTimer scanCountDownTimer;
    private CountDownTimer connectCountDownTimer;

    /**
     * EasySP is initialised first so that createAppCmd can later read the stored AES key.
     * Registering this object with BleGattCallback routes every GATT event back into the methods
     * below.
     */
    public PhyCore(Context context) {
        mContext = context;
        EasySP.init(context);
        mGattCallback = new BleGattCallback(mContext);
        mGattCallback.setBleGattCallback(this);
        initCountDownTimer();
    }

    /**
     * The context argument is used only by the first call; later calls return the existing
     * instance unchanged.
     */
    public static PhyCore getInstance(Context context) {
        if (mInstance == null) {
            synchronized (PhyCore.class) {
                if (mInstance == null) {
                    mInstance = new PhyCore(context);
                }
            }
        }
        return mInstance;
    }

    public void setUpgradeCallback(UpgradeCallback upgradeCallback) {
        mUpgradeCallback = upgradeCallback;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setFileType(FileType fileType) {
        this.mFileType = fileType;
    }

    /**
     * Returns null for any value not listed, and that null is passed straight to onStatus.
     */
    private String getDeviceTypeInfo(DeviceType deviceType) {
        String deviceTypeInfo = null;
        switch (deviceType) {
            case DEV_SLB:
                deviceTypeInfo = "SLB";
                break;
            case DEV_SBH_APP:
                deviceTypeInfo = "Single Bank APP";
                break;
            case DEV_SBH_OTA:
                deviceTypeInfo = "Single Bank OTA";
                break;
            case UNKNOWN:
                deviceTypeInfo = "Unknown Device";
                break;
            default:
                break;
        }
        return deviceTypeInfo;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isReady() {
        return isReady;
    }

    public boolean isUpgrade() {
        return isUpgrade;
    }


    /**
     * Keeps the device so that later scans can derive the OTA address and failure reports can
     * include its name and address. The connect timer started here is cancelled by any connection
     * state change; if it runs out, the connection is closed and special code 2002 is raised.
     */
    public void connect(BluetoothDevice device) {
        if (device == null) {
            Log.d(TAG, "connect: device is null");
            return;
        }
        this.mDevice = device;
        mUpgradeCallback.onStatus("connecting...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the call also requests the PHY_OPTION_S8 option.
            mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_OPTION_S8);
        } else {
            mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        connectCountDownTimer.start();
    }

    /**
     * Nulling mGatt makes repeated calls do nothing. isConnected is cleared only when a GATT
     * object existed.
     */
    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
            isConnected = false;
        }
    }

    /**
     * mDeviceType must already have been set by onDeviceType. UNKNOWN matches no case, so nothing
     * is sent.
     */
    public void startUpgrade(String filePath) {
        this.mFilePath = filePath;
        isUpgrade = true;
        String cmd;
        switch (mDeviceType) {
            case DEV_SBH_APP:
                cmd = createAppCmd();
                BleHelper.sendCmd(mGatt, cmd, mDeviceType, false);
                // Set after the command is sent, so the disconnect the app device makes in
                // response is handled as the move to the OTA scan.
                mUpgradeState = UpgradeState.SCAN_DEVICE;
                break;
            case DEV_SBH_OTA:
                sendPartitionCmd();
                break;
            case DEV_SLB:
                // The whole .bin file is loaded into memory; a null result stops the upgrade
                // before anything is sent.
                byte[] binData = BinFile.readFileToByteArray(filePath);
                if (binData == null) {
                    mUpgradeCallback.onStatus(".bin file could not be parsed");
                    return;
                }
                mGattCallback.setBinData(binData);
                // From here the SLB transfer runs inside BleGattCallback and ends in
                // onSlbUpgradeSuccess.
                mGattCallback.sendGetDeviceVersionCmd(mGatt);
                break;
        }
    }

    /**
     * Infers the file type from the file extension. An extension that matches none of the branches
     * leaves any earlier mFileType in place. The state is reset to INIT so that the first
     * successful ready event after connecting starts the upgrade.
     */
    public void startUpgradeMulti(String deviceMac, String filePath) {
        this.mOtaType = OtaType.MULTIPLE_DEVICES;
        this.mUpgradeState = UpgradeState.INIT;
        this.mFilePath = filePath;
        if (filePath.endsWith(".hex16") || filePath.endsWith(".hex") || filePath.endsWith(".hexe")) {
            this.mFileType = FileType.FILE_HEX;
        } else if (filePath.endsWith(".res")) {
            this.mFileType = FileType.FILE_RES;
        } else if (filePath.endsWith(".hexe16")) {
            this.mFileType = FileType.FILE_HEX_SECURITY;
        } else if (filePath.endsWith(".bin")) {
            this.mFileType = FileType.FILE_SLB;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice remoteDevice = bluetoothManager.getAdapter().getRemoteDevice(deviceMac);
        connect(remoteDevice);
    }

    private void sendPartitionCmd() {
        FirmWareFile firmWareFile = new FirmWareFile(mFilePath);
        // Any code other than 200 ends the upgrade through onFailed with code 1000.
        if (firmWareFile.getCode() == 200) {
            mGattCallback.setFirmWareFile(firmWareFile, mFileType);
            // The command is "01", then the partition count as converted by int2ByteString, then
            // "00".
            String cmd = "01" + HexString.int2ByteString(firmWareFile.getList().size()) + "00";
            BleHelper.sendCmd(mGatt, cmd, mDeviceType, true);
            Log.d(TAG, "Sending partitions");
            mUpgradeCallback.onStatus("Sending partitions");
        } else {
            onFailed(new BasePhyDevice(mDevice.getName(), mDevice.getAddress(), String.valueOf(1000)));
        }
    }


    /**
     * Any file type not handled here, FILE_SLB included, leaves the command null.
     */
    private String createAppCmd() {
        String cmd = null;
        switch (mFileType) {
            case FILE_HEX:
                cmd = "0102";
                break;
            case FILE_RES:
                cmd = "0103";
                break;
            case FILE_HEX_SECURITY:
                // For secured hex files, the stored key and a fresh random string are also handed
                // to the GATT callback, and the random string is sent encrypted under that key
                // after "05". When the handshake is done, the callback calls onStartSecurityData,
                // which sends the partitions.
                String key = EasySP.getString("AESKey", null);
                String rStr = BleHelper.getRandomStr();
                mGattCallback.setPassword(key);
                mGattCallback.setRandomStr(rStr);
                String enStr = AESTool.encrypt(rStr, key);
                cmd = "05" + enStr;
                break;
        }
        return cmd;
    }

    /**
     * Bluetooth connection state change
     *
     * @param connected true if the device is now connected
     * @param status    GATT status of the operation
     * @param newState  new connection state
     */
    @Override
    public void onConnectionStateChange(boolean connected, int status, int newState) {
        // Any state change, including a disconnect, counts as the end of the connect attempt, so
        // the timeout must not fire afterwards.
        connectCountDownTimer.cancel();
        isConnected = connected;
        mUpgradeCallback.onStatus(isConnected ? "Connected" : "Disconnect");
        Log.e(TAG, "onConnectionState: status：" + status + " newState：" + newState);

        // A connect success needs no action here; the next step waits for onDeviceReady.
        if (!isConnected) {
            //SLB device disconnection handling
            if (mDeviceType == DeviceType.DEV_SLB) {
                handleSelfBootDisconnect(status);
            } else {
                //Single bank device disconnection handling
                handleSingleBankDisconnect(status);
            }
        }
    }

    /**
     * SLB device disconnection handling
     */
    private void handleSelfBootDisconnect(int status) {
        // Losing the link mid-transfer raises special code 2000. Any other state is treated as a
        // failure with "1006 " followed by the GATT status.
        if (mUpgradeState == UpgradeState.IN_UPGRADE) {
            mUpgradeCallback.onStatus("Disconnected during upgrade");
            specialExceptionHandling(2000);
        } else {
            onFailed(new BasePhyDevice(mDevice.getName(), mDevice.getAddress(), "1006 " + status));
        }
    }

    /**
     * Unlike onFailed, this resets the flags and state without closing the GATT connection and
     * leaves the next step to the callback.
     */
    private void specialExceptionHandling(int type) {
        isUpgrade = false;
        isReady = false;
        mUpgradeState = UpgradeState.INIT;
        mUpgradeCallback.onSpecialExceptionHandling(type);
    }

    /**
     * Single bank device disconnection handling
     */
    private void handleSingleBankDisconnect(int status) {
        //APP disconnected, scan for the OTA device
        if (mUpgradeState == UpgradeState.SCAN_DEVICE) {
            mUpgradeCallback.onStatus("Scan for OTA devices");
            // The scan runs under its own 15 s timer; a match is found in MyScanCallBack.
            startScan();
        } else if (mUpgradeState == UpgradeState.IN_UPGRADE) {
            mUpgradeCallback.onStatus("Disconnected during upgrade");
            specialExceptionHandling(2000);
        } else if (mUpgradeState == UpgradeState.REBOOT) {
            // Disconnect after the reboot command means the upgrade succeeded
            onSuccess();
        } else {
            // Covers INIT and any other state not listed, such as a drop before the upgrade began.
            onFailed(new BasePhyDevice(mDevice.getName(), mDevice.getAddress(), "1006 " + status));
        }
    }

    /**
     * The Context is cast to Activity, and the timers are built on its UI thread so that their
     * tick and finish callbacks run on the main thread.
     */
    private void initCountDownTimer() {
        ((Activity) mContext).runOnUiThread(() -> {
            scanCountDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division drops the fraction, so 14 999 ms left is shown as "14 s".
                    long time = millisUntilFinished / 1000;
                    mUpgradeCallback.onStatus("Scan for OTA devices " + time + " s");
                }

                @Override
                public void onFinish() {
                    // A scan that ends without finding the OTA device raises special code 2001.
                    stopScan();
                    //Special Exception Handling
                    specialExceptionHandling(2001);
                }
            };

            connectCountDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long time = millisUntilFinished / 1000;
                    mUpgradeCallback.onStatus("connecting... " + time + " s");
                }

                @Override
                public void onFinish() {
                    // The connection is closed first, then special code 2002 is raised.
                    disconnect();
                    //Special Exception Handling
                    specialExceptionHandling(2002);
                }
            };
        });
    }


    /**
     * Ignores any result whose scan record has no advertised name or an empty one.
     */
    class MyScanCallBack extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord().getDeviceName() == null) {
                return;
            }
            if (result.getScanRecord().getDeviceName().isEmpty()) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            Log.d(TAG, "address: " + address);
            // BleHelper derives the OTA address from the address of the app-mode device.
            String otaAddress = BleHelper.getOTAMac(mDevice.getAddress());
            Log.d(TAG, "otaAddress: " + otaAddress);
            // Matches either the same device already named PPlusOTA, or a device advertising
            // PPlusOTA at the address derived from the app device's address. The phone may hold no
            // name for either device.
            if ("PPlusOTA".equals(mDevice.getName()) && device.getAddress().equals(mDevice.getAddress()) ||
                    result.getScanRecord().getDeviceName().equals("PPlusOTA") && device.getAddress().equals(otaAddress)) {
                // The scan and its timer are stopped before connecting, and connect then starts
                // the connect timer.
                stopScan();
                scanCountDownTimer.cancel();
                connect(device);
                mUpgradeCallback.onStatus("Connect OTA device");
            }
        }
    }

    /**
     * A new callback object is stored on each start so that stopScan can pass the same instance.
     */
    private void startScan() {
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = mBluetoothManager.getAdapter();
        myScanCallBack = new MyScanCallBack();
        adapter.getBluetoothLeScanner().startScan(myScanCallBack);
        scanCountDownTimer.start();
    }

    private void stopScan() {
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = mBluetoothManager.getAdapter();
        // The scanner is stopped only while the adapter exists and is enabled.
        if (adapter != null && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().stopScan(myScanCallBack);
        }
    }

    /**
     * Get device information
     *
     * @param deviceType Device Type
     */
    @Override
    public void onDeviceType(DeviceType deviceType) {
        // Must run before startUpgrade, which switches on this value.
        this.mDeviceType = deviceType;
        Log.d(TAG, "onDeviceType: " + mDeviceType);
        mUpgradeCallback.onStatus(getDeviceTypeInfo(mDeviceType));
    }

    @Override
    public void onMtuChanged(int mtu) {
        // Stored in a static field so that other code can read the negotiated size.
        MTU_SIZE = mtu;
        mUpgradeCallback.onStatus("mtuSize: " + MTU_SIZE);
    }

    @Override
    public void onDeviceReady(boolean ready) {
        isReady = ready;
        mUpgradeCallback.onStatus(isReady ? "Device onReady" : "onReady Failed");
        if (!isReady) return;
        // In multi-device mode the upgrade starts on the first successful ready event. A reconnect
        // after the OTA scan restarts it from SCAN_DEVICE, now with the OTA device type.
        if (mOtaType == OtaType.MULTIPLE_DEVICES && mUpgradeState == UpgradeState.INIT) {
            // Stops with special code 2004 when the file type does not fit the reported device
            // type.
            if (!multipleDevicesCheck()) {
                //Special Exception Handling
                specialExceptionHandling(2004);
                return;
            }
            startUpgrade(mFilePath);
        } else if (mUpgradeState == UpgradeState.SCAN_DEVICE) {
            startUpgrade(mFilePath);
        }
    }

    /**
     * An SLB device accepts only FILE_SLB. Either single-bank type accepts any type other than
     * FILE_SLB. UNKNOWN accepts none.
     */
    private boolean multipleDevicesCheck() {
        switch (mDeviceType) {
            case DEV_SLB:
                return mFileType == FileType.FILE_SLB;
            case DEV_SBH_APP:
            case DEV_SBH_OTA:
                return mFileType != FileType.FILE_SLB;
            case UNKNOWN:
                return false;
        }
        return false;
    }

    @Override
    public void onStartSecurityData() {
        // Called after the secured-hex handshake, which then proceeds exactly like the unsecured
        // OTA path.
        sendPartitionCmd();
    }

    @Override
    public void onProgress(float progress) {
        mUpgradeCallback.onProgress(progress);
        // From the first progress report on, a disconnect is treated as a drop mid-upgrade instead
        // of a failure.
        mUpgradeState = UpgradeState.IN_UPGRADE;
    }

    @Override
    public void onFailed(BasePhyDevice basePhyDevice) {
        // Also called from inside this class with codes 1000 and 1006. The link is closed before
        // the caller is notified.
        isUpgrade = false;
        isReady = false;
        mUpgradeState = UpgradeState.INIT;
        disconnect();
        mUpgradeCallback.onFailed(basePhyDevice);
    }

    /**
     * Clears the state and closes the link before reporting, so the callback sees the object ready
     * for a new connect.
     */
    private void onSuccess() {
        isUpgrade = false;
        isReady = false;
        mUpgradeState = UpgradeState.INIT;
        disconnect();
        mUpgradeCallback.onStatus("Success");
        mUpgradeCallback.onSuccess();
    }

    /**
     * Reboot
     */
    @Override
    public void onFinish(BluetoothGatt gatt) {
        // REBOOT is set before the command is sent, so that handleSingleBankDisconnect reports the
        // disconnect that follows as success. The command goes through mGatt, while the disconnect
        // uses the gatt passed in, and only when the send returned true.
        mUpgradeState = UpgradeState.REBOOT;
        boolean result = BleHelper.sendCmd(mGatt, "04", mDeviceType);
        Log.d(TAG, "Send reboot command");
        if (result) {
            gatt.disconnect();
        }

    }

    @Override
    public void onStatus(String status) {
        // Passes status text from BleGattCallback straight through to the caller.
        mUpgradeCallback.onStatus(status);
    }

    @Override
    public void onSpecialExceptionHandling(int type) {
        // Lets BleGattCallback raise the same reset and notification as the internal handlers.
        specialExceptionHandling(type);
    }


    @Override
    public void onSlbUpgradeSuccess() {
        // The SLB path ends here instead of through a disconnect after a reboot command.
        onSuccess();
    }

    /**
     * Only resets the state and flag; it neither closes the connection nor stops a running scan or
     * timer.
     */
    public void cancelUpgrade( ) {
        mUpgradeState = UpgradeState.INIT;
        isUpgrade = false;
    }
}
