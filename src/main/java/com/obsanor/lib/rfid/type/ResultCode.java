package com.obsanor.lib.rfid.type;

/**
 * The reader sends the code as four hex digits, and "0000" is NoError. No other value appears in
 * the protocol code, so the rest are numbered from 1 in the order the library first uses them.
 */
public enum ResultCode {
    NoError(0x0000),
    InOperation(0x0001),
    NonSpecificError(0x0002),
    Timeout(0x0003),
    InvalidResponse(0x0004),
    InvalidParameter(0x0005),
    NotSupportFirmware(0x0006),
    NotConnected(0x0007),
    OutOfRange(0x0008);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    /**
     * A code the library does not know is reported as NonSpecificError.
     */
    public static ResultCode valueOf(int code) {
        for (ResultCode r : ResultCode.values()) {
            if (r.getCode() == code) {
                return r;
            }
        }
        return NonSpecificError;
    }

    public int getCode() {
        return code;
    }
}
