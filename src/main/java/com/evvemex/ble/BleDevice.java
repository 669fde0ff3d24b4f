/*
 * Record of a scanned device holding its name, address, signal strength, raw scan bytes and
 * RunInfo, turned into a JSONObject for the caller by toJson.
 */
package com.evvemex.ble;

import android.bluetooth.BluetoothAdapter;

import com.evvemex.util.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

//描述扫描到的蓝牙设备
public class BleDevice {

    String _name;//名称

    public String getName() {
        return this._name;
    }

    public void setName(String value) {
        this._name = value;
    }

    String _address;//特征串,可以理解为id号

    public String getAddress() {
        return this._address;
    }

    int _rssi;

    public int getRssi() {
        return this._rssi;
    }

    public void setRssi(int value) {
        this._rssi = value;
    }

    RunInfo _runInfo;

    public RunInfo getRunInfo() {
        return this._runInfo;
    }

    public void setRunInfo(RunInfo value) {
        this._runInfo = value;
    }

    //扫描到的数据
    byte[] _scanResult;

    public byte[] getScanResult() {
        return this._scanResult;
    }

    public void setScanResult(byte[] value) {
        this._scanResult = value;
    }

    public BleDevice(String name, String address, int rssi, RunInfo runInfo, byte[] scanResult) {
        this._name = name;
        this._address = address;
        this._rssi = rssi;
        this._runInfo = runInfo;
        this._scanResult = scanResult;
    }

    //转为json对象
    public JSONObject toJson(BluetoothAdapter bluetoothAdapter) throws JSONException {
        // Scan bytes are sent as a hex string. runInfo must be non-null here, since both the
        // connected and isOnline entries read it.
        JSONObject device = new JSONObject();
        device.put("name", _name);
        device.put("address", _address);
        device.put("rssi", _rssi);
        device.put("scanResult", StringHelper.toHexString(_scanResult));
        // "connected" is true only when an adapter is given, it is enabled, and RunInfo reports
        // connected, so a disabled adapter shows every device as disconnected even if RunInfo
        // still says connected.
        device.put("connected", bluetoothAdapter != null && bluetoothAdapter.isEnabled() && this._runInfo.getConnected());
        // isOnline can be true while connected is false, because RunInfo also counts a recent
        // timestamp as online.
        device.put("isOnline", this._runInfo.getIsOnline());
        return device;
    }
}
