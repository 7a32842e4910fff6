/*
 * Maps the I 2 of 5 check digit verification modes to codes 0 to 2 with display labels, and
 * toString returns the label.
 */
package com.obsanor.lib.barcode.type;

public enum I2of5CheckDigitVerification {
    Disable(0, "Disable"),
    UssCheckDigit(1, "USS Check Digit"),
    OpccCheckDigit(2, "OPCC Check Digit");

    private byte code;
    private String name;

    I2of5CheckDigitVerification(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    /**
     * Takes an int and compares it against each widened byte code. Anything outside 0 to 2, e.g. 3
     * or 256, returns Disable.
     */
    public static I2of5CheckDigitVerification valueOf(int code) {
        for (I2of5CheckDigitVerification item : I2of5CheckDigitVerification.values()) {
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
