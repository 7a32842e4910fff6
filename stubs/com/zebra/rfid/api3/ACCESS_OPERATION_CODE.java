/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): the access operation a TagData reports. */
package com.zebra.rfid.api3;

public enum ACCESS_OPERATION_CODE { ACCESS_OPERATION_READ }
