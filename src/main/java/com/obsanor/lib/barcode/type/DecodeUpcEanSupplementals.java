/*
 * Maps the UPC/EAN supplemental decoding modes to codes 0 to 8, each paired with a display label.
 * The first three choose whether supplementals are ignored, decoded or autodiscriminated. The rest
 * pick a supplemental mode by its labelled prefix set. toString returns the label.
 */
package com.obsanor.lib.barcode.type;

public enum DecodeUpcEanSupplementals {
    Ignore(0, "Ignore UPC/EAN With Supplementals"),
    Decode(1, "Decode UPC/EAN With Supplementals"),
    Autodiscriminate(2, "Autodiscriminate UPC/EAN Supplementals"),
    Smart(3, "Enable Smart Supplemental Mode"),
    Code37X(4, "Enable 378/379 Supplemental Mode"),
    Code97X(5, "Enable 978/979 Supplemental Mode"),
    Code4XX(6, "Enable 414/419/434/439 Supplemental Mode"),
    Code977(7, "Enable 977 Supplemental Mode"),
    Code491(8, "Enable 491 Supplemental Mode");

    private byte code;
    private String name;

    DecodeUpcEanSupplementals(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    /**
     * Linear scan over all nine constants. Any code outside 0 to 8, e.g. 9 or a negative byte,
     * falls back to Ignore.
     */
    public static DecodeUpcEanSupplementals valueOf(byte code) {
        for (DecodeUpcEanSupplementals item : DecodeUpcEanSupplementals.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return Ignore;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
