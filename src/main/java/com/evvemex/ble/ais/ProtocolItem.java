/*
 * Pairs a ProtocolType with a flag for enabling notifications. Both values are set once in a
 * constructor and only read afterwards, and the one-argument form defaults the flag to false.
 */
package com.evvemex.ble.ais;

public class ProtocolItem {
    public ProtocolItem(final ProtocolType type, final boolean enableNotify) {
        this._protocolType = type;
        this._enableNotify = enableNotify;
    }
    public ProtocolItem(final ProtocolType type) {
        this(type, false);
    }

    private ProtocolType _protocolType;
    public ProtocolType getProtocolType() {
        return this._protocolType;
    }
    private boolean _enableNotify;
    public boolean getEnableNotify() {
        return this._enableNotify;
    }
}
