/*
 * Has no payload: formatContent returns an empty array, and parseContent consumes nothing and
 * returns 0 whatever it is given.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;

public class First_F1_Protocol extends FirstProtocol {

    public First_F1_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_f1, (byte)0x81);
    }

    public byte[] formatContent() {
        return new byte[0];
    }

    public int parseContent(byte[] bs) {
        return 0;
    }
}
