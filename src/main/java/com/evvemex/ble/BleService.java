/*
 * Groups characteristics under a service UUID and initialises each of their protocols once a GATT
 * connection has discovered services.
 */
package com.evvemex.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BleService<T extends BleCharacteristic> extends BaseSC {
    HashMap<String, T> _characteristics = new HashMap<>();

    public BleService(String key, String uuid) {
        super(key, uuid);
    }

    public HashMap<String, T> getCharacteristics() {
        return this._characteristics;
    }

    /**
     * If the GATT has no service with this UUID, nothing is initialised and no error is raised.
     */
    public void init(BleWrapper wrapper, BluetoothGatt gatt) throws BleException {
        BluetoothGattService service = gatt.getService(this.getUUID());
        if (service != null) {//有服务
            for (Map.Entry<String, T> characteristic : _characteristics.entrySet()) {
                // The connection is checked before every characteristic, so a drop aborts the loop
                // with BleException and the remaining protocols stay unresolved; HashMap order
                // makes the initialisation order unspecified.
                if (!wrapper.getConnected()) {
                    throw new BleException("连接丢失!");
                }
                Log.d("调试输出2", characteristic.getKey() + "," + characteristic.getValue().getUUID().toString());
                BaseProtocol protocol = characteristic.getValue().getProtocol();
                // Characteristics without a protocol are skipped.
                if (protocol != null) {
                    protocol.init(wrapper, service);
                }
            }
        }
    }
}
