/*
 * Maps the UPC supplemental AIM ID reporting options to codes 0 to 2, each with a display label.
 * valueOf returns the matching constant and falls back to Combined, code 1, for unmatched bytes
 * such as 3. toString gives the label.
 */
package com.obsanor.lib.barcode.type;

public enum DecodeUpcSupplementalsAIMID {
    Separate(0, "Separate"),
    Combined(1, "Combined"),
    SeparateTransmissions(2, "Separate Transmissions");

    private byte code;
    private String name;

    DecodeUpcSupplementalsAIMID(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    public static DecodeUpcSupplementalsAIMID valueOf(byte code) {
        for (DecodeUpcSupplementalsAIMID item : DecodeUpcSupplementalsAIMID.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return Combined;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
