/*
 * Command 0x63 whose content is three bytes in fixed order: type, day, week. formatContent and
 * parseContent use the same order.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_D3_Protocol extends FirstProtocol {
    @JsonSerializable
    private byte type;
    @JsonSerializable
    private byte day;
    @JsonSerializable
    private byte week;

    public First_D3_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_d3, (byte)0x63);  // 99
    }

    @Override
    public byte[] formatContent() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(type);
        buffer.append(day);
        buffer.append(week);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        // Short content fills fields in order and leaves the rest as they were, so {2} sets only
        // type and returns 1.
        if (data.length > pos) {
            type = data[pos++];
        }

        if (data.length > pos) {
            day = data[pos++];
        }

        if (data.length > pos) {
            week = data[pos++];
        }

        return pos;
    }
}
