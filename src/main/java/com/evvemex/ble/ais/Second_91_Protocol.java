/*
 * Encodes and decodes a zone name as a fixed 20-byte field. format writes the name's bytes from
 * String.getBytes(), which uses the platform default charset, and pads with zeros. parse reads
 * back up to the first zero byte or the 20th byte, whichever comes first, and stores the result in
 * zoneName.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;
import com.evvemex.util.StringHelper;

/**
 * 区域名称
 */
public class Second_91_Protocol extends SecondProtocol {

    public Second_91_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_91);
    }

    @JsonSerializable
    private String zoneName;

    @Override
    public byte[] format() {
        // The buffer starts all zeros, so a null or empty name is sent as 20 zero bytes and a
        // short name is zero-padded.
        byte[] data = new byte[20];
        if (!StringHelper.isEmpty(zoneName)) {
            byte[] nameBytes = zoneName.getBytes();
            // A name longer than 20 bytes is cut to its first 20 bytes; the output length stays 20
            // either way.
            int len = Math.min(20, nameBytes.length);
            for (int idx = 0; idx < len; idx++) {
                data[idx] = nameBytes[idx];
            }
        }
        return data;
    }

    @Override
    public int parse(byte[] bytes) {
        int idx = 0;

        // Null or empty input sets zoneName to the empty string and reports 0 bytes consumed.
        if (bytes == null || bytes.length == 0) {
            this.zoneName = "";
            return idx;
        }

        ByteBuilder byteBuilder = new ByteBuilder();
        int len = Math.min(bytes.length, 20);
        while (idx < len) {
            byte b = bytes[idx];
            if (b == 0) {
                break;
            }
            byteBuilder.append(b);
            ++idx;
        }
        byte[] allBytes = byteBuilder.toBytes();
        // The return value counts only the name bytes, not the zero that ended them: input 41 42
        // 00 … gives two name bytes and returns 2.
        idx = allBytes.length;
        this.zoneName = new String(allBytes);
        return idx;
    }


}
