/*
 * Holds one tag's memory contents as strings, with its signal strength.
 */
package com.melbevio.uhf.c5000.thingmagic.thingMagicJar;

public class TagDataModel {
   public String Epc;
	 public String Tid;
	 public String User;
	 public String Reserve;
	 public String DATA;
	 public int RSSI;
}
