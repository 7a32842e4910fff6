/*
 * Parses a FeliCa reader response, given as ASCII hex text, into a FeliCaWithoutEncryptInfo.
 * parseData checks the "00" header and the result code, reads a little-endian 16-bit payload
 * length through reversedHexToDecimal, and turns the payload into text with hexToAsciiString.
 * Malformed frames map to the shared constant results. Non-hex digits make Integer.parseInt throw
 * instead.
 */
package com.syrevio;

import com.syrevio.bean.felica.FeliCaWithoutEncryptInfo;

import java.nio.charset.StandardCharsets;

public class FeliCaParser {

    private static final String HEAD = "00";

    private static final String NO_DATA = "00";

    private static final String SUCCESS = "01";

    /**
     * Layout: header, result code, a four-digit length, then length*2 payload digits. For
     * "0001050048656C6C6F", the length "0500" gives 5 and end is 18, so the payload "48656C6C6F"
     * becomes "Hello".
     */
    public static FeliCaWithoutEncryptInfo parseData(byte[] data) {
        if (data == null || data.length < 4) {
            return FeliCaWithoutEncryptInfo.ILLEGAL_DATA;
        }
        String hexStr = new String(data, StandardCharsets.UTF_8);
        if (!hexStr.startsWith(HEAD)) {
            return FeliCaWithoutEncryptInfo.HEAD_NOT_MATCH;
        }
        String resultCode = hexStr.substring(2, 4);
        if (NO_DATA.equals(resultCode)) {
            return FeliCaWithoutEncryptInfo.NO_DATA;
        }
        if (SUCCESS.equals(resultCode)) {
            if (hexStr.length() < 8) {
                return FeliCaWithoutEncryptInfo.LEN_NOT_MATCH;
            }
            String lenHex = hexStr.substring(4, 8);
            int len = reversedHexToDecimal(lenHex);
            // end - 8 is always even, so hexToAsciiString never gets odd input here and never
            // returns null.
            int end = 8 + len * 2;
            if (end > hexStr.length()) {
                return FeliCaWithoutEncryptInfo.LEN_NOT_MATCH;
            }
            String cardInfo = hexStr.substring(8, end);
            String cardInfoAscii = hexToAsciiString(cardInfo);

            return new FeliCaWithoutEncryptInfo(0, cardInfoAscii);
        }
        // Codes other than "00" and "01" are parsed as hex, like the rest of the input.
        int errorCode = Integer.parseInt(resultCode, 16);
        return new FeliCaWithoutEncryptInfo(errorCode);
    }


    /**
     * Null or odd-length input gives null. Bytes outside 0x20-0x7E are skipped, not replaced.
     */
    public static String hexToAsciiString(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }

        StringBuilder asciiStr = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            int charCode = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (charCode >= MIN_ASCII_PRINTABLE && charCode <= MAX_ASCII_PRINTABLE) {
                asciiStr.append((char) charCode);
            }
        }
        return asciiStr.toString();
    }

    private static final int MIN_ASCII_PRINTABLE = 0x20; // 32
    private static final int MAX_ASCII_PRINTABLE = 0x7E; // 126

    private static String padToEvenLength(String hex) {
        return hex.length() % 2 != 0 ? "0" + hex : hex;
    }


    /**
     * Odd input gets a leading zero first, so "123" becomes "0123" and then "2301".
     */
    public static String reverseHexByteOrder(String hex) {
        String padded = padToEvenLength(hex);
        StringBuilder reversed = new StringBuilder();
        for (int i = padded.length(); i > 0; i -= 2) {
            reversed.append(padded, i - 2, i);
        }
        return reversed.toString();
    }


    public static int reversedHexToDecimal(String hex) {
        String padded = padToEvenLength(hex);
        String reversed = reverseHexByteOrder(padded);
        return Integer.parseInt(reversed, 16);
    }

}
