package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.JsonSerializable;

/**
 * {@link ProtocolType#Second_85}: no layout is set for it, so the characteristic's bytes are
 * carried as they come.
 */
public class Second_85_Protocol extends SecondProtocol {

    public Second_85_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_85);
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
