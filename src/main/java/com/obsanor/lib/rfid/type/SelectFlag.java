/*
 * Select-flag choices numbered 0 to 3. The display names, such as "~SL" for NotSL, are returned by
 * toString.
 */
package com.obsanor.lib.rfid.type;

public enum SelectFlag {
    NotUsed(0, "Not Used"),
    SL(1, "SL"),
    NotSL(2, "~SL"),
    All(3, "All");

    private final int mValue;
    private final String mName;

    SelectFlag(int value, String name) {
        mValue = value;
        mName = name;
    }

    public static SelectFlag valueOf(int value) {
        for (SelectFlag flag : SelectFlag.values()) {
            if (flag.getValue() == value) {
                return flag;
            }
        }
        // Unmatched values return NotUsed, the constant numbered 0.
        return NotUsed;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mName;
    }
}
