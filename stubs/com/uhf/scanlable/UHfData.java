/*
 * Stand-in for the UHF module library on the handheld's serial UHF module
 * (com.uhf.scanlable.UHfData). UHfGetData opens the module, keeps its RF power, inventories the
 * tags standin.uhf.UhfTag.IN_FIELD holds, and reads and writes their memory. Results are 0 for
 * success, nonzero for failure.
 */
package com.uhf.scanlable;

import standin.uhf.UhfTag;

public class UHfData {

    /** Entry type of the library's inventory list. */
    public static class InventoryTagMap {
    }

    public static class UHfGetData {
        private static boolean open;
        private static int power;
        private static byte[] read6CData = new byte[0];

        public static int OpenUHf(String device, int baud) {
            open = true;
            return 0;
        }

        public static int SetRfPower(byte dBm) {
            if (!open)
                return 1;
            power = dBm;
            return 0;
        }

        /** Only the power (the last byte) is kept; the caller's other three bytes are not read back. */
        public static int SetUhfInfo(byte info1, byte info2, byte info3, byte dBm) {
            return SetRfPower(dBm);
        }

        public static byte[] getUhfdBm() {
            return new byte[]{(byte) power};
        }

        /**
         * Inventories the field: one entry per tag, its EPC in hex followed by its RSSI as two hex
         * digits. null when the module is not open or no tag answered. The three settings the
         * callers pass (0, 0, 0x80) do not change what is found.
         */
        public static String[] Scan6C(int arg1, int arg2, int arg3) {
            if (!open || UhfTag.IN_FIELD.isEmpty())
                return null;
            Object[] tags = UhfTag.IN_FIELD.toArray();
            String[] result = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                UhfTag tag = (UhfTag) tags[i];
                byte[] epc = tag.epc();
                result[i] = UhfTag.bytesToHex(epc, 0, epc.length) + UhfTag.bytesToHex(new byte[]{(byte) tag.rssi}, 0, 1);
            }
            return result;
        }

        /**
         * Reads num words of bank mem from the word address in wordPtr (big-endian) of the tag whose
         * EPC is epc; getRead6Cdata then holds them (empty after a failure). epcWords is not needed:
         * epc carries its own length.
         */
        public static int Read6C(byte epcWords, byte[] epc, byte mem, byte[] wordPtr, byte num, byte[] password) {
            UhfTag tag = open ? UhfTag.inField(epc) : null;
            byte[] data = tag != null ? tag.read(mem, address(wordPtr), num) : null;
            read6CData = data != null ? data : new byte[0];
            return data != null ? 0 : 1;
        }

        public static byte[] getRead6Cdata() {
            return read6CData;
        }

        /** Writes the first wordCount words of data to bank mem of the tag whose EPC is epc. */
        public static int Write6c(byte wordCount, byte epcWords, byte[] epc, byte mem, byte[] wordPtr, byte[] data, byte[] password) {
            UhfTag tag = open ? UhfTag.inField(epc) : null;
            if (tag == null || wordCount * 2 > data.length)
                return 1;
            return tag.write(mem, address(wordPtr), java.util.Arrays.copyOf(data, wordCount * 2)) ? 0 : 1;
        }

        public static byte[] hexStringToBytes(String hex) {
            return UhfTag.hexToBytes(hex);
        }

        public static String bytesToHexString(byte[] bytes, int start, int len) {
            return UhfTag.bytesToHex(bytes, start, len);
        }

        private static int address(byte[] wordPtr) {
            int address = 0;
            for (byte b : wordPtr)
                address = (address << 8) | (b & 0xFF);
            return address;
        }
    }
}
