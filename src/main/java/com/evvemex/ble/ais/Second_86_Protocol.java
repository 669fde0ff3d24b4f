package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;

/**
 * {@link ProtocolType#Second_86}: no layout is set for it, so the characteristic's bytes are
 * carried as they come.
 */
public class Second_86_Protocol extends RawSecondProtocol {

    public Second_86_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_86);
    }
}
