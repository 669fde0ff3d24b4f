/*
 * Carries a total byte count as a two-byte big-endian value. format emits only those two bytes and
 * parse reads them from the start of the input.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

/**
 * 批量图片上传准备
 * 总长度
 */
public class Second_9A_Protocol extends SecondProtocol {

    public Second_9A_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_9A);
    }

    @JsonSerializable
    short totalBytes;

    @Override
    public byte[] format() {
        ByteBuilder byteBuilder = new ByteBuilder();
        byteBuilder.append(BitConverter.getBigEndianBitConverter().getBytes(totalBytes));
        return byteBuilder.toBytes();
    }

    @Override
    public int parse(byte[] bytes) {
        int idx = 0;
        // A one-byte or empty input returns 0 and leaves totalBytes unchanged. Otherwise 02 00
        // sets it to 512 and returns 2.
        if (bytes.length > 1) {
            totalBytes = BitConverter.getBigEndianBitConverter().toShort(bytes, 0);
            idx = 2;
        }
        return idx;
    }

}
