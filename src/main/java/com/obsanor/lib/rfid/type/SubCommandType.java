/*
 * Sub-command letters, each stored as a char with a display label. The command parameter classes
 * carry one of these. Many letters, such as 'L', 'T', 'D', 'b', 'h', 'a', 'S', 'B', 'Y' and 'C',
 * match CommandType codes, while others, such as 'r' and 'w', mean different things there.
 */
package com.obsanor.lib.rfid.type;

public enum SubCommandType {
    None(' ', "None"),
    Inventory('f', "Inventory"),
    ReadMemory('r', "Read Memory"),
    WriteMemory('w', "Write Memory"),
    LockTag('l', "Lock"),
    PermaLockTag('p', "Perma Lock"),
    Kill('k', "Kill"),
    BlockWrite('W', "Block Write"),
    BlockErase('E', "Block Erase"),
    Stop('s', "Stop"),
    LoadStoredTag('L', "Load Stored Tag"),
    SaveStoredTag('T', "Save Stored Tag"),
    RemoveAllStoredTag('D', "Remove All Stored Tag"),
    SoftReset('b', "Soft Reset"),
    HardReset('h', "Hard Reset"),
    DefaultParameter('a', "Default Parameter"),
    SaveParameter('S', "Save Parameter"),
    EnterBypassMode('B', "Enter Bypass Mode"),
    EnterBarcodeBypassMode('Y', "Enter Barcode Bypass Mode"),
    LeaveBypassMode('C', "Leave Bypass Mode");

    private char mSubCmd;
    private String mName;

    SubCommandType(char subCmd, String name) {
        mSubCmd = subCmd;
        mName = name;
    }

    /**
     * This overload takes a char and searches the constants in order, returning None for an
     * unknown letter. The built-in valueOf(String) still looks up by constant name.
     */
    public static SubCommandType valueOf(char subCmd) {
        for (SubCommandType s : SubCommandType.values()) {
            if (s.getCommand() == subCmd) {
                return s;
            }
        }
        return None;
    }

    /**
     * Returns the raw char, while CommandType.getCode widens its char to int.
     */
    public char getCommand() {
        return mSubCmd;
    }

    @Override
    public String toString() {
        return mName;
    }
}
