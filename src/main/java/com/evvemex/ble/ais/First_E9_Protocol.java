/*
 * Carries one auto byte for the First_e9 characteristic as a one-byte payload, written by
 * formatContent and read back by parseContent.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_E9_Protocol  extends FirstProtocol {

    public First_E9_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_e9, (byte)0x79);
    }

    @JsonSerializable()
    private byte auto;

    public byte[] formatContent() {
        ByteBuilder builder = new ByteBuilder();
        builder.append(this.auto);
        return builder.toBytes();
    }

    /**
     * Returns 1 when a byte was read; an empty array returns 0 and leaves auto unchanged.
     */
    public int parseContent(byte[] bs) {
        int len = 0;
        if (bs.length > len) {
            this.auto = bs[len++];
        }

        return len;
    }
}
