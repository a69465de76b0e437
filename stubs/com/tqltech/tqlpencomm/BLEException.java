package com.tqltech.tqlpencomm;

/*
 * Stand-in for the pen SDK's BLEException (com.tqltech.tqlpencomm): a failed Bluetooth operation,
 * such as a scan on a device without Bluetooth.
 */
public class BLEException extends Exception {

    public BLEException(String message) {
        super(message);
    }
}
