/*
 * Turns bytes into uppercase hex text, two characters per byte with the high nibble first; a byte
 * of -1 becomes "FF" and 10 becomes "0A".
 */
package com.dordenix.aether.internal;

public class HexConverter {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }
}
