/*
 * Maps each Bookland ISBN output format to a one-byte code and a display label. valueOf scans the
 * constants for a matching code and falls back to BooklandIsbn10 for any other byte, e.g. 0x05.
 * toString gives the label instead of the constant name.
 */
package com.obsanor.lib.barcode.type;

public enum BooklandIsbnFormat {
    BooklandIsbn10(0x00, "Bookland ISBN-10"),
    BooklandIsbn13(0x01, "Bookland ISBN-13");

    private byte code;
    private String name;

    BooklandIsbnFormat(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    public static BooklandIsbnFormat valueOf(byte code) {
        for (BooklandIsbnFormat item : BooklandIsbnFormat.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return BooklandIsbn10;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
