package com.melbevio.keylink.pritanex;

import static org.junit.Assert.assertEquals;

import com.melbevio.keylink.utils.helpers.cIClassSE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules cIClassSE.ProcessBytesPritanexIClassSE applies to a Pritanex card answer. */
@RunWith(RobolectricTestRunner.class)
public class PritanexDecodeTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void twoTlvLevelsGiveDataBitsWithoutPadding() {
        // First value byte: padding bits at the end; they are dropped and the data right-aligned.
        byte[] h10301 = bytes(0xA0, 7, 0x80, 5, 6, 0x12, 0x34, 0x56, 0x78);
        assertEquals("1a0048d159", cIClassSE.ProcessBytesPritanexIClassSE(h10301, true, false, "", ""));
        assertEquals("0048d159", cIClassSE.ProcessBytesPritanexIClassSE(h10301, false, false, "", ""));
        assertEquals("<59d14800>", cIClassSE.ProcessBytesPritanexIClassSE(h10301, false, true, "<", ">"));
        // 35 data bits: the length is the data bit count in hex, the outer tag is not checked.
        byte[] c1000 = bytes(0xBD, 8, 0x81, 6, 5, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        assertEquals("2307ffffffff", cIClassSE.ProcessBytesPritanexIClassSE(c1000, true, false, "", ""));
    }

    @Test
    public void malformedAnswerComesOutAsRawHex() {
        assertEquals("80050612", cIClassSE.ProcessBytesPritanexIClassSE(bytes(0x80, 5, 6, 0x12), true, false, "", ""));
    }
}
