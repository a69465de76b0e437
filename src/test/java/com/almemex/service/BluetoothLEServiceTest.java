/*
 * Checks that BluetoothLEService passes pen data to every registered listener. The live and
 * offline dot scripts reach the pen through system properties that point at temporary files. The
 * test binds the service, adds two recorders, scans and connects with PenCommAgent, and then
 * requests, transfers and removes offline data. After the main looper has run the posted work,
 * each recorder must hold every script line, the offline counts before and after removal, and a
 * final progress of 100.
 */
package com.almemex.service;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tqltech.tqlpencomm.BLEException;
import com.tqltech.tqlpencomm.BLEScanner;
import com.tqltech.tqlpencomm.Dot;
import com.tqltech.tqlpencomm.PenCommAgent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clears the script properties so that later tests in the same JVM do not pick up files the
     * TemporaryFolder rule has already deleted.
     */
    @After
    public void tearDown() {
        System.clearProperty("almemex.pen.dots");
        System.clearProperty("almemex.pen.offline");
    }

    @Test
    public void relaysThePenToEveryListener() throws Exception {
        // Each line lists the fields in the order text(Dot) prints them: x, y, fx, fy, force,
        // page, book and type. A recorded dot therefore compares equal to its script line.
        List<String> live = Arrays.asList("10 20 5 7 300 3 1 PEN_DOWN", "11 21 0 50 280 3 1 PEN_MOVE", "11 22 0 0 0 3 1 PEN_UP");
        List<String> offline = Arrays.asList("40 60 1 2 200 4 1 PEN_DOWN", "41 60 0 0 0 4 1 PEN_UP");
        System.setProperty("almemex.pen.dots", dotFile(live));
        System.setProperty("almemex.pen.offline", dotFile(offline));
        Application app = RuntimeEnvironment.getApplication();
        List<String> broadcasts = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_GATT_CONNECTED"));

        // Robolectric creates the service, and onBind returns the LocalBinder, which gives direct
        // access to the service instance.
        BluetoothLEService service = ((BluetoothLEService.LocalBinder) Robolectric.buildService(BluetoothLEService.class)
                .create().get().onBind(new Intent(app, BluetoothLEService.class))).getService();
        assertTrue(service.initialize());
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        service.addActivity(first);
        service.addActivity(second);

        PenCommAgent pen = PenCommAgent.GetInstance(app);
        List<String> found = new ArrayList<>();
        pen.FindAllDevices(new BLEScanner.OnBLEScanListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] record) {
                found.add(device.getAddress());
            }

            @Override
            public void onScanFailed(BLEException e) {
                fail(e.getMessage());
            }
        });
        // The scan results are posted to the main looper, so it must be idled before found is
        // read. If no device was reported, get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        pen.connect(found.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pen.isConnect());
        // Connecting must send ACTION_GATT_CONNECTED exactly once.
        assertEquals(Collections.singletonList("ACTION_GATT_CONNECTED"), broadcasts);

        // Offline data is counted, transferred, removed and counted again. This order produces the
        // counts [2, 0] checked below.
        pen.getPenOfflineDataList();
        pen.ReqOfflineDataTransfer(true);
        pen.RemoveOfflineData();
        pen.getPenOfflineDataList();
        shadowOf(Looper.getMainLooper()).idle();

        // Both recorders must get identical data; a listener that is skipped or added twice would
        // make these lists differ.
        for (Recorder r : Arrays.asList(first, second)) {
            assertEquals(live, r.live);
            assertEquals(offline, r.offline);
            assertEquals(Arrays.asList(offline.size(), 0), r.counts);
            assertEquals(100, (int) r.progress.get(r.progress.size() - 1));
        }
    }

    /**
     * Writes one script line per file line. The TemporaryFolder rule deletes the file after the
     * test.
     */
    private String dotFile(List<String> lines) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), lines);
        return file.getPath();
    }

    private static String text(Dot d) {
        return d.x + " " + d.y + " " + d.fx + " " + d.fy + " " + d.force + " " + d.PageID + " " + d.BookID + " " + d.type;
    }

    /**
     * Records only the callbacks the test checks; the others are left empty.
     */
    private static class Recorder implements BluetoothLEService.OnDataReceiveListener {
        final List<String> live = new ArrayList<>();
        final List<String> offline = new ArrayList<>();
        final List<Integer> counts = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();

        @Override public void onDataReceive(Dot dot) { live.add(text(dot)); }
        @Override public void onOfflineDataReceive(Dot dot) { offline.add(text(dot)); }
        @Override public void onOfflineDataNum(int num) { counts.add(num); }
        @Override public void onReceiveOfflineProgress(int p) { progress.add(p); }
        @Override public void onFinishedOfflineDown(boolean isSuccess) { }
        @Override public void onReceiveOIDSize(int size) { }
        @Override public void onDownloadOfflineProgress(int p) { }
        @Override public void onReceivePenLED(byte led) { }
        @Override public void onOfflineDataNumCmdResult(boolean isSuccess) { }
        @Override public void onDownOfflineDataCmdResult(boolean isSuccess) { }
        @Override public void onWriteCmdResult(int result) { }
        @Override public void onReceivePenType(int penType) { }
        @Override public void onReceivePenPower(byte power, boolean isCharging) { }
    }
}
