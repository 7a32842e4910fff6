/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): holder of the parameters of a tag read. */
package com.zebra.rfid.api3;

public class TagAccess {
    /** Which words of which bank a read takes: count words from offset (both in words). */
    public class ReadAccessParams {
        int count;
        int offset;
        MEMORY_BANK memoryBank = MEMORY_BANK.MEMORY_BANK_EPC;

        public void setCount(int count) {
            this.count = count;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setMemoryBank(MEMORY_BANK memoryBank) {
            this.memoryBank = memoryBank;
        }
    }
}
