package com.melbevio.keylink.utils.helpers;

import android.util.Log;

public class ProcessOutputHelper {

    private static ProcessOutputHelper instance = new ProcessOutputHelper();
    private static final String TAG = "ProcessOutputHelper";

    private ProcessOutputHelper() {

    }

    /**
     * Reverses a hex string on a byte by byte basis while preserving the bits within each byte
     *
     * @param hexInput Hex string without 0x prefix
     * @return Reversed hex string
     */
    public static String ReverseBytes(String hexInput) {
        // Odd-length input is first padded with a leading "0", so "ABC" is handled as "0ABC" and
        // comes back as "BC0A". Example: "A1B2C3" becomes "C3B2A1".
        String cleanHex = CheckHexStrBytes(hexInput);
        StringBuilder reversed = new StringBuilder();
        StringBuilder currentByte;

        for (int j = cleanHex.length(); j >= 2; j -= 2) {
            currentByte = new StringBuilder(cleanHex.substring(j - 2, j));
            reversed.append(currentByte);
        }

        return reversed.toString();
    }

    /**
     * Reverses all the bits in a hex string.
     *
     * @param hexInput Hex string without 0x prefix
     * @return All bits reversed
     */
    public static String ReverseBits(String hexInput) {
        String cleanHex = CheckHexStrBytes(hexInput);
        StringBuilder newBinaryString = new StringBuilder(cleanHex.length() * 4);
        StringBuilder finalHexString = new StringBuilder(cleanHex.length());

        // Each byte becomes exactly 8 bits, the whole bit string is reversed, and the result is
        // regrouped into bytes. Example: "01" gives 00000001, which reverses to 10000000, so the
        // result is "80". Output is uppercase.
        for (int i = 0; i < cleanHex.length(); i += 2) {
            newBinaryString.append(
                    String.format("%8s", Integer.toBinaryString(Integer.parseInt(cleanHex.substring(i, i + 2), 16))).replace(' ', '0'));
        }

        newBinaryString.reverse();

        for (int k = 0; k < newBinaryString.length(); k += 8) {
            finalHexString.append(String.format("%02X", Integer.parseInt(newBinaryString.substring(k, k + 8), 2)));
        }

        return finalHexString.toString();
    }

    /**
     * Inverse Bits of a hex string.
     *
     * @param hexInput Hex string without 0x prefix
     * @return Each bit is inversed.
     */
    public static String InverseBits(String hexInput) {
        String cleanHex = CheckHexStrBytes(hexInput);
        StringBuilder inverseBits = new StringBuilder(cleanHex.length());

        for (int z = 0; z < cleanHex.length(); z += 2) {
            // The ~ operator also sets the upper 24 bits of the int, so the 0xFF mask keeps only
            // the inverted byte. Example: "0F" becomes "F0".
            inverseBits.append(String.format("%02X", (~Integer.parseInt(cleanHex.substring(z, z + 2), 16)) & 0x0FF));
        }

        return inverseBits.toString();
    }

    /**
     * Trims trailing zeros from a hex or binary string.
     *
     * @param trimString
     * @return String without trailing zeros.
     */
    public static String TrimTrailingZeros(String trimString) {
        // An all-zero input becomes the empty string.
        return trimString.replaceAll("0+$", "");
    }

    public static String TrimLeadingZeros(String trimString) {
        // The lookahead keeps one "0" when the input is all zeros. Examples: "000" becomes "0" and
        // "0012" becomes "12".
        return trimString.replaceFirst("^0+(?!$)", "");
    }

    public static String AddLengthByteWithHexStr(String hexAppend) {
        // The prefix is the bit count (4 per hex character) in lowercase hex with no padding.
        // Example: "ABCD" becomes "10ABCD".
        String newString = Integer.toHexString(hexAppend.length() * 4) + hexAppend;

        return newString;
    }

    public static String CheckHexStrBytes(String hexStr) {
        if (hexStr.length() % 2 != 0)
            return "0" + hexStr;

        return hexStr;
    }

    public static String PadBinStrLeft(String binStr) {
        // Pads on the left to a multiple of 8 bits. An empty string stays empty.
        while (binStr.length() % 8 != 0) {
            binStr = "0" + binStr;
        }

        return binStr;
    }

    public static String ShiftFrontHexStrBintoRight(String hexToShift, int numBits) {
        String outputHex = "";

        // Keeps the first numBits bits, pads them to a byte boundary, and returns lowercase hex
        // without leading zeros. Example: "F0" with numBits 4 gives 1111, then 00001111, then "f".
        // If numBits is larger than 4 × the input length, substring throws.
        if (cConversion.IsValidHex(hexToShift))
            outputHex = cConversion.bin2hex(ProcessOutputHelper.PadBinStrLeft(cConversion.HexStrToBin(hexToShift).substring(0, numBits)));
        else {
            Log.d(TAG, "ProcessFarpointeBytes: Invalid Hex Data");
            return outputHex;
        }

        return outputHex;
    }

    public static ProcessOutputHelper getInstance() {
        return instance;
    }
}
