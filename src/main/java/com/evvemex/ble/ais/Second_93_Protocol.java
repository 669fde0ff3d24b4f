/*
 * Builds and reads a chunk frame for batch image upload. The frame is a two-byte big-endian store
 * position, a one-byte data length, then the data in a 17-byte zero-padded area. format and parse
 * share this layout through the storePosition and currentData fields.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

import java.util.Arrays;

/**
 * 批量图片上传
 * 换屏位置，数据
 */
public class Second_93_Protocol extends SecondProtocol {

    public Second_93_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_93);
    }

    @JsonSerializable
    short storePosition;

    @JsonSerializable
    byte[] currentData;

    @Override
    public byte[] format() {
        ByteBuilder byteBuilder = new ByteBuilder();
        byteBuilder.append(BitConverter.getBigEndianBitConverter().getBytes(storePosition));
        // The data area is always 17 bytes, so data of up to 17 bytes yields a 20-byte frame. For
        // example, position 5 with data {7,8} gives 00 05 02 07 08 followed by 15 zeros.
        byte[] defData = new byte[17];
        Arrays.fill(defData, (byte) 0);
        if (null == currentData || currentData.length == 0) {
            byteBuilder.append((byte) 0);
        } else {
            byteBuilder.append((byte) currentData.length);
            System.arraycopy(currentData, 0, defData, 0, currentData.length);
        }
        byteBuilder.append(defData);
        return byteBuilder.toBytes();
    }

    @Override
    public int parse(byte[] bytes) {
        int idx = 0;

        if (bytes.length > 1) {
            storePosition = BitConverter.getBigEndianBitConverter().toShort(bytes, 0);
            idx = 2;

            if (bytes.length > 2) {
                int dataLen = bytes[2];
                idx = 3;
                // Data is copied only when the length byte is positive and the input holds all of
                // it. For 00 05 02 07 08, dataLen is 2, five bytes exceed four, and parse returns
                // 5. A zero length returns 3 and leaves currentData unchanged.
                if (bytes.length > (2 + dataLen) && dataLen > 0) {
                    currentData = new byte[dataLen];
                    System.arraycopy(bytes, 3, currentData, 0, dataLen);
                    idx += dataLen;
                }
            }
        }

        return idx;
    }
}
