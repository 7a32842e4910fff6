/*
 * Stand-in for the byte/hex helpers that come with the vendor's serial port library
 * (cn.pda.serialport.Tools): the conversions the app calls.
 */
package cn.pda.serialport;

public class Tools {

    /** The first len bytes as upper-case hex, two characters a byte, no separators. */
    public static String Bytes2HexString(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Hex text, two characters a byte, to bytes. */
    public static byte[] HexString2Bytes(String src) {
        byte[] ret = new byte[src.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }

    /** The low 16 bits of i as two bytes, high byte first (a tag memory word address). */
    public static byte[] intToByte(int i) {
        return new byte[] {(byte) (i >> 8), (byte) i};
    }
}
