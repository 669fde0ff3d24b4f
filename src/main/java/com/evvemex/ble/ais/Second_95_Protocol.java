/*
 * Carries one image size as a two-byte big-endian value. format emits exactly those two bytes and
 * parse reads them back from offset 0.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

/**
 * 单独屏幕批量上传准备
 */
public class Second_95_Protocol extends SecondProtocol {

    public Second_95_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_95);
    }

    @JsonSerializable
    short imageSize;

    @Override
    public byte[] format() {
        ByteBuilder byteBuilder = new ByteBuilder();
        byteBuilder.append(BitConverter.getBigEndianBitConverter().getBytes(this.imageSize));
        return byteBuilder.toBytes();
    }

    @Override
    public int parse(byte[] bytes) {
        int idx = 0;
        // Input shorter than two bytes returns 0 and leaves imageSize untouched. Two or more bytes
        // such as 01 2C set it to 300 and return 2.
        if (bytes.length > 1) {
            imageSize = BitConverter.getBigEndianBitConverter().toShort(bytes, 0);
            idx = 2;
        }
        return idx;
    }

}
