/*
 * Checks the byte codec of every AIS protocol type without a device. Each protocol's own fields,
 * found by reflection, get values other than their defaults; they then go through JSON as the page
 * would send them, are formatted to bytes and parsed back, and must come out unchanged. Every
 * truncated input must parse without reading past its end. Fixed byte vectors pin down the First
 * frame layout, the Second_84 weekday bit, Second_9D's time fields and Second_81's encryption with
 * the client id.
 */
package com.evvemex.ble.ais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvemex.util.EncryptHelper;
import com.evvemex.util.JsonSerializable;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class ProtocolCodecTest {

    /** A protocol as AisCharacteristic makes it for a characteristic of this type. */
    private static AisProtocol fresh(ProtocolType type) {
        AisService service = new AisService("s", "0000fff0-0000-1000-8000-00805f9b34fb");
        return (AisProtocol) new AisCharacteristic(service, false, type).getProtocol();
    }

    /** Gives each field of the protocol's own layout a value of its type that is not the default. */
    private static void fill(AisProtocol p) throws Exception {
        int i = 0;
        // Walks up from the concrete class and stops at FirstProtocol or AisProtocol, so only the
        // fields of the protocol's own layout are set and base-class state is left alone.
        for (Class<?> c = p.getClass(); c != FirstProtocol.class && c != AisProtocol.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // isOld is what parse finds (an old 4-byte frame has no isSet), tested below
                if (!f.isAnnotationPresent(JsonSerializable.class) || f.getName().equals("isOld")) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                // i counts the filled fields, so each field gets a different value. Bytes start at
                // 0xEF and shorts at 0x8224, so their sign bits are set and sign handling in the
                // codec is exercised.
                i++;
                if (t == byte.class) f.setByte(p, (byte) (0xF0 - i));
                else if (t == short.class) f.setShort(p, (short) (0x8123 + 0x101 * i));
                else if (t == int.class) f.setInt(p, 0xABCD + i); // Second_83 packs 16 bits, Second_A3 20
                else if (t == boolean.class) f.setBoolean(p, true);
                else if (t == String.class) f.set(p, f.getName().endsWith("Time") ? "2024-02-29 13:45:07" : "1234");
                else if (t == byte[].class) {
                    // Twelve bytes counting down from -1 - i, all negative.
                    byte[] data = new byte[12];
                    for (int k = 0; k < data.length; k++) data[k] = (byte) (-1 - k - i);
                    f.set(p, data);
                } else throw new AssertionError(c.getSimpleName() + "." + f.getName());
            }
        }
    }

    @Test
    public void everyProtocolFormatsAndParsesItsFields() throws Exception {
        for (ProtocolType type : ProtocolType.values()) {
            if (type == ProtocolType.System) continue;
            AisProtocol p = fresh(type);
            assertEquals(type, p.getProtocolType());
            fill(p);
            // as the page writes one: JSON into a new protocol, then its bytes
            AisProtocol sent = fresh(type);
            // The filled values go through toJson and fromJson before formatting, so a field that
            // JSON drops, or that format truncates, shows up as a mismatch after parsing.
            sent.fromJson(p.toJson());
            byte[] bytes = sent.format();
            AisProtocol got = fresh(type);
            // parse returns how many bytes it consumed, which must not exceed the input. A clone
            // is passed so the prefix loop below works on the original bytes.
            int n = got.parse(bytes.clone());
            assertTrue(type + " read " + n + " of " + bytes.length, n <= bytes.length);
            assertEquals(type.name(), p.toJson(), got.toJson());
            for (int k = 0; k < bytes.length; k++) {
                // Every proper prefix, from empty up to one byte short, must parse without
                // throwing and without claiming more bytes than it was given.
                int m = fresh(type).parse(Arrays.copyOf(bytes, k));
                assertTrue(type + " read " + m + " of " + k, m <= k);
            }
        }
        // a global Second_9C sends flag 1, then its one value
        assertArrayEquals(new byte[]{1, 50}, Arrays.copyOf(new Second_9C_Protocol(null, true, new byte[]{50}).format(), 2));
    }

    @Test
    public void firstFrameIsHeaderLengthContent() {
        First_C1_Protocol c1 = new First_C1_Protocol(null);
        c1.setPassword("0429");
        // Header 0x51, length 4, then the four digits at one byte each; parse reports all 6 bytes
        // consumed.
        assertArrayEquals(new byte[]{0x51, 4, 0, 4, 2, 9}, c1.format());
        First_C1_Protocol back = new First_C1_Protocol(null);
        assertEquals(6, back.parse(new byte[]{0x51, 4, 0, 4, 2, 9}));
        assertEquals("0429", back.getPassword());
        // a short input reads only what is there
        First_D9_Protocol d9 = new First_D9_Protocol(null);
        // Four bytes are given and three are consumed: control becomes 5 while minute stays 0.
        assertEquals(3, d9.parse(new byte[]{0x69, 3, 5, 1}));
        assertEquals(5, d9.getControl());
        assertEquals(0, d9.getMinute());
    }

    @Test
    public void second84WeekIsTheDayBit() {
        // months count from 0 as DateHelper.toDate takes them: 2024-03-03 is a Sunday
        Second_84_Protocol sunday = new Second_84_Protocol(null, (short) 2024, (byte) 2, (byte) 3, (byte) 8, (byte) 9, (byte) 10);
        // The year goes high byte first as 0x07, 0xE8, then month, day, hour, minute and second,
        // and last the weekday as one bit: 1 for Sunday. The Saturday six days later gives bit 6,
        // which is 64.
        assertArrayEquals(new byte[]{0x07, (byte) 0xE8, 2, 3, 8, 9, 10, 1}, sunday.format());
        Second_84_Protocol saturday = new Second_84_Protocol(null, (short) 2024, (byte) 2, (byte) 9, (byte) 0, (byte) 0, (byte) 0);
        assertEquals(64, saturday.format()[7]);
    }

    @Test
    public void second9DSendsMonthAndDayFromZero() {
        Second_9D_Protocol p = new Second_9D_Protocol(null);
        p.startTime = "2024-02-29 13:45:07";
        p.endTime = "2025-01-01 00:00:59";
        byte[] bytes = p.format();
        // Each time is sent as a two-byte year followed by five single bytes, with month and day
        // each one less than in the text; the 14 bytes parse back to the same strings.
        assertArrayEquals(new byte[]{0x07, (byte) 0xE8, 1, 28, 13, 45, 7, 0x07, (byte) 0xE9, 0, 0, 0, 0, 59}, bytes);
        Second_9D_Protocol back = new Second_9D_Protocol(null);
        assertEquals(14, back.parse(bytes));
        assertEquals("2024-02-29 13:45:07", back.startTime);
        assertEquals("2025-01-01 00:00:59", back.endTime);
    }

    @Test
    public void second81SealsPasswordWithClientId() throws Exception {
        // _clientId is shared static state, so it is saved here and restored in finally, keeping
        // the other tests unaffected.
        byte[] saved = AisWrapper._clientId.clone();
        try {
            System.arraycopy(new byte[]{11, 12, 13, 14, 15, 16}, 0, AisWrapper._clientId, 0, 6);
            byte[] bytes = new Second_81_Protocol(null, "0429", true).format();
            assertEquals(14, bytes.length);
            assertEquals(1, bytes[10]);
            // Bytes 0 to 9 decrypt with bytes 11 to 13 as the second argument into the digits
            // 0,4,2,9 followed by the six client id bytes. Byte 10, the isSet flag, lies outside
            // the encrypted part.
            byte[] open = EncryptHelper.flDecryptStream(Arrays.copyOf(bytes, 10), Arrays.copyOfRange(bytes, 11, 14));
            assertArrayEquals(new byte[]{0, 4, 2, 9, 11, 12, 13, 14, 15, 16}, open);
            Second_81_Protocol back = new Second_81_Protocol(null);
            assertEquals(14, back.parse(bytes));
            assertEquals("0429", back.getPassword());
            assertTrue(back.getIsSet());

            // an old device sends the four digits alone, and is answered the same way
            Second_81_Protocol old = new Second_81_Protocol(null);
            // Four bytes alone are read as an old frame, one digit per byte, and format then
            // answers in the same four-byte shape.
            assertEquals(4, old.parse(new byte[]{1, 2, 3, 4}));
            assertEquals("1234", old.getPassword());
            old.setPassword("5678");
            assertArrayEquals(new byte[]{5, 6, 7, 8}, old.format());
        } finally {
            System.arraycopy(saved, 0, AisWrapper._clientId, 0, 6);
        }
    }
}
