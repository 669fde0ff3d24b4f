/*
 * Scan result for an AIS device: keeps the AisType given at construction next to the BleDevice
 * data and adds it to the JSON form.
 */
package com.evvemex.ble.ais;

import android.bluetooth.BluetoothAdapter;

import com.evvemex.ble.BleDevice;
import com.evvemex.ble.RunInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AisDevice extends BleDevice {
    AisType _type;

    public AisDevice(AisType type, String name, String hardwareAddress, int rssi, RunInfo info, byte[] scanRecord) {
        super(name, hardwareAddress, rssi, info, scanRecord);
        _type = type;
    }

    public AisType getAisType() {
        return _type;
    }

    @Override
    public JSONObject toJson(BluetoothAdapter adapter) throws JSONException {
        JSONObject jo = super.toJson(adapter);
        // Added under "type" after BleDevice has filled in its own keys.
        jo.put("type", _type);
        return jo;
    }
}
