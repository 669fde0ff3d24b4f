/*
 * Immutable description of a characteristic: notify flag, key and UUID string, the same three
 * values BleCharacteristic's constructor takes after the parent.
 */
package com.evvemex.ble;

//读取到的特征项
public class CharacteristicItem {
    //是否需要订阅通知
    private boolean _enableNotify;
    //特征ID
    private String _key;
    //实际UUID
    private String _uuid;

    public CharacteristicItem(boolean enableNotify, String key, String uuid) {
        _enableNotify = enableNotify;
        _key = key;
        _uuid = uuid;
    }

    public boolean getEnableNotify() {
        return this._enableNotify;
    }

    public String getKey() {
        return this._key;
    }

    public String getUuid() {
        return this._uuid;
    }
}
