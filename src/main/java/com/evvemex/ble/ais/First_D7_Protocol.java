/*
 * Command 0x67 whose content is the single byte auto, written by formatContent and read back by
 * parseContent.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_D7_Protocol extends FirstProtocol {
    @JsonSerializable
    private byte auto;

    public First_D7_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_d7, (byte)0x67);  // 103
    }

    @Override
    public byte[] formatContent() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(auto);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        // Empty content leaves the previous auto value in place and reports zero bytes consumed.
        if (data.length > pos) {
            auto = data[pos++];
        }

        return pos;
    }
}
