/*
 * Lock choices, each as an action and a mask value in which bit 1 controls the lock and bit 0
 * controls the permanent lock. The getters split these two bits apart.
 */
package com.obsanor.lib.rfid.type;

public enum LockState {
    NoChange(0, 0, "No Change"),
    Unlock(0, 2, "Unlock"),
    Lock(2, 2, "Lock"),
    PermaLock(1, 1, "Perma Lock");

    private final int action;
    private final int mask;
    private final String name;

    LockState(int action, int mask, String name) {
        this.action = action;
        this.mask = mask;
        this.name = name;
    }

    /**
     * Compares only the action value, so the first matching constant in declaration order wins.
     * Unknown values return NoChange.
     */
    public static LockState valueOf(int state) {
        for (LockState s : LockState.values()) {
            if (s.getAction() == state) {
                return s;
            }
        }
        return NoChange;
    }

    public int getAction() {
        return action;
    }

    public int getActionLock() {
        // Bit 1 of the action: Lock (2) gives 1, PermaLock (1) gives 0.
        return (action >> 1) & 0x01;
    }

    public int getActionPermaLock() {
        // Bit 0 of the action: PermaLock (1) gives 1, Lock (2) gives 0.
        return action & 0x01;
    }

    public int getMask() {
        return mask;
    }

    public int getMaskLock() {
        // Bit 1 of the mask. Unlock and Lock both have mask 2, so this gives 1 for both, and their
        // actions then give 0 and 1.
        return (mask >> 1) & 0x01;
    }

    public int getMaskPermaLock() {
        return mask & 0x01;
    }

    @Override
    public String toString() {
        return name;
    }
}
