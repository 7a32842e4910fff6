/*
 * Maps numeric action codes to named reader actions, each carrying a display label that toString
 * returns.
 */
package com.obsanor.lib.rfid.type;

public enum ActionState {
    Stop(0x73, "Stop Operation"),
    Inventory(0x66, "Inventory"),
    ReadMemory(0x72, "Read Memory"),
    WriteMemory(0x77, "Write Memory"),
    Lock(0x6C, "Lock Tag"),
    Unlock(0x6D, "Unlock Tag"),
    PermaLock(0x70, "PermaLock TAg"),
    Kill(0x6B, "Kill Tag"),
    BlockWrite(0x57, "Block Write"),
    BlockErase(0x46, "Blcok Erase"),
    StartDecode(0x64, "Start Decode");

    private final int code;
    private final String name;

    ActionState(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Linear search over all constants by code. Any code not listed falls back to Stop, so
     * valueOf(0) returns Stop rather than failing.
     */
    public static ActionState valueOf(int code) {
        for (ActionState a : ActionState.values()) {
            if (a.getCode() == code) {
                return a;
            }
        }
        // Stop is also a real constant, so a caller cannot tell an unknown code from a true Stop
        // code.
        return Stop;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
