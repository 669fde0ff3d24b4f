/*
 * Exception with an optional integer error code, which stays 0 when the message-only constructor
 * is used.
 */
package com.evvemex.ble;

public class BleException extends Exception {

    private int _errCode = 0;

    public int getErrCode() {
        return _errCode;
    }

    public BleException(String message, int errCode) {
        super(message);
        this._errCode = errCode;
    }

    public BleException(String message) {
        super(message);
    }
}
