/*
 * Enumerates reader kinds, each with an integer code and a display label; integerToMode maps codes
 * back to constants and fromDisplayName maps labels back, both falling back to NONE.
 */
package com.melbevio.keylink.utils.objects;

public enum Reader {
    NONE (0,"None"),
    ICLASSSE (1,"iCLASS SE"),
    OMNIKEY   (2,"OMNIKEY"),
    XPRESSPROX (3,"XPressProx"),
    R2000UHF  (4,"R2000 UHF"),
    ZEBRAUHF(5,"Zebra UHF"),
    PRITANEX    (6,"Pritanex"),
    FARPOINTE (7,"Farpointe"),
    CUSTOM    (8,"Custom"),
    M356SIMPLEPROTOCOL(9,"M356 SIMPLE PROTOCOL");
    private final int value;
    private final String displayName;
    Reader(int val, String displayName){
        this.value = val;
        this.displayName = displayName;
    }
    /**
     * Codes 1 to 9 map to constants; 0 and any other value return NONE, which is also NONE's own
     * code.
     */
    public static Reader integerToMode(int i){
        switch(i){
            case 1:
                return ICLASSSE;
            case 2:
                return OMNIKEY;
            case 3:
                return XPRESSPROX;
            case 4:
                return R2000UHF;
            case 5:
                return ZEBRAUHF;
            case 6:
                return PRITANEX;
            case 7:
                return FARPOINTE;
            case 8:
                return CUSTOM;
            case 9:
                return M356SIMPLEPROTOCOL;
            default:
                return NONE;
        }
    }
    public int getValue() {
        return value;
    }
    @Override
    public String toString() { return displayName; }

    /**
     * Compares against each toString label ignoring case, so "omnikey" finds OMNIKEY; null or
     * unmatched input returns NONE.
     */
    public static Reader fromDisplayName(String displayName) {
        for (Reader reader : Reader.values()) {
            if (reader.toString().equalsIgnoreCase(displayName)) {
                return reader;
            }
        }
        return NONE; // Default when no display name matches
    }
}
