/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): what the handheld trigger drives. */
package com.zebra.rfid.api3;

public enum ENUM_TRIGGER_MODE { RFID_MODE }
