package com.pritanex;

/** Byte helpers of the Pritanex SDK.
 */
class PritanexUtil {

    /** @return the bytes as uppercase hex, two characters a byte, without separators */
    static String getHexString(byte... bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
