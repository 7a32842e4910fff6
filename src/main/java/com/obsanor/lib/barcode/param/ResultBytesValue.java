/*
 * Pairs a success flag with an optional byte payload, which is null when the one-argument
 * constructor is used. The payload array is stored and returned as given. toString prints the flag
 * beside a Dump rendering of the payload.
 */
package com.obsanor.lib.barcode.param;

import com.obsanor.lib.diagnostics.Dump;

import java.util.Locale;

public class ResultBytesValue {
    private final boolean mResult;
    private final byte[] mPayload;

    public ResultBytesValue(boolean result) {
        mResult = result;
        mPayload = null;
    }

    public ResultBytesValue(boolean result, byte[] payload) {
        mResult = result;
        mPayload = payload;
    }

    public String toString() {
        return String.format(Locale.US, "{%s, [%s]}",
                mResult, Dump.dump(mPayload));
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public boolean getResult() {
        return mResult;
    }
}
