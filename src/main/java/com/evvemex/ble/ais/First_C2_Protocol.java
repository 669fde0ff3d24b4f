/*
 * Command 0x52 whose content is the single byte currentMode, written by formatContent and read
 * back by parseContent.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_C2_Protocol extends FirstProtocol {
    @JsonSerializable
    private byte currentMode;

    public First_C2_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_c2, (byte)0x52);  // 82
    }

    @Override
    public byte[] formatContent() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(currentMode);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        // Empty content leaves the previous currentMode in place and reports zero bytes consumed
        // to FirstProtocol.parse.
        if (data.length > pos) {
            currentMode = data[pos++];
        }

        return pos;
    }

}
