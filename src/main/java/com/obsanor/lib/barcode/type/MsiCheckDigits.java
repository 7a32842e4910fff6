/*
 * Maps the MSI check digit counts to codes 0 and 2, with display labels, and toString returns the
 * label.
 */
package com.obsanor.lib.barcode.type;

public enum MsiCheckDigits {
    OneCheckDigit(0, "One MSI Check Digit"),
    TwoCheckDigit(2, "Twn MSI Check Digit");

    private byte code;
    private String name;

    MsiCheckDigits(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    /**
     * Code 1 has no constant, so 1, like any other unmatched byte, falls back to OneCheckDigit.
     */
    public static MsiCheckDigits valueOf(byte code) {
        for (MsiCheckDigits item : MsiCheckDigits.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return OneCheckDigit;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
