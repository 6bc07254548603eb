/*
 * Static hex conversion helpers used across the library; all output is upper case.
 */
package com.galnodor.otalib.utils;

/**
 * Conversions between bytes and upper-case hex strings, two digits a byte, no separators.
 */
public class HexString {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * @param bytes bytes
     * @return their upper-case hex, "" for null
     */
    public static String parseStringHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first. Masking avoids sign extension, so -1 gives FF.
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * @param value a number
     * @return its low byte as two upper-case hex digits
     */
    public static String int2ByteString(int value) {
        // Only the low 8 bits survive, so 256 gives 00.
        return parseStringHex(new byte[]{(byte) value});
    }

    /**
     * @param hex hex digits, two a byte
     * @return the bytes they spell
     */
    public static byte[] hexString2Bytes(String hex) {
        // An odd digit count drops the last digit. A pair that is not hex throws
        // NumberFormatException, the RuntimeException that FirmWareFile maps to 400.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
