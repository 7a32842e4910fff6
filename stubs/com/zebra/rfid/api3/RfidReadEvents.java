/*
 * Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a read event. It carries no tag
 * data; the listener collects the tags with Actions.getReadTags.
 */
package com.zebra.rfid.api3;

public class RfidReadEvents {
}
