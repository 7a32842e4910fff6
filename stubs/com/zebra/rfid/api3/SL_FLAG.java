/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): Gen2 SL flag selection. */
package com.zebra.rfid.api3;

public enum SL_FLAG { SL_ALL }
