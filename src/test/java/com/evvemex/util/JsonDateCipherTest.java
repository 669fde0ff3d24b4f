/*
 * Checks the helpers the BLE protocols rely on, under Robolectric so Android's org.json is
 * available. JsonHelper maps annotated fields, including inherited ones, to JSON and back.
 * DateHelper counts months from zero and weekdays from Sunday, and Second_84_Protocol turns a
 * weekday into a bit. EncryptHelper's encrypt and decrypt pair reverses only under the same key.
 */
package com.evvemex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvemex.ble.ais.ProtocolType;
import com.evvemex.ble.ais.Second_84_Protocol;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the BLE protocols rest on: JsonHelper's field mapping, DateHelper's month and weekday,
 * the password cipher.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonDateCipherTest {

    /**
     * Puts an annotated field in a superclass to show that inherited fields are mapped too.
     */
    static class Base {
        @JsonSerializable
        int inherited;
    }

    static class Sample extends Base {
        @JsonSerializable byte b;
        @JsonSerializable short s;
        @JsonSerializable int i;
        @JsonSerializable long l;
        @JsonSerializable boolean z;
        @JsonSerializable String text;
        @JsonSerializable byte[] bytes;
        @JsonSerializable JSONArray array;
        @JsonSerializable ProtocolType type;
        /**
         * hidden has no annotation, so it is neither written nor read.
         */
        int hidden;
    }

    @Test
    public void jsonCarriesEverySerializableFieldType() throws Exception {
        Sample sample = new Sample();
        sample.inherited = 9;
        sample.b = -5;
        sample.s = -300;
        sample.i = 70000;
        sample.l = 1L << 40;
        sample.z = true;
        sample.text = "区域\"1\"";
        sample.bytes = new byte[]{1, -1};
        sample.array = new JSONArray("[\"x\",2]");
        sample.type = ProtocolType.Second_A3;
        sample.hidden = 4;
        // The last argument lists field names to leave out; null leaves none out.
        String json = JsonHelper.toJson(sample, true, true, null);
        JSONObject o = new JSONObject(json);
        assertEquals(-5, o.getInt("b"));
        // A byte[] becomes a JSON array of signed values, so 0xFF stays -1, and an enum is written
        // by its name.
        assertEquals(-1, o.getJSONArray("bytes").getInt(1));
        assertEquals("Second_A3", o.getString("type"));
        assertEquals(9, o.getInt("inherited"));
        assertFalse(o.has("hidden"));
        assertFalse(new JSONObject(JsonHelper.toJson(sample, true, true, new String[]{"text"})).has("text"));

        Sample back = new Sample();
        JsonHelper.fromJson(json, true, back);
        assertEquals(9, back.inherited);
        assertEquals(-5, back.b);
        assertEquals(-300, back.s);
        assertEquals(70000, back.i);
        assertEquals(1L << 40, back.l);
        assertTrue(back.z);
        assertEquals(sample.text, back.text);
        assertArrayEquals(sample.bytes, back.bytes);
        assertEquals("x", back.array.getString(0));
        assertEquals(ProtocolType.Second_A3, back.type);
        // hidden stays at its default 0 because fromJson never sets it.
        assertEquals(0, back.hidden);

        // names the text lacks keep their values; null clears an object field
        JsonHelper.fromJson("{\"text\":null}", true, back);
        assertNull(back.text);
        assertEquals(70000, back.i);
    }

    @Test
    public void dateMonthsCountFromZeroAndWeeksFromSunday() {
        // Month 0 is January, so this is Sunday, 7 January 2024.
        Date sunday = DateHelper.toDate(2024, 0, 7, 10, 20, 30);
        assertEquals("2024-01-07 10:20:30", DateHelper.doFormatDate(sunday, DateHelper.DATE_TIME_FORMAT));
        assertEquals(2024, DateHelper.extractYear(sunday));
        // The weekday counts from Sunday as 1.
        assertEquals(1, DateHelper.extractDayOfWeek(sunday));
        assertEquals(1, Second_84_Protocol.getWeek(sunday));
        // Sunday gives 1 and Saturday gives 64, consistent with one bit per day from Sunday at bit
        // 0 to Saturday at bit 6.
        assertEquals(64, Second_84_Protocol.getWeek(DateHelper.toDate(2024, 0, 13, 0, 0, 0)));
        assertEquals(sunday, DateHelper.parseDateTime("2024-01-07 10:20:30"));
        // Out-of-range fields and missing seconds give null rather than an exception.
        assertNull(DateHelper.parseDateTime("2024-13-45 10:20"));
    }

    @Test
    public void cipherPairUndoesItselfOnlyWithTheSameKey() {
        byte[] data = {0, 1, 2, 3, 9, 8, 7, 6, 5, 4};
        byte[] sealed = EncryptHelper.flEncryptStream(data, "a1z".getBytes());
        // The output keeps the input length, so the cipher adds no header or padding.
        assertEquals(data.length, sealed.length);
        assertFalse(Arrays.equals(data, sealed));
        assertArrayEquals(data, EncryptHelper.flDecryptStream(sealed, "a1z".getBytes()));
        // A key that differs only in its last character does not restore the data.
        assertFalse(Arrays.equals(data, EncryptHelper.flDecryptStream(sealed, "a1y".getBytes())));
    }
}
