/*
 * Carries one image size as a two-byte big-endian value. format emits exactly those two bytes and
 * parse reads them back from the start of the buffer.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

/**
 * 批量图片上传准备
 * 长度
 */
public class Second_92_Protocol extends SecondProtocol {

    public Second_92_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_92);
    }

    @JsonSerializable
    short imageSize;

    @Override
    public byte[] format() {
        ByteBuilder byteBuilder = new ByteBuilder();
        byteBuilder.append(BitConverter.getBigEndianBitConverter().getBytes(imageSize));
        return byteBuilder.toBytes();
    }

    @Override
    public int parse(byte[] bytes) {
        int idx = 0;
        // With fewer than two bytes, parse returns 0 and imageSize keeps its previous value.
        // Otherwise 01 2C reads as 300.
        if (bytes.length > 1) {
            imageSize = BitConverter.getBigEndianBitConverter().toShort(bytes, 0);
            idx = 2;
        }
        return idx;
    }

}
