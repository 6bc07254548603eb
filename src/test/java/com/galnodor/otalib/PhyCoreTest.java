/*
 * Drives PhyCore through Robolectric against PhyDeviceStandIn devices on a shadow Bluetooth
 * adapter, with one test per job or failure path. setUp builds an activity, grants the Bluetooth
 * permissions, enables the adapter and installs an UpgradeCallback. That callback records every
 * status, the last progress, the failure code, the special code and success in fields the
 * assertions read. Nothing runs until idle advances the main looper clock, so each test starts a
 * job, idles long enough for the job and its timeouts, then checks what was recorded. Firmware
 * files go to a TemporaryFolder, mostly as Intel HEX built by IntelHex.
 */
package com.galnodor.otalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.bean.DeviceType;
import com.galnodor.otalib.bean.FileType;
import com.galnodor.otalib.stubs.PhyDeviceStandIn;
import com.galnodor.otalib.stubs.PhyDeviceStandIn.Kind;
import com.galnodor.otalib.utils.EasySP;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's jobs, through PhyCore, against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhyCoreTest {
    private static final String MAC = "C0:11:22:33:44:55";
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private BluetoothAdapter adapter;
    private PhyCore core;
    private final List<String> statuses = new ArrayList<>();
    /**
     * -1 shows that onProgress was never called.
     */
    private double progress = -1;
    private String failure;
    /**
     * An Integer, so that null means no special exception was reported.
     */
    private Integer special;
    private boolean success;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted up front so that every test runs with Bluetooth connect and scan allowed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is enabled before PhyCore is built.
        shadowOf(adapter).setEnabled(true);
        core = new PhyCore(activity);
        core.setUpgradeCallback(new UpgradeCallback() {
            @Override
            public void onProgress(double value) {
                progress = value;
            }

            @Override
            public void onStatus(String status) {
                statuses.add(status);
            }

            @Override
            public void onFailed(BasePhyDevice device) {
                failure = device.getCode();
            }

            @Override
            public void onSuccess() {
                success = true;
            }

            @Override
            public void onSpecialExceptionHandling(int type) {
                special = type;
            }
        });
    }

    /**
     * Registers a device at MAC named PHY. kind decides which DeviceType PhyCore detects, as
     * connectsAndIdentifiesEachKind checks, and key is null for devices without AES.
     */
    private PhyDeviceStandIn device(Kind kind, String key) {
        return new PhyDeviceStandIn(adapter, MAC, "PHY", kind, key);
    }

    private void idle(int seconds) {
        // Runs every main-looper task due within the given simulated seconds, delayed timeouts
        // included, so no test waits in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void connect() {
        core.connect(adapter.getRemoteDevice(MAC));
        // In these tests, one second is enough for the connect to reach the ready state.
        idle(1);
    }

    private String file(String name, String text) throws IOException {
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    /** Two partitions, the first of more than one block (16 packets of 20 bytes). */
    private static final byte[] RUN1 = IntelHex.bytes(400, 1);
    private static final byte[] RUN2 = IntelHex.bytes(90, 5);

    private String twoPartitions(String name) throws IOException {
        // The two runs start in different 64 KiB segments, so FirmWareFile reads two partitions:
        // 400 bytes (20 packets of 20 bytes, one full block plus 4) and 90 bytes.
        return file(name, IntelHex.of(new long[]{0x11002000L, 0x11010000L}, new byte[][]{RUN1, RUN2}));
    }

    private void assertUpgraded(PhyDeviceStandIn device, byte[] expected) {
        assertNull(failure);
        assertNull(special);
        assertTrue(success);
        // Success must be the last status, and progress exactly 100, compared with delta 0.
        assertEquals("Success", statuses.get(statuses.size() - 1));
        assertEquals(100, progress, 0);
        // The device must have received the partitions' bytes joined in file order.
        assertArrayEquals(expected, device.received());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void connectsAndIdentifiesEachKind() {
        device(Kind.OTA, null);
        connect();
        List<String> expected = List.of("connecting...", "Connected", "discoverServices", "Single Bank OTA", "mtuSize: 23", "Device onReady");
        // Filtering down to the expected statuses checks their order while ignoring any others in
        // between.
        assertEquals(expected, statuses.stream().filter(expected::contains).collect(java.util.stream.Collectors.toList()));
        assertEquals(DeviceType.DEV_SBH_OTA, core.getDeviceType());
        assertTrue(core.isConnected());
        assertTrue(core.isReady());
        core.disconnect();
        assertFalse(core.isConnected());

        // Each later kind gets its own address, so the device at MAC is not reused.
        new PhyDeviceStandIn(adapter, "C0:11:22:33:44:60", "APP", Kind.APP, null);
        core.connect(adapter.getRemoteDevice("C0:11:22:33:44:60"));
        idle(1);
        assertEquals(DeviceType.DEV_SBH_APP, core.getDeviceType());
        core.disconnect();
        new PhyDeviceStandIn(adapter, "C0:11:22:33:44:70", "SLB", Kind.SLB, null);
        core.connect(adapter.getRemoteDevice("C0:11:22:33:44:70"));
        idle(1);
        assertEquals(DeviceType.DEV_SLB, core.getDeviceType());
        assertTrue(core.isReady());
    }

    @Test
    public void upgradesOtaModeDeviceFromHex() throws IOException {
        PhyDeviceStandIn device = device(Kind.OTA, null);
        // The file type is set before startUpgrade here; the startUpgradeMulti tests set none and
        // pass names with differing extensions.
        core.setFileType(FileType.FILE_HEX);
        connect();
        core.startUpgrade(twoPartitions("fw.hex"));
        idle(5);
        assertUpgraded(device, concat(RUN1, RUN2));
    }

    @Test
    public void upgradesAppModeDeviceThroughRestart() throws IOException {
        // Neither the app device nor the OTA device that it restarts as has a name on the phone.
        PhyDeviceStandIn device = new PhyDeviceStandIn(adapter, MAC, null, Kind.APP, null);
        // startUpgradeMulti runs the whole flow from the address. The assertions expect a scan for
        // the OTA-mode device and a connect to it, ending at DEV_SBH_OTA.
        core.startUpgradeMulti(MAC, twoPartitions("fw.hex16"));
        // Ten seconds leave room for the restart, the scan and the second connect.
        idle(10);
        assertTrue(statuses.contains("Scan for OTA devices"));
        assertTrue(statuses.contains("Connect OTA device"));
        assertEquals(DeviceType.DEV_SBH_OTA, core.getDeviceType());
        assertUpgraded(device, concat(RUN1, RUN2));
    }

    @Test
    public void uploadsResource() throws IOException {
        PhyDeviceStandIn device = device(Kind.OTA, null);
        // A .res file holding one partition; only its bytes are expected to arrive.
        String path = file("pic.res", IntelHex.of(new long[]{0x00020000L}, new byte[][]{RUN1}));
        core.startUpgradeMulti(MAC, path);
        idle(5);
        assertUpgraded(device, RUN1);
    }

    @Test
    public void upgradesSecureFirmwareThroughBothHandshakes() throws IOException {
        PhyDeviceStandIn device = device(Kind.APP, KEY);
        // Stored before the upgrade starts, matching the key the device was built with.
        EasySP.putString("AESKey", KEY);
        core.startUpgradeMulti(MAC, twoPartitions("fw.hexe16"));
        idle(10);
        assertUpgraded(device, concat(RUN1, RUN2));
    }

    @Test
    public void upgradesSlbDeviceFromBin() throws IOException {
        PhyDeviceStandIn device = device(Kind.SLB, null);
        // A .bin file holds raw bytes rather than Intel HEX, so it is written with Files.write.
        byte[] bin = IntelHex.bytes(300, 3);
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), bin);
        core.startUpgradeMulti(MAC, file.getPath());
        idle(5);
        assertUpgraded(device, bin);
    }

    @Test
    public void refusesFileThatDoesNotFitTheDevice() throws IOException {
        device(Kind.OTA, null);
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        core.startUpgradeMulti(MAC, file.getPath());
        idle(5);
        // Three raw bytes sent to an OTA-kind device are expected to give special code 2004 and no
        // success.
        assertEquals(Integer.valueOf(2004), special);
        assertFalse(success);
    }

    @Test
    public void startsNoUpgradeOnDeviceThatIsNotReady() throws IOException {
        // With refuseNotify set, the assertions expect that no partitions are sent and that the
        // failure code is 1006 0.
        device(Kind.OTA, null).refuseNotify = true;
        core.startUpgradeMulti(MAC, twoPartitions("fw.hex"));
        idle(5);
        assertFalse(statuses.contains("Sending partitions"));
        assertEquals("1006 0", failure);
    }

    @Test
    public void resendsBlockOn6887() throws IOException {
        PhyDeviceStandIn device = device(Kind.OTA, null);
        // Four refusals are expected to outlast the retries and end in failure 1005.
        device.retries = 4;
        core.startUpgradeMulti(MAC, twoPartitions("fw.hex"));
        idle(5);
        assertEquals("1005", failure);

        // The next upgrade has its three retries again.
        failure = null;
        // One refusal is expected to be recovered. The second file needs a new name because
        // TemporaryFolder.newFile throws on an existing one.
        device.retries = 1;
        core.startUpgradeMulti(MAC, twoPartitions("fw2.hex"));
        idle(5);
        assertUpgraded(device, concat(RUN1, RUN2));
    }

    @Test
    public void reportsConnectionThatNeverComes() {
        // No device is registered at this address, so the connection never completes.
        core.connect(adapter.getRemoteDevice("C0:11:22:33:44:99"));
        // The report must come after 14 and by 16 simulated seconds.
        idle(14);
        assertNull(special);
        idle(2);
        assertEquals(Integer.valueOf(2002), special);
    }

    @Test
    public void reportsOtaDeviceThatNeverShowsUp() throws IOException {
        PhyDeviceStandIn device = device(Kind.APP, null);
        core.setFileType(FileType.FILE_HEX);
        connect();
        // silent is set only after connecting, so the app device is ready. The OTA-mode device is
        // then expected never to appear, giving special code 2001 within 16 seconds.
        device.silent = true;
        core.startUpgrade(twoPartitions("fw.hex"));
        idle(16);
        assertEquals(Integer.valueOf(2001), special);
    }

    @Test
    public void reportsServiceDiscoveryThatNeverAnswers() {
        // A connected device with silent set is expected to give failure 2005 within 5 seconds.
        device(Kind.OTA, null).silent = true;
        connect();
        idle(5);
        assertEquals("2005", failure);
    }

    @Test
    public void reportsRefusedSlbRequest() throws IOException {
        // With refuseRequest set, special code 2003 is expected.
        device(Kind.SLB, null).refuseRequest = true;
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), IntelHex.bytes(100, 0));
        core.startUpgradeMulti(MAC, file.getPath());
        idle(5);
        assertEquals(Integer.valueOf(2003), special);
    }

    @Test
    public void reportsUnreadableFirmwareAndLostLink() {
        device(Kind.OTA, null);
        core.setFileType(FileType.FILE_HEX);
        connect();
        // A path that does not exist is expected to give failure 1000 and a dropped connection.
        core.startUpgrade(new File(folder.getRoot(), "missing.hex").getPath());
        idle(1);
        assertEquals("1000", failure);
        assertFalse(core.isConnected());

        failure = null;
        connect();
        // get(1) is the GATT opened by the second connect, since the first connect opened get(0).
        // notifyDisconnection simulates losing the link, which is expected to give failure 1006 0.
        shadowOf(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(1)).notifyDisconnection(MAC);
        idle(1);
        assertEquals("1006 0", failure);
    }

    @Test
    public void cancelledUpgradeDoesNotGoOnAfterRestart() throws IOException {
        device(Kind.APP, null);
        core.setFileType(FileType.FILE_HEX);
        connect();
        core.startUpgrade(twoPartitions("fw.hex"));
        // Cancelled before the looper runs any upgrade step. Over the next 5 seconds, no scan for
        // the OTA-mode device may start and no success may be reported.
        core.cancelUpgrade();
        assertFalse(core.isUpgrade());
        idle(5);
        assertFalse(statuses.contains("Scan for OTA devices"));
        assertFalse(success);
    }
}
