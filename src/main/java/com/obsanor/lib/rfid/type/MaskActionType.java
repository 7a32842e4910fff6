/*
 * Eight select actions numbered 0 through 7. Each carries two two-line descriptions joined by
 * CRLF, one for when the target is a session and one for when it is the SL flag. The
 * target-dependent text comes from toString(MaskTargetType). The plain toString is not overridden,
 * so it returns the constant name, for example "AB".
 */
package com.obsanor.lib.rfid.type;

public enum MaskActionType {
    AB(0, "Matching is Inventoried A\r\nNot-Matching is Inventoried B",
            "Matching is Assert SL\r\nNot-Matching is Deassert SL"),
    AN(1, "Matching is Inventoried A\r\nNot-Matching is Do Nothing",
            "Matching is Assert SL\r\nNot-Matching is Do Nothing"),
    NB(2, "Matching is Do Nothing\r\nNot-Matching is Inventoried B",
            "Matching is Do Nothing\r\nNot-Matching is Deassert SL"),
    MN(3, "Matching is Invert Session\r\nNot-Matching is Do Nothing",
            "Matching is Negate SL\r\nNot-Matching is Do Nothing"),
    BA(4, "Matching is Inventoried B\r\nNot-Matching is Inventoried A",
            "Matching is Deassert SL\r\nNot-Matching is Assert SL"),
    BN(5, "Matching is Inventoried B\r\nNot-Matching is Do Nothing",
            "Matching is Deassert SL\r\nNot-Matching is Do Nothing"),
    NA(6, "Matching is Do Nothing\r\nNot-Matching is Inventoried A",
            "Matching is Do Nothing\r\nNot-Matching is Assert SL"),
    NM(7, "Matching is Do Nothing\r\nNot-Matching is Invert Session",
            "Matching is Do Nothing\r\nNot-Matching is Negate SL");

    private final int value;
    private final String name;
    private final String selectFlag;

    MaskActionType(int value, String name, String selectFlag) {
        this.value = value;
        this.name = name;
        this.selectFlag = selectFlag;
    }

    /**
     * Only SL chooses the select-flag text. Any other target, including S0 through S3, gets the
     * session text. A null target also gets the session text, since the comparison is by
     * reference.
     */
    public String toString(MaskTargetType targetType) {
        if (targetType == MaskTargetType.SL) {
            return selectFlag;
        }
        return name;
    }

    /**
     * Unknown values fall back to AB, whose value is 0.
     */
    public static MaskActionType valueOf(int value) {
        for (MaskActionType t : MaskActionType.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return AB;
    }

    public int getValue() {
        return value;
    }
}
