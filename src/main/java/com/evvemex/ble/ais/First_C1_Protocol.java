/*
 * Command 0x51 carrying a four-character digit password. formatContent maps ASCII digits to their
 * numeric values, and parseContent maps values 0 to 9 back to ASCII digits, so the password
 * travels as raw numbers.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.JsonSerializable;
import com.evvemex.util.StringHelper;

public class First_C1_Protocol extends FirstProtocol {
    @JsonSerializable
    private String password;

    public First_C1_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.First_c1, (byte)0x51);  // 81
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public byte[] formatContent() {
        byte[] buf = new byte[4];

        if (!StringHelper.isEmpty(password)) {
            byte[] pwdBuf = password.getBytes();

            // Only the first four characters are sent, and shorter passwords leave trailing zeros,
            // so "12" becomes {1, 2, 0, 0}. Bytes outside '0'..'9' pass unchanged.
            int len = Math.min(buf.length, pwdBuf.length);
            for (int i = 0; i < len; ++i) {
                int n = pwdBuf[i];
                if (n >= 0x30 && n <= 0x39) {
                    n -= 0x30;
                }

                buf[i] = (byte) n;
            }
        }

        return buf;
    }

    @Override
    public int parseContent(byte[] data) {
        if (data == null || data.length == 0) {
            password = "";
        } else {
            for (int i = 0; i < data.length; ++i) {
                int n = data[i];
                // Zero padding also turns into '0', so {1, 2, 0, 0} reads back as "1200".
                if (n >= 0 && n <= 9) {
                    n += 0x30;
                }

                data[i] = (byte) n;
            }

            password = new String(data);
        }

        return data == null ? 0 : data.length;
    }
}
