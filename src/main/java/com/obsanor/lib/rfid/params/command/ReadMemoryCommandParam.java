/*
 * Sub-command parameters for reading tag memory: which bank, a start offset and a length, plus the
 * inherited optional password. The values are stored as given, with no range checks, and are read
 * back through getters or shown by toString.
 */
package com.obsanor.lib.rfid.params.command;

import com.obsanor.lib.rfid.type.MemoryBank;
import com.obsanor.lib.rfid.type.SubCommandType;

import java.util.Locale;

public class ReadMemoryCommandParam extends CommandParam {
    private MemoryBank mBank;
    private int mOffset;
    private int mLength;

    /**
     * Without a password this builds on the one-argument super constructor, so the password is the
     * empty string.
     */
    public ReadMemoryCommandParam(SubCommandType cmd, MemoryBank bank, int offset, int length) {
        super(cmd);
        mBank = bank;
        mOffset = offset;
        mLength = length;
    }

    public ReadMemoryCommandParam(SubCommandType cmd, MemoryBank bank, int offset, int length, String password) {
        super(cmd, password);
        mBank = bank;
        mOffset = offset;
        mLength = length;
    }

    @Override
    public String toString() {
        if (mPassword.equals("")) {
            // For example, ReadMemory, EPC, offset 2 and length 6 print as "Read Memory, EPC, 2,
            // 6".
            return String.format(Locale.US, "%s, %s, %d, %d", mSubCmd, mBank, mOffset, mLength);
        }
        // With a password it is appended in single quotes after the length.
        return String.format(Locale.US, "%s, %s, %d, %d, '%s'", mSubCmd, mBank, mOffset, mLength, mPassword);
    }

    public MemoryBank getBank() {
        return mBank;
    }

    public int getLength() {
        return mLength;
    }

    public int getOffset() {
        return mOffset;
    }
}
