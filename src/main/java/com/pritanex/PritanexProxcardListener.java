package com.pritanex;

/** Receives the events of the proxcard scanner.
 * Add it with {@link PritanexProxcard#addEventListener(PritanexProxcardListener)}.
 */
public interface PritanexProxcardListener {

    /** A card was read.
     * @param data the card's bytes
     * @param type one of the {@link PritanexProxcard.TYPE} values
     */
    void proxcardScannedEvent(byte[] data, int type);

    /** The scan ended without reading a card. */
    void proxcardScanTimeoutEvent();

    /** A scan has been triggered and is underway. */
    void proxcardScanTriggerEvent();

    /** The scanner stopped scanning. */
    void proxcardScanningStopped();
}
