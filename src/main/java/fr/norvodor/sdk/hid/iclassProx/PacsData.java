/*
 * Splits a facility code and a card number out of a reader's serial data bytes, for reading back
 * or printing.
 */
package fr.norvodor.sdk.hid.iclassProx;

import fr.norvodor.sdk.utils.core.CpcBytes;

import java.util.Arrays;

public class PacsData {
    private int cardNumber;
    private int facilityCode;

    /**
     * Leaves both numbers at 0.
     */
    public PacsData() {
    }

    public PacsData(byte[] serialData) {
        // unshift value
        byte shift = serialData[0];
        int pacs = CpcBytes.byteArrayToInt(Arrays.copyOfRange(serialData, 1, 5), true);
        // Byte 0 is the shift, and bytes 1 to 4 form the int. For example, shift 0 and pacs
        // 0x00F60030 give facility (pacs>>17)&0xFF = 123 and card number (pacs>>1)&0xFFFF = 24.
        facilityCode = ((pacs >> (shift + 17)) & 0xFF);
        cardNumber = ((pacs >> (shift + 1)) & 0xFFFF);
    }

    @Override
    public String toString() {
        return Integer.toString(facilityCode) + " - " + Integer.toString(cardNumber);
    }

    public int getCardNumber() {
        return cardNumber;
    }

    public int getFc() {
        return facilityCode;
    }
}
