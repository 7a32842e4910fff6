/*
 * Stand-in for the manager of the ThingMagic UHF module jar, whose value types
 * (EPCDataModel, TagDataModel, VersionInfo) are vendored in src/main/java. It keeps the
 * protocol, band and read power; each getEPCByteBuff reads the next of the tags
 * standin.uhf.UhfTag.IN_FIELD holds, and reads and writes go to the tag with the given EPC.
 */
package com.melbevio.uhf.c5000.thingmagic.thingMagicJar;

import standin.uhf.UhfTag;

import java.util.Arrays;
import java.util.List;

public class UHFManager {
    private static final UHFManager INSTANCE = new UHFManager();

    private boolean open;
    private String protocol;
    private String freBand;
    private int readPower;
    private int next;

    public static UHFManager getInstance() {
        return INSTANCE;
    }

    public boolean initRfid() {
        open = true;
        return true;
    }

    public void close() {
        open = false;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setFreBand(String freBand) {
        this.freBand = freBand;
    }

    public int getReadPower() {
        return readPower;
    }

    public void setReadPower(int readPower) {
        this.readPower = readPower;
    }

    /** Reads go on at every getEPCByteBuff while the module is open; true when it is. */
    public boolean startInventory(boolean flag) {
        return open;
    }

    /** Nothing runs between reads, so there is nothing to stop. */
    public void stopInventory() {
    }

    /**
     * One tag read: its RSSI (one signed byte), EPC, PC word and stored CRC. Tags in the field
     * answer in turn; null when the module is closed or the field is empty.
     */
    public synchronized byte[] getEPCByteBuff() {
        List<UhfTag> tags = UhfTag.IN_FIELD;
        if (!open || tags.isEmpty())
            return null;
        UhfTag tag = tags.get(next % tags.size());
        next = (next + 1) % tags.size();
        byte[] epc = tag.epc();
        byte[] buff = new byte[1 + epc.length + 4];
        buff[0] = (byte) tag.rssi;
        System.arraycopy(epc, 0, buff, 1, epc.length);
        System.arraycopy(tag.pcAndCrc(), 0, buff, 1 + epc.length, 4);
        return buff;
    }

    /** The EPC and RSSI of a getEPCByteBuff read, or null for no read. */
    public EPCDataModel getEPC(byte[] buff) {
        if (buff == null)
            return null;
        EPCDataModel model = new EPCDataModel();
        model.RSSI = buff[0];
        model.EPC = Arrays.copyOfRange(buff, 1, buff.length - 4);
        return model;
    }

    /** count words of bank from startAddr of the tag whose EPC is epc, or null. */
    public byte[] readDataByEPC(byte[] epc, byte[] accessPassword, int bank, int startAddr, int count) {
        UhfTag tag = open ? UhfTag.inField(epc) : null;
        return tag != null ? tag.read(bank, startAddr, count) : null;
    }

    /** Writes all of data to bank from startAddr; the caller's nLen (1000) does not limit it. */
    public boolean writeDataByEpc(int bank, byte[] epc, byte[] data, int nLen, int startAddr, byte[] accessPassword) {
        UhfTag tag = open ? UhfTag.inField(epc) : null;
        return tag != null && tag.write(bank, startAddr, data);
    }
}
