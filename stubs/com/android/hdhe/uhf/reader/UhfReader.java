/*
 * Stand-in for the internal UHF module library (com.android.hdhe.uhf.reader.UhfReader). It keeps
 * the output power, inventories the tags standin.uhf.UhfTag.IN_FIELD holds, and reads and
 * writes the memory of the tag selected by EPC.
 */
package com.android.hdhe.uhf.reader;

import standin.uhf.UhfTag;

import java.util.ArrayList;
import java.util.List;

public class UhfReader {
    private static final UhfReader INSTANCE = new UhfReader();

    private int outputPower;
    private byte[] selectedEpc;

    public static UhfReader getInstance() {
        return INSTANCE;
    }

    public boolean setOutputPower(int power) {
        outputPower = power;
        return true;
    }

    /** The EPCs of the tags in the field; empty when there are none. */
    public List<byte[]> inventoryRealTime() {
        List<byte[]> epcs = new ArrayList<>();
        for (UhfTag tag : UhfTag.IN_FIELD)
            epcs.add(tag.epc());
        return epcs;
    }

    /** Selects the tag later reads and writes go to. */
    public void selectEPC(byte[] epc) {
        selectedEpc = epc;
    }

    /** length words of memBank from startAddr of the selected tag, or null when it cannot be read. */
    public byte[] readFrom6C(int memBank, int startAddr, int length, byte[] accessPassword) {
        UhfTag tag = selectedEpc != null ? UhfTag.inField(selectedEpc) : null;
        return tag != null ? tag.read(memBank, startAddr, length) : null;
    }

    /** Writes dataLength words of data to memBank from startAddr of the selected tag. */
    public boolean writeTo6C(byte[] accessPassword, int memBank, int startAddr, int dataLength, byte[] data) {
        UhfTag tag = selectedEpc != null ? UhfTag.inField(selectedEpc) : null;
        return tag != null && dataLength * 2 <= data.length && tag.write(memBank, startAddr, java.util.Arrays.copyOf(data, dataLength * 2));
    }
}
