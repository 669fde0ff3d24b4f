/*
 * Command 0x68 whose content is the single byte off, written by formatContent and read back by
 * parseContent.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_D8_Protocol extends FirstProtocol {
    @JsonSerializable
    private byte off;

    public First_D8_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_d8, (byte)0x68);  // 104
    }

    @Override
    public byte[] formatContent() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(off);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        // Empty content leaves the previous off value in place and reports zero bytes consumed.
        if (data.length > pos) {
            off = data[pos++];
        }

        return pos;
    }
}
