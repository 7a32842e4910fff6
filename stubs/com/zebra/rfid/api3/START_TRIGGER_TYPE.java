/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): when an operation starts. */
package com.zebra.rfid.api3;

public enum START_TRIGGER_TYPE { START_TRIGGER_TYPE_IMMEDIATE }
