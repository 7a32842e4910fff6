package com.obsanor.lib.rfid.type;

/**
 * Sent and read as the decimal value of the buzzer parameter ('b').
 */
public enum BuzzerState {
    Off(0),
    Low(1);

    private final int code;

    BuzzerState(int code) {
        this.code = code;
    }

    /**
     * Any level other than off that the library does not name is reported as Low.
     */
    public static BuzzerState valueOf(int code) {
        for (BuzzerState b : BuzzerState.values()) {
            if (b.getCode() == code) {
                return b;
            }
        }
        return Low;
    }

    public int getCode() {
        return code;
    }
}
