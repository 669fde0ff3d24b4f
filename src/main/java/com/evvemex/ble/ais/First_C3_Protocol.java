/*
 * Command 0x53 whose content is the single byte selectMode, written by formatContent and read back
 * by parseContent.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_C3_Protocol extends FirstProtocol {
    @JsonSerializable
    private byte selectMode;

    public First_C3_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_c3, (byte)0x53);  // 83
    }

    @Override
    public byte[] formatContent() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(selectMode);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        // Empty content leaves the previous selectMode in place and reports zero bytes consumed to
        // FirstProtocol.parse.
        if (data.length > pos) {
            selectMode = data[pos++];
        }

        return pos;
    }
}
