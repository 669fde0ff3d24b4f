/*
 * Converts a four-character password to and from bytes in two layouts. format maps ASCII digits to
 * values 0-9, then returns the four bytes as they are when isOld is true. Otherwise it encrypts
 * them together with AisWrapper._clientId under a random three-byte key and appends a set flag and
 * the key. parse chooses the layout by length and sets isOld, which decides the layout format uses
 * next.
 */
package com.evvemex.ble.ais;

import com.evvemex.ble.BleCharacteristic;
import com.evvemex.util.ByteBuilder;
import com.evvemex.util.EncryptHelper;
import com.evvemex.util.JsonSerializable;
import com.evvemex.util.StringHelper;
import com.evvemex.util.UtilHelper;

public class Second_81_Protocol extends SecondProtocol {
    public Second_81_Protocol(BleCharacteristic characteristic) {
        super(characteristic, ProtocolType.Second_81);
    }

    public Second_81_Protocol(final BleCharacteristic characteristic, final String password, final boolean isSet) {
        super(characteristic, ProtocolType.Second_81);
        this.password = password;
        this.isSet = isSet;
    }

    @JsonSerializable()
    private String password;
    public String getPassword() {
        return this.password;
    }
    public void setPassword(final String password) {
        this.password = password;
    }
    @JsonSerializable()
    private boolean isSet;
    public boolean getIsSet() {
        return this.isSet;
    }
    public void setIsSet(final boolean value) {
        this.isSet = value;
    }
    /**
     * Set only by parse: it is true when the last frame was 4 to 13 bytes long.
     */
    @JsonSerializable()
    private boolean isOld;

    public byte[] format() {
        byte[] buffer = new byte[4];
        if(!StringHelper.isEmpty(this.password)) {
            byte[] pwdBytes = this.password.getBytes();
            // Bytes past the fourth are ignored and unused slots stay zero; for example, "12"
            // gives {1, 2, 0, 0}.
            for(int i = 0, max = Math.min(4, pwdBytes.length); i < max; i++) {

                if(pwdBytes[i] >= 0x30 && pwdBytes[i] <= 0x39) {
                    buffer[i] = (byte)(pwdBytes[i] - 0x30);
                } else {
                    buffer[i] = pwdBytes[i];
                }

            }
        }

        if(this.isOld) { return buffer; }

        ByteBuilder builder = new ByteBuilder();
        ByteBuilder sbuilder  = new ByteBuilder();

        sbuilder.append(buffer);
        // The client id is read while holding the lock on the AisWrapper._clientId object itself.
        synchronized (AisWrapper._clientId) {
            sbuilder.append(AisWrapper._clientId);
        }
        byte[] randomKey = StringHelper.getRandomStr(3).getBytes();
        builder.append(EncryptHelper.flEncryptStream(sbuilder.toBytes(), randomKey));
        builder.append((byte)(this.isSet ? 0x01 : 0x00));
        builder.append(randomKey);
        return builder.toBytes();
    }

    /**
     * Resets all three fields first so nothing survives from an earlier frame. Any non-null array
     * returns its full length, even one shorter than 4 from which nothing was read.
     */
    public int parse(byte[] bs) {
        this.isOld = false;
        this.isSet = false;
        this.password = "";
        if(bs != null) {
            // Fourteen or more bytes: the first ten are decrypted with the three bytes from index
            // 11 as the key, and byte 10 is the set flag.
            if(bs.length > 13) {
                this.isSet = bs[10] == 0x01;
                byte[] pwdRaw = UtilHelper.subBytes(bs, 0, 10);
                byte[] randomRaw = UtilHelper.subBytes(bs, 11, 3);
                byte[] pwdArr = EncryptHelper.flDecryptStream(pwdRaw, randomRaw);
                for(int i = 0; i < 4; i++) {
                    if(pwdArr[i] >= 0 && pwdArr[i] <= 9) {
                        pwdArr[i] = (byte)(0x30 + pwdArr[i]);
                    }
                }

                this.password = new String(pwdArr, 0, 4);
            } else if(bs.length > 3) {
                this.isOld = true;
                // Rewrites the caller's array in place, turning values 0-9 in the first four bytes
                // into the characters '0'-'9'.
                for(int i = 0; i < 4; i++) {
                    if(bs[i] >= 0 && bs[i] <= 9) {
                        bs[i] = (byte)(0x30 + bs[i]);
                    }
                }
                this.password = new String(bs, 0, 4);
            }

            return bs.length;
        }

        return 0;
    }
}
