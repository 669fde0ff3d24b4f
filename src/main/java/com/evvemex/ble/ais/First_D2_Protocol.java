/*
 * Command 0x62 whose content is the two-byte short duration. ByteBuilder sets its byte order when
 * writing, and BitConverter.getBigEndianBitConverter() reads it back.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_D2_Protocol extends FirstProtocol {
    @JsonSerializable
    private short duration;

    public First_D2_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_d2, (byte)0x62);  // 98
    }

    @Override
    public byte[] formatContent() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(duration);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        // Both bytes are needed, so one-byte content leaves duration unchanged and returns 0.
        if (data.length > pos + 1) {
            duration = BitConverter.getBigEndianBitConverter().toShort(data, pos);
            pos += 2;
        }

        return pos;
    }
}
