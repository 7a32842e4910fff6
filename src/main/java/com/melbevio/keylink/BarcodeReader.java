/*
 * Maps a stored reader number to a reader kind: 0, 1 and 2 name the three XPID readers, and any
 * other value, including -1, gives READER_NOTSET.
 */
package com.melbevio.keylink;

public enum BarcodeReader {
    READER_NOTSET(-1),
    XPIDHONEYWELL(0),
    XPIDNEWLAND(1),
    XPIDCUSTOM(2);

    private int value;
    BarcodeReader(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static BarcodeReader integerToMode(int i) {
        switch (i) {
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
}
