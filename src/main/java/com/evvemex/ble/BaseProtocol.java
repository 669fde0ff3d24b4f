/*
 * Abstract base for a codec bound to one GATT characteristic: subclasses turn their fields into
 * bytes in format() and read bytes back into fields in parse(), while this class holds the Android
 * characteristic and sends reads and writes through BleWrapper. The characteristic is looked up by
 * the owner's UUID in init(), so init must run before send, read or sendNow can reach the device.
 * Until then send and read do nothing, and sendNow throws. setOwner can also copy an already
 * resolved characteristic from the owner's current protocol. toJson and fromJson map the annotated
 * fields to and from JSON through JsonHelper.
 */
package com.evvemex.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.evvemex.util.ICordovaCallback;
import com.evvemex.util.JsonHelper;
import com.evvemex.util.StringHelper;

import java.util.List;

public abstract class BaseProtocol {
    BleCharacteristic _owner;
    public BleCharacteristic getOwner() {
        return _owner;
    }

    public void setOwner(BleCharacteristic value) {
        this._owner = value;
        // Takes the characteristic from the owner's existing protocol, so a new instance attached
        // to an initialised owner can send without calling init again.
        if (value != null && value._protocol != null) {
            this._gattCharacteristic = value._protocol._gattCharacteristic;
        }
    }

    protected BluetoothGattCharacteristic _gattCharacteristic;

    public BaseProtocol(BleCharacteristic owner) {
        this._owner = owner;
    }

    public abstract byte[] format();//生成数据

    public abstract int parse(byte[] data);//解析数据

    public void sendNow(BleWrapper wrapper, byte[] data) throws Exception {
        sendNow(wrapper, data, 3000);
    }

    /**
     * Checks the characteristic and the data before writeNow, so both failures surface as
     * exceptions instead of reaching the wrapper; the two-argument form passes 3000 as the
     * timeout.
     */
    public void sendNow(BleWrapper wrapper, byte[] data, int timeout) throws Exception {
        if (_gattCharacteristic == null) {
            throw new Exception("characteristic is null");
        }
        if (data == null) {
            throw new Exception("data is null");
        }
        Log.d("调试输出", "蓝牙直接发送数据");
        wrapper.writeNow(_gattCharacteristic, data, timeout);
    }

    //特征值发送数据信息
    public void send(BleWrapper wrapper, byte[] data, ICordovaCallback cb) {
        // With no resolved characteristic the call is skipped, and cb is not invoked here.
        if (_gattCharacteristic != null) {
            Log.d("调试输出", "启动发送数据事务,对应的数据：" + StringHelper.toHexString(data));
            wrapper.writeCharacteristicSync(_gattCharacteristic, data, cb);
        }
    }

    public void read(BleWrapper wrapper, ICordovaCallback cb) {
        if (_gattCharacteristic != null) {
            Log.d("调试输出", "启动接收数据事务");
            wrapper.readCharacteristicSync(_gattCharacteristic, cb);
        }
    }

    /**
     * Any serialisation error yields the empty object "{}" rather than an exception.
     */
    public String toJson() {
        try {
            return JsonHelper.toJson(this, true, true, null);
        } catch (Exception ex) {
            return "{}";
        }
    }

    /** False when the JSON is malformed or does not fit the fields, so the caller can tell. */
    public boolean fromJson(String obj) {
        try {
            JsonHelper.fromJson(obj, true, this);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public BaseProtocol clone() {
        return null;
    }

    public List<String>toJsons() { return null; }

    //初始化
    void init(BleWrapper wrapper, BluetoothGattService service) throws BleException {
        //连接成功了
        this._gattCharacteristic =
                service.getCharacteristic(this._owner.getUUID());
        Log.d("调试输出", this._gattCharacteristic == null ? "为空" : "不为空,uuid=" + this._gattCharacteristic.getUuid().toString());
        // Notifications are switched on only when the service actually holds this UUID and the
        // owner asked for notify; a missing characteristic leaves the field null, and later send
        // and read calls do nothing.
        if (this._gattCharacteristic != null && this._owner._enableNotify) {
            Log.d("调试输出", this._gattCharacteristic.getUuid().toString() + "启动设置启用通告事务");
            wrapper.setCharacteristicNotificationSync(this._gattCharacteristic, true);
        }
    }
}
