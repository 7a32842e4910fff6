/*
 * Static helpers that convert card data between bytes, ints, hex strings, binary strings and text,
 * and that pad, flip and validate hex strings. The methods do not share state; the toHexString
 * overloads and bytes2HexString delegate to their own siblings. convertStringToHex is the only
 * instance method.
 */
package com.valdavan.utils;

import java.math.BigInteger;
import java.util.Locale;

public class RFIDUtils {
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Writes value big-endian into size bytes, most significant first: intToBytes(0x1234, 3) gives
     * {0x00, 0x12, 0x34}. Java masks an int shift distance to five bits, so for size above 4 a
     * shift of 32 acts as 0 and repeats the low byte rather than giving a leading zero.
     */
    public static byte[] intToBytes(int value, int size) {
        byte[] rst = new byte[size];
        for (int i = 0; i < size; i++) {
            int s = (size - i - 1) * 8;
            rst[i] = (byte) ((value >> s) & 0x00FF);
        }
        return rst;
    }

    /**
     * Each pair of characters becomes one byte: "0AFF" gives {0x0A, (byte) 0xFF}. An odd final
     * character is dropped, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            String subStr = hex.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) (Integer.parseInt(subStr, 16) & 0xFF);
        }
        return bytes;
    }

    /**
     * Reverses in place by swapping from both ends toward the middle; empty and one-element arrays
     * are left as they are.
     */
    public static void reverseChar(char[] b) {
        int i = 0;
        int j = b.length - 1;
        while (i < j) {
            char tmp = b[j];
            b[j] = b[i];
            b[i] = tmp;
            i++;
            j--;
        }
    }

    /**
     * Same in-place swap as reverseChar, for bytes.
     */
    public static void reverseByte(byte[] b) {
        int i = 0;
        int j = b.length - 1;
        while (i < j) {
            byte tmp = b[j];
            b[j] = b[i];
            b[i] = tmp;
            i++;
            j--;
        }
    }

    /**
     * Emits two uppercase digits per byte, high nibble first: {0x1F, (byte) 0xA0} gives "1FA0".
     * The mask after >>> removes the sign extension of negative bytes. An empty array or a
     * non-positive length gives null, not "".
     */
    private static String bytes2HexString(byte[] b, int length) {
        // 每个字节用两位16进制数字表示
        if (null == b) {
            return null;
        }
        if (length <= 0) {
            return null;
        }
        char[] buf = new char[length << 1];
        int index = 0;
        for (int i = 0; i < length; i++) {
            // 先转换高4位
            buf[index++] = hexDigits[(b[i] >>> 4) & 0x0F];
            // 再转换低4位
            buf[index++] = hexDigits[b[i] & 0x0F];
        }
        return new String(buf);
    }

    public static String bytes2HexString(byte[] b) {
        // b.length is read before the null check in the helper, so a null array throws
        // NullPointerException here.
        return bytes2HexString(b, b.length);
    }

    /*------------十六进制串与字符串类型的转换-------------*/
    //普通字符串转16进制字符串
    public String convertStringToHex(String str) {

        // Each char becomes lowercase hex with no padding: "A" gives "41", but a tab gives the
        // single digit "9".
        char[] chars = str.toCharArray();

        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            hex.append(Integer.toHexString(chars[i]));
        }

