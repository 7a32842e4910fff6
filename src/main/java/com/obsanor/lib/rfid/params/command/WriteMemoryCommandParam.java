/*
 * Sub-command parameters for writing tag memory: a bank, a start offset and the data as a String,
 * plus the inherited optional password. Nothing is validated or converted here, so the data
 * reaches callers exactly as passed in.
 */
package com.obsanor.lib.rfid.params.command;

import com.obsanor.lib.rfid.type.MemoryBank;
import com.obsanor.lib.rfid.type.SubCommandType;

import java.util.Locale;

public class WriteMemoryCommandParam extends CommandParam {
    private MemoryBank mBank;
    private int mOffset;
    private String mData;

    /**
     * The password is left empty, which picks the shorter toString form.
     */
    public WriteMemoryCommandParam(SubCommandType cmd, MemoryBank bank, int offset, String data) {
        super(cmd);
        mBank = bank;
        mOffset = offset;
        mData = data;
    }

    public WriteMemoryCommandParam(SubCommandType cmd, MemoryBank bank, int offset, String data, String password) {
        super(cmd, password);
        mBank = bank;
        mOffset = offset;
        mData = data;
    }

    @Override
    public String toString() {
        if (mPassword.equals("")) {
            // For example, User bank, offset 0 and data 1234 print as "Write Memory, User, 0,
            // '1234'".
            return String.format(Locale.US, "%s, %s, %d, '%s'", mSubCmd, mBank, mOffset, mData);
        }
        // The data and the password are each quoted, in that order.
        return String.format(Locale.US, "%s, %s, %d, '%s', '%s'", mSubCmd, mBank, mOffset, mData, mPassword);
    }

    public MemoryBank getBank() {
        return mBank;
    }

    public String getData() {
        return mData;
    }

    public int getOffset() {
        return mOffset;
    }
}
