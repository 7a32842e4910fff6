/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): singulation target state. */
package com.zebra.rfid.api3;

public enum INVENTORY_STATE { INVENTORY_STATE_A }
