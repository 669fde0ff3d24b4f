/*
 * Holds the batch-upload status record: a one-byte state, a two-byte big-endian total, a two-byte
 * big-endian completed count and a one-byte current count. format writes all six bytes in that
 * order, and parse reads as many fields as the input fully contains.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

/**
 * 批量图片upload 读取到的状态信息
 */
public class Second_94_Protocol extends SecondProtocol {

    public Second_94_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_94);
    }

    @JsonSerializable
    byte state;

    @JsonSerializable
    short totalBytes;

    @JsonSerializable
    short completeBytes;

    @JsonSerializable
    byte currentBytes;

    @Override
    public byte[] format() {
        ByteBuilder byteBuilder = new ByteBuilder();
        BitConverter bitConverter = BitConverter.getBigEndianBitConverter();
        byteBuilder.append(state);
        byteBuilder.append(bitConverter.getBytes(totalBytes));
        byteBuilder.append(bitConverter.getBytes(completeBytes));
        byteBuilder.append(currentBytes);
        return byteBuilder.toBytes();
    }

    @Override
    public int parse(byte[] bytes) {
        BitConverter bitConverter = BitConverter.getBigEndianBitConverter();
        int idx = 0;

        // Each nested check requires the next field to be complete before reading it. Lengths 1,
        // 3, 5 and 6 return 1, 3, 5 and 6. Fields that were not reached keep their earlier values.
        if (bytes.length > 0) {
            state = bytes[idx++];

            if (bytes.length > 2) {
                totalBytes = bitConverter.toShort(bytes, idx);
                idx += 2;
                if (bytes.length > 4) {
                    completeBytes = bitConverter.toShort(bytes, idx);
                    idx += 2;
                    if (bytes.length > 5) {
                        currentBytes = bytes[idx++];
                    }
                }
            }
        }
        // A short input is not rejected; the caller learns how far parsing got only from this
        // count.
        return idx;
    }
}
