/*
 * Plain JUnit checks of the byte and text helpers: BitConverter in both byte orders, ByteBuilder's
 * growth and clipping, StringHelper's hex, regex escaping and padding, IPEndPoint parsing and
 * equality, and ObjectUtils' null-tolerant comparison and contains rules.
 */
package com.evvemex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class CodecRulesTest {

    @Test
    public void bitConverterInBothByteOrders() {
        BitConverter big = BitConverter.getBigEndianBitConverter();
        BitConverter little = BitConverter.getLittleEndianBitConverter();
        // Big-endian writes the most significant byte first, so 0x8123 becomes 81 23;
        // little-endian writes 23 81.
        assertArrayEquals(new byte[]{(byte) 0x81, 0x23}, big.getBytes((short) 0x8123));
        assertArrayEquals(new byte[]{0x23, (byte) 0x81}, little.getBytes((short) 0x8123));
        // Little-endian writes the lowest byte first, so 0xFEDCBA98 becomes 98 BA DC FE.
        assertArrayEquals(new byte[]{(byte) 0x98, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE}, little.getBytes(0xFEDCBA98));
        long l = 0x8877665544332211L;
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88}, little.getBytes(l));
        for (BitConverter c : new BitConverter[]{big, little}) {
            assertEquals((short) 0x8123, c.toShort(c.getBytes((short) 0x8123)));
            // 0x7F80 has a low byte with its sign bit set, so any sign extension while rebuilding
            // the short would change the result.
            assertEquals((short) 0x7F80, c.toShort(c.getBytes((short) 0x7F80)));
            assertEquals('\uFF01', c.toChar(c.getBytes('\uFF01')));
            assertEquals(0xFEDCBA98, c.toInt(c.getBytes(0xFEDCBA98)));
            assertEquals(l, c.toLong(c.getBytes(l)));
            assertEquals(-1.5f, c.toFloat(c.getBytes(-1.5f)), 0);
            assertEquals(Math.PI, c.toDouble(c.getBytes(Math.PI)), 0);
            // at an offset, and past the end zero-filled
            byte[] framed = new byte[6];
            System.arraycopy(c.getBytes(0x12345678), 0, framed, 1, 4);
            // Reads the four bytes at positions 1 through 4, where the value was copied.
            assertEquals(0x12345678, c.toInt(framed, 1));
            // Bytes 4 and 5 are read, and byte 5 is zero. Big-endian puts 0x78 at byte 4, giving
            // 0x7800; little-endian puts 0x12 there, giving 0x0012.
            assertEquals(c == big ? 0x7800 : 0x12, c.toShort(framed, 4) & 0xFFFF);
            // Offset 9 lies wholly past the 6-byte array, yet reading it gives false rather than
            // an exception.
            assertFalse(c.toBoolean(framed, 9));
        }
        // The default converter matches the little-endian one exactly when the platform is
        // little-endian.
        assertEquals(BitConverter.isLittleEndian(),
                Arrays.equals(little.getBytes(7), BitConverter.getDefaultBitConverter().getBytes(7)));
    }

    @Test
    public void byteBuilderGrowsAndCutsWhatItIsGiven() {
        ByteBuilder builder = new ByteBuilder();
        // The default builder is big-endian: 0x0102 appends 01 02, the int appends 03 04 05 06,
        // and true appends 1.
        builder.append((short) 0x0102);
        builder.append(0x03040506);
        builder.append(true);
        // From offset 1, a requested length of 10 is clipped to the two bytes available, 8 and 7.
        builder.append(new byte[]{9, 8, 7}, 1, 10);
        // Offset 1 of a one-byte array leaves nothing to copy, so nothing is appended.
        builder.append(new byte[]{9}, 1, 1);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 1, 8, 7}, builder.toBytes());
        try {
            builder.append((byte[]) null, true);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // A little-endian builder writes 0x0102 as 02 01, so all[0] is 2.
        ByteBuilder little = new ByteBuilder(true);
        little.append((short) 0x0102);
        byte[] block = new byte[1500];
        Arrays.fill(block, (byte) 5);
        // Two blocks of 1500 push the builder past its initial capacity: 2 + 3000 = 3002 bytes.
        little.append(block);
        little.append(block);
        byte[] all = little.toBytes();
        assertEquals(3002, all.length);
        assertEquals(2, all[0]);
        assertEquals(5, all[3001]);
        // clear empties the content and keeps the builder usable.
        little.clear();
        little.append((byte) 1);
        assertArrayEquals(new byte[]{1}, little.toBytes());
        assertArrayEquals(new byte[]{3, 2, 1}, ByteBuilder.reverse(new byte[]{1, 2, 3}));
    }

    @Test
    public void stringHelperHexEscapeAndPad() {
        // Each byte becomes two upper-case digits joined by the separator: -1 gives FF and -128
        // gives 80.
        assertEquals("0A:FF:80", StringHelper.toHexString(new byte[]{10, -1, -128}, ":"));
        assertArrayEquals(new byte[]{10, -1, -128}, StringHelper.toByteArray("0aFF80"));
        // With an odd length the trailing nibble is dropped, so "abc" gives only AB.
        assertArrayEquals(new byte[]{(byte) 0xAB}, StringHelper.toByteArray("abc"));
        try {
            StringHelper.toByteArray("");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // the way PushInvoker matches its own urls
        String root = "http://127.0.0.1:8770/a+b(c)[d]{e}*?|^$";
        // Metacharacters are escaped with a backslash, so the pattern matches them literally.
        assertEquals("a\\.b\\*", StringHelper.regEscape("a.b*"));
        assertTrue(Pattern.compile("^" + StringHelper.regEscape(root)).matcher(root + "/x").find());
        // Escaped dots match only literal dots, so "127a0a0a1" does not match.
        assertFalse(Pattern.compile("^" + StringHelper.regEscape("http://127.0.0.1")).matcher("http://127a0a0a1").find());
        assertEquals("0007", StringHelper.padLeft("7", 4, '0'));
        // padLeft never truncates a string that is already longer than the width.
        assertEquals("12345", StringHelper.padLeft("12345", 4, '0'));
    }

    @Test
    public void ipEndPointParse() throws Exception {
        IPEndPoint ep = IPEndPoint.parse("127.0.0.1:8770");
        assertEquals(new IPEndPoint(InetAddress.getByName("127.0.0.1"), 8770), ep);
        assertEquals("127.0.0.1:8770", ep.toString());
        // The lowest byte becomes the first octet: C0 gives 192, A8 gives 168, 1F gives 31 and 4D
        // gives 77.
        assertEquals("192.168.31.77", com.xm.javalib.UDPManager.intToIp(0x4D1FA8C0));
        // The last colon splits off the port, so "::1:80" is address ::1 on port 80, printed in
        // full form.
        assertEquals("0:0:0:0:0:0:0:1:80", IPEndPoint.parse("::1:80").toString());
        // A missing port, or one that is not numeric, gives null rather than an exception.
        assertNull(IPEndPoint.parse("127.0.0.1"));
        assertNull(IPEndPoint.parse("127.0.0.1:http"));
        assertFalse(ep.equals(null));
        assertFalse(ep.equals(IPEndPoint.parse("127.0.0.1:8771")));
        // equal endpoints find each other as keys
        assertTrue(new HashSet<>(Arrays.asList(ep)).contains(IPEndPoint.parse("127.0.0.1:8770")));
    }

    @Test
    public void objectUtilsRules() {
        assertTrue(ObjectUtils.equal(null, null));
        assertFalse(ObjectUtils.equal("a", null));
        // 1000 lies outside Integer's small-value cache, so one and same are distinct objects;
        // assertSame proves that a tie returns the first argument.
        Integer one = 1000, same = 1000;
        assertSame(one, ObjectUtils.min(one, same));
        assertSame(one, ObjectUtils.max(one, same));
        assertEquals(2, ObjectUtils.min(2, 5));
        // A null argument is skipped, so max returns the other value.
        assertEquals(5, ObjectUtils.max(null, 5));
        assertTrue(ObjectUtils.contains("abc", 'b'));
        assertTrue(ObjectUtils.contains(Collections.singletonMap("k", "v"), "v"));
        // contains also accepts maps (it checks values), iterators, enumerations and primitive
        // arrays, and it finds null elements; any other type gives false.
        assertTrue(ObjectUtils.contains(Arrays.asList(1, null).iterator(), null));
        assertTrue(ObjectUtils.contains(Collections.enumeration(Arrays.asList(1, 2)), 2));
        assertTrue(ObjectUtils.contains(new int[]{1, 2}, 2));
        assertFalse(ObjectUtils.contains(new Object(), 2));
        // JSONObject.NULL counts as null.
        assertTrue(ObjectUtils.isNull(JSONObject.NULL));
        assertEquals("d", ObjectUtils.defaultIfNull(null, "d"));
    }
}
