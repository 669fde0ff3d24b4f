/*
 * Holds hour, minute and second bytes for the First_e6 characteristic. formatContent emits a
 * three-byte payload in that order, and parseContent reads the same layout back.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.JsonSerializable;

public class First_E6_Protocol extends FirstProtocol {

    public  First_E6_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_e6, (byte)0x76);
    }

@JsonSerializable()
private byte hour;
    @JsonSerializable()
    private byte minute;
    @JsonSerializable()
    private byte second;

    public byte[] formatContent() {
        ByteBuilder builder = new ByteBuilder();
        builder.append(this.hour);
        builder.append(this.minute);
        builder.append(this.second);
        return builder.toBytes();
    }

    /**
     * Each field is read only when its byte exists, so fields past the end keep their previous
     * values; for example, a two-byte array sets hour and minute and returns 2.
     */
    public int parseContent(byte[] bs) {
        int len = 0;
        if (bs.length > len) {
            this.hour = bs[len++];
            if (bs.length > len) {
                this.minute = bs[len++];
                if (bs.length > len) {
                    this.second = bs[len++];
                }
            }
        }

        return len;
    }
}
