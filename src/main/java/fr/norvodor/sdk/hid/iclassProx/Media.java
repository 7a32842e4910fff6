/*
 * Numbers the media kinds 0 to 4, with getEnumByValue returning null for any other value.
 */
package fr.norvodor.sdk.hid.iclassProx;

public enum Media {
    LF_MEDIA(0),
    HF_Media(1),
    KEYPAD_MEDIA(2),
    MAGSTRIPE_MEDIA(3),
    CONTACT_MEDIA(4);

    private int value;

    Media(int value) {
        this.value = value;
    }

    public static Media getEnumByValue(int value) {
        for (Media media : Media.values()) {
            if (value == media.getValue()) {
                return media;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
