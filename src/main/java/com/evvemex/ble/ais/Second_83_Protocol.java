package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

import java.util.Arrays;

/**
 * {@link ProtocolType#Second_83} 升级类: one block of a firmware image, a two-byte big-endian
 * block index then the block's bytes.
 */
public class Second_83_Protocol extends SecondProtocol {

    public Second_83_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_83);
    }

    @JsonSerializable
    private int index;

    @JsonSerializable
    private byte[] data = new byte[0];

    public void setBlock(int index, byte[] data) {
        this.index = index;
        this.data = data;
    }

    @Override
    public byte[] format() {
        ByteBuilder builder = new ByteBuilder();
        builder.append((short) index);
        builder.append(data);
        return builder.toBytes();
    }

    @Override
    public int parse(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            return 0;
        }
        index = BitConverter.getBigEndianBitConverter().toShort(bytes, 0) & 0xffff;
        data = Arrays.copyOfRange(bytes, 2, bytes.length);
        return bytes.length;
    }
}
