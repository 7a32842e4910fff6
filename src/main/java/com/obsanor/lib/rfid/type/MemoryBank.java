/*
 * The four tag memory banks, numbered 0 to 3, used by the read and write parameter classes.
 */
package com.obsanor.lib.rfid.type;

public enum MemoryBank {
    Reserved(0, "Reserved"),
    EPC(1, "EPC"),
    TID(2, "TID"),
    User(3, "User");

    private final int value;
    private final String name;

    MemoryBank(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static MemoryBank valueOf(int value) {
        for (MemoryBank b : MemoryBank.values()) {
            if (b.getValue() == value) {
                return b;
            }
        }
        // Unknown bank numbers fall back to EPC, not to Reserved, the bank numbered 0.
        return EPC;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
