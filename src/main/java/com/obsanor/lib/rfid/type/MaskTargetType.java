package com.obsanor.lib.rfid.type;

/**
 * Targets for a select mask: the four sessions S0 to S3, numbered 0 to 3, and the SL flag,
 * numbered 4. MaskActionType uses these to pick its wording.
 */
public enum MaskTargetType {
    S0(0, "S0"),
    S1(1, "S1"),
    S2(2, "S2"),
    S3(3, "S3"),
    SL(4, "SL");

    private final int value;
    private final String name;

    MaskTargetType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static MaskTargetType valueOf(int value) {
        for (MaskTargetType t : MaskTargetType.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        // Unknown values map to SL, so valueOf(9) returns SL, not S0.
        return SL;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
