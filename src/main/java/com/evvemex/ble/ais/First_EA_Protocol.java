/*
 * Carries one off byte for the First_ea characteristic as a one-byte payload, written by
 * formatContent and read back by parseContent.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_EA_Protocol   extends FirstProtocol {

    public First_EA_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_ea, (byte)0x7A);
    }

    @JsonSerializable()
    private byte off;

    public byte[] formatContent() {
        ByteBuilder builder = new ByteBuilder();
        builder.append(this.off);
        return builder.toBytes();
    }

    /**
     * Returns 1 when a byte was read; an empty array returns 0 and leaves off unchanged.
     */
    public int parseContent(byte[] bs) {
        int len = 0;
        if (bs.length > len) {
            this.off = bs[len++];
        }

        return len;
    }
}
