/*
 * Carries a single detailState byte for the First_e1 characteristic: formatContent writes it as a
 * one-byte payload and parseContent reads it back from the same position.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_E1_Protocol extends FirstProtocol {
    public  First_E1_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_e1, (byte)0x71);
    }

    @JsonSerializable()
    private byte detailState;

    public byte[] formatContent() {
        ByteBuilder builder = new ByteBuilder();
        builder.append(this.detailState);
        return builder.toBytes();
    }

    /**
     * Returns the number of bytes consumed, 1 or 0; an empty array leaves detailState unchanged.
     */
    public int parseContent(byte[] bs) {
        int len = 0;
        if (bs.length > len) {
            this.detailState = bs[len++];
        }

        return len;
    }
}
