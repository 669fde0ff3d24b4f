/*
 * Empty default methods, so subclasses override only the events they need; BleUtils and
 * BleConnector declare their own nested Callback interfaces instead.
 */
package com.xm.javalib;

import android.bluetooth.BluetoothDevice;

public abstract class Callback {
    public void onDeviceFound(BluetoothDevice device) {};
    public void onSuccess(String did, String mac, String ip) {};
    public void onConfiged() {};
    public void onFailed(FailedState failedState) {};
 }
