package com.obsanor.lib.rfid.type;

/**
 * Sent and read as the decimal value of the algorithm parameter ('G'), which sits beside the
 * minimum and maximum Q parameters ('N', 'X'): a fixed Q, or a Q that moves between them.
 */
public enum AlgorithmType {
    FixedQ(0),
    DynamicQ(1);

    private final int mValue;

    AlgorithmType(int value) {
        mValue = value;
    }

    /**
     * An unknown value throws, which the module reports as InvalidResponse.
     */
    public static AlgorithmType valueOf(int value) {
        for (AlgorithmType a : AlgorithmType.values()) {
            if (a.getValue() == value) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown algorithm " + value);
    }

    public int getValue() {
        return mValue;
    }
}
