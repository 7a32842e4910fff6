/*
 * Plain holder for one tag's memory banks as strings, plus its signal strength.
 */
package com.braviVik.thingMagicJar;

public class TagDataModel
{
  public String Epc;
  public String Tid;
  public String User;
  public String Reserve;
  public String DATA;
  public int RSSI;
  
  public TagDataModel()
  {
  }
}
