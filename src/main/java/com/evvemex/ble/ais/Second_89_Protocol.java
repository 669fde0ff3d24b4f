/*
 * Mode-selection protocol on a BLE characteristic that carries no fields: format returns an empty
 * array and parse consumes nothing, returning 0.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;

/**
 * 模式选择
 * {@link Second_89_Protocol}.
 *
 */
public class Second_89_Protocol extends SecondProtocol {

    public Second_89_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_89);
    }

    @Override
    public byte[] format() {
        return new byte[0];
    }

    @Override
    public int parse(byte[] data) {

        return 0;
    }
}
