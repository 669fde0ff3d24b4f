/*
 * Lists everything a BleWrapper reports to its owner: adapter on/off, scan sightings, connection
 * outcomes, incoming notifications and the outcome of protocol writes. Calls arrive on GATT
 * callback threads, on the wrapper's timer thread or on the caller's own thread, and most
 * connection and data reports are made while the wrapper holds its lock.
 */
package com.evvemex.ble;

import android.app.Activity;

/**
 * What a BleWrapper reports to its owner. The name is the device address; sessionName is the one
 * given to connect.
 */
public interface WrapperCallback {
    Activity getBleWrapperActivity();

    void onConnected(String name, BleWrapper sender);

    void onConnectFailed(String name, BleWrapper sender);

    void onDisconnected(String name, BleWrapper sender);

    void onDeviceError(String name, BleWrapper sender, int errorCode, String errorMsg);

    void onReceiveDataNotification(String name, BleWrapper sender, String sessionName, String uuid, byte[] bytes);

    void onReceiveNotification(String name, BleWrapper sender, String sessionName, BaseProtocol protocol);

    void onDeviceFound(String scanId, BleDevice foundDevice);

    void onDeviceInfoChanged(String name, BleDevice device);

    void onReceiveUartProtocolData(String name, BleWrapper sender, String sessionName, BaseProtocol protocol, boolean bySplit);

    void onSendUartProtocolData(String name, BleWrapper sender, String sessionName, BaseProtocol protocol, boolean bySplit);

    void onBleState(boolean isEnabled);
}
