/*
 * Declares a state code and error text for a failed single-screen image upload under
 * ProtocolType.Second_9B. format returns null and parse returns 0, so this class itself never
 * fills these fields.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.JsonSerializable;

/**
 * 单独屏幕upload图片失败
 */
public class Second_9B_Fail_Protocol extends SecondProtocol{

    @JsonSerializable
    short state;

    @JsonSerializable
    String errMsg;

    public Second_9B_Fail_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_9B);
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
