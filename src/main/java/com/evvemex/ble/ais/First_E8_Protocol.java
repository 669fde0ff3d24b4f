/*
 * Carries one week byte for the First_e8 characteristic as a one-byte payload, written by
 * formatContent and read back by parseContent.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_E8_Protocol   extends FirstProtocol {

    public  First_E8_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_e8, (byte)0x78);
    }

    @JsonSerializable()
    private byte week;

    public byte[] formatContent() {
        ByteBuilder builder = new ByteBuilder();
        builder.append(this.week);
        return builder.toBytes();
    }

    /**
     * Returns 1 when a byte was read; otherwise it returns 0 and week is unchanged.
     */
    public int parseContent(byte[] bs) {
        int len = 0;
        if (bs.length > len) {
            this.week = bs[len++];
        }

        return len;
    }
}
