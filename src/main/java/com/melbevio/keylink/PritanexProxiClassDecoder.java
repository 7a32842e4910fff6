/*
 * Strips spaces, takes the Value of the TLV twice, and reads the rotation count n from the first
 * hex byte. The rest is converted to binary and left-padded to a multiple of 4 bits, and its last
 * n bits are moved to the front. The result is "0x" followed by the hex of (bit length minus n),
 * then the hex of the rotated bits, zero-padded to one digit per 4 bits. Odd-length data after the
 * count byte returns "error".
 */
package com.melbevio.keylink;

public class PritanexProxiClassDecoder {

    public String decoder(String data) {
        data = data.replace(" ","");
        String strTlv = new TLV(data).Value;
        strTlv = new TLV(strTlv).Value;
        // first byte holds the number of padding bits to rotate
        String mPaddingCutNo = strTlv.substring(0,2);
        long mPaddingCutNoInt = Long.parseLong(HexBinaryConverter.hex2dec(mPaddingCutNo));
        String source = strTlv.substring(2);

        if (source.length() % 2 != 0)
            return "error";

        source = HexBinaryConverter.HexStrToBin(source);

        while (source.length() % 4 != 0)
            source = "0" + source;

        String leftStr,rightStr;
        // Rotation example: bits 10100001 with n 4 take the tail 0001 and place it before 1010,
        // giving 00011010.
        leftStr = source.substring(source.length() - (int)mPaddingCutNoInt);
        rightStr = source.substring(0, source.length() - (int)mPaddingCutNoInt);
        String finalResult =leftStr+rightStr;

        String originalDataLength = HexBinaryConverter.dec2hex(finalResult.length() - mPaddingCutNoInt);

        long convertedDataLength = Long.parseLong(HexBinaryConverter.bin2dec(finalResult));
        String convertedDataStr = HexBinaryConverter.dec2hex(convertedDataLength);

        while(finalResult.length() / 4 != convertedDataStr.length()) {
            convertedDataStr = "0" + convertedDataStr;
        }

        finalResult = "0x"+ originalDataLength + convertedDataStr;

        return finalResult;
    }
}
