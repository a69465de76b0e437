package com.tqltech.tqlpencomm;

import android.bluetooth.BluetoothDevice;

/*
 * Stand-in for the pen SDK's BLEScanner (com.tqltech.tqlpencomm): holds the listener a scan
 * started with PenCommAgent.FindAllDevices reports to.
 */
public class BLEScanner {

    public interface OnBLEScanListener {
        /** A pen was seen: the device, its signal strength (RSSI) and its advertisement record. */
        void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFailed(BLEException e);
    }
}
