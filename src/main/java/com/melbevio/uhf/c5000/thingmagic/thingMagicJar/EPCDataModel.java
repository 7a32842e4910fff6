/*
 * Holds one tag read: its signal strength and raw EPC bytes.
 */
package com.melbevio.uhf.c5000.thingmagic.thingMagicJar;

public class EPCDataModel {
    public int RSSI;
    public byte[] EPC;
}
