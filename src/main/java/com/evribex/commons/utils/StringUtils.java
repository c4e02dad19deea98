package com.evribex.commons.utils;

import java.util.Arrays;

public class StringUtils {
    /**
     * Two lower-case hex digits a byte, e.g. {0x0a, -1} gives "0aff". Null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                builder.append(String.format("%02x", b & 0xff));
            }
        }
        return builder.toString();
    }

    /**
     * Same length and content; two nulls are equal.
     */
    public static boolean isEquals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
