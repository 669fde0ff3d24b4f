/*
 * Command 0x69 whose content is the byte control followed by the two-byte short minute.
 * ByteBuilder writes the short, and BitConverter.getBigEndianBitConverter() reads it back. The
 * getters and setters give callers access to both fields when building or reading the frame.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_D9_Protocol extends FirstProtocol {
    @JsonSerializable
    private byte control;
    @JsonSerializable
    private short minute;

    public First_D9_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_d9, (byte)0x69);  // 105
    }

    public byte getControl() {
        return control;
    }

    public void setControl(byte control) {
        this.control = control;
    }

    public short getMinute() {
        return minute;
    }

    public void setMinute(short minute) {
        this.minute = minute;
    }

    @Override
    public byte[] formatContent() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(control);
        buffer.append(minute);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        if (data.length > pos) {
            control = data[pos++];
        }

        // minute needs two more bytes, so {1, 5} sets control only, leaves minute as it was and
        // returns 1.
        if (data.length > pos + 1) {
            minute = BitConverter.getBigEndianBitConverter().toShort(data, pos);
            pos += 2;
        }

        return pos;
    }
}
