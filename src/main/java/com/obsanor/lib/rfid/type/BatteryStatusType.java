/*
 * Battery level in tenths, from 0 through 10, each with a percent label returned by toString.
 */
package com.obsanor.lib.rfid.type;

public enum BatteryStatusType {
    Empty(0, "0%"),
    P10(1, "10%"),
    P20(2, "20%"),
    P30(3, "30%"),
    P40(4, "40%"),
    P50(5, "50%"),
    P60(6, "60%"),
    P70(7, "70%"),
    P80(8, "80%"),
    P90(9, "90%"),
    Full(10, "100%");

    private final int value;
    private final String name;

    BatteryStatusType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Finds the constant whose value matches. Out-of-range input such as 11 or -1 returns Empty,
     * which prints as "0%".
     */
    public static BatteryStatusType valueOf(int value) {
        for (BatteryStatusType s : BatteryStatusType.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        return Empty;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
