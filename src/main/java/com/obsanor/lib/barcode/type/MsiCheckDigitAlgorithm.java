/*
 * Maps the two MSI check digit algorithms to codes 0 and 1 with display labels. valueOf falls back
 * to Mod10Mod10, code 1, for unmatched bytes such as 2, and toString gives the label.
 */
package com.obsanor.lib.barcode.type;

public enum MsiCheckDigitAlgorithm {
    Mod10Mod11(0, "MOD 10 / MOD11"),
    Mod10Mod10(1, "MOD 10 / MOD10");

    private byte code;
    private String name;

    MsiCheckDigitAlgorithm(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    public static MsiCheckDigitAlgorithm valueOf(byte code) {
        for (MsiCheckDigitAlgorithm item : MsiCheckDigitAlgorithm.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return Mod10Mod10;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
