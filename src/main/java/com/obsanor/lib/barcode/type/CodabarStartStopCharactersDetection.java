/*
 * Maps the two Codabar start/stop character case options to codes 0 and 1 with display labels.
 * valueOf looks a code up and defaults to UpperCase, and toString gives the label.
 */
package com.obsanor.lib.barcode.type;

public enum CodabarStartStopCharactersDetection {
    UpperCase(0, "Upper Case"),
    LowerCase(1, "Lower Case");

    private byte code;
    private String name;

    CodabarStartStopCharactersDetection(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    /**
     * Takes an int, so the byte from getCode widens before comparison. A value like 256 never
     * matches and yields UpperCase.
     */
    public static CodabarStartStopCharactersDetection valueOf(int code) {
        for (CodabarStartStopCharactersDetection item : CodabarStartStopCharactersDetection.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }

        return UpperCase;
    }

    public byte getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
