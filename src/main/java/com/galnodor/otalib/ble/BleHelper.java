/*
 * Maps each DeviceType to its GATT service and its command, data and notify characteristics, and
 * writes commands, data and notification enables through them. Every write goes through
 * getCharacteristic and then write, which returns false when the kind lacks that characteristic.
 * The remaining members are stateless byte helpers: little-endian packing, CRC-16, version
 * strings, the OTA-mode address, and the partition and resource command strings built from
 * FirmWareFile and Partition.
 */
package com.galnodor.otalib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FirmWareFile;
import com.galnodor.otalib.bean.Partition;
import com.galnodor.otalib.utils.HexString;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * GATT layout of each device kind, writes to it, and the byte helpers of the OTA protocols.
 */
@SuppressLint("MissingPermission")
public class BleHelper {
    private static final String TAG = BleHelper.class.getSimpleName();

    private static final UUID SBH_SERVICE = UUID.fromString("5833FF01-9B8B-5191-6142-22A4536EF123");
    private static final UUID SBH_CMD = UUID.fromString("5833FF02-9B8B-5191-6142-22A4536EF123");
    private static final UUID SBH_NOTIFY = UUID.fromString("5833FF03-9B8B-5191-6142-22A4536EF123");
    private static final UUID SBH_DATA = UUID.fromString("5833FF04-9B8B-5191-6142-22A4536EF123");
    private static final UUID APP_SERVICE = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    private static final UUID APP_CMD = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");
    private static final UUID SLB_SERVICE = UUID.fromString("0000FEB3-0000-1000-8000-00805F9B34FB");
    private static final UUID SLB_CMD = UUID.fromString("0000FED5-0000-1000-8000-00805F9B34FB");
    private static final UUID SLB_DATA = UUID.fromString("0000FED7-0000-1000-8000-00805F9B34FB");
    private static final UUID SLB_NOTIFY = UUID.fromString("0000FED8-0000-1000-8000-00805F9B34FB");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Role selectors for getCharacteristic. Any value other than CMD or DATA picks the notify
     * characteristic.
     */
    private static final int CMD = 0;
    private static final int DATA = 1;
    private static final int NOTIFY = 2;

