/*
 * Maps the Code 11 check digit verification modes to codes 0 to 2, each with a display label.
 * valueOf returns the constant whose code equals the byte and falls back to Disable for any other
 * value, e.g. 3. toString gives the label.
 */
package com.obsanor.lib.barcode.type;

public enum Code11CheckDigitVerification {
    Disable(0, "Disable"),
    OneCheckDigit(1, "One Check Digit"),
    TwoCheckDigit(2, "Twn Check Digit");

    private byte code;
    private String name;

    Code11CheckDigitVerification(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    public static Code11CheckDigitVerification valueOf(byte code) {
        for (Code11CheckDigitVerification item : Code11CheckDigitVerification.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return Disable;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
