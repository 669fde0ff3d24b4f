/*
 * Codec that stores the entire payload as a version string in the platform default charset.
 */
package com.evvemex.ble;

import com.evvemex.util.JsonSerializable;
import com.evvemex.util.StringHelper;

public class FirmwareVersion_Protocol extends BaseProtocol {
    public FirmwareVersion_Protocol(BleCharacteristic owner) {
        super(owner);
    }

    @JsonSerializable
    private String version;

    public byte[] format() {
        // An empty version produces a zero-length array rather than null.
        return StringHelper.isEmpty(this.version) ? new byte[]{} : this.version.getBytes();
    }

    /**
     * Returns data.length, or 0 for an empty payload, which also clears version to "".
     */
    public int parse(byte[] data) {
        int num = 0;
        if (data.length > 0) {
            this.version = new String(data);
            num += data.length;
        } else {
            this.version = "";
        }

        return num;
    }
}
