/*
 * Up or down state of a key, as the numbers 0 and 1.
 */
package com.obsanor.lib.rfid.type;

public enum RemoteKeyState {
    KeyUp(0),
    KeyDown(1);

    private final int mState;

    RemoteKeyState(int state) {
        mState = state;
    }

    public static RemoteKeyState valueOf(int state) {
        for (RemoteKeyState k : RemoteKeyState.values()) {
            if (k.getState() == state) {
                return k;
            }
        }
        // Any state other than 1 reads as KeyUp.
        return KeyUp;
    }

    public int getState() {
        return mState;
    }
}
