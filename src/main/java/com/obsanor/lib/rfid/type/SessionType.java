/*
 * Sessions S0 to S3, numbered 0 to 3 like the first four MaskTargetType constants, with their
 * names returned by toString.
 */
package com.obsanor.lib.rfid.type;

public enum SessionType {
    S0(0, "S0"),
    S1(1, "S1"),
    S2(2, "S2"),
    S3(3, "S3");

    private final int mValue;
    private final String mName;

    SessionType(int value, String name) {
        mValue = value;
        mName = name;
    }

    public static SessionType valueOf(int value) {
        for (SessionType s : SessionType.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        // Values outside 0 to 3 fall back to S0.
        return S0;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mName;
    }
}