        return hex.toString();
    }

    //十六进制串转成字符串
    public static String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);
            temp.append(decimal);
        }
        return sb.toString();
    }

    //ASCII码转字符串
    public static String ASCII2String(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append((char) Integer.parseInt(String.valueOf(b)));
        }
        return sb.toString();
    }

    //16进制串转字符串
    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            // A pair is taken at each odd index, ending at that index; a trailing odd character is
            // ignored, and a pair that fails to parse is printed and skipped rather than stopping
            // the loop.
            if ((i + 1) % 2 == 0) {
                try {
                    sb.append((char) (Integer.parseInt(hex.substring(i - 1, i + 1), 16)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public static String padEndToMultipleOfFour(String input) {
        // Appends zeros at the end up to the next multiple of four: "12345" becomes "12345000". An
        // empty string stays empty.
        int remainder = input.length() % 4;
        if (remainder > 0) {
            StringBuilder paddingBuilder = new StringBuilder();
            for (int i = 0; i < (4 - remainder); i++) {
                paddingBuilder.append("0");
            }
            input += paddingBuilder.toString();
        }
        return input;
    }

    /*------------十六进制与二进制类型的转换-------------*/
    /*16进制字符串转二进制字符串*/
    public static String hex2BinStr(String hexString) {
        StringBuilder binStrBuilder = new StringBuilder();
        int len = hexString.length();
        for (int i = 0; i < len; i++) {
            // Each hex digit expands to exactly four bits, so "A3" gives "10100011". A non-hex
            // character throws NumberFormatException.
            String hexChar = String.valueOf(Character.toUpperCase(hexString.charAt(i)));
            String binStr = Integer.toBinaryString(Integer.parseInt(hexChar, 16));
            // 由于Integer.toBinaryString()输出的二进制不足位数时不会补0的问题，手工补0
            if (binStr.length() < 4) {
                int binStrLeaveCount = 4 - binStr.length();
                for (int j = 0; j < binStrLeaveCount; j++) {
                    binStrBuilder.append('0');
                }
            }
            binStrBuilder.append(binStr);
        }

        return binStrBuilder.toString();
    }

    public static String toBinaryString(byte[] bytes, int length) {
        // The bytes are read as one unsigned big-endian number, so leading zero bits are lost and
        // then restored by left padding to length: {0x05} with 8 gives "00000101". Longer results
        // are never cut, and an empty array gives "0" before padding.
        String binaryString = new BigInteger(1, bytes).toString(2);

        if (binaryString.length() < length) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length - binaryString.length(); i++) {
                builder.append('0');
            }
            binaryString = builder.append(binaryString).toString();
        }

        return binaryString;
    }

    public static String toHexString(long value) {
        return toHexString(value, 8);
    }

    public static String toHexString(byte[] value) {
        return toHexString(value, 8);
    }

    public static String toHexString(long value, int stringLength) {
        // The value is padded with leading zeros up to stringLength and never cut: 255 with 4
        // gives "00FF". A negative long gives its sixteen two's-complement digits.
        String hexString = Long.toHexString(value).toUpperCase(Locale.US);
        if (hexString.length() < stringLength) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < stringLength - hexString.length(); i++) {
                builder.append('0');
            }
            hexString = builder.append(hexString).toString();
        }

        return hexString;
    }

    public static String toHexString(byte[] value, int stringLength) {
        // BigInteger reads the bytes as unsigned, so {(byte) 0xFF} with 8 gives "000000FF". Only
        // the low 64 bits survive longValue, and an empty array gives zero.
        return toHexString(new BigInteger(1, value).longValue(), stringLength);
    }

    public static String padLeftWithZero(String str, int length) {
        if (str == null) {
            return null;
        }
        if (length < 0) {
            return str;
        }
        if (str.length() >= length) {
            return str;
        }
        // String.format right-aligns str in a field of spaces, and then every space becomes '0',
        // including spaces inside str itself: "7F" with 4 gives "007F".
        return String.format("%" + length + "s", str).replace(' ', '0');
    }

    /**
     * 将16进制字符串高低位掉转
     *
     * @param hexString 16进制字符串
     */
    public static String flipHexStr(String hexString) {
        // Rebuilds the string two characters at a time from the end, so "A1B2C3" gives "C3B2A1".
        // With odd length above 2 the last step calls substring(-1, 1), which throws
        // StringIndexOutOfBoundsException.
        int z = hexString.length();
        if (z <= 2) {
            return hexString;
        } else {
            StringBuilder flipString = new StringBuilder();
            while (z > 0) {
                String a = hexString.substring(z - 2, z);
                flipString.append(a);
                z = z - 2;
            }
            return flipString.toString();
        }
    }

    /**
     * 验证16进制数据的合法性
     *
     * @param hexString 需验证的16进制数据字符串
     */
    public static boolean isValidHexData(String hexString) {
        // Odd length fails at once; an empty string passes, and both upper- and lowercase digits
        // are accepted.
        if (hexString.length() % 2 != 0) {
            return false;
        }
        for (int i = 0; i < hexString.length(); i += 2) {
            char firstChar = hexString.charAt(i);
            char secondChar = hexString.charAt(i + 1);
            if (!isHexDigit(firstChar) || !isHexDigit(secondChar)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHexDigit(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f');
    }


}
