/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): when an operation stops. */
package com.zebra.rfid.api3;

public enum STOP_TRIGGER_TYPE { STOP_TRIGGER_TYPE_IMMEDIATE }
