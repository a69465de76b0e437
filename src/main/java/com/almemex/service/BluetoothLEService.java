/*
 * A bound service that owns the pen connection. initialize gives the shared PenCommAgent a
 * PenSignal, and that signal passes each pen event to every listener added through addActivity, in
 * the order they were added. Connect and disconnect events go out as broadcasts instead of
 * listener calls, so receivers need not bind the service. Clients reach the instance through
 * LocalBinder, then call initialize and addActivity on it.
 */
package com.almemex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.tqltech.tqlpencomm.Dot;
import com.tqltech.tqlpencomm.PenCommAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pen link. Screens and plugins bind it, add themselves with addActivity and get every
 * pen callback; a connect or disconnect is also broadcast as "ACTION_GATT_CONNECTED" /
 * "ACTION_GATT_DISCONNECTED".
 */
public class BluetoothLEService extends Service {

    /**
     * Listener methods run on whichever thread calls the PenSignal, because the signal calls them
     * directly.
     */
    public interface OnDataReceiveListener {
        void onDataReceive(Dot dot);

        void onOfflineDataReceive(Dot dot);

        void onFinishedOfflineDown(boolean isSuccess);

        void onOfflineDataNum(int num);

        void onReceiveOIDSize(int size);

        void onReceiveOfflineProgress(int progress);

        void onDownloadOfflineProgress(int progress);

        void onReceivePenLED(byte led);

        void onOfflineDataNumCmdResult(boolean isSuccess);

        void onDownOfflineDataCmdResult(boolean isSuccess);

        void onWriteCmdResult(int result);

        void onReceivePenType(int penType);

        void onReceivePenPower(byte power, boolean isCharging);
    }

    /**
     * Returned from onBind, so an in-process client can call getService and use this instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Walked in order for every pen event; a listener added twice gets each event twice.
     */
    private final List<OnDataReceiveListener> listeners = new ArrayList<>();

    private final PenCommAgent.PenSignal penSignal = new PenCommAgent.PenSignal() {
        @Override
        public void onConnected() {
            // The connection state goes out as a broadcast with action ACTION_GATT_CONNECTED,
            // which any registered receiver can pick up.
            sendBroadcast(new Intent("ACTION_GATT_CONNECTED"));
        }

        @Override
        public void onDisconnected() {
            sendBroadcast(new Intent("ACTION_GATT_DISCONNECTED"));
        }

        @Override
        public void onReceiveDot(Dot dot) {
            for (OnDataReceiveListener listener : listeners) {
                listener.onDataReceive(dot);
            }
        }

        @Override
        public void onOfflineDataNum(int num) {
            for (OnDataReceiveListener listener : listeners) {
                listener.onOfflineDataNum(num);
            }
        }

        @Override
        public void onReceiveOfflineDot(Dot dot) {
            // Offline dots are sent to onOfflineDataReceive rather than onDataReceive, so
            // listeners can tell them apart from live dots.
            for (OnDataReceiveListener listener : listeners) {
                listener.onOfflineDataReceive(dot);
            }
        }

        @Override
        public void onReceiveOfflineProgress(int progress) {
            for (OnDataReceiveListener listener : listeners) {
                listener.onReceiveOfflineProgress(progress);
            }
        }

        @Override
        public void onFinishedOfflineDown(boolean success) {
            for (OnDataReceiveListener listener : listeners) {
                listener.onFinishedOfflineDown(success);
            }
        }

        @Override
        public void onReceivePenPower(byte power, boolean charging) {
            for (OnDataReceiveListener listener : listeners) {
                listener.onReceivePenPower(power, charging);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Registers with the pen; false when the device has no Bluetooth.
     */
    public boolean initialize() {
        // The agent is obtained with the application context, not the service itself.
        PenCommAgent bleManager = PenCommAgent.GetInstance(getApplication());
        bleManager.setPenSignal(penSignal);
        return bleManager.init();
    }

    public void addActivity(OnDataReceiveListener listener) {
        listeners.add(listener);
    }
}
