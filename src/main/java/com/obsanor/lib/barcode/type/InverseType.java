/*
 * Maps the inverse reading options to codes 0 to 2, each with a display label. valueOf returns the
 * matching constant and falls back to Regular, code 0, for any other byte, e.g. 3. toString
 * returns the label.
 */
package com.obsanor.lib.barcode.type;

public enum InverseType {
    Regular(0, "Regular"),
    InverseOnly(1, "Inverse Only"),
    InverseAutodetect(2, "Inverse Autodetect");

    private byte code;
    private String name;

    InverseType(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    public static InverseType valueOf(byte code) {
        for (InverseType item : InverseType.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return Regular;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
