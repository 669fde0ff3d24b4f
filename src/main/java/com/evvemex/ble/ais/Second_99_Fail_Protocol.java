/*
 * Declares a state code and error text for a failed image upload under ProtocolType.Second_99.
 * format returns null and parse consumes nothing, so nothing in this class assigns either field.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.JsonSerializable;

/**
 * 门牌upload图片失败
 */
public class Second_99_Fail_Protocol extends SecondProtocol{

    @JsonSerializable
    short state;

    @JsonSerializable
    String errMsg;

    public Second_99_Fail_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_99);
    }

    @Override
    public byte[] format() {
        return null;
    }

    @Override
    public int parse(byte[] bytes) {
        return 0;
    }

}
