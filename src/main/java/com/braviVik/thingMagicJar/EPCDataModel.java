/*
 * Plain holder for one tag read: its EPC bytes and signal strength value.
 */
package com.braviVik.thingMagicJar;

public class EPCDataModel
{
  public int RSSI;
  public byte[] EPC;
  
  public EPCDataModel()
  {
  }
}
