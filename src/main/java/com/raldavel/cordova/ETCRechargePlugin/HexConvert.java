/*
 * Converts between bytes and upper-case hex text for frame logging, test checks and turning the
 * web app's hex arguments into bytes. Every byte becomes exactly two characters, so the text is
 * always twice the byte count.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import java.util.List;
import java.util.Locale;

// 十六进制字符串与字节之间的转换
public class HexConvert {

    public static String byte2Hex(byte b) {
        // Masking makes the value 0..255 before formatting, so (byte) 0xA0 gives "A0".
        return String.format(Locale.US, "%02X", b & 0xFF);
    }

    public static String bytes2Hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(byte2Hex(b));
        }
        return sb.toString();
    }

    public static String bytes2Hex(List<Byte> data) {
        StringBuilder sb = new StringBuilder();
        for (Byte b : data) {
            sb.append(byte2Hex(b));
        }
        return sb.toString();
    }

    /**
     * Each pair of hex digits gives one byte; an odd last digit is dropped.
     */
    public static byte[] hex2Bytes(String hex) {
        // Integer division drops an odd last digit: "0A1" gives one byte, 0x0A. A non-hex pair
        // throws NumberFormatException. Lower-case digits are accepted.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static byte int2Byte1(int value) {
        // Keeps only the low eight bits: 300 gives 44 (0x2C).
        return (byte) (value & 0xFF);
    }
}
