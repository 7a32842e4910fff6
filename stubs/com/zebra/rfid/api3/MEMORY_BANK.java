/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): tag memory banks, in Gen2 bank order (ordinal = bank number). */
package com.zebra.rfid.api3;

public enum MEMORY_BANK { MEMORY_BANK_RESERVED, MEMORY_BANK_EPC, MEMORY_BANK_TID, MEMORY_BANK_USER }
