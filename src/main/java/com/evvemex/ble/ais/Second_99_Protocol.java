/*
 * Carries the batch upload progress record: two big-endian shorts, then a one-byte length and up
 * to 15 bytes of image data in a zero-padded area. format always produces 2+2+1+15 = 20 bytes when
 * the data fits. parse reads the same layout field by field into totalBytes, completeBytes and
 * currentData.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

import java.util.Arrays;

/**
 * 批量图片上传
 * 读取 已存放多少图片，当前正在处理第几张
 */
public class Second_99_Protocol extends SecondProtocol {

    public Second_99_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_99);
    }

    @JsonSerializable
    short totalBytes;

    @JsonSerializable
    short completeBytes;

    @JsonSerializable
    byte[] currentData;

    @Override
    public byte[] format() {
        ByteBuilder byteBuilder = new ByteBuilder();
        BitConverter bitConverter = BitConverter.getBigEndianBitConverter();
        byteBuilder.append(bitConverter.getBytes(totalBytes));
        byteBuilder.append(bitConverter.getBytes(completeBytes));
        // The data area is 15 bytes rather than 17 because the second short takes two of the
        // frame's 20 bytes.
        byte[] defData = new byte[15];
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
        BitConverter bitConverter = BitConverter.getBigEndianBitConverter();
        int idx = 0;

        if (bytes.length > 1) {
            // 已存放图片数量
            totalBytes = bitConverter.toShort(bytes, idx);
            idx += 2;

            if (bytes.length > 3) {
                // 准备存放第 $data 张图片
                completeBytes = bitConverter.toShort(bytes, idx);
                idx += 2;

                // The length byte sits at offset 4, so the data starts at offset 5. The test
                // length > 4 + imgLen therefore means the whole payload is present.
                if (bytes.length > 4) {
                    int imgLen = bytes[idx++];
                    // Example: 00 03 00 01 02 AA BB gives totals 3 and 1, imgLen 2 and currentData
                    // {AA,BB}, and returns 7. A zero length returns 5 and keeps the old
                    // currentData.
                    if (bytes.length > (4 + imgLen) && imgLen > 0) {
                        currentData = new byte[imgLen];
                        System.arraycopy(bytes, 5, currentData, 0, imgLen);
                        idx += imgLen;
                    }
                }
            }
        }

        // Returns the number of bytes actually consumed, which is 0, 2, 5 or 5 plus the image
        // length.
        return idx;
    }
}
