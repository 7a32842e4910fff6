/*
 * Maps the encoding choices to codes 0 to 3, each with a display label. valueOf returns the
 * constant with the matching code and falls back to Autodiscriminate, code 0, for any other byte,
 * e.g. 4. toString returns the label.
 */
package com.obsanor.lib.barcode.type;

public enum EncodingType {
    Autodiscriminate(0, "Autodiscriminate"),
    RawFormat(1, "Raw Format"),
    AlphanumericEncoding(2, "Alphanumeric Encoding"),
    NumericEncoding(3, "Numeric Encoding");

    private byte code;
    private String name;

    EncodingType(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    public static EncodingType valueOf(byte code) {
        for (EncodingType item : EncodingType.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return Autodiscriminate;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
