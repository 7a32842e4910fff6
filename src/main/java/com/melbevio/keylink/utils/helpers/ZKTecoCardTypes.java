package com.melbevio.keylink.utils.helpers;

import com.valdavan.constant.TagType;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * ZKTeco card types mapped to SDK tag types.
 */
public enum ZKTecoCardTypes {

    // ---------- HFTAG_MIFARE ----------
    MIFARE_UID("MIFARE UID", TagType.HFTAG_MIFARE),
    /**
     * Shares HFTAG_MIFARE, and so its hex, with MIFARE_UID, so fromHex never returns this, DESFIRE
     * or MIFARE_CLASSIC.
     */
    TWIC("TWIC", TagType.HFTAG_MIFARE),
    DESFIRE("DESFIRE", TagType.HFTAG_MIFARE),
    MIFARE_CLASSIC("MIFARE CLASSIC", TagType.HFTAG_MIFARE),

    // ---------- HFTAG_HIDICLASS ----------
    SEOS("SEOS", TagType.HFTAG_HIDICLASS),

    // ---------- LFTAG_EM4102 ----------
    CASI("CASI", TagType.LFTAG_EM4102),
    /**
     * This has the same hex as CASI, so fromHex returns CASI instead.
     */
    CASI_NO_CONVERT("CASI (NO CONVERT)", TagType.LFTAG_EM4102),

    // ---------- LFTAG_INDITAG ----------
    INDALA("INDALA", TagType.LFTAG_INDITAG),

    // ---------- LFTAG_HIDPROX ----------
    HID_PROX("HID PROX", TagType.LFTAG_HIDPROX);

    /** Human-readable label */
    public final String label;

    /** SDK tag type */
    public final TagType sdkType;

    ZKTecoCardTypes(String label, TagType sdkType) {
        this.label = label;
        this.sdkType = sdkType;
    }

    /** Find by human-readable label */
    public static ZKTecoCardTypes fromLabel(String name) {
        // Matches the label exactly and case-sensitively. Returns null when no label matches.
        return BY_LABEL.get(name);
    }

    /* =========================================================
     *                  HEX  →  ENUM MAPPING
     * ========================================================= */

    /** Type number of the SDK tag type. */
    public int getTypeNum() {
        return sdkType.typeNum;
    }

    /** Uppercase two-digit HEX string of the type number. */
    public String getHex() {
        // Pads to at least two digits, e.g. 5 becomes "05". Larger numbers give more digits.
        return String.format("%02X", sdkType.typeNum);
    }

    /**
     * Case-insensitive lookup.
     * Accepts an optional "0x"/"0X" prefix. Returns null if not found.
     */
    public static ZKTecoCardTypes fromHex(String hex) {
        if (hex == null) return null;
        String h = hex.trim();
        // No zero padding is added here, so "5" does not find the "05" key.
        if (h.startsWith("0x") || h.startsWith("0X")) h = h.substring(2);
        h = h.toUpperCase();
        return BY_HEX.get(h);
    }

    /** Convenience: HEX → SDK TagType (via this enum). */
    public static TagType sdkTypeFromHex(String hex) {
        ZKTecoCardTypes meta = fromHex(hex);
        return (meta != null) ? meta.sdkType : null;
    }

    @Override
    public String toString() {
        // BY_LABEL is keyed by this value, so changing it changes what fromLabel accepts.
        return label;
    }

    /* =========================================================
     *                    Static Cache
     * ========================================================= */

    // quick maps; for a shared hex the first declared type wins
    private static final Map<String, ZKTecoCardTypes> BY_HEX =
            Arrays.stream(values()).collect(Collectors.toMap(ZKTecoCardTypes::getHex, Function.identity(), (a, b) -> a));

    /**
     * There is no merge function, so two constants with the same label make class initialization
     * fail with IllegalStateException.
     */
    private static final Map<String, ZKTecoCardTypes> BY_LABEL =
            Arrays.stream(values()).collect(Collectors.toMap(ZKTecoCardTypes::toString, Function.identity()));

}
