/*
 * Command 0x65 whose content is hour then minute, one byte each, in the same order in
 * formatContent and parseContent.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_D5_Protocol extends FirstProtocol {
    @JsonSerializable
    private byte hour;
    @JsonSerializable
    private byte minute;

    public First_D5_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_d5, (byte)0x65);  // 101
    }

    @Override
    public byte[] formatContent() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(hour);
        buffer.append(minute);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        // Missing bytes leave fields unchanged: {8} sets hour only and returns 1, while empty
        // content returns 0.
        if (data.length > pos) {
            hour = data[pos++];
        }

        if (data.length > pos) {
            minute = data[pos++];
        }

        return pos;
    }
}
