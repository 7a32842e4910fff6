/*
 * Maps the I 2 of 5 security levels to codes 0 to 3, each with a display label, and toString
 * returns the label.
 */
package com.obsanor.lib.barcode.type;

public enum I2of5SecurityLevel {
    SecurityLevel0(0, "I 2 of 5 Security Level 0"),
    SecurityLevel1(1, "I 2 of 5 Security Level 1"),
    SecurityLevel2(2, "I 2 of 5 Security Level 2"),
    SecurityLevel3(3, "I 2 of 5 Security Level 3");

    private byte code;
    private String name;

    I2of5SecurityLevel(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    /**
     * An unmatched byte falls back to SecurityLevel1 rather than level 0. For example, 4 returns
     * SecurityLevel1.
     */
    public static I2of5SecurityLevel valueOf(byte code) {
        for (I2of5SecurityLevel item : I2of5SecurityLevel.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return SecurityLevel1;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
