/*
 * Command 0x54 whose content is four bytes in fixed order: hour, minute, second, week.
 * parseContent fills them in that order from as many bytes as arrive.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_C4_Protocol extends FirstProtocol {
    @JsonSerializable
    private byte hour;
    @JsonSerializable
    private byte minute;
    @JsonSerializable
    private byte second;
    @JsonSerializable
    private byte week;

    public First_C4_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_c4, (byte)0x54);  // 84
    }

    @Override
    public byte[] formatContent() {
        // This order must match the order parseContent reads.
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(hour);
        buffer.append(minute);
        buffer.append(second);
        buffer.append(week);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        // Fields past the end of short content keep their previous values, so {10, 30} sets only
        // hour and minute and returns 2.
        if (data.length > pos) {
            hour = data[pos++];
        }

        if (data.length > pos) {
            minute = data[pos++];
        }

        if (data.length > pos) {
            second = data[pos++];
        }

        if (data.length > pos) {
            week = data[pos++];
        }

        return pos;
    }
}
