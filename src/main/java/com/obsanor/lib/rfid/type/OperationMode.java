/*
 * Reader operating modes numbered 0 to 2, each with a display name returned by toString.
 */
package com.obsanor.lib.rfid.type;

public enum OperationMode {
    Normal(0, "Normal"),
    Barcode(1, "Barcode"),
    TID(2, "TID");

    private final int mValue;
    private final String mName;

    OperationMode(int value, String name) {
        mValue = value;
        mName = name;
    }

    public static OperationMode valueOf(int value) {
        for (OperationMode m : OperationMode.values()) {
            if (m.getValue() == value) {
                return m;
            }
        }
        // Any value outside 0 to 2 yields Normal, so bad input cannot be told apart from a real 0.
        return Normal;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mName;
    }
}
