package fr.norvodor.sdk.utils.core;

/**
 * Byte array helpers.
 */
public class CpcBytes {

    /**
     * Reads the bytes as an int, the first byte most significant when msbFirst is true, least
     * significant otherwise; of a longer array only the four least significant bytes remain.
     */
    public static int byteArrayToInt(byte[] bytes, boolean msbFirst) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            byte b = msbFirst ? bytes[i] : bytes[bytes.length - 1 - i];
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
