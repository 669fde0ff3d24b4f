/*
 * Command 0x66 whose content is the single byte delayDay, written by formatContent and read back
 * by parseContent.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_D6_Protocol extends FirstProtocol {
    @JsonSerializable
    private byte delayDay;

    public First_D6_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_d6, (byte)0x66);  // 102
    }

    @Override
    public byte[] formatContent() {
        ByteBuilder buffer = new ByteBuilder();
        buffer.append(delayDay);

        return buffer.toBytes();
    }

    @Override
    public int parseContent(byte[] data) {
        int pos = 0;

        // Empty content leaves the previous delayDay in place and reports zero bytes consumed.
        if (data.length > pos) {
            delayDay = data[pos++];
        }

        return pos;
    }
}
