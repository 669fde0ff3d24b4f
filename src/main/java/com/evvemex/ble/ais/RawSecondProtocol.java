package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.JsonSerializable;

/**
 * A second-tier protocol with no layout set for it: the characteristic's bytes are carried as
 * they come.
 */
public abstract class RawSecondProtocol extends SecondProtocol {

    public RawSecondProtocol(BleCharacteristic characteristic, ProtocolType type) {
        super(characteristic, type);
    }

    @JsonSerializable
    private byte[] data = new byte[0];

    @Override
    public byte[] format() {
        return data;
    }

    @Override
    public int parse(byte[] bytes) {
        data = bytes == null ? new byte[0] : bytes.clone();
        return data.length;
    }
}
