/*
 * Packs a Wi-Fi SSID and password into a length-prefixed frame with a one-byte checksum, then
 * zero-pads it and encrypts it with AES in CBC mode. The three setters must all be called before
 * build, since a null field throws NullPointerException there. byteArrayToHex is a separate static
 * helper that BleConnector uses for logging.
 */
package com.xm.javalib;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataBuilder {
    private static final String TAG = "DataBuilder";
    private String ssid;
    private String password;
    private String aesKey;

    public DataBuilder() {

    }

    public DataBuilder setSSID(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public DataBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public DataBuilder setAesKey(String key) {
        aesKey = key;
        return this;
    }

    public byte[] build() throws Exception {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwBytes = password.getBytes(StandardCharsets.UTF_8);
        // There are five fixed bytes: the frame length, the two string lengths, a zero and the
        // checksum. For SSID "home" and password "12345678" that gives 4 + 1 + 4 + 8 = 17.
        int bufferCapacity = 4 + 1 + ssidBytes.length + pwBytes.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(bufferCapacity);

        // This byte excludes itself and the checksum, so the 17-byte example stores 15. It and
        // both length bytes are single bytes, so values above 255 wrap.
        byteBuffer.put((byte) (bufferCapacity - 2));
        byteBuffer.put((byte) ssidBytes.length);
        byteBuffer.put(ssid.getBytes(StandardCharsets.UTF_8));
        byteBuffer.put((byte) pwBytes.length);
        byteBuffer.put(password.getBytes(StandardCharsets.UTF_8));
        byteBuffer.put((byte) 0);

        // array() returns the backing array with the last slot still zero, so the checksum is the
        // wrapping byte sum of everything before it.
        byteBuffer.put(crc(byteBuffer.array()));

        return aesEncode(byteBuffer.array());
    }

    private byte crc(byte[] data) {
        byte sum = 0;
        for (byte datum : data) {
            sum += datum;
        }
        return sum;
    }

    private byte[] aesEncode(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The frame always grows by 1 to 16 zero bytes, so a 17-byte frame becomes 32, and a frame
        // already a multiple of 16 gains a full zero block.
        Integer padding = cipher.getBlockSize() - ((data.length) % cipher.getBlockSize());
        ByteBuffer buffer = ByteBuffer.allocate(padding + data.length);
        buffer.put(data);
        for (int i = 0; i < padding; i++) {
            buffer.put((byte) 0);
        }

        // The same bytes, in the platform default charset, serve as key and IV, and an AES IV must
        // be 16 bytes, so the key string must encode to exactly 16 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(), "AES"), new IvParameterSpec(aesKey.getBytes()));
        return cipher.doFinal(buffer.array());
    }

    /**
     * Writes each byte as two lowercase hex digits followed by a space, so {0x0A, 0xFF} becomes
     * "0a ff ".
     */
    public static String byteArrayToHex(byte[] ba) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, c = ba.length; i <= c - 1; i++)
        {
            char high = Character.forDigit((ba[i] >> 4) & 0x0F, 16);
            char low = Character.forDigit(ba[i] & 0x0F, 16);
            sb.append(high);
            sb.append(low);
            sb.append(" ");
        }

        return sb.toString();
    }
}
