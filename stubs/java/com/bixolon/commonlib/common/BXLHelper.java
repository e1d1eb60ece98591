/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar; not served by any
 * registry): the byte and string helpers the printer services call.
 */
package com.bixolon.commonlib.common;

public final class BXLHelper {
    private BXLHelper() {
    }

    /** Decimal text to int; surrounding blanks are ignored. Throws NumberFormatException. */
    public static int ToInt(String text) {
        return Integer.parseInt(text.trim());
    }

    /** Index of find in text at or after start, or -1. */
    public static long Find(String text, int start, String find) {
        return text.indexOf(find, start);
    }

    /** Index of value in the first length bytes of data at or after start, or -1. */
    public static long Find(byte[] data, int length, int start, byte value) {
        for (int i = Math.max(start, 0); i < length && i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** True when the first length bytes of data equal those of pattern. */
    public static boolean Compare(byte[] data, byte[] pattern, int length) {
        return Compare(data, data.length, 0, pattern, length);
    }

    /**
     * True when the length bytes of data from offset equal the first length bytes of pattern. A
     * range outside data (dataLength bytes) does not match.
     */
    public static boolean Compare(byte[] data, int dataLength, int offset, byte[] pattern, int length) {
        if (data == null || pattern == null || offset < 0 || length < 0 || length > pattern.length
                || offset + length > Math.min(dataLength, data.length)) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (data[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /** The first length bytes of data. */
    public static byte[] Copy(byte[] data, int length) {
        return Copy(data, data.length, 0, length);
    }

    /** count bytes of data (dataLength bytes long) from offset; an empty array when out of range. */
    public static byte[] Copy(byte[] data, int dataLength, int offset, int count) {
        int end = Math.min(dataLength, data.length);
        if (offset < 0 || count <= 0 || offset >= end) {
            return new byte[0];
        }
        count = Math.min(count, end - offset);
        byte[] copy = new byte[count];
        System.arraycopy(data, offset, copy, 0, count);
        return copy;
    }
}
