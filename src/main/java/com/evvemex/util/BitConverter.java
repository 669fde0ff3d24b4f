/*
 * Converts primitives and strings to and from byte arrays in a byte order fixed per instance. Each
 * getBytes overload writes the least significant byte first when little-endian and most
 * significant first otherwise, and each to* method reads bytes back the same way. Float and double
 * pass through their IEEE 754 bit patterns and reuse the int and long paths. The startIndex
 * overloads first copy a fixed-width window with copyFrom, and three lazily created shared
 * instances cover native, little-endian and big-endian order.
 */
package com.evvemex.util;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class BitConverter {

    /**
     * Set once in the constructor and checked by every encode and decode, so bytes must be read by
     * an instance of the same order that wrote them.
     */
    private boolean _isLittleEndian;
    private static BitConverter _defaultBitConverter;
    private static BitConverter _littleEndianBitConverter;
    private static BitConverter _bigEndianBitConverter;

    /**
     * Created on first call under the class lock so callers share one instance; its order follows
     * ByteOrder.nativeOrder(), so its output can differ between platforms, unlike the two
     * fixed-order getters.
     */
    public static synchronized BitConverter getDefaultBitConverter() {
        if (_defaultBitConverter == null) {
            _defaultBitConverter = new BitConverter(BitConverter.isLittleEndian());
        }
        return _defaultBitConverter;
    }

    public static synchronized BitConverter getLittleEndianBitConverter() {
        if (_littleEndianBitConverter == null) {
            _littleEndianBitConverter = new BitConverter(true);
        }
        return _littleEndianBitConverter;
    }

    public static synchronized BitConverter getBigEndianBitConverter() {
        if (_bigEndianBitConverter == null) {
            _bigEndianBitConverter = new BitConverter(false);
        }
        return _bigEndianBitConverter;
    }

    public BitConverter(boolean isLittleEndian) {
        _isLittleEndian = isLittleEndian;
    }

    /**
     * True becomes the single byte 1 and false 0; toBoolean treats any nonzero first byte as true.
     */
    public byte[] getBytes(boolean value) {
        return new byte[] { (byte) (value ? 1 : 0) };
    }

    public byte[] getBytes(short value) {
        byte[] bytes = new byte[2];
        if (_isLittleEndian) {
            bytes[0] = (byte) (value & 0x00ff);
            bytes[1] = (byte) ((value & 0xff00) >> 8);
        }
        else {
            bytes[1] = (byte) (value & 0x00ff);
            bytes[0] = (byte) ((value & 0xff00) >> 8);
        }
        return bytes;
    }

    public byte[] getBytes(char value) {
        byte[] bytes = new byte[2];
        if (_isLittleEndian) {
            bytes[0] = (byte) (value);
            bytes[1] = (byte) (value >> 8);
        }
        else {
            bytes[1] = (byte) (value);
            bytes[0] = (byte) (value >> 8);
        }
        return bytes;
    }

    /**
     * Masks each byte and shifts it to the low end; 0x12345678 gives 78 56 34 12 little-endian and
     * 12 34 56 78 big-endian. The byte cast keeps only the low eight bits, so sign extension from
     * shifting the top byte does no harm.
     */
    public byte[] getBytes(int value) {
        byte[] bytes = new byte[4];
        if (_isLittleEndian) {
            bytes[0] = (byte) (value & 0x000000ff);
            bytes[1] = (byte) ((value & 0x0000ff00) >> 8);
            bytes[2] = (byte) ((value & 0x00ff0000) >> 16);
            bytes[3] = (byte) ((value & 0xff000000) >> 24);
        }
        else {
            bytes[3] = (byte) (value & 0x000000ff);
            bytes[2] = (byte) ((value & 0x0000ff00) >> 8);
            bytes[1] = (byte) ((value & 0x00ff0000) >> 16);
            bytes[0] = (byte) ((value & 0xff000000) >> 24);
        }
        return bytes;
    }

    public byte[] getBytes(long value) {
        byte[] bytes = new byte[8];
        if (_isLittleEndian) {
            bytes[0] = (byte) (value & 0xff);
            bytes[1] = (byte) ((value >> 8) & 0xff);
            bytes[2] = (byte) ((value >> 16) & 0xff);
            bytes[3] = (byte) ((value >> 24) & 0xff);
            bytes[4] = (byte) ((value >> 32) & 0xff);
            bytes[5] = (byte) ((value >> 40) & 0xff);
            bytes[6] = (byte) ((value >> 48) & 0xff);
            bytes[7] = (byte) ((value >> 56) & 0xff);
        }
        else {
            bytes[7] = (byte) (value & 0xff);
            bytes[6] = (byte) ((value >> 8) & 0xff);
            bytes[5] = (byte) ((value >> 16) & 0xff);
            bytes[4] = (byte) ((value >> 24) & 0xff);
            bytes[3] = (byte) ((value >> 32) & 0xff);
            bytes[2] = (byte) ((value >> 40) & 0xff);
            bytes[1] = (byte) ((value >> 48) & 0xff);
            bytes[0] = (byte) ((value >> 56) & 0xff);
        }
        return bytes;
    }

    /**
     * Float.floatToIntBits maps every NaN to one canonical pattern before the int path applies the
     * byte order.
     */
    public byte[] getBytes(float value) {
        return getBytes(Float.floatToIntBits(value));
    }

    public byte[] getBytes(double value) {
        return getBytes(Double.doubleToLongBits(value));
    }

    /**
     * Uses the platform default charset, so the bytes can vary between machines; the overload
     * below names the charset and throws if the name is unknown or illegal.
     */
    public byte[] getBytes(String value) {
        return value.getBytes();
    }

    public byte[] getBytes(String value, String charset) {
        return value.getBytes(Charset.forName(charset));
    }

    public boolean toBoolean(byte[] value) {
        return value[0] != 0x00;
    }

    public boolean toBoolean(byte[] value, int startIndex) {
        return toBoolean(copyFrom(value, startIndex, 1));
    }

    /**
     * The low byte is masked to 0..255 while the high byte stays signed; shifting it left and
     * masking with 0xFF00 drops its sign extension. Little-endian {0xFF, 0x80} gives 0x80FF, which
     * is -32513 as a short.
     */
    public short toShort(byte[] bytes) {
        int num1, num2;
        if (_isLittleEndian) {
            num1 = bytes[0] & 0xff;
            num2 = bytes[1];
        }
        else {
            num1 = bytes[1] & 0xff;
            num2 = bytes[0];
        }
        return (short) ((num2 << 8 & 0XFF00) | num1);
    }

    public short toShort(byte[] value, int startIndex) {
        return toShort(copyFrom(value, startIndex, 2));
    }

    public char toChar(byte[] value) {
        int num1, num2;
        if (_isLittleEndian) {
            num1 = value[0] & 0xff;
            num2 = value[1];
        }
        else {
            num1 = value[1] & 0xff;
            num2 = value[0];
        }
        return (char) ((num2 << 8 & 0XFF00) | num1);
    }

    public char toChar(byte[] value, int startIndex) {
        return toChar(copyFrom(value, startIndex, 2));
    }

    /**
     * Builds the lower three bytes into num1, then shifts the top byte into bits 24 to 31; each
     * mask stops a negative byte from filling higher bits with ones. Big-endian {0x12, 0x34, 0x56,
     * 0x78} decodes to 0x12345678.
     */
    public int toInt(byte[] value) {
        int num1, num2;
        if (_isLittleEndian) {
            num1 = (value[2] << 16 & 0x00ff0000) | (value[1] << 8 & 0x0000ff00) | (value[0] & 0x000000ff);
            num2 = value[3];
        }
        else {
            num1 = (value[1] << 16 & 0x00ff0000) | (value[2] << 8 & 0x0000ff00) | (value[3] & 0x000000ff);
            num2 = value[0];
        }
        return (num2 << 24 & 0xff000000) | num1;
    }

    public int toInt(byte[] value, int startIndex) {
        return toInt(copyFrom(value, startIndex, 4));
    }

    /**
     * Each byte is widened to long before shifting because an int shift by 32 or more uses the
     * distance modulo 32; the masks then strip sign extension from negative bytes.
     */
    public long toLong(byte[] value) {
        long num1, num2;
        if (_isLittleEndian) {
            num1 = ((long) value[6] << 48 & 0x00ff000000000000L) | ((long) value[5] << 40 & 0x0000ff0000000000L)
                | ((long) value[4] << 32 & 0x000000ff00000000L) | ((long) value[3] << 24 & 0x00000000ff000000L)
                | ((long) value[2] << 16 & 0x0000000000ff0000L) | ((long) value[1] << 8 & 0x000000000000ff00L)
                | (value[0] & 0x00000000000000ffL);
            num2 = value[7];
        }
        else {
            num1 = ((long) value[1] << 48 & 0x00ff000000000000L) | ((long) value[2] << 40 & 0x0000ff0000000000L)
                | ((long) value[3] << 32 & 0x000000ff00000000L) | ((long) value[4] << 24 & 0x00000000ff000000L)
                | ((long) value[5] << 16 & 0x0000000000ff0000L) | ((long) value[6] << 8 & 0x000000000000ff00L)
                | (value[7] & 0x00000000000000ffL);
            num2 = value[0];
        }
        return (num2 << 56 & 0xff00000000000000L) | num1;
    }

    public long toLong(byte[] value, int startIndex) {
        return toLong(copyFrom(value, startIndex, 8));
    }

    public float toFloat(byte[] value) {
        return Float.intBitsToFloat(toInt(value));
    }

    public float toFloat(byte[] value, int startIndex) {
        return Float.intBitsToFloat(toInt(copyFrom(value, startIndex, 4)));
    }

    public double toDouble(byte[] value) {
        return Double.longBitsToDouble(toLong(value));
    }

    public double toDouble(byte[] value, int startIndex) {
        return Double.longBitsToDouble(toLong(copyFrom(value, startIndex, 8)));
    }

    public String toString(byte[] value) {
        return new String(value);
    }

    public String toString(byte[] value, String charset) {
        return new String(value, Charset.forName(charset));
    }

    public String toHexString(byte[] value) {
        return StringHelper.toHexString(value, ",");
    }

    /**
     * Copies up to length bytes from startIndex; if the source ends first the remaining result
     * bytes stay zero, so a four-byte read at the last two bytes of an array decodes with two zero
     * bytes. A negative startIndex into a non-empty array throws ArrayIndexOutOfBoundsException.
     */
    private byte[] copyFrom(byte[] value, int startIndex, int length) {
        byte[] v = new byte[length];
        for (int i = startIndex, j = 0; i < value.length && j < length; i++, j++) {
            v[j] = value[i];
        }
        return v;
    }

    /**
     * Reports the JVM's native byte order, which the default converter adopts.
     */
    public static boolean isLittleEndian() {
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }
}
