/*
 * Declares an image path field for the second upload reply under ProtocolType.Second_99. format
 * returns null and parse returns 0, so nothing in this class sets imgPath.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.JsonSerializable;

/**
 * 门牌upload读取第二个返回的图片id
 */
public class Second_99_Success_Protocol extends SecondProtocol{

    public Second_99_Success_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_99);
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
