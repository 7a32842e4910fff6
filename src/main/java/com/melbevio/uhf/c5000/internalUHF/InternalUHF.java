/*
 * Wraps a UhfReader singleton behind UhfReaderInterface. connect keeps the reader and the context
 * used for local broadcasts, and the read, write and power calls go straight to the reader. Two
 * background loops poll inventoryRealTime. InventoryThread runs from startInventoryScan until
 * startFlag is cleared; it merges each EPC into inventoryList and broadcasts new_tag_read when a
 * tag is first seen. The timer task from startFindTag counts reads of one target tag until
 * endFindTag. The scan thread, the find task and callers all lock inventoryList itself.
 */
package com.melbevio.uhf.c5000.internalUHF;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.Tools;

import com.android.hdhe.uhf.reader.UhfReader;
import com.melbevio.keylink.utils.Util;
import com.melbevio.uhf.UhfReaderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InternalUHF implements UhfReaderInterface {

    /**
     * Each entry is a map with "epc" (hex with leading zeros stripped), "readcount" (decimal
     * string) and "rssi".
     */
    ArrayList<HashMap> inventoryList = new ArrayList<>();
    /**
     * endFindTag sets this to null, and the running find task compares it with its own captured
     * timer to know when to stop.
     */
    Timer findTagTimer;
    /**
     * audioMode is checked with Boolean.TRUE.equals, so a value that was never set counts as off.
     */
    Boolean isOpen, isoMode, audioMode;
    /**
     * Holds the last value passed to setPower. getPower returns this cached number rather than
     * asking the reader, so it is 0 until setPower is called.
     */
    int powerVal;
    private UhfReader manager;
    /**
     * Volatile because the timer thread reads it on every pass while caller threads clear it.
     */
    volatile boolean findTagBool = false;
    boolean isolationMode;
    /**
     * Volatile so InventoryThread sees stopInventoryScan's change on its next pass.
     */
    public volatile boolean startFlag;
    Boolean beep = false;
    int isoCount = 0;

    Context appContext;

    public InternalUHF() {

    }

    @Override
    public int connect(Context c) {
        // Success depends only on getInstance returning non-null. It returns 1 and marks the
        // reader open, or 0 and marks it closed.
        manager = UhfReader.getInstance();
        appContext = c;
        if (manager != null) {
            isOpen = true;
            return 1;
        }
        isOpen = false;
        return 0;
    }

    @Override
    public int disconnect() {
        // Drops the reference and marks the reader closed. Every method that uses manager needs
        // connect to have been called again first.
        manager = null;
        isOpen = false;
        return 1;
    }

    @Override
    public int getPower() {
        return powerVal;
    }

    @Override
    public void setPower(int power) {
        // The reader is set before the cache, so if setOutputPower throws, powerVal keeps the old
        // value.
        manager.setOutputPower(power);
        powerVal = power;
    }

    @Override
    public void usePhysicalButton(boolean use) {

    }

    @Override
    public String getInterfaceVersion() {
        return null;
    }

    @Override
    public String getReaderID() {
        return null;
    }

    @Override
    public String getReaderName() {
        return "InternalUHF Reader";
    }

    @Override
    public String getRFRegulation() {
        return null;
    }

    @Override
    public void setRFRegulation() {

    }

    @Override
    public String getReadCount(String tagID) {
        return null;
    }

    @Override
    public String getRSSIValue(String tagID) {
        return null;
    }

    @Override
    public void showPCWord(boolean toggle) {

    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public void startFindTag(String tagid) {
        if (isOpen() == false) {
            return;
        }

        findTagBool = true;
        // An existing timer is reused. The local copy lets the task notice when endFindTag has
        // dropped this timer.
        if (findTagTimer == null)
            findTagTimer = new Timer();
        final Timer timer = findTagTimer;

        TimerTask findTagTask = new TimerTask() {
            private List<byte[]> epcList;
            byte[] accessPassword = Tools.HexString2Bytes("00000000");


            @Override
            public void run() {
                // run on another thread

                try {
                    // The task loops inside run, so its first execution holds the timer thread
                    // until endFindTag clears findTagBool and drops this task's timer. Any
                    // exception ends the loop silently through the catch below.
                    while (findTagBool == true && findTagTimer == timer) {

                        epcList = manager.inventoryRealTime();
                        if (epcList != null && !epcList.isEmpty()) {//Read data
                            Util.play(1, 0);
                            for (byte[] epc : epcList) {
                                if (epc != null && epc.length > 0) {
                                    String sEPC = Tools.Bytes2HexString(epc, epc.length);
                                    // Strips leading zeros but keeps one digit when all are zero:
                                    // "000A1" becomes "A1" and "0000" becomes "0".
                                    sEPC = sEPC.replaceFirst("^0+(?!$)", "");

                                    if (sEPC.toLowerCase().equals(tagid.toLowerCase())) {
                                        beep = true;
                                        // The find task only increments entries that already exist
                                        // and never adds one. A target not yet in inventoryList is
                                        // not counted here.
                                        synchronized (inventoryList) {
                                        for (HashMap map : inventoryList) {
                                            if (map.get("epc").equals(sEPC)) {
                                                // The hex parse of "0" always gives 0, so this
                                                // stores rssi as "0".
                                                map.put("rssi", String.valueOf((int) Long.parseLong(String.valueOf(0), 16)));
                                                map.put("readcount", String.valueOf(Integer.parseInt(map.get("readcount").toString()) + 1));
                                                break;
                                            }
                                        }
                                        }
                                    } else {
                                        beep = false;
                                    }

                                    if (Boolean.TRUE.equals(audioMode) && getReadCount(tagid) != null) {
                                        if (Integer.parseInt(getReadCount(tagid)) % 20 == 0) {
                                            if (Integer.parseInt(getReadCount(tagid)) > 0) {
                                            }
                                        }
                                    }

                                    if (isolationMode == true) {
                                        if (getPower() > 17) {
                                            if (sEPC.toLowerCase().equals(tagid.toLowerCase())) {
                                                if ((int) Long.parseLong(String.valueOf(0), 16) > 70) {
                                                    isoCount++;
                                                    if (isoCount > 5) {
                                                        isoCount = 0;
                                                        setPower(getPower() - 1);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (
                        Exception ex) {

                }

            }
        };
        // Runs first at 0 ms with a 10 ms period. If an exception ends the loop while the timer is
        // still active, run starts again 10 ms later and the search resumes.
        findTagTimer.schedule(findTagTask, 0, 10);

    }

    @Override
    public void endFindTag() {
        // The flag is cleared first so the loop exits. The timer is then nulled because a
        // cancelled Timer cannot take new tasks, and the next startFindTag builds a fresh one.
        findTagBool = false;
        if (findTagTimer != null) {
            findTagTimer.cancel();
            findTagTimer = null;
        }
    }

    @Override
    public void setIsolationMode(boolean mode) {
        // Both fields are set, but the find task reads only isolationMode.
        isoMode = mode;
        isolationMode = mode;
    }

    @Override
    public void setAudioMode(boolean mode) {
        audioMode = mode;
    }

    @Override
    public void startInventoryScan() {
        // The flag must be set before the thread starts or its loop exits at once. Each call
        // starts another thread, so two calls leave two threads polling.
        startFlag = true;
        new InventoryThread().start();
    }

    @Override
    public void stopInventoryScan() {
        // Does not wait: the thread stops after its current pass and its 30 ms sleep.
        startFlag = false;
    }

    @Override
    public String findFirstTag() {
        if (manager != null) {
            // Clears the list, scans for 500 ms and returns the first EPC added, which is the
            // first tag seen. It returns "0" when nothing was read or no reader is connected.
            clearTags();

            startInventoryScan();

            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }

            stopInventoryScan();
            synchronized (inventoryList) {
            if (inventoryList.size() >= 1) {
                return inventoryList.get(0).get("epc").toString();
            }
            }
        }
        return "0";
    }

    @Override
    public int writeData(int startAddr, int memBank, String oldTagID, String data) {

        // Left-pads with zeros to 24 hex digits (12 bytes), which restores the zeros stripped from
        // stored EPCs: "A1" becomes 22 zeros followed by "A1".
        while (oldTagID.length() < 24) {
            oldTagID = "0" + oldTagID;
        }

        // Data must be whole 16-bit words, 4 hex digits each. For example "ABC" returns 2 without
        // touching the reader.
        if (data.length() % 4 != 0) {
            return 2;
        }


        // The target EPC is selected before the write so the write goes to that tag.
        manager.selectEPC(Tools.HexString2Bytes(oldTagID));// 选标签
        // password
        byte[] passWord = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};

        try {
            // start writing

            byte[] rData = Tools.HexString2Bytes(data);
            // The word count is the byte count halved: "ABCD1234" gives 4 bytes, which is 2 words.
            // It returns 1 on success, and 0 on a false result or an exception.
            Boolean flag = manager.writeTo6C(passWord, 1, startAddr, rData.length / 2, rData);
            if (flag) {
                return 1;
            } else {
                return 0;
            }

        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String readData(String tagID, int memBank, int wordCount) {
        while (tagID.length() < 24) {
            tagID = "0" + tagID;
        }

        manager.selectEPC(Tools.HexString2Bytes(tagID));// 选标签
        byte[] passWord = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};

        byte[] dataStr = manager.readFrom6C(1, memBank, wordCount, passWord);
        // A reply shorter than 2 bytes counts as a failed read and gives null.
        if (dataStr != null && dataStr.length > 1) {
            return Tools.Bytes2HexString(dataStr, dataStr.length);
        } else {
            return null;
        }
    }

    @Override
    public ArrayList<HashMap> getInventoryList() {
        // A copy, so the caller can go through it while the scan thread adds tags.
        synchronized (inventoryList) {
            return new ArrayList<>(inventoryList);
        }
    }

    @Override
    public void setInventoryList(ArrayList<HashMap> inventory) {

    }

    @Override
    public void killTag(String tagID) {

    }

    @Override
    public int setPassword(String password) {
        return 0;
    }

    @Override
    public void lockMemory() {

    }

    @Override
    public String getInstantRssi(String tagID) {
        return null;
    }

    @Override
    public int removeTag(String tagID) {
        return 0;
    }

    public void clearTags() {
        synchronized (inventoryList) {
            inventoryList.clear();
        }
    }

    /**
     * Polls the reader until startFlag is cleared, pausing 30 ms between passes.
     */
    class InventoryThread extends Thread {
        private List<byte[]> epcList;
        byte[] accessPassword = Tools.HexString2Bytes("00000000");

        @Override
        public void run() {
            super.run();
            int r;
            while (startFlag == true) {

                epcList = manager.inventoryRealTime();
                if (epcList != null && !epcList.isEmpty()) {//Read data
                    Util.play(1, 0);
                    for (byte[] epc : epcList) {
                        if (epc != null && epc.length > 0) {
                            String sEPC = Tools.Bytes2HexString(epc, epc.length);
                            sEPC = sEPC.replaceFirst("^0+(?!$)", "");

                            synchronized (inventoryList) {
                            r=0;
                            // There is no break here, so every entry whose epc matches is updated.
                            // rssi is stored as the Integer 0, not as a String.
                            for (HashMap map : inventoryList) {
                                if (map.get("epc").equals(sEPC)) {
                                    map.put("rssi", 0);
                                    map.put("readcount", String.valueOf(Integer.parseInt(map.get("readcount").toString()) + 1));
                                    r=1;
                                }
                            }
                            // New tags start with readcount "1". The broadcast is sent only on a
                            // first sighting and while the list lock is still held.
                            if(r==0){
                                HashMap tagMap = new HashMap();
                                tagMap.put("epc",sEPC);
                                tagMap.put("readcount","1");
                                tagMap.put("rssi",0);
                                inventoryList.add(tagMap);

                                Intent completeIntent = new Intent("com.melbevio.keylink.action.new_tag_read");
                                // Uses the context saved by connect.
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(completeIntent);
                            }
                            }

                        }
                    }
                }
                epcList = null;
                try {
                    // If the sleep is interrupted, the stack trace is printed and polling
                    // continues.
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
