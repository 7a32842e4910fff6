/*
 * Collects payload bytes into a growable array and tags them with a command. Callers append chunks
 * with put, and reset then returns a trimmed copy of everything collected. reset also clears the
 * length and command so the buffer can be refilled, but it keeps the enlarged backing array.
 */
package com.obsanor.lib.barcode.param;

import com.obsanor.lib.barcode.type.SSICommand;
import com.obsanor.lib.diagnostics.Dump;

import java.util.Arrays;
import java.util.Locale;

public class PayloadBuffer {
    /**
     * Initial size of the backing array; put may grow the array past this.
     */
    private static final int MAX_PAYLOAD = 4096;

    private SSICommand mCmd = SSICommand.UNKNOWN;
    private byte[] mPayload = new byte[MAX_PAYLOAD];

    private int mLength = 0;

    public void put(final byte[] payload) {
        if (payload == null) {
            return;
        }

        // Empty chunks are ignored, as are null ones, so the length and array stay unchanged.
        if (payload.length <= 0) {
            return;
        }

        // The array grows only when the chunk overflows the free space. The new size is the larger
        // of the exact need and double the current size, capped at Integer.MAX_VALUE - 8. For
        // example, 4096 bytes held plus a 10-byte chunk gives 8192.
        if (payload.length > mPayload.length - mLength) {
            long required = (long) mLength + payload.length;
            // A total this large makes put return without storing the chunk. Doing the sum in long
            // keeps it from wrapping negative.
            if (required > Integer.MAX_VALUE - 8) {
                return;
            }
            int capacity = (int) Math.max(required, Math.min((long) mPayload.length * 2, Integer.MAX_VALUE - 8));
            mPayload = Arrays.copyOf(mPayload, capacity);
        }

        System.arraycopy(payload, 0, mPayload, mLength, payload.length);
        mLength += payload.length;
    }

    public byte[] reset() {
        byte[] payload = null;

        // With nothing collected, reset returns null rather than an empty array.
        if (mLength > 0) {
            payload = new byte[mLength];
            System.arraycopy(mPayload, 0, payload, 0, mLength);
        }

        mCmd = SSICommand.UNKNOWN;
        mLength = 0;

        return payload;
    }

    /**
     * Only the first mLength bytes are dumped, so stale bytes left over from before a reset never
     * show.
     */
    public String toString() {
        return String.format(Locale.US, "{%s, [%s], %d}",
                mCmd, Dump.dump(mPayload, mLength), mLength);
    }

    public SSICommand getCommand() {
        return mCmd;
    }

    public int getLength() {
        return mLength;
    }

    public void setCommand(final SSICommand command) {
        mCmd = command;
    }
}
