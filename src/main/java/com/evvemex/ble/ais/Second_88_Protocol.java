package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;

/**
 * {@link ProtocolType#Second_88}: no layout is set for it, so the characteristic's bytes are
 * carried as they come.
 */
public class Second_88_Protocol extends RawSecondProtocol {

    public Second_88_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_88);
    }
}
