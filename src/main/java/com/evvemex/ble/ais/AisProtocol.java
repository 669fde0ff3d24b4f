package com.evvemex.ble.ais;

import com.evvemex.ble.BaseProtocol;
import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.JsonSerializable;

/**
 * Base for AIS protocols; records which ProtocolType a protocol instance represents.
 */
public abstract class AisProtocol extends BaseProtocol {
    @JsonSerializable
    ProtocolType protocolType;

    public AisProtocol(BleCharacteristic characteristic, ProtocolType protocolType) {
        super(characteristic);
        this.protocolType = protocolType;
    }

    /**
     * Defaults to ProtocolType.System, the same value AisCharacteristic uses for keys it does not
     * recognise.
     */
    public AisProtocol(BleCharacteristic characteristic) {
        this(characteristic, ProtocolType.System);
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }
}
