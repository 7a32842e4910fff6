/*
 * Each constant couples the text shown to the user with the tag type the reader is set to; labels
 * and constant names differ in places, e.g. SEOS_UID shows as "SEOS CSN".
 */
package com.melbevio.keylink.utils.helpers;

import com.valdavan.constant.TagType;

/**
 * label is the display text. cardTechnology is not unique; four types share HFTAG_MIFARE.
 */
public enum XPIKM356 {
    MIFARE_UID("MIFARE UID",TagType.HFTAG_MIFARE),
    TWIC("TWIC",TagType.HFTAG_MIFARE),
    DESFIRE("DESFIRE",TagType.HFTAG_MIFARE),
    MIFARE_CLASSIC("MIFARE CLASSIC",TagType.HFTAG_MIFARE),
    SEOS("SEOS",TagType.HFTAG_HIDICLASS),
    CASI("CASI",TagType.LFTAG_EM4102),
    /**
     * Shares LFTAG_EM4102 with CASI and differs from it only in name and label.
     */
    CASI_NO_CONVERT("CASI (NO CONVERT)",TagType.LFTAG_EM4102),
    INDALA("INDALA",TagType.LFTAG_INDITAG),
    HID_PROX("HID PROX",TagType.LFTAG_HIDPROX),
    /**
     * The label says CSN although the constant name says UID.
     */
    SEOS_UID("SEOS CSN",TagType.HFTAG_HIDICLASS);


    public final String label;
    public final TagType cardTechnology;

    XPIKM356(String label, TagType rfTagType){
        this.label = label;
        this.cardTechnology = rfTagType;
    }
}
