/*
 * Enumerates barcode reader kinds, each carrying an integer code that integerToMode and getValue
 * convert in both directions.
 */
package com.melbevio.keylink.utils.objects;

public enum BarcodeReader {
    READER_NOTSET(-1),
    XPIDHONEYWELL (0),
    XPIDNEWLAND   (1),
    XPIDCUSTOM    (2);
    private int val;
    BarcodeReader(int val){
        this.val = val;
    }
    /**
     * Any code but 0, 1 or 2, including -1, yields READER_NOTSET.
     */
    public static BarcodeReader integerToMode(int i){
        switch(i){
            case 0:
                return XPIDHONEYWELL;
            case 1:
                return XPIDNEWLAND;
            case 2:
                return XPIDCUSTOM;
            default:
                return READER_NOTSET;
        }
    }

    public int getValue() {
        return val;
    }
}
