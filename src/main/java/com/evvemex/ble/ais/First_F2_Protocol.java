/*
 * Has no payload: formatContent always returns an empty array, and parseContent ignores its input
 * and returns 0.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;

public class First_F2_Protocol extends FirstProtocol {

    public First_F2_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_f2, (byte)0x82);
    }

    public byte[] formatContent() {
        return new byte[0];
    }

    public int parseContent(byte[] bs) {
        return 0;
    }
}
