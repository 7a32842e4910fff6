/*
 * Stand-in for the handheld UHF module library's manager (com.handheld.uhfr.UHFRManager). Power
 * and region are kept; an inventory finds the tags standin.uhf.UhfTag.IN_FIELD holds, each with
 * its whole TID bank.
 */
package com.handheld.uhfr;

import com.uhf.api.cls.Reader;

import standin.uhf.UhfTag;

import java.util.ArrayList;
import java.util.List;

public class UHFRManager {
    private static UHFRManager instance;

    private int readPower;
    private int writePower;
    private Reader.Region_Conf region;

    /** Opens the module, or hands back the one already open. */
    public static synchronized UHFRManager getInstance() {
        if (instance == null)
            instance = new UHFRManager();
        return instance;
    }

    public Reader.READER_ERR setPower(int readPower, int writePower) {
        this.readPower = readPower;
        this.writePower = writePower;
        return Reader.READER_ERR.MT_OK_ERR;
    }

    public Reader.READER_ERR setRegion(Reader.Region_Conf region) {
        this.region = region;
        return Reader.READER_ERR.MT_OK_ERR;
    }

    /** Inventories for timeout milliseconds and returns the tags found with their TIDs. */
    public List<Reader.TAGINFO> tagEpcTidInventoryByTimer(short timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<Reader.TAGINFO> tags = new ArrayList<>();
        for (UhfTag tag : UhfTag.IN_FIELD) {
            Reader.TAGINFO info = new Reader.TAGINFO();
            info.EpcId = tag.epc();
            info.Epclen = info.EpcId.length;
            info.EmbededData = tag.bank(2);
            info.EmbededDatalen = info.EmbededData.length;
            info.RSSI = tag.rssi;
            tags.add(info);
        }
        return tags;
    }

    /** Closes the module; the next getInstance opens it afresh, with no settings kept. */
    public void close() {
        synchronized (UHFRManager.class) {
            if (instance == this)
                instance = null;
        }
    }
}
