/*
 * Rewrites the 19 bits at offsets 21 to 39 of an ID of at most five bytes, with bits numbered from
 * the most significant bit first, and returns the five result bytes as hex. The string method pads
 * the input into a 12-byte array and calls the in-place converter, which reports the bit length
 * through a one-element array. Every bit move goes through the private get and set helpers.
 */
package com.melbevio.keylink.utils.helpers;

import java.util.Arrays;

public class CASIConvert  {


    private static final int MAXIDBYTES = 96 / 8;

    public static String toSpecial66606Hex(String input) {

        byte[] id = cConversion.hexStringToByteArray(input);
        int length = 40;

        // Inputs over five bytes are rejected. Shorter ones are zero-padded on the right by the
        // copy below, so their missing bits read as zero.
        if (id.length > length  / 8) {
            throw new IllegalArgumentException("CASI only supports up to 40 bits (5 bytes)");
        }

        byte[] idBytes = new byte[MAXIDBYTES];

        System.arraycopy(id, 0, idBytes, 0, id.length);

        int[] idBitLength = new int[1];

        convertToSpecial66606Format(idBytes, idBitLength);
        // (40 + 7) / 8 = 5, so five bytes are returned.
        String result = cConversion.byteArrayToHexString(Arrays.copyOf(idBytes, (idBitLength[0] + 7) / 8));
        return result;

    }

    public static void convertToSpecial66606Format(final byte[] id, int[] idBitLength) {

        // Work on the 19 bits starting at bit 21 of the id, placed at bit 5 of a cleared buffer
        byte[] buffer = new byte[MAXIDBYTES];
        fillBits(buffer, 0, 0, MAXIDBYTES * 8);
        copyBits(buffer, 5, id, 21, 19);
        byte[] card = new byte[1];
        fillBits(card, 0, 0, 8);
        copyBits(card, 7, buffer, 5, 1);


        // Leading bit set: adjust the first three buffer bytes
        if (card[0] != 0) {
            // Subtracts 0x01042E from the big-endian 24-bit value in buffer[0..2], carrying each
            // borrow by hand; for example 04 00 00 becomes 02 FB D2.
            int x0 = buffer[0] & 0xff;
            int x1 = buffer[1] & 0xff;
            int x2 = buffer[2] & 0xff;
            int y0, y1, y2;
            if (x2 < 46) {
                y2 = x2 + 210;
                if (x1 < 1) {
                    y1 = 255;
                    y0 = x0 - 1;
                } else {
                    y1 = x1 - 1;
                    y0 = x0;
                }
            } else {
                y2 = x2 - 46;
                y1 = x1;
                y0 = x0;
            }

            if (y1 < 4) {
                y1 += 252;
                y0 -= 1;
            } else {
                y1 -= 4;
            }

            buffer[0] = (byte) (y0 - 1);
            buffer[1] = (byte) y1;
            buffer[2] = (byte) y2;

        }

        idBitLength[0] = 40;
        // Only buffer bits 5 to 23 are written back, so a borrow into the top five bits is
        // dropped.
        copyBits(id, 21, buffer, 5, 19);
    }

    private static void fillBits(byte[] dest, int destoffset, int fillbit, int numbits) {
        for (int idx = 0; idx < numbits; ++idx)
            setBit(dest, destoffset + idx, fillbit);
    }

    private static void copyBits(byte[] dest, int destoffset, byte[] src, int srcoffset, int numbits)    {
        for (int idx = 0; idx < numbits; ++idx)
            setBit(dest, destoffset + idx, getBit(src, srcoffset + idx));
    }

    private static int getBit(byte[] a, int offset) {
        return ((a[offset / 8] & 0xff) >> (7 - offset % 8)) & 1;
    }

    private static void setBit(byte[] a, int offset, int val) {
        int i = offset / 8;
        int s = 7 - (offset % 8);
        if (val == 0) {
            a[i] &= ~(1 << s);
        } else {
            a[i] |= (1 << s);
        }
    }



}
