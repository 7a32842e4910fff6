/*
 * Maps the GS1 DataBar Limited security levels to codes 1 to 4, with no constant for 0, and
 * toString returns the display label.
 */
package com.obsanor.lib.barcode.type;

public enum Gs1DataBarLimitedSecurityLevel {
    Level1(1, "GS1 DataBar Limited Security Level 1"),
    Level2(2, "GS1 DataBar Limited Security Level 2"),
    Level3(3, "GS1 DataBar Limited Security Level 3"),
    Level4(4, "GS1 DataBar Limited Security Level 4");

    private byte code;
    private String name;

    Gs1DataBarLimitedSecurityLevel(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    /**
     * An unmatched code falls back to Level3. So 0, which has no constant, returns Level3, as does
     * 5.
     */
    public static Gs1DataBarLimitedSecurityLevel valueOf(byte code) {
        for (Gs1DataBarLimitedSecurityLevel item : Gs1DataBarLimitedSecurityLevel.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return Level3;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
