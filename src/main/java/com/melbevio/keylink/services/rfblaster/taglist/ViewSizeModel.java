/*
 * Keeps one shared text size that callers step up or down between 8 and 24 and reset to 14.
 */
package com.melbevio.keylink.services.rfblaster.taglist;

public class ViewSizeModel {

    public static int textSize = 14;

    public static void changeTextSize(boolean bIncrease){
        textSize = getSize(textSize,bIncrease, 24, 8);
    }

    private static int getSize(int prevSize, boolean bIncrease, int maxSize, int minSize) {
        // Each step is ten percent of the current size, truncated, and at least 1. At 14, 1.4
        // truncates to 1, so 14 becomes 15. A step past either bound leaves the size unchanged.
        int step = (int) ((prevSize / 100f) * 10f);
        step = (step == 0) ? 1 : step;
        if (bIncrease) {
            int tmpSize = prevSize + step;
            if (tmpSize <= maxSize)
                prevSize = tmpSize;
        } else {
            int tmpSize = prevSize - step;
            if (tmpSize >= minSize)
                prevSize = tmpSize;
        }
        return prevSize;
    }

    public static int getTextSize() {
        return textSize;
    }

    public static void reset() {
        textSize = 14;
    }
}
