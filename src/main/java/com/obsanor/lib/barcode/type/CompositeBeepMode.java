/*
 * Maps the composite beep modes to codes 0 to 2 with display labels, and toString returns the
 * label.
 */
package com.obsanor.lib.barcode.type;

public enum CompositeBeepMode {
    SingleBeepAfterBothAreDecoded(0, "Single Beep After Both are Decoded"),
    BeepAsEachCodeTypeIsDecoded(1, "Beep as Each Code Type is Decoded"),
    DoubleBeepAfterBothAreDecoded(2, "Double Beep After Both are Decoded");

    private byte code;
    private String name;

    CompositeBeepMode(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    /**
     * Scans the constants for a matching code. An unmatched byte, e.g. 7, falls back to
     * BeepAsEachCodeTypeIsDecoded, code 1, rather than the first constant.
     */
    public static CompositeBeepMode valueOf(byte code) {
        for (CompositeBeepMode item : CompositeBeepMode.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return BeepAsEachCodeTypeIsDecoded;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
