/*
 * Static string helpers for emptiness checks, regex escaping, hex conversion in both directions,
 * left padding and random lowercase-alphanumeric strings.
 */
package com.evvemex.util;

import java.util.Random;

public class StringHelper {
    /***
     * 是否为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() < 1;
    }

    /**
     * 正则转义
     */
    public static String regEscape(String str) {
        // Prefixes each listed regex metacharacter with a backslash, e.g. "a.b" becomes "a\.b".
        // Null input passes through unchanged.
        return (str == null) ? null : str
                .replaceAll("([\\[\\]\\(\\)\\{\\}\\.\\*\\?\\+\\|\\^\\$])", "\\\\$1");
    }

    /**
     * 转为字节数组
     */
    public static byte[] toByteArray(String hexString) {
        if (isEmpty(hexString))
            throw new IllegalArgumentException("this hexString must not be empty");

        hexString = hexString.toLowerCase();
        // Odd-length input drops its last character: "abc" yields one byte, parsed from "ab".
        final byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) {
            // 每两个16进制字符为一个字节
            byteArray[i] = Integer.valueOf(hexString.substring(k, k + 2), 16).byteValue();
            k += 2;
        }
        return byteArray;
    }

    /**
     * 转为字符串
     */
    public static String toHexString(byte[] array, String interval) {
        if (array == null || array.length < 1) return "";
        final StringBuilder stringBuilder = new StringBuilder();
        final boolean noInterval = isEmpty(interval);
        for (int i = 0; i < array.length; i++) {
            // %02X prints each byte unsigned and in uppercase, so -1 gives "FF".
            stringBuilder.append(String.format("%02X", array[i]));
            // The separator goes only between bytes: {0x0A, -1} with ":" gives "0A:FF".
            if ((!noInterval) && i < array.length - 1) {
                stringBuilder.append(interval);
            }
        }
        return stringBuilder.toString();
    }

    public static String toHexString(byte[] b) {
        return toHexString(b, "");
    }

    /***
     * 左填充.
     */
    public static String padLeft(String str, int size, char padChar) {
        if (str == null) str = "";
        // Strings already at or above size are returned unchanged, not cut. padLeft("7", 3, '0')
        // gives "007".
        final int pads = size - str.length();
        if (pads > 0) {
            for (int i = 0; i < pads; i++) {
                str = padChar + str;
            }
        }
        return str;
    }

    /**
     * 获取随机字符串.
     */
    public static String getRandomStr(int length) {
        final String str = "abcdefghijklmnopqrstuvwxyz0123456789";
        final Random random = new Random();
        final StringBuffer sf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Index 0 to 35 covers the 36-character alphabet. A length of zero or less yields "".
            int number = random.nextInt(36);
            sf.append(str.charAt(number));
        }
        return sf.toString();
    }
}
