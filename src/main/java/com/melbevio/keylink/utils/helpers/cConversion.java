/*
 * Converts data between hex, binary, decimal, byte-array and ASCII forms; these methods are called
 * by the TWIC parser and by the hex and bit helpers. Nearly all methods are static and keep no
 * state beyond two read-only lookup tables. The exceptions are convertStreamToString and
 * BinaryStringToHexString, which are instance methods reached through the singleton.
 * BinaryStringToHexString calls ProcessOutputHelper.CheckHexStrBytes so that its bit-count prefix
 * is a whole number of bytes.
 */
package com.melbevio.keylink.utils.helpers;

import com.melbevio.keylink.utils.CrashReport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class cConversion {

    private static cConversion instance = new cConversion();
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * The index is a hex digit's value and the entry is that digit's 4-bit binary form, so
     * HexCharToBinary depends on this order; for example 'A' gives index 10 and returns "1010".
     */
    private static String[] staticLookup = {"0000", "0001", "0010", "0011", "0100",
            "0101", "0110", "0111", "1000", "1001", "1010", "1011", "1100",
            "1101", "1110", "1111"};

    private cConversion() {

    }

    /**
     * An odd-length input gets a leading zero, so "141" becomes "0141" and yields the characters
     * 0x01 and 'A'. Each byte is cast directly to a char, and zero bytes are dropped, so "4100"
     * gives "A".
     */
    public static String hexStrToAscii(String hexToConvert) {

        // Process 2 hex characters at a time
        if (hexToConvert.length() % 2 != 0)
            hexToConvert = "0" + hexToConvert;

        StringBuilder sb = new StringBuilder();

        for (int k = 0; k < hexToConvert.length(); k = k + 2) {
            // A pair that is not valid hex throws NumberFormatException, and the method does not
            // catch it.
            int hexChar = Integer.valueOf(hexToConvert.substring(k, k + 2), 16);

            // Null bytes are skipped
            if (hexChar != 0) {
                sb.append((char) hexChar);
            }

        }

        //Return text format of hex data
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        // A trailing odd character is ignored, so "ABC" gives the single byte 0xAB; "FF" parses to
        // 255 and is stored as the byte -1.
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * Line terminators are dropped, so lines are joined with no separator. The stream is closed in
     * the finally block, and after an IOException the text read so far is returned.
     */
    public String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the
         * BufferedReader.readLine() method. We iterate until the BufferedReader
         * return null which means there's no more data to read. Each line will
         * appended to a StringBuilder and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            System.out.println(sb.toString());
        } catch (IOException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();

        } finally {
            try {
                is.close();
            } catch (IOException e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();

            }
        }
        return sb.toString();
    }

    public static String hex2dec(String hexdata) {
        // Values above Long.MAX_VALUE, such as sixteen F digits, throw NumberFormatException.
        Long temp = Long.parseLong(hexdata, 16);
        String data = Long.toString(temp);
        return data;
    }

    public static String dec2hex(Long decdata) {
        // The output is lowercase and unpadded, and a negative value prints as its 64-bit two's
        // complement.
        String data = Long.toHexString(decdata);
        return data;
    }

    public static String bin2hex(String bindata) {
        // BigInteger accepts any length but drops leading zeros and returns lowercase, so
        // "00001111" gives "f". BinaryStringToHexString pads the result afterwards for this
        // reason.
        String data = new BigInteger(bindata, 2).toString(16);
        return data;
    }

    public static String bin2dec(String bindata) {
        Long temp = Long.parseLong(bindata, 2);
        String data = Long.toString(temp);
        return data;
    }

    public static String dec2bin(Long decdata) {
        String data = Long.toBinaryString(decdata);
        return data;
    }

    public static String dec2bin(int decdata) {
        long dec2 = decdata;
        String data = Long.toBinaryString(dec2);
        return data;
    }

    public static String getHexString(List<String> parts) {
        StringBuilder sb = new StringBuilder();

        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static String hexToBin(String hex) {
        // Leading zeros are lost, so "0F" gives "1111". HexStrToBin keeps 4 bits per digit and
        // gives "00001111".
        return new BigInteger(hex, 16).toString(2);
    }

    public static String HexCharToBinary(char b) {
        return staticLookup[Integer.parseInt(Character.toString(b), 16)];
    }

    public static String HexStrToBin(String hexdata) {
        String binout = "";

        // Spaces are removed first, so grouped input such as "0A 1B" converts as "0A1B".
        hexdata = hexdata.replace(" ", "");
        char[] charArr = hexdata.toCharArray();
        for (int i = 0; i < hexdata.length(); i++) {
            binout = binout + HexCharToBinary(charArr[i]);
        }

        return binout;
    }

    public static boolean IsValidHex(String hexdata) {
        // The + requires at least one character, so an empty string is not valid hex.
        String check = "[0-9a-fA-F]+";
        Pattern pattern = Pattern.compile(check);
        Matcher m = pattern.matcher(hexdata);
        return m.matches();
    }

    public static String byteArrayToHexString(byte[] bArray) {
        char[] hexChars = new char[bArray.length * 2];
        for (int i = 0; i < bArray.length; i++) {
            // Masking with 0xFF maps negative bytes into the range 0 to 255 before the nibbles are
            // split; for example -1 becomes "FF".
            int v = bArray[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String byteArrayToAscii(byte[] bArray) {
        return hexStrToAscii(byteArrayToHexString(bArray));
    }

    /**
     * Method d2b - To convert a decimal to a binary
     *
     * @param p_nDecimal - The integer value
     * @param p_nBinLen  - Desired minimum length of binary String
     * @return String representing binary equivalent, left-padded with zeros
     * to at least p_nBinLen characters.
     */
    public static String d2b(long p_nDecimal, int p_nBinLen) {
        // The method only pads and never truncates, so d2b(5, 8) gives "00000101". A negative
        // value already has 64 bits.
        String szBinary = Long.toBinaryString(p_nDecimal);
        while (szBinary.length() < p_nBinLen) {
            szBinary = "0" + szBinary;
        }

        return szBinary;
    }

    public String BinaryStringToHexString(String szBinaryString, int nPadLen, boolean bPrefix, boolean bAddByteLength, boolean bIncludeByteLengthBit) {
        String szAsHex;
        // nBitCount starts at the input's bit length and grows by 4 for each hex zero padded on.
        // For example, "101" with nPadLen 4 becomes "0005" with a count of 15, and the result with
        // the prefix and length byte is "0x0f0005". Passing -1 for nPadLen skips the padding.
        int nBitCount = szBinaryString.length();

        szAsHex = bin2hex(szBinaryString);

        if (nPadLen != -1) {
            while (szAsHex.length() < nPadLen) {
                szAsHex = "0" + szAsHex;
                nBitCount += 4;
            }
        }

        if (bAddByteLength) {
            szAsHex = ProcessOutputHelper.CheckHexStrBytes(Integer.toHexString(nBitCount)) + szAsHex;
        }

        if (bPrefix) {
            szAsHex = "0x" + szAsHex;
        }

        return szAsHex;
    }

    /**
     * Checks to see if it is an hex
     *
     * @param string The string we are checking
     * @return true if it is, false if it is not
     */
    public static boolean isHex(String string) {
        return string.matches("[0-9a-fA-F]+");
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Converts Celsius temperature to Fahrenheit.
     */
    public static double Celsius2Fahrenheit(double celsius) {
        return celsius * 1.8 + 32.0;
    }


    /**
     * The single shared instance is needed to call the two non-static methods.
     */
    public static cConversion getInstance() {
        return instance;
    }
}
