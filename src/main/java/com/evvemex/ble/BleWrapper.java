package com.evvemex.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.evvemex.util.ICordovaCallback;

// SKELETON: to be written (issue 8)
public class BleWrapper {
    public boolean getConnected() { throw new UnsupportedOperationException("TODO"); }
    public void writeNow(BluetoothGattCharacteristic characteristic, byte[] data, int timeout) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public void writeCharacteristicSync(BluetoothGattCharacteristic characteristic, byte[] data, ICordovaCallback cb) { throw new UnsupportedOperationException("TODO"); }
    public void readCharacteristicSync(BluetoothGattCharacteristic characteristic, ICordovaCallback cb) { throw new UnsupportedOperationException("TODO"); }
    public void setCharacteristicNotificationSync(BluetoothGattCharacteristic characteristic, boolean enable) { throw new UnsupportedOperationException("TODO"); }
}
