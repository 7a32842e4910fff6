/*
 * Enumerates device kinds, each pairing an integer code with a label shown by toString;
 * integerToMode turns a stored code back into its constant.
 */
package com.melbevio.keylink.utils.objects;

public enum Device {
    NONE (-1,"None"),
    XPID (1,"XPID"),
    NORVODOR   (2,"Norvodor"),
    ZEBRA_UHF    (3,"Zebra UHF"),
    XPIR(4,"XPIR"),
    XPIT(5,"XPIT"),
    CUSTOM(6,"Custom"),
    XPIK100(7,"XPIK100");
    private final int value;
    private final String displayName;
    Device(int val, String displayName){
        this.value = val;
        this.displayName = displayName;
    }
    /**
     * Codes 1 to 7 map to their constants; anything else, including 0 and NONE's own -1, returns
     * NONE.
     */
    public static Device integerToMode(int i){
        switch(i){
            case 1:
                return XPID;
            case 2:
                return NORVODOR;
            case 3:
                return ZEBRA_UHF;
            case 4:
                return XPIR;
            case 5:
                return XPIT;
            case 6:
                return CUSTOM;
            case 7:
                return XPIK100;
            default:
                return NONE;

        }
    }
    public int getValue() {
        return value;
    }
    /**
     * Returns the readable label, for example "Zebra UHF" for ZEBRA_UHF, rather than the constant
     * name.
     */
    @Override
    public String toString() { return displayName; }
}
