/*
 * Sub-command parameters for a lock request, adding a LockParam to the inherited sub-command and
 * password. The lock parameter is embedded in toString using its own text form.
 */
package com.obsanor.lib.rfid.params.command;

import com.obsanor.lib.rfid.params.LockParam;
import com.obsanor.lib.rfid.type.SubCommandType;

import java.util.Locale;

public class LockTagCommandParam extends CommandParam {
    private LockParam mParam;

    /**
     * The one-argument super constructor leaves the password empty, so toString prints the shorter
     * form.
     */
    public LockTagCommandParam(SubCommandType cmd, LockParam param) {
        super(cmd);
        mParam = param;
    }

    public LockTagCommandParam(SubCommandType cmd, LockParam param, String password) {
        super(cmd, password);
        mParam = param;
    }

    @Override
    public String toString() {
        if (mPassword.equals("")) {
            // The braces wrap the text of mParam, and a null mParam prints as {null}.
            return String.format(Locale.US, "%s, {%s}", mSubCmd, mParam);
        }
        return String.format(Locale.US, "%s, {%s}, '%s'", mSubCmd, mParam, mPassword);
    }

    public LockParam getParam() {
        return mParam;
    }
}
