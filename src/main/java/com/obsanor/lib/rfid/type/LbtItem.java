package com.obsanor.lib.rfid.type;

import java.util.Locale;

/**
 * One slot entry with a used flag. The slot is fixed at construction, and only the flag can change
 * afterwards.
 */
public class LbtItem {
    private int mSlot;
    private boolean mIsUsed;

    public LbtItem() {
        // -1 marks an entry built without a slot number.
        mSlot = -1;
        mIsUsed = false;
    }

    public LbtItem(int slot, boolean isUsed) {
        mSlot = slot;
        mIsUsed = isUsed;
    }

    @Override
    public String toString() {
        // For example, slot 3 in use prints as "{3, true}".
        return String.format(Locale.US, "{%d, %s}", mSlot, mIsUsed);
    }

    public int getSlot() {
        return mSlot;
    }

    public boolean isUsed() {
        return mIsUsed;
    }

    public void setUsed(boolean isUsed) {
        mIsUsed = isUsed;
    }
}
