package com.galnodor.otalib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a PHY BLE device (SLB, single-bank app or single-bank OTA), for tests under
 * Robolectric's Bluetooth shadows; no real device can be had here. It answers only what the
 * library writes to it, by the OTA protocols, and posts every answer to the main looper as a
 * real stack answers later. An app-kind device restarts as "PPlusOTA" at its OTA address, a
 * name that only its advertising carries.
 */
public class PhyDeviceStandIn {
    public enum Kind {SLB, APP, OTA}

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final String SBH = "5833%s-9B8B-5191-6142-22A4536EF123";
    private static final String SIG = "0000%s-0000-1000-8000-00805F9B34FB";
    private static final int MTU = 23;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /** Answers "6887" in place of the next "0087"s, this many times. */
    public int retries;
    /** Refuses the SLB upgrade request. */
    public boolean refuseRequest;
    /** Never answers service discovery, and does not show itself after the restart to OTA. */
    public boolean silent;
    /** Fails the write that turns its notifications on. */
    public boolean refuseNotify;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice otaDevice;
    private final Kind kind;
    private final byte[] key;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    private boolean advertising;
    private boolean satisfied;
    private byte[] r, y, w;
    // SBH OTA transfer
    private int partitions, partitionsDone, expected, received, blockStart, packets;
    // SLB transfer
    private int binLength, binCrc, messageNumber;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    /**
     * @param key the AES key of secure firmware (32 hex digits), or null
     */
    public PhyDeviceStandIn(BluetoothAdapter adapter, String address, String name, Kind kind, String key) {
        this.adapter = adapter;
        this.kind = kind;
        this.key = key == null ? null : HEX.parseHex(key);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> attach(gatt, kind));
        this.otaDevice = adapter.getRemoteDevice(otaAddress(address));
        if (kind == Kind.APP) {
            shadowOf(otaDevice).setGattConnectionInterceptor(gatt -> attach(gatt, Kind.OTA));
        }
    }

    /**
     * @return every data byte written to it, in order, less blocks that it asked again
     */
    public byte[] received() {
        return data.toByteArray();
    }

    private static String otaAddress(String address) {
        int last = Integer.parseInt(address.substring(address.length() - 2), 16);
        return address.substring(0, address.length() - 2) + String.format("%02X", (last + 1) & 0xff);
    }

    private static BluetoothGattCharacteristic characteristic(String format, String id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(String.format(format, id)), properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    private void attach(BluetoothGatt gatt, Kind mode) {
        final int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        final int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService service;
        BluetoothGattCharacteristic notifier;
        if (mode == Kind.SLB) {
            service = new BluetoothGattService(UUID.fromString(String.format(SIG, "FEB3")), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic(SIG, "FED5", write));
            service.addCharacteristic(characteristic(SIG, "FED7", write));
            notifier = characteristic(SIG, "FED8", notify);
        } else {
            service = new BluetoothGattService(UUID.fromString(String.format(SBH, "FF01")), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic(SBH, "FF02", write));
            notifier = characteristic(SBH, "FF03", notify);
            if (mode == Kind.OTA) service.addCharacteristic(characteristic(SBH, "FF04", write));
        }
        service.addCharacteristic(notifier);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback(), mode, notifier));
        if (mode == Kind.OTA) advertising = false;
        handler.post(gatt::connect);
    }

    /** Stands in front of the library's callback, for one connection. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback library;
        private final Kind mode;
        private final BluetoothGattCharacteristic notifier;

        Link(BluetoothGatt gatt, BluetoothGattCallback library, Kind mode, BluetoothGattCharacteristic notifier) {
            this.gatt = gatt;
            this.library = library;
            this.mode = mode;
            this.notifier = notifier;
        }

        /** Android delivers nothing after close(). */
        private void post(Runnable call) {
            handler.post(() -> {
                if (!shadowOf(gatt).isClosed()) call.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> library.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (!silent) post(() -> library.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // This ignores the mtu argument and always reports 23, whatever the library asked for,
            // whereas Android reports the MTU agreed with the peer.
            post(() -> library.onMtuChanged(g, MTU, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(() -> library.onDescriptorWrite(g, descriptor, refuseNotify ? BluetoothGatt.GATT_FAILURE : status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            Runnable complete = () -> {
                c.setValue(value);
                library.onCharacteristicWrite(g, c, status);
            };
            String id = c.getUuid().toString().toUpperCase();
            // On FF02 the notification goes before the write's completion; elsewhere after it.
            if (id.startsWith("5833FF02")) {
                byte[] reply = mode == Kind.APP ? answerApp(value) : answerOta(value);
                if (reply != null) notify(reply);
                post(complete);
                if (mode == Kind.APP && (value[0] == 0x01)) restart();
            } else {
                post(complete);
                if (mode == Kind.SLB) {
                    answerSlb(value);
                } else {
                    answerData(value);
                }
            }
        }

        private void notify(byte[] value) {
            post(() -> {
                notifier.setValue(value);
                library.onCharacteristicChanged(gatt, notifier, value);
            });
        }

        /** Drops the link and shows itself as PPlusOTA every second until connected. */
        private void restart() {
            post(gatt::disconnect);
            advertising = !silent;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!advertising) return;
                    byte[] name = "PPlusOTA".getBytes();
                    byte[] record = new byte[name.length + 2];
                    record[0] = (byte) (name.length + 1);
                    record[1] = 0x09;
                    System.arraycopy(name, 0, record, 2, name.length);
                    ScanResult result = new ScanResult(otaDevice, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
                    for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                        // Every registered scan callback is called directly, with no scan filters
                        // or settings applied, whereas Android delivers only results that match a
                        // scanner's filters.
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                    handler.postDelayed(this, 1000);
                }
            }, 1000);
        }

        private void answerData(byte[] value) {
            data.write(value, 0, value.length);
            received += value.length;
            packets++;
            if (received >= expected) {
                notify(hex("0085"));
                if (++partitionsDone == partitions) notify(hex("0083"));
            } else if (packets % 16 == 0) {
                if (retries > 0) {
                    retries--;
                    // Drops the block and asks for it again.
                    byte[] kept = Arrays.copyOf(data.toByteArray(), data.size() - (received - blockStart));
                    data.reset();
                    data.write(kept, 0, kept.length);
                    received = blockStart;
                    packets -= 16;
                    notify(hex("6887"));
                } else {
                    blockStart = received;
                    notify(hex("0087"));
                }
            }
        }

        private void answerSlb(byte[] message) {
            int opcode = message[1];
            byte[] params = Arrays.copyOfRange(message, 4, 4 + Math.min(message[3] & 0xff, message.length - 4));
            switch (opcode) {
                case 0x20:
                    notify(slbMessage(0x21, new byte[]{0x00, 0x01, 0x02, 0x03}));
                    break;
                case 0x22:
                    binLength = littleEndian(params, 5, 4);
                    binCrc = littleEndian(params, 9, 2);
                    data.reset();
                    // [result][offset, 4 bytes][segments a chunk - 1]
                    notify(slbMessage(0x23, new byte[]{(byte) (refuseRequest ? 0x00 : 0x01), 0, 0, 0, 0, 0x03}));
                    break;
                case 0x2f:
                    data.write(params, 0, params.length);
                    // The chunk's last segment: its index (low nibble) is the count less one.
                    if ((message[2] & 0x0f) == ((message[2] >> 4) & 0x0f)) {
                        int offset = data.size();
                        notify(slbMessage(0x24, new byte[]{0x00, (byte) offset, (byte) (offset >> 8), (byte) (offset >> 16), (byte) (offset >> 24)}));
                    }
                    break;
                case 0x25:
                    boolean ok = data.size() == binLength && crc16(data.toByteArray()) == binCrc;
                    notify(slbMessage(0x26, new byte[]{(byte) (ok ? 0x01 : 0x00)}));
                    break;
                default:
                    break;
            }
        }
    }

    private byte[] slbMessage(int opcode, byte[] params) {
        byte[] message = new byte[4 + params.length];
        message[0] = (byte) (messageNumber++ & 0x0f);
        message[1] = (byte) opcode;
        message[3] = (byte) params.length;
        System.arraycopy(params, 0, message, 4, params.length);
        return message;
    }

    /** App mode: the switch to OTA mode and the secure handshake 05/71, 06/72, 07/73. */
    private byte[] answerApp(byte[] value) {
        byte[] body = Arrays.copyOfRange(value, 1, value.length);
        switch (value[0]) {
            case 0x05:
                r = aes(Cipher.DECRYPT_MODE, body, key);
                y = randomBytes();
                return concat(0x71, aes(Cipher.ENCRYPT_MODE, y, key));
            case 0x06:
                return concat(0x72, y);
            case 0x07:
                return Arrays.equals(aes(Cipher.DECRYPT_MODE, aes(Cipher.DECRYPT_MODE, body, key), r), y)
                        ? concat(0x73, randomBytes()) : null;
            default:
                return null;
        }
    }

    /** OTA mode: partition count, the secure handshake 8B/07, 8C/08, 8D, and partition commands. */
    private byte[] answerOta(byte[] value) {
        byte[] body = Arrays.copyOfRange(value, 1, value.length);
        switch (value[0]) {
            case 0x01:
                partitions = value[1] & 0xff;
                partitionsDone = 0;
                data.reset();
                if (key != null && !satisfied) {
                    w = randomBytes();
                    return concat(0x8B, aes(Cipher.ENCRYPT_MODE, w, key));
                }
                return hex("0081");
            case 0x07:
                r = body;
                return concat(0x8C, w);
            case 0x08:
                satisfied = Arrays.equals(aes(Cipher.DECRYPT_MODE, aes(Cipher.DECRYPT_MODE, body, key), r), w);
                return satisfied ? concat(0x8D, randomBytes()) : null;
            case 0x02: // [02][index][flash address][run address][length][checksum or MIC]
            case 0x03: // [03][run address][length][checksum]
                expected = littleEndian(value, value[0] == 0x02 ? 10 : 5, 4);
                received = 0;
                blockStart = 0;
                packets = 0;
                return hex("0084");
            default:
                return null;
        }
    }

    private static int littleEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) value = value << 8 | (bytes[offset + i] & 0xff);
        return value;
    }

    private static int crc16(byte[] bytes) {
        int crc = 0xffff;
        for (byte b : bytes) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private byte[] randomBytes() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] hex(String hex) {
        return HEX.parseHex(hex);
    }

    private static byte[] concat(int first, byte[] rest) {
        byte[] bytes = new byte[rest.length + 1];
        bytes[0] = (byte) first;
        System.arraycopy(rest, 0, bytes, 1, rest.length);
        return bytes;
    }

    private static byte[] aes(int mode, byte[] input, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(input);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
