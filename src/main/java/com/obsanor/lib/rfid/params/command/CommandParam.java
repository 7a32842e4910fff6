/*
 * Immutable-by-API holder for one reader sub-command plus an optional access password, and base
 * type of the other command parameter classes here. An empty password means none was given, and
 * toString then drops it.
 */
package com.obsanor.lib.rfid.params.command;

import com.obsanor.lib.rfid.type.SubCommandType;

import java.util.Locale;

public class CommandParam {
    protected SubCommandType mSubCmd;
    protected String mPassword;

    public CommandParam(SubCommandType subCmd) {
        mSubCmd = subCmd;
        mPassword = "";
    }

    public CommandParam(SubCommandType subCmd, String password) {
        mSubCmd = subCmd;
        mPassword = password;
    }

    @Override
    public String toString() {
        // The password is compared to the empty string with equals, so it must be non-null when
        // toString runs.
        if (mPassword.equals("")) {
            return mSubCmd.toString();
        }
        // For example, Stop with password abc prints as "Stop, 'abc'".
        return String.format(Locale.US, "%s, '%s'", mSubCmd.toString(), mPassword);
    }

    public SubCommandType getCommand() {
        return mSubCmd;
    }

    public String getPassword() {
        return mPassword;
    }
}
