package com.tqltech.tqlpencomm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.tqltech.tqlpencomm.util.BLEFileUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/*
 * Stand-in for the pen SDK's PenCommAgent (com.tqltech.tqlpencomm), which reaches the smart pen
 * over Bluetooth LE. This plain stand-in is one pen: a scan reports it (a BluetoothDevice from the
 * adapter, its name in the advertisement record), it connects and disconnects, answers the battery
 * and offline-count requests, hands over the offline dots it holds (progress up to 100) and drops
 * them on request, and sends what it writes while connected as live dots. Everything it reports
 * goes, on the main thread, to the PenSignal the app registers with setPenSignal.
 * Settings (system properties):
 *   almemex.pen.address  its Bluetooth address (default 00:11:22:33:44:55)
 *   almemex.pen.name     its name (default Pen)
 *   almemex.pen.power    its battery level, 0..100 (default 100)
 *   almemex.pen.dots     a file of dots it sends as live dots once connected
 *   almemex.pen.offline  a file of dots it holds as offline data
 * A dot file holds one dot a line: x y fx fy force pageID bookID type (PEN_DOWN, PEN_MOVE, PEN_UP),
 * e.g. "10 20 50 0 300 1 1 PEN_DOWN". writeDot(Dot) writes with the pen from Java.
 */
public class PenCommAgent {

    /** What the pen reports. */
    public interface PenSignal {
        void onConnected();

        void onDisconnected();

        void onReceiveDot(Dot dot);

        void onOfflineDataNum(int num);

        void onReceiveOfflineDot(Dot dot);

        void onReceiveOfflineProgress(int progress);

        void onFinishedOfflineDown(boolean success);

        void onReceivePenPower(byte power, boolean charging);
    }

    private static PenCommAgent instance;

    private final Application app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String address = System.getProperty("almemex.pen.address", "00:11:22:33:44:55");
    private final int power = Integer.parseInt(System.getProperty("almemex.pen.power", "100"));
    private final List<Dot> liveDots;
    private final List<Dot> offlineDots;
    private volatile String name = System.getProperty("almemex.pen.name", "Pen");
    private volatile boolean connected;
    private volatile boolean scanning;
    private volatile PenSignal signal;
    private int counter;

    private PenCommAgent(Application app) {
        this.app = app;
        liveDots = readDots(System.getProperty("almemex.pen.dots"));
        offlineDots = readDots(System.getProperty("almemex.pen.offline"));
    }

    /** One pen per application. */
    public static synchronized PenCommAgent GetInstance(Application app) {
        if (instance == null || instance.app != app) {
            instance = new PenCommAgent(app);
        }
        return instance;
    }

    public void setPenSignal(PenSignal signal) {
        this.signal = signal;
    }

    /** False when the device has no Bluetooth. */
    public boolean init() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isConnect() {
        return connected;
    }

    public String getPenMac() {
        return connected ? address : null;
    }

    public void FindAllDevices(BLEScanner.OnBLEScanListener listener) {
        FindAllDevices(0, listener);
    }

    /** The pen answers at once, so it is reported within any scan time. */
    public void FindAllDevices(int scanMillis, BLEScanner.OnBLEScanListener listener) {
        scanning = true;
        handler.post(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                listener.onScanFailed(new BLEException("Bluetooth is not available"));
            } else if (scanning) {
                listener.onScanResult(adapter.getRemoteDevice(address), -50, scanRecord());
            }
        });
    }

    public void stopFindAllDevices() {
        scanning = false;
    }

    /** Only this pen's address connects; any other reports a lost link. */
    public void connect(String mac) {
        handler.post(() -> {
            connected = address.equals(mac);
            if (!connected) {
                report(PenSignal::onDisconnected);
                return;
            }
            report(PenSignal::onConnected);
            for (Dot dot : liveDots) {
                report(s -> s.onReceiveDot(dot));
            }
            liveDots.clear();
        });
    }

    public void disconnect(String mac) {
        handler.post(() -> {
            connected = false;
            report(PenSignal::onDisconnected);
        });
    }

    /** The pen writes a dot: sent live while connected, otherwise kept as offline data. */
    public void writeDot(Dot dot) {
        handler.post(() -> {
            dot.Counter = ++counter;
            if (connected) {
                report(s -> s.onReceiveDot(dot));
            } else {
                offlineDots.add(dot);
            }
        });
    }

    public void getPenOfflineDataList() {
        handler.post(() -> report(s -> s.onOfflineDataNum(offlineDots.size())));
    }

    /** Hands over every offline dot, each followed by the progress so far; they stay until RemoveOfflineData. */
    public void ReqOfflineDataTransfer(boolean start) {
        if (!start) {
            return;
        }
        handler.post(() -> {
            int n = offlineDots.size();
            for (int i = 0; i < n; i++) {
                Dot dot = offlineDots.get(i);
                int progress = (i + 1) * 100 / n;
                report(s -> {
                    s.onReceiveOfflineDot(dot);
                    s.onReceiveOfflineProgress(progress);
                });
            }
            report(s -> s.onFinishedOfflineDown(true));
        });
    }

    public void RemoveOfflineData() {
        handler.post(offlineDots::clear);
    }

    public void getPenPowerStatus() {
        handler.post(() -> report(s -> s.onReceivePenPower((byte) power, false)));
    }

    public void setPenName(String name) {
        this.name = name;
    }

    /** The stand-in's dots come in one format, the one its dot files hold. */
    public void setXYDataFormat(int format) {
    }

    private void report(Consumer<PenSignal> call) {
        if (signal != null) {
            call.accept(signal);
        }
    }

    /** An advertisement record holding the complete local name (AD type 0x09). */
    private byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[n.length + 2];
        record[0] = (byte) (n.length + 1);
        record[1] = 0x09;
        System.arraycopy(n, 0, record, 2, n.length);
        return record;
    }

    private List<Dot> readDots(String path) {
        List<Dot> dots = new ArrayList<>();
        if (path == null) {
            return dots;
        }
        try {
            for (String line : BLEFileUtil.readFileToList(path)) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                Dot dot = parseDot(line);
                dot.Counter = ++counter;
                dots.add(dot);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the pen's dots " + path, e);
        }
        return dots;
    }

    /** One dot line: "x y fx fy force pageID bookID PEN_DOWN|PEN_MOVE|PEN_UP". */
    public static Dot parseDot(String line) {
        String[] f = line.trim().split("\\s+");
        Dot dot = new Dot();
        dot.x = Integer.parseInt(f[0]);
        dot.y = Integer.parseInt(f[1]);
        dot.fx = Integer.parseInt(f[2]);
        dot.fy = Integer.parseInt(f[3]);
        dot.force = Integer.parseInt(f[4]);
        dot.PageID = Integer.parseInt(f[5]);
        dot.BookID = Integer.parseInt(f[6]);
        dot.type = Dot.DotType.valueOf(f[7]);
        return dot;
    }
}