    /**
     * @return the characteristic that the kind uses for the role, or null when it is missing
     */
    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, DeviceType deviceType, int role) {
        // A null gatt or kind gives null, which write and enableNotify turn into false.
        if (gatt == null || deviceType == null) return null;
        BluetoothGattService service;
        UUID uuid;
        switch (deviceType) {
            case DEV_SLB:
                service = gatt.getService(SLB_SERVICE);
                uuid = role == CMD ? SLB_CMD : role == DATA ? SLB_DATA : SLB_NOTIFY;
                break;
            case DEV_SBH_APP:
            case DEV_SBH_OTA:
                service = gatt.getService(SBH_SERVICE);
                uuid = role == CMD ? SBH_CMD : role == DATA ? SBH_DATA : SBH_NOTIFY;
                // Only the app kind falls back. An OTA-kind device without the SBH service gets
                // null.
                if (service == null && deviceType == DeviceType.DEV_SBH_APP) {
                    // The other app variant takes commands and notifications on its FF02.
                    service = gatt.getService(APP_SERVICE);
                    uuid = role == DATA ? null : APP_CMD;
                }
                break;
            default:
                return null;
        }
        // A missing service yields null rather than an exception.
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private static boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String hex, int writeType) {
        if (characteristic == null) {
            Log.e(TAG, "write: no characteristic for " + hex);
            return false;
        }
        // The hex is decoded to bytes; hexString2Bytes drops an odd trailing digit.
        characteristic.setValue(HexString.hexString2Bytes(hex));
        characteristic.setWriteType(writeType);
        // The result only says whether the write was queued. The device's answer arrives later in
        // the GATT callback.
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Writes a command to the kind's command characteristic.
     *
     * @return whether the write started
     */
    public static boolean sendCmd(BluetoothGatt gatt, String hexCmd, DeviceType deviceType, boolean response) {
        // response true chooses WRITE_TYPE_DEFAULT, in which the device acknowledges the write;
        // false sends it unacknowledged.
        return write(gatt, getCharacteristic(gatt, deviceType, CMD), hexCmd,
                response ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    public static boolean sendCmd(BluetoothGatt gatt, String hexCmd, DeviceType deviceType) {
        // Commands are acknowledged unless the caller asks otherwise.
        return sendCmd(gatt, hexCmd, deviceType, true);
    }

    /**
     * Writes data, without response, to the kind's data characteristic.
     */
    public static boolean sendData(BluetoothGatt gatt, String hexData, DeviceType deviceType) {
        // Data packets go without response, so many can be queued before any reply.
        return write(gatt, getCharacteristic(gatt, deviceType, DATA), hexData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * Turns on the notifications of the kind's notify characteristic.
     *
     * @return the descriptor write's result, false when the characteristic or descriptor is missing
     */
    public static boolean enableNotify(BluetoothGatt gatt, DeviceType deviceType) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, deviceType, NOTIFY);
        if (characteristic == null) return false;
        // Enables delivery on the phone first; the CCCD write then asks the device to notify. If
        // the descriptor is missing, false is returned even though the phone side stays enabled.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor == null) return false;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * @return 16 random bytes as 32 upper-case hex digits
     */
    public static String getRandomStr() {
        byte[] bytes = new byte[16];
        // SecureRandom fills one 16-byte block, the size AESTool works on.
        new SecureRandom().nextBytes(bytes);
        return HexString.parseStringHex(bytes);
    }

    /**
     * @return the address of the same device in OTA mode: its last byte plus one, FF wrapping to 00
     */
    public static String getOTAMac(String mac) {
        // Only the last two characters are parsed, so the address must end in a hex byte.
        int last = Integer.parseInt(mac.substring(mac.length() - 2), 16);
        // int2ByteString keeps only the low byte, so FF becomes 00 without carrying into the byte
        // before. For example, C0:11:22:33:44:55 gives C0:11:22:33:44:56.
        return mac.substring(0, mac.length() - 2).toUpperCase() + HexString.int2ByteString(last + 1);
    }

    /**
     * @param message an SLB message: [number][opcode][segments][length][params...]
     * @return its params, as many as its length byte says and at most what is there
     */
    public static byte[] getMessageData(byte[] message) {
        if (message == null || message.length < 4) return new byte[0];
        // The length byte is read unsigned and capped at what is present. For example, 01 0A 01 05
        // AA BB claims 5 params but holds 2, so AA BB is returned.
        return Arrays.copyOfRange(message, 4, 4 + Math.min(message[3] & 0xff, message.length - 4));
    }

    /**
     * @return the value as 4 bytes, little-endian
     */
    public static byte[] intToBytes(int value) {
        // Example: 0x11002000 gives the bytes 00 20 00 11.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * @return the value of 4 bytes, little-endian
     */
    public static int bytesToInt(byte[] bytes) {
        // Needs at least 4 bytes; it is the inverse of intToBytes.
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    /**
     * CRC-16 with the reflected polynomial 0xA001; a seed of 65535 gives CRC-16/MODBUS.
     */
    public static int calculateCRC16(int seed, byte[] data) {
        int crc = seed;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                // Reflected form: the low bit is tested and the register shifts right.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // The seed is the running register. Passing one call's result as the next call's seed
        // continues the CRC over split data, as long as the seed fits in 16 bits.
        return crc & 0xffff;
    }

    /**
     * @return the 4 unsigned bytes as dotted decimals, "1.2.3.0"
     */
    public static String getVersionCode(byte[] bytes) {
        // Needs at least 4 bytes. Bytes are read unsigned, so 0xFF shows as 255.
        return (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "." + (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
    }

    /**
     * @return the dotted parts packed a byte each, the first highest: "1.2.3.0" gives 0x01020300
     */
    public static int versionStringToCode(String version) {
        String[] parts = version.split("\\.");
        int code = 0;
        for (int i = 0; i < 4; i++) {
            // Missing parts count as 0, parts after the fourth are ignored, and each part keeps
            // only its low byte. So "1.2" gives 0x01020000 and a part of "256" adds 0. A part that
            // is not a number throws NumberFormatException.
            code = code << 8 | (i < parts.length ? Integer.parseInt(parts[i]) & 0xff : 0);
        }
        return code;
    }

    /**
     * @return upper-case hex of at most length bytes from offset, fewer where the array ends
     */
    public static String bytesToHex(byte[] bytes, int offset, int length, boolean withSpaces) {
        // An offset at or past the end gives an empty string.
        int end = Math.min(bytes.length, offset + length);
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < end; i++) {
            // Spaces go only between bytes, as in "01 0A".
            if (withSpaces && i > offset) sb.append(' ');
            sb.append(HexString.int2ByteString(bytes[i]));
        }
        return sb.toString();
    }

    /**
     * @return the sum of the partition's bytes, low 16 bits
     */
    public static int getPartitionCheckSum(Partition partition) {
        int sum = 0;
        for (List<String> block : partition.getBlocks()) {
            for (String packet : block) {
                // Decodes the packets back to bytes, so the sum covers exactly the partition's
                // data. For example, FF and 01 sum to 0x0100.
                for (byte b : HexString.hexString2Bytes(packet)) {
                    sum += b & 0xff;
                }
            }
        }
        return sum & 0xffff;
    }

    private static String littleEndian(long value, int bytes) {
        // The value is cut to 32 bits and the first bytes of its little-endian form are kept, so
        // littleEndian(0x1234, 2) is "3412".
        return bytesToHex(intToBytes((int) value), 0, bytes, false);
    }

    /**
     * @return "02" + index + flash address + run address + length + checksum, little-endian
     */
    public static String makePartitionCmd(int index, long flashAddress, String runAddress, int length, int checkSum) {
        // A 2-byte checksum makes the command 16 bytes, or 32 hex digits: 02, the index, three
        // 4-byte fields, then the checksum.
        return makePartitionCmd(index, flashAddress, runAddress, length, littleEndian(checkSum, 2));
    }

    /**
     * @param micCode 8 hex digits that stand, as they are, where the checksum stands
     */
    public static String makePartitionCmd(int index, long flashAddress, String runAddress, int length, String micCode) {
        // runAddress is parsed as hex, in the form Partition.getAddress returns. An 8-digit
        // micCode makes the command 18 bytes.
        return "02" + HexString.int2ByteString(index) + littleEndian(flashAddress, 4)
                + littleEndian(Long.parseLong(runAddress, 16), 4) + littleEndian(length, 4) + micCode;
    }

    /**
     * @return "03" + the first partition's run address + length + checksum, little-endian
     */
    public static String makeResourceCmd(FirmWareFile file) {
        // Only the first partition is used. An empty list throws IndexOutOfBoundsException, so the
        // file must have read with code 200.
        Partition partition = file.getList().get(0);
        // 11 bytes in all: 03, the 4-byte run address, the 4-byte length and the 2-byte checksum.
        return "03" + littleEndian(Long.parseLong(partition.getAddress(), 16), 4)
                + littleEndian(partition.getPartitionLength(), 4) + littleEndian(getPartitionCheckSum(partition), 2);
    }
}
