/*
 * Codec for a text value that uses the whole payload as the name.
 */
package com.evvemex.ble;

import com.evvemex.util.JsonSerializable;
import com.evvemex.util.StringHelper;

public class DeviceName_Protocol extends BaseProtocol {
    public DeviceName_Protocol(BleCharacteristic owner) {
        super(owner);
    }

    @JsonSerializable
    private String name;

    public byte[] format() {
        // Uses the platform default charset, matching parse.
        return StringHelper.isEmpty(this.name) ? new byte[]{} : this.name.getBytes();
    }

    /**
     * Returns the number of bytes consumed: data.length, or 0 for an empty payload, which resets
     * name to "".
     */
    public int parse(byte[] data) {
        int num = 0;
        if (data.length > 0) {
            this.name = new String(data);
            num += data.length;
        } else {
            this.name = "";
        }

        return num;
    }
}
