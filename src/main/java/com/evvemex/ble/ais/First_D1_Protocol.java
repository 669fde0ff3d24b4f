/*
 * Command 0x61 whose content is the single byte detailState, written by formatContent and read
 * back by parseContent.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_D1_Protocol extends FirstProtocol {
    @JsonSerializable
    private byte detailState;

    public First_D1_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_d1, (byte)0x61);  // 97
    }

    @Override
    public byte[] formatContent() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(detailState);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        // Empty content leaves the previous detailState in place and reports zero bytes consumed
        // to FirstProtocol.parse.
        if (data.length > pos) {
            detailState = data[pos++];
        }

        return pos;
    }
}
