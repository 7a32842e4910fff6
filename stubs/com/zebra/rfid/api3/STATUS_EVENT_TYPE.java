/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): kinds of status event. */
package com.zebra.rfid.api3;

public enum STATUS_EVENT_TYPE { HANDHELD_TRIGGER_EVENT }
