/*
 * Declares an image path for the second single-screen upload reply under ProtocolType.Second_9B.
 * format returns null and parse consumes nothing, so imgPath is not set here.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.JsonSerializable;

/**
 * 单独屏幕upload读取第二个返回的图片id
 */
public class Second_9B_Success_Protocol extends SecondProtocol{

    public Second_9B_Success_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_9B);
    }

    @JsonSerializable
    String imgPath;

    @Override
    public byte[] format() {
        return null;
    }

    @Override
    public int parse(byte[] bytes) {
        return 0;
    }

}
