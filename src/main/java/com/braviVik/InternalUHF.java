/*
 * Drives a UhfReader singleton behind the MelbevioUHF contract, so Connect must run before any
 * method that uses the reader. Inventory scans run on background InventoryThread instances that
 * poll the reader. Each poll merges the EPCs it sees into inventoryList, and every access here
 * locks that list. A Timer task runs tag finding, counting reads of one EPC in that same list.
 * findFirstTag chains clearTags, a 500 ms scan and a look at the first entry. readData and
 * writeData first select the tag by its EPC, left-padded to 24 hex characters.
 */
package com.braviVik;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.Tools;

import com.android.hdhe.uhf.reader.UhfReader;
import com.melbevio.keylink.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InternalUHF implements MelbevioUHF{

    /**
     * Null before Connect and after Close; setPower, both scan loops, readData and writeData call
     * it directly.
     */
    private UhfReader manager;
    Boolean isOpen;
    /**
     * Each entry holds "epc" (hex, leading zeros stripped), "readcount" (a decimal String) and
     * "rssi". Scan threads write it while callers read it, so every access here locks on the list
     * itself.
     */
    ArrayList<HashMap> inventoryList = new ArrayList<>();
    /**
     * Volatile so the Timer thread's loop sees endFindTag clear it.
     */
    volatile boolean findTagBool = false;
    Timer findTagTimer;
    Boolean beep = false;

    /**
     * Cached copy of the last setPower argument; getPower returns this without asking the reader,
     * so it reads 0 until setPower runs.
     */
    int powerVal;

    Boolean audioMode;
    Boolean isoMode;
    boolean isolationMode;
    int isoCount = 0;
    Context appContext;

    @Override
    public int Connect(Context applicationContext) {
        // Returns 1 when getInstance yields a reader and 0 otherwise, with isOpen following the
        // same result.
        manager = UhfReader.getInstance();
        appContext = applicationContext;
        if (manager != null){
            isOpen = true;
            return 1;
        }else{
            isOpen = false;
            return 0;
        }
    }

    /**
     * Drops the reader reference and marks the reader closed.
     */
    @Override
    public int Close() {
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
        // The reader's result is not checked; powerVal takes the new value either way.
        Boolean result = manager.setOutputPower(power);
        powerVal = power;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Every call adds another task to the shared Timer, run with a fixed 10 ms delay. A run keeps
     * looping until endFindTag clears findTagBool and drops its Timer. endFindTag also cancels the
     * Timer, so no task stays scheduled after it.
     */
    @Override
    public void startFindTag(String EPC_TAG) {
        if(!isOpen()){
            return;
        }
        findTagBool = true;
        if(findTagTimer == null){
            findTagTimer =new Timer();
        }
        // Captured so a task exits once endFindTag nulls the field, or once a later startFindTag
        // has put a new Timer there.
        final Timer timer = findTagTimer;
        findTagTimer.schedule(new TimerTask() {
            private List<byte[]> epcList;
            byte[] accessPassword = Tools.HexString2Bytes("00000000");
            @Override
            public void run()  {
                try {
                    // One task run loops here for the whole search, so the 10 ms fixed delay
                    // matters only after the loop exits. This happens when the flag clears, or
                    // when an exception lands in the empty catch and the Timer starts the task
                    // again.
                    while (findTagBool == true && findTagTimer == timer) {
                        epcList = manager.inventoryRealTime(); //inventory EPC

                        if(epcList != null && !epcList.isEmpty()){
                            //play the beep sound
                            Util.play(1, 0);
                            for(byte[] epc : epcList) {
                                if(epc != null && epc.length > 0) {
                                    String epcStr = Tools.Bytes2HexString(epc, epc.length);
                                    // Strips leading zeros but keeps a final one: "000A1" becomes
                                    // "A1", and "0000" becomes "0".
                                    epcStr = epcStr.replaceFirst("^0+(?!$)", "");
                                    // Only epcStr is stripped, so EPC_TAG must be given without
                                    // leading zeros to match: "00A1" never equals "A1".
                                    if(epcStr.toLowerCase().equals(EPC_TAG.toLowerCase())) { //You found the tag!
                                        beep = true;
                                        synchronized (inventoryList) {
                                        for (HashMap map : inventoryList) { //Look through the SKUs you've got
                                            // Only existing entries are updated; the break stops
                                            // at the first entry for this EPC. A found tag that no
                                            // scan has added yet is not counted.
                                            if (map.get("epc").equals(epcStr)) {
                                                map.put("rssi", String.valueOf((int) Long.parseLong(String.valueOf(0), 16)));
                                                map.put("readcount", String.valueOf(Integer.parseInt(map.get("readcount").toString()) + 1));
                                                break;
                                            }
                                        }
                                        }
                                    }else{
                                        // beep reflects only the last EPC compared in the batch.
                                        beep = false;
                                    }
                                    if(Boolean.TRUE.equals(audioMode) && getReadCount(EPC_TAG) != null) {
                                        if(Integer.parseInt(getReadCount(EPC_TAG)) % 20 == 0){
                                            int beepNumber = Integer.parseInt(getReadCount(EPC_TAG));
                                        }
                                    }
                                    // Power steps down only while it is above 17, so repeated
                                    // steps end at 17.
                                    if(isolationMode && getPower() > 17 && epcStr.toLowerCase().equals(EPC_TAG.toLowerCase())) {
                                        int rssi = (int) Long.parseLong(String.valueOf(0), 16);
                                        if(rssi > 70){
                                            isoCount++;
                                            if(isoCount > 5) { //5 consecutive tag reads above the rssi threshold
                                                // On the sixth counted read isoCount resets and
                                                // power drops by one: 20 becomes 19.
                                                isoCount = 0;
                                                setPower(getPower() - 1);
                                            }
                                        }
                                    }
                                }
                            }


                        }
                    }
                }catch (Exception e){
                }
            }
        }, 0, 10);

    }

    @Override
    public void endFindTag() {
        // The flag is cleared first so a running loop exits at its next check. cancel stops future
        // runs, and nulling the field lets the next startFindTag create a new Timer, since a
        // cancelled java.util.Timer cannot schedule.
        findTagBool = false;
        if (findTagTimer != null) {
            findTagTimer.cancel();
            findTagTimer = null;
        }
    }

    @Override
    public void setIsolationMode(boolean enabled) {
        // The find loop reads only isolationMode.
        isoMode = enabled;
        isolationMode = enabled;
    }

    @Override
    public void setAudioMode(boolean enabled) {
        audioMode = enabled;
    }

    @Override
    public String getInstantRssi(String epc) {
        return null;
    }

    @Override
    public void setRFRegulation() {

    }

    @Override
    public String getRFRegulation() {
        return null;
    }

    @Override
    public String getReaderName() {
        return "InternalUHF Reader";
    }

    @Override
    public String getInterfaceVersion() {
        return null;
    }

    @Override
    public void usePhysicalButton(boolean useIt) {

    }

    @Override
    public void showPCWord(boolean showIt) {

    }

    @Override
    public String getRSSIValue(String epc) {
        return null;
    }

    /**
     * Read by every InventoryThread at the top of each pass; clearing it lets each thread finish
     * its current pass and sleep, then exit.
     */
    public volatile boolean startFlag;

    /**
     * Polls the reader about every 30 ms while startFlag is set. A new EPC is added with readcount
     * "1", and a repeated EPC has its count incremented. getInventoryList hands out a copy
     * of the list, taken under its lock.
     */
    class InventoryThread extends Thread {

        private List<byte[]> epcList;
        byte[] accessPassword = Tools.HexString2Bytes("00000000");

        @Override
        public void run() {
            super.run();
            while (startFlag) {
                epcList = manager.inventoryRealTime(); //inventory EPC
                if (epcList != null && !epcList.isEmpty()) {

                    //play the beep sound
                    Util.play(1, 0);

                    for (byte[] epc : epcList) {
                        if (epc != null && epc.length > 0) {
                            //the tag discovered
                            String rawEpcStr = Tools.Bytes2HexString(epc, epc.length);
                            String epcStr = rawEpcStr.replaceFirst("^0+(?!$)", "");
                            synchronized (inventoryList) {
                            boolean doesExistInInventoryList = false;
                            //Keep track of the things you have read
                            for (HashMap map : inventoryList) { //Look through the SKUs you've got
                                // No break here, but a new map is added only when none matched,
                                // under the lock, so the list holds at most one entry per stripped
                                // EPC.
                                if (map.get("epc").equals(epcStr)) {
                                    // rssi is stored as an Integer here but as a String in
                                    // startFindTag, so readers should use toString rather than a
                                    // cast.
                                    map.put("rssi", 0);
                                    map.put("readcount", String.valueOf(Integer.parseInt(map.get("readcount").toString()) + 1));
                                    doesExistInInventoryList = true; //mark that you've seen this item already
                                }
                            }
                            if(!doesExistInInventoryList) { //You haven't read the tag before, add it to the list
                                HashMap otherMap = new HashMap();
                                otherMap.put("epc", epcStr);
                                otherMap.put("readcount", "1");
                                otherMap.put("rssi", 0);
                                inventoryList.add(otherMap);

                                // The broadcast has no extras; receivers fetch the contents
                                // through getInventoryList. It is sent once per new EPC, from the
                                // scan thread.
                                Intent intent = new Intent("com.melbevio.keylink.action.new_tag_read");
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
                                broadcastManager.sendBroadcast(intent);
                            }
                            }

                            String paddedEpcStr = rawEpcStr + "       ";
                        }
                    }
                }
                epcList = null;
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void startInventoryScan() {
        startFlag = true;
        // Each call starts another thread; all of them stop together when stopInventoryScan clears
        // the shared flag.
        InventoryThread InventoryThread = new InventoryThread();
        InventoryThread.start();
    }

    @Override
    public void stopInventoryScan() {
        // Returns without waiting, so a thread may still add tags during its current pass.
        startFlag = false;
    }

    @Override
    public ArrayList<HashMap> getInventoryList() {
        // A copy, so the caller can go through it while the scan thread adds tags.
        synchronized (inventoryList) {
            return new ArrayList<>(inventoryList);
        }
    }

    @Override
    public void setInventoryList(ArrayList<HashMap> list) {

    }

    @Override
    public String getReadCount(String epc) {
        return null;
    }

    @Override
    public int removeTag(String EPC) {
        return 0;
    }

    @Override
    public void killTag(String epc) {

    }

    @Override
    public int setPassword(String password) {
        return 0;
    }

    @Override
    public void lockMemory() {

    }

    @Override
    public String getReaderID() {
        return null;
    }

    @Override
    public String findFirstTag() {
        // Returns the earliest new EPC seen in the 500 ms window, since the list is cleared first.
        // It returns "0" when there is no reader or nothing was read.
        String firsttag;
        if (manager != null) {
            clearTags();
            startInventoryScan();
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            stopInventoryScan();
            synchronized (inventoryList) {
            if (inventoryList.size() >= 1) {
                HashMap map = new HashMap();
                map = inventoryList.get(0);
                firsttag = map.get("epc").toString();
            } else {
                firsttag = "0";
            }
            }
        } else {
            firsttag = "0";
        }

        return firsttag;
    }

    @Override
    public int writeData(int writePtr, int wordsToWrite, String dataInBytes, String dataToWrite) {
        // Left-pads the EPC with zeros to 24 hex characters (96 bits): "A1" becomes 22 zeros then
        // "A1". Longer input is left unchanged.
        String epc = dataInBytes;
        int len_epc = epc.length();
        while (len_epc < 24) {
            epc = "0" + epc;
            len_epc = epc.length();
        }
        int len = dataToWrite.length();
        // Four hex characters make one 16-bit word; "ABCD12" (length 6) returns 2 before any tag
        // is selected.
        if (len % 4 != 0) {
            return 2;
        }
        // The select must come before writeTo6C so the write reaches this tag.
        manager.selectEPC(Tools.HexString2Bytes(epc));// you should set the EPC to select the tag while write a tag's data!

        byte[] accessPassword = {0x00, 0x00, 0x00, 0x00};

        try {
            byte[] wData = Tools.HexString2Bytes(dataToWrite);
            // memory bank 1 is EPC; the word count comes from the data itself
            if (manager.writeTo6C(accessPassword, 1, writePtr, wData.length / 2, wData)) {
                // Returns 1 when writeTo6C reports success, and 0 when it fails or when parsing or
                // writing throws.
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }

    }

    @Override
    public String readData(String dataInBytes, int startAddr, int data) {
        String epc = dataInBytes;
        int len_epc = epc.length();
        while (len_epc < 24) {
            epc = "0" + epc;
            len_epc = epc.length();
        }
        manager.selectEPC(Tools.HexString2Bytes(epc));// you should set the EPC to select the tag while read a tag's data!
        byte[] accessPassword = {0x00, 0x00, 0x00, 0x00};
        // memory bank 1 is EPC
        byte[] data6C = manager.readFrom6C(1, startAddr, data, accessPassword);
        // Returns the read bytes as hex, or null when the reader returns null or a single byte.
        if (data6C != null && data6C.length > 1) {
            String d = Tools.Bytes2HexString(data6C, data6C.length);
            return d;
        }
        return null;
    }

    /**
     * Takes the same lock as the scan threads so a clear cannot interleave with a merge.
     */
    public void clearTags(){
        synchronized (inventoryList) {
            inventoryList.clear();
        }
    }

}
