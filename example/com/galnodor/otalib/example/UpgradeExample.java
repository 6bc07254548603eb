/*
 * Runs one upgrade from start to finish under Robolectric, driven from the command line. It
 * registers a PhyDeviceStandIn of the requested kind at a fixed address, builds PhyCore on a test
 * activity and calls startUpgradeMulti with the given file. The UpgradeCallback prints every
 * status, prints progress in 10% steps, and stores a result string when the upgrade fails,
 * succeeds or reports a special exception. The main looper is then advanced one simulated second
 * at a time until a result appears or 120 seconds pass.
 */
package com.galnodor.otalib.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.galnodor.otalib.PhyCore;
import com.galnodor.otalib.UpgradeCallback;
import com.galnodor.otalib.bean.BasePhyDevice;
import com.galnodor.otalib.stubs.PhyDeviceStandIn;
import com.galnodor.otalib.utils.EasySP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Upgrades a device stand-in as an app would:
 * mvn -q test -Dtest=UpgradeExample -Dota.kind=app -Dota.file=path/to/firmware.hex [-Dota.key=32 hex digits]
 * with ota.kind one of slb, app, ota.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
    private String outcome;
    /**
     * Tens digit of the last progress printed. Starting at -1 lets the first call print, even at
     * 0%.
     */
    private int shown = -1;

    @Test
    public void upgrade() {
        // ota.kind defaults to ota. A value other than slb, app or ota makes Kind.valueOf throw
        // IllegalArgumentException.
        String kind = System.getProperty("ota.kind", "ota");
        String file = System.getProperty("ota.file");
        // Without ota.key the device is built with a null key and no key is stored.
        String key = System.getProperty("ota.key");
        String mac = "C0:11:22:33:44:55";

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // kind is upper-cased so that it matches the Kind constant names.
        new PhyDeviceStandIn(adapter, mac, "PHY", PhyDeviceStandIn.Kind.valueOf(kind.toUpperCase()), key);

        PhyCore phyCore = new PhyCore(activity);
        phyCore.setUpgradeCallback(new UpgradeCallback() {
            @Override
            public void onProgress(double progress) {
                // The cast applies before the division, so 37.5 gives 37 / 10 = 3. That step
                // prints once, the first time it exceeds shown.
                if ((int) progress / 10 > shown) {
                    shown = (int) progress / 10;
                    System.out.println("progress " + (int) progress + "%");
                }
            }

            @Override
            public void onStatus(String status) {
                System.out.println(status);
            }

            @Override
            public void onFailed(BasePhyDevice device) {
                outcome = "failed: " + device.getCode();
            }

            @Override
            public void onSuccess() {
                outcome = "onSuccess";
            }

            @Override
            public void onSpecialExceptionHandling(int type) {
                outcome = "special exception: " + type;
            }
        });
        if (key != null) {
            // Stores the key under AESKey in the library's preferences before the upgrade starts.
            EasySP.putString("AESKey", key);
        }
        phyCore.startUpgradeMulti(mac, file);
        // Each pass runs the main-looper tasks due within one simulated second. The loop ends
        // early once any callback sets outcome.
        for (int second = 0; second < 120 && outcome == null; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println(outcome == null ? "no outcome in 120 s" : outcome);
    }
}
