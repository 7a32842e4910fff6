/*
 * Top-level command letters, each stored as a char with a display label. Many letters, such as
 * 'L', 'T', 'b' and 'S', also appear in SubCommandType, but each enum is looked up on its own.
 */
package com.obsanor.lib.rfid.type;

public enum CommandType {
    /**
     * Code 0x20 is the space character, the same letter SubCommandType.None uses.
     */
    None((char) 0x20, "None"),
    GetProperty('r', "Get Property"),
    SetProperty('w', "Set Property"),
    Operation('o', "Operation"),
    LoadStoredTag('L', "Load Stored Tag"),
    SaveStoredTag('T', "Save Stored Tag"),
    RemoveAllStoredTag('D', "Remove All Stored Tag"),
    SoftReset('b', "Soft Reset"),
    HardReset('h', "Hard Reset"),
    DefaultParameter('a', "Default Parameter"),
    SaveParemeter('S', "Save Parameter"),
    Debug('d', "Debug Message"),
    DebugMode('s', "Debug Mode"),
    EnterBypass('B', "Enter Bypass Mode"),
    EnterBarcode('Y', "Enter Barcode Bypass Mode"),
    LeaveBypass('C', "Leave Bypass Mode");

    private final char code;
    private final String name;

    CommandType(char code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Takes an int and compares it with each char code widened to int, so valueOf('w') finds
     * SetProperty. Unknown codes return None.
     */
    public static CommandType valueOf(int code) {
        for (CommandType c : CommandType.values()) {
            if (c.getCode() == code) {
                return c;
            }
        }
        return None;
    }

    /**
     * Returns the char widened to int, so callers get its numeric code, not a character.
     */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
