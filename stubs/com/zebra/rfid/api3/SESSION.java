/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): Gen2 inventory session. */
package com.zebra.rfid.api3;

public enum SESSION { SESSION_S0 }
