/*
 * Numbers the card technologies. Codes 4 and 5 are absent, so getEnumByValue gives null for them
 * and for anything above 7.
 */
package fr.norvodor.sdk.hid.iclassProx;

public enum MediaType {
    UNKNOWN(0),
    DESFIRE(1),
    MIFARE(2),
    PICOPASS(3),
    MIFAREPLUS(6),
    SEOS(7);

    private int value;

    MediaType(int value) {
        this.value = value;
    }

    public static MediaType getEnumByValue(int value) {
        for (MediaType mediaType : MediaType.values()) {
            if (value == mediaType.getValue()) {
                return mediaType;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
