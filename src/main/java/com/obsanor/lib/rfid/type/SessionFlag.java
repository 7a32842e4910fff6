package com.obsanor.lib.rfid.type;

/**
 * Sent and read as the decimal value of the session flag parameter ('f').
 */
public enum SessionFlag {
    AB(0);

    private final int mValue;

    SessionFlag(int value) {
        mValue = value;
    }

    /**
     * An unknown value throws, which the module reports as InvalidResponse.
     */
    public static SessionFlag valueOf(int value) {
        for (SessionFlag s : SessionFlag.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown session flag " + value);
    }

    public int getValue() {
        return mValue;
    }
}
