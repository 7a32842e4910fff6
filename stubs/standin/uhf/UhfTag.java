/*
 * Stand-in for the UHF (EPC Gen2) tags in front of a reader: the tags the UHF module stand-ins
 * (com.zebra.rfid.api3, com.handheld.uhfr, com.uhf.scanlable, com.android.hdhe.uhf.reader and
 * the ThingMagic UHFManager) find. A run hands tags in through IN_FIELD; an inventory finds
 * those and no others, reads answer from a tag's memory banks and writes change them.
 * Banks: 0 reserved (kill and access passwords, zero), 1 EPC (stored CRC, PC, EPC), 2 TID,
 * 3 USER. The RSSI is the number the module in use reports for the tag.
 */
package standin.uhf;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UhfTag {
    /** The hook: the tags now in the reader's field. */
    public static final List<UhfTag> IN_FIELD = new CopyOnWriteArrayList<>();

    public volatile int rssi;
    private final byte[][] banks = new byte[4][];

    /** Hex strings of whole 16-bit words; TID and USER may be empty. */
    public UhfTag(String epcHex, String tidHex, String userHex, int rssi) {
        byte[] epc = hexToBytes(epcHex);
        banks[0] = new byte[8];
        banks[1] = new byte[4 + epc.length];
        int pc = (epc.length / 2) << 11;
        banks[1][2] = (byte) (pc >> 8);
        banks[1][3] = (byte) pc;
        System.arraycopy(epc, 0, banks[1], 4, epc.length);
        storeCrc();
        banks[2] = hexToBytes(tidHex);
        banks[3] = hexToBytes(userHex);
        this.rssi = rssi;
    }

    /** The EPC, as long as the PC word's length field says. */
    public synchronized byte[] epc() {
        int words = (banks[1][2] & 0xFF) >> 3;
        return Arrays.copyOfRange(banks[1], 4, Math.min(4 + words * 2, banks[1].length));
    }

    /** The PC word followed by the stored CRC, as a module sends them after the EPC. */
    public synchronized byte[] pcAndCrc() {
        return new byte[]{banks[1][2], banks[1][3], banks[1][0], banks[1][1]};
    }

    /** The whole bank. */
    public synchronized byte[] bank(int bank) {
        return banks[bank].clone();
    }

    /** count words from wordPtr of the bank, or null when the bank does not reach that far. */
    public synchronized byte[] read(int bank, int wordPtr, int count) {
        if (bank < 0 || bank > 3 || wordPtr < 0 || count < 0 || (wordPtr + count) * 2 > banks[bank].length)
            return null;
        return Arrays.copyOfRange(banks[bank], wordPtr * 2, (wordPtr + count) * 2);
    }

    /** Writes the words of data from wordPtr; false when the bank does not reach that far. */
    public synchronized boolean write(int bank, int wordPtr, byte[] data) {
        if (read(bank, wordPtr, data.length / 2) == null || data.length % 2 != 0)
            return false;
        System.arraycopy(data, 0, banks[bank], wordPtr * 2, data.length);
        if (bank == 1 && wordPtr + data.length / 2 > 1)
            storeCrc();
        return true;
    }

    /** The tag in the field whose EPC is epc, or null. */
    public static UhfTag inField(byte[] epc) {
        for (UhfTag tag : IN_FIELD) {
            if (Arrays.equals(tag.epc(), epc))
                return tag;
        }
        return null;
    }

    // CRC-16 (polynomial 1021, preset FFFF, inverted) over the PC word and the EPC, as a tag
    // keeps it in EPC bank word 0
    private void storeCrc() {
        int crc = 0xFFFF;
        for (int i = 2; i < banks[1].length; i++) {
            crc ^= (banks[1][i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        crc = ~crc & 0xFFFF;
        banks[1][0] = (byte) (crc >> 8);
        banks[1][1] = (byte) crc;
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    public static String bytesToHex(byte[] bytes, int start, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + len; i++)
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        return sb.toString();
    }
}
