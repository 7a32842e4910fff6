package com.Syvivia;

import java.util.Arrays;

/**
 * Holds the card data of one HID input report of the reader, 856 bytes as LibMagnSafeHid
 * reads them.
 */
public abstract class ImagneSafeHIDReport {
    public static final int CARD_DATA_LENGTH = 856;

    protected byte[] mbaReport;

    /**
     * Drops the card data of the previous report.
     */
    protected void initParamters() {
        mbaReport = null;
    }

    /**
     * Keeps a copy of the card data, at most CARD_DATA_LENGTH bytes, and returns how many bytes
     * it kept.
     */
    protected int processAvailableCardData(byte[] cardData) {
        mbaReport = Arrays.copyOf(cardData, Math.min(cardData.length, CARD_DATA_LENGTH));
        return mbaReport.length;
    }
}
