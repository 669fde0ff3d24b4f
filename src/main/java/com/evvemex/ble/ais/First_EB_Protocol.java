/*
 * Carries a control byte and a short minute for the First_eb characteristic. formatContent appends
 * control and then minute, and parseContent reads control from index 0 and minute from the two
 * bytes after it.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.BitConverter;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_EB_Protocol   extends FirstProtocol{

    public   First_EB_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_eb, (byte)0x7B);
    }


    @JsonSerializable()
    private byte control;

    @JsonSerializable()
    private short minute;

    public byte[] formatContent() {
        ByteBuilder builder = new ByteBuilder();
        builder.append(this.control);
        builder.append(this.minute);
        return builder.toBytes();
    }

    public int parseContent(byte[] bs) {
        int len = 0;
        if (bs.length > len) {
            this.control = bs[len++];
            // At least three bytes are needed for minute; with only two, control is set, minute
            // keeps its old value and the result is 1.
            if (bs.length > len + 1) {
                // The fixed offset 1 matches len here because control always sits at index 0.
                this.minute = BitConverter.getBigEndianBitConverter().toShort(bs, 1);
                len += 2;
            }
        }

        return len;
    }
}
