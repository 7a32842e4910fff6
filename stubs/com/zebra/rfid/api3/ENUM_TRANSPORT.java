/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): how Readers reaches its readers. */
package com.zebra.rfid.api3;

public enum ENUM_TRANSPORT { SERVICE_SERIAL, BLUETOOTH }
