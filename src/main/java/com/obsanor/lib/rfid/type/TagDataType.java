/*
 * Whether tag data is ASCII (code 0) or hex (code 1).
 */
package com.obsanor.lib.rfid.type;

public enum TagDataType {
    ASCII(0x00),
    HEX(0x01);

    private final int mCode;

    TagDataType(int code) {
        mCode = code;
    }

    public static TagDataType valueOf(int code) {
        for (TagDataType t : TagDataType.values()) {
            if (t.getCode() == code) {
                return t;
            }
        }
        // Any code other than 1 resolves to ASCII.
        return ASCII;
    }

    public int getCode() {
        return mCode;
    }
}
