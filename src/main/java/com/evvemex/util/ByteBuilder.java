/*
 * Accumulates bytes into a growing array and hands out a trimmed copy. Every append overload ends
 * in append(buffer, offset, len, isThrowException), which grows storage in 1024-byte blocks under
 * the instance lock. Numbers are encoded by a BitConverter whose order is set at construction,
 * big-endian for the no-argument constructor, and strings use the builder's charset, initially the
 * platform default, or one passed per call. clear only resets the count, keeping capacity for
 * reuse.
 */
package com.evvemex.util;

import java.nio.charset.Charset;

public class ByteBuilder {

    private BitConverter _bitConverter;

    private byte[] _buffer;
    private int _blockSize = 1024;
    /**
     * Number of valid bytes; positions past it in _buffer hold unused or stale data.
     */
    private int _count = 0;

    private Charset _charSet = null;

    public ByteBuilder(boolean isLittleEndian) {
        _buffer = new byte[_blockSize];
        _charSet = Charset.defaultCharset();
        _bitConverter = new BitConverter(isLittleEndian);
    }

    public ByteBuilder() {
        this(false);
    }

    public int getCount() {
        return _count;
    }

    public Charset getCharset() {
        return _charSet;
    }

    public void setCharset(Charset charset) {
        _charSet = charset;
    }

    public void append(String value) {
        append(value, false);
    }

    /**
     * A null value appends nothing unless isThrowException is set, which makes it throw
     * IllegalArgumentException instead.
     */
    public void append(String value, boolean isThrowException) throws IllegalArgumentException {
        if (isThrowException && value == null) throw new IllegalArgumentException("value");
        this.append(value == null ? null : value.getBytes(_charSet));
    }

    public void append(Charset charset, String value) throws IllegalArgumentException {
        append(charset, value, false);
    }

    /**
     * A null charset throws whatever isThrowException says.
     */
    public void append(Charset charset, String value, boolean isThrowException) throws IllegalArgumentException {
        if (charset == null) throw new IllegalArgumentException("charset");
        if (isThrowException && value == null) throw new IllegalArgumentException("value");
        this.append(value == null ? null : value.getBytes(charset));
    }

    public void append(byte[] buffer) throws IllegalArgumentException {
        this.append(buffer, false);
    }

    public void append(byte[] buffer, boolean isThrowException) throws IllegalArgumentException {
        if (isThrowException && buffer == null) throw new IllegalArgumentException("value");
        this.append(buffer, 0, buffer == null ? 0 : buffer.length);
    }

    public void append(byte[] buffer, int offset, int len) throws IllegalArgumentException {
        this.append(buffer, offset, len, false);
    }

    public void append(byte[] buffer, int offset, int len, boolean isThrowException) throws IllegalArgumentException {
        if (isThrowException && buffer == null) throw new IllegalArgumentException("value");

        // Null buffers, offsets outside the array and non-positive lengths return silently without
        // an exception.
        if (buffer == null || offset <= -1 || offset >= buffer.length || len <= 0) return;

        synchronized (this) {
            // A length running past the array is clamped: offset 8 and len 10 on a 12-byte array
            // copy 4 bytes.
            if ((offset + len) > buffer.length) len = buffer.length - offset;

            int newCount = _count + len;
            if (newCount > _buffer.length) {
                // grow to the next multiple of the block size
                int size = newCount / _blockSize;
                // Rounds up: holding 1000 bytes and appending 100 gives newCount 1100, one full
                // block plus a remainder, so two blocks of 2048 bytes.
                if ((newCount % _blockSize) != 0) size++;

                byte[] data = new byte[_blockSize * size];
                System.arraycopy(_buffer, 0, data, 0, _count);

                _buffer = data;
            }

            System.arraycopy(buffer, offset, _buffer, _count, len);
            // newCount was computed from the clamped length, so the count matches the bytes
            // actually copied.
            _count = newCount;
        }
    }

    public void append(float value) {
        append(_bitConverter.getBytes(value));
    }

    public void append(int value) {
        append(_bitConverter.getBytes(value));
    }

    public void append(long value) {
        append(_bitConverter.getBytes(value));
    }

    public void append(short value) {
        append(_bitConverter.getBytes(value));
    }

    public void append(boolean value) {
        append(_bitConverter.getBytes(value));
    }

    public void append(byte value) {
        append(new byte[] { value });
    }

    public void clear() {
        synchronized (this) {
            _count = 0;
        }
    }

    /**
     * Returns a new array of exactly _count bytes, so later appends or clear leave it unchanged.
     */
    public byte[] toBytes() {
        synchronized (this) {
            byte[] buffer = new byte[_count];
            System.arraycopy(_buffer, 0, buffer, 0, _count);

            return buffer;
        }
    }

    /**
     * Swaps from both ends in place and returns the same array; null and one-byte arrays come back
     * untouched.
     */
    public static byte[] reverse(byte[] buffer) {
        if (buffer != null && buffer.length > 1) {
            byte temp;
            for (int i = 0, j = buffer.length - 1; i < j; i++, j--) {
                temp = buffer[j];
                buffer[j] = buffer[i];
                buffer[i] = temp;
            }
        }
        return buffer;
    }
}
