/*
 * Builds JSON for plugin answers and copies an object's fields to and from JSON by reflection.
 * result2Json makes the {result, message} envelope, and its Cursor overload adds each row as an
 * object keyed by column name. toJson and fromJson both walk the field list from fields, so a
 * field that one writes is read back by the other when the same onlySerializable flag is used;
 * fromJson always includes superclass fields. The result builders wrap a JSONException in
 * IllegalStateException, while toJson and fromJson declare it.
 */
package com.evvemex.util;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin answers as JSON, and objects' fields to and from JSON.
 */
public class JsonHelper {

    /**
     * @return {result, message}
     */
    public static JSONObject result2Json(int result, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            // A null message becomes an empty string so the key is always present; org.json's put
            // with a null value would remove the key instead.
            json.put("message", message == null ? "" : message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * @return {result, message, rows:[{column: value}]}; the cursor is closed once read
     */
    public static JSONObject result2Json(int result, String message, Cursor cursor) {
        JSONObject json = result2Json(result, message);
        JSONArray rows = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Each column keeps its SQLite storage type: integers become longs, reals
                    // become doubles, NULL becomes the JSON null, and any other type is read as a
                    // string.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(cursor.getColumnName(i), JSONObject.NULL);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        default:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.put(row);
            }
            json.put("rows", rows);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            // The cursor is closed even when a JSON error stops the loop, so the caller hands it
            // over and must not read it afterwards.
            cursor.close();
        }
        return json;
    }

    /**
     * Writes the object's fields as a JSON text: bytes, shorts, ints, longs, booleans, Strings,
     * byte[] (an array of numbers), JSONArray and enums (by name).
     *
     * @param onlySerializable only the fields marked @JsonSerializable
     * @param withSuperClass   the superclasses' fields too
     * @param excludeFields    names of fields to leave out, or null
     */
    public static String toJson(Object obj, boolean onlySerializable, boolean withSuperClass, String[] excludeFields)
            throws JSONException, IllegalAccessException {
        List<String> excludes = excludeFields == null ? new ArrayList<String>() : Arrays.asList(excludeFields);
        JSONObject json = new JSONObject();
        for (Field field : fields(obj.getClass(), onlySerializable, withSuperClass)) {
            if (excludes.contains(field.getName())) continue;
            Object value = field.get(obj);
            // A byte[] becomes an array of signed numbers, so 0xff is written as -1; fromJson
            // casts the numbers back to the same bytes.
            if (value instanceof byte[]) {
                JSONArray array = new JSONArray();
                for (byte b : (byte[]) value) array.put(b);
                value = array;
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            }
            // Null values are stored as JSONObject.NULL so the key is kept and fromJson can tell a
            // null apart from an absent field.
            json.put(field.getName(), value == null ? JSONObject.NULL : value);
        }
        return json.toString();
    }

    /**
     * Sets the object's fields from a JSON text; names the JSON lacks keep their values.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void fromJson(String text, boolean onlySerializable, Object obj) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject(text);
        for (Field field : fields(obj.getClass(), onlySerializable, true)) {
            String name = field.getName();
            // Absent names leave the field untouched, and a JSON null clears only reference
            // fields, because a primitive cannot hold null.
            if (!json.has(name)) continue;
            Class<?> type = field.getType();
            if (json.isNull(name)) {
                if (!type.isPrimitive()) field.set(obj, null);
            } else if (type == byte.class || type == Byte.class) {
                // Numbers are cast down without a range check, so 300 read into a byte field
                // becomes 44.
                field.set(obj, (byte) json.getInt(name));
            } else if (type == short.class || type == Short.class) {
                field.set(obj, (short) json.getInt(name));
            } else if (type == int.class || type == Integer.class) {
                field.set(obj, json.getInt(name));
            } else if (type == long.class || type == Long.class) {
                field.set(obj, json.getLong(name));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(obj, json.getBoolean(name));
            } else if (type == String.class) {
                field.set(obj, json.getString(name));
            } else if (type == byte[].class) {
                JSONArray array = json.getJSONArray(name);
                byte[] bytes = new byte[array.length()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) array.getInt(i);
                field.set(obj, bytes);
            } else if (type == JSONArray.class) {
                field.set(obj, json.getJSONArray(name));
            } else if (type.isEnum()) {
                // Enum names must match exactly, or valueOf throws IllegalArgumentException.
                // Fields of any type not listed above are left as they are.
                field.set(obj, Enum.valueOf((Class<Enum>) type, json.getString(name)));
            }
        }
    }

    private static List<Field> fields(Class<?> type, boolean onlySerializable, boolean withSuperClass) {
        List<Field> result = new ArrayList<>();
        // The walk stops at Object, and without withSuperClass it ends after the first class. A
        // subclass field that hides a superclass field of the same name yields both; toJson writes
        // the superclass one last, so its value wins.
        for (Class<?> c = type; c != null && c != Object.class; c = withSuperClass ? c.getSuperclass() : null) {
            for (Field field : c.getDeclaredFields()) {
                // Static and synthetic fields, such as the hidden outer-instance reference of an
                // inner class, are never included.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                if (onlySerializable && !field.isAnnotationPresent(JsonSerializable.class)) continue;
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }
}
