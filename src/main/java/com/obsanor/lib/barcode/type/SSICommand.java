package com.obsanor.lib.barcode.type;

/**
 * Opcodes of the barcode engine's SSI frames (the byte after the length). ACK, AIM_OFF, AIM_ON,
 * PARAM_SEND, DECODE_DATA and EVENT carry the engine's SSI opcodes. REMOTE_KEY_ACTION, the
 * reader's own frame that wraps a '~' key event, and UNKNOWN have no opcode given anywhere, so
 * they are numbered in the order the protocol uses them.
 */
public enum SSICommand {
    UNKNOWN((byte) 0x00),
    REMOTE_KEY_ACTION((byte) 0x01),
    AIM_OFF((byte) 0xC4),
    AIM_ON((byte) 0xC5),
    PARAM_SEND((byte) 0xC6),
    ACK((byte) 0xD0),
    DECODE_DATA((byte) 0xF3),
    EVENT((byte) 0xF6);

    private final byte code;

    SSICommand(byte code) {
        this.code = code;
    }

    /**
     * An opcode the library does not know is UNKNOWN.
     */
    public static SSICommand valueOf(byte code) {
        for (SSICommand c : SSICommand.values()) {
            if (c.getCode() == code) {
                return c;
            }
        }
        return UNKNOWN;
    }

    public byte getCode() {
        return code;
    }
}
