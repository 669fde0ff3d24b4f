/*
 * Codec for a one-byte value: format writes the stored byte, and parse takes the first byte of the
 * payload.
 */
package com.evvemex.ble;

import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class BatteryLevel_Protocol extends BaseProtocol {
    public BatteryLevel_Protocol(BleCharacteristic owner) {
        super(owner);
    }

    @JsonSerializable
    private byte value;

    public byte[] format() {
        ByteBuilder bb = new ByteBuilder();
        bb.append(this.value);
        return bb.toBytes();
    }

    /**
     * Returns the count of bytes consumed, 1 or 0; an empty array leaves value unchanged, and
     * extra bytes are ignored.
     */
    public int parse(byte[] data) {
        int num = 0;
        if (data.length > 0) {
            this.value = data[0];
            num += 1;
        }
        return num;
    }
}
