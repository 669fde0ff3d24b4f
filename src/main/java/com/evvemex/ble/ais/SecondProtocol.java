/*
 * Abstract base for the Second_* protocols that only forwards the characteristic, and optionally
 * the ProtocolType, to AisProtocol's constructors.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;

public abstract class SecondProtocol extends AisProtocol {
    public SecondProtocol(BleCharacteristic characteristic, ProtocolType type) {
        super(characteristic, type);
    }

    public SecondProtocol(BleCharacteristic characteristic) {
        super(characteristic);
    }
}
