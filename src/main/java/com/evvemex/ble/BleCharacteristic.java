/*
 * Characteristic descriptor that registers itself with its parent service on construction and
 * carries the protocol and notify flag that BaseProtocol.init reads.
 */
package com.evvemex.ble;

public class BleCharacteristic extends BaseSC {
    protected BleService _parent;
    protected boolean _enableNotify = false;

    protected BaseProtocol _protocol;

    public BaseProtocol getProtocol() {
        return this._protocol;
    }

    public boolean getEnableNotify() {
        return this._enableNotify;
    }

    public BleCharacteristic(BleService parent, boolean enableNotify, String key, String uuid) {
        super(key, uuid);
        this._enableNotify = enableNotify;
        this._parent = parent;
        // Keyed by the raw UUID string, not by key, so a second characteristic with the same UUID
        // replaces the first in the parent's map.
        parent._characteristics.put(uuid, this);
    }
}
