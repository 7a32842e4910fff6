package com.melbevio.keylink.norvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.melbevio.keylink.utils.helpers.CASIConvert;
import com.melbevio.keylink.utils.helpers.TwicCardOperator;
import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.helpers.cIClassSE;
import com.syrevio.M355Decoder;
import com.valdavan.RFIDInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card decoding for the Norvodor iCLASS SE and XPIK100 M356 readers. */
@RunWith(RobolectricTestRunner.class)
public class NorvodorDecodingTest {

    @Test
    public void iClassSEFrameGivesDataBitsWithoutPadding() {
        // 0A4400000000 header, then BD/A1/80 TLVs; 80 holds 6 pad bits and 2468ACE0 (26 data bits).
        byte[] frame = cConversion.hexStringToByteArray("00110A4400000000BD09A1078005062468ACE00000");
        assertEquals("1a0091a2b3", cIClassSE.ProcessBytesIClassSE(frame, true, false, "", ""));
        assertEquals("1ab3a29100", cIClassSE.ProcessBytesIClassSE(frame, true, true, "", ""));
        assertEquals("<0091a2b3>", cIClassSE.ProcessBytesIClassSE(frame, false, false, "<", ">"));
        // A bare 80 TLV is read the same way; a frame without the header gives nothing.
        assertEquals("1a0091a2b3", cIClassSE.ProcessBytesIClassSE(cConversion.hexStringToByteArray("8005062468ACE0"), true, false, "", ""));
        assertEquals("", cIClassSE.ProcessBytesIClassSE(cConversion.hexStringToByteArray("0004DEADBEEF"), true, false, "", ""));
    }

    @Test
    public void m356PackageDecodesPerCardType() {
        M355Decoder decoder = new M355Decoder();
        assertEquals("40-28-05-123456789A", decoder.disposeCard("0001402805123456789A\r".getBytes()).getRfid());
        // HID Prox keeps its 26 bits right-aligned; other types keep the leading bits.
        assertEquals("49-1A-04-00091A2B", decoder.disposeCard("0001491A0402468ACE\r".getBytes()).getRfid());
        assertEquals("80-20-04-A1B2C3D4", decoder.disposeCard("0001802004A1B2C3D4\r".getBytes()).getRfid());
        assertEquals("40-28-05-0102", decoder.disposeCard("00014028050102\r".getBytes()).getRfid());
        assertSame(RFIDInfo.NO_CARD, decoder.disposeCard("0000".getBytes()));
        assertSame(RFIDInfo.NO_CARD, decoder.disposeCard("0002402805123456789A\r".getBytes()));
        // CASI: a 40-bit EM4102 id with bit 21 set has 66606 taken off bits 21..39; else it stays.
        assertEquals("123455746C", CASIConvert.toSpecial66606Hex("123456789A"));
        assertEquals("1234500000", CASIConvert.toSpecial66606Hex("1234500000"));
    }

    @Test
    public void twicChuidGivesFascnOrItsGuid() {
        String fascn = "D0608CD8956F2C298608CDA1685A08C92ADE0A6182324AC3F3";  // S0123F4567F890123F1F1F1234567890123451E9
        String wildcard = "D4E739DA739CED39CE739DA1685A08C92ADE0A6182324AC3E1"; // S9999F9999F999999F1F1F...
        String guid = "00112233445566778899AABBCCDDEEFF";
        String rest = "3410" + guid + "3508" + "3230333031323331";
        assertEquals("0xC8" + fascn, TwicCardOperator.parseChuid("5337" + "3019" + fascn + rest));
        assertEquals("0x80" + guid, TwicCardOperator.parseChuid("5337" + "3019" + wildcard + rest));
    }
}
