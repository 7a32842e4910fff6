/*
 * Drives a UHFManager radio through UhfReaderInterface as one shared instance. connect initialises
 * the radio, sets fixed protocol and band codes and marks it open. The inventoryScan thread runs
 * while isRunning, parses each EPC buffer into inventoryList and broadcasts new_tag_read on every
 * read. New entries are keyed by a four-digit field from the buffer plus the EPC, and their RSSI
 * is shifted by 113. startFindTag's timer task follows one tag: it smooths its RSSI, speaks it
 * through TextToSpeech every 20 reads and lowers power in isolation mode. A hardware-key receiver
 * starts and stops the scan. inventoryList is guarded by this object's monitor.
 */
package com.melbevio.uhf.c5000.thingmagic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.Tools;

import com.melbevio.uhf.UhfReaderInterface;
import com.melbevio.uhf.c5000.thingmagic.thingMagicJar.EPCDataModel;
import com.melbevio.uhf.c5000.thingmagic.thingMagicJar.UHFManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ThingMagic implements UhfReaderInterface {

    /**
     * Created eagerly. getInstance always returns this same object.
     */
    private static final ThingMagic ourInstance = new ThingMagic();
    private UHFManager thingMagicManager;
    boolean isOpen = false, audioMode = false, isolationMode = false, showReadCount = false;
    /**
     * Entries are maps of strings: "epc", "readcount" and "rssi". Synchronized methods and blocks
     * lock on the ThingMagic instance to protect it.
     */
    ArrayList<HashMap> inventoryList = new ArrayList<>();
    Timer findTagTimer;
    Boolean findTagBool, isRunning, beep = false;
    MediaPlayer mp;
    Context ttsContext;
    TextToSpeech tts;
    /**
     * wrongCard counts non-target reads in a row during a find and is reset to 0 on each target
     * read.
     */
    int isoCount = 0, wrongCard;
    /**
     * k is the smoothing factor. dExpAvg is the moving average of kRssi, and kRssi is the latest
     * converted target RSSI, set to 0 after more than five misses in a row.
     */
    double k = 0.2, dExpAvg, kRssi;
    boolean receiverRegistered = false;
    /**
     * buttonInventory is true while the next qualifying key press should start a scan.
     * button_count counts every key broadcast received.
     */
    boolean buttonInventory = true;
    int button_count = 0;

    public static ThingMagic getInstance() {
        return ourInstance;
    }

    @Override
    public int connect(Context context) {
        ttsContext = context;
        thingMagicManager = UHFManager.getInstance();
        // Both a non-null manager and a successful initRfid are needed. The codes are set before
        // the reader is marked open, and on failure isOpen keeps its old value.
        if (thingMagicManager != null && thingMagicManager.initRfid()) {

            thingMagicManager.setProtocol("0005");
            thingMagicManager.setFreBand("0D");
            isOpen = true;
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int disconnect() {
        // Both loops are stopped through their flags first, but a loop may still be in its current
        // pass when close runs.
        stopInventoryScan();
        endFindTag();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        try {
            thingMagicManager.close();
            isOpen = false;
            return 1;
        } catch (Exception e) {
            // If close throws, the reader is still reported open and the call returns 0.
            isOpen = true;
            return 0;
        }
    }

    @Override
    public int getPower() {
        // Asks the manager each time rather than keeping a cached value.
        return thingMagicManager.getReadPower();
    }

    @Override
    public void setPower(int power) {
        thingMagicManager.setReadPower(power);
    }


    @Override
    public void usePhysicalButton(boolean use) {
        if (use == true) {
            // Needs connect to have saved the context; without it nothing is registered.
            if (ttsContext != null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.rfid.FUN_KEY");
                ttsContext.registerReceiver(keyReceiver, intentFilter);
                receiverRegistered = true;
            }
        } else {
            // The registered flag is checked because Android throws IllegalArgumentException when
            // asked to unregister a receiver it does not hold.
            if (ttsContext != null && receiverRegistered) {
                ttsContext.unregisterReceiver(keyReceiver);
                receiverRegistered = false;
            }
        }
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
        return "ThingMagic";
    }

    @Override
    public String getRFRegulation() {
        return null;
    }

    @Override
    public void setRFRegulation() {

    }

    @Override
    public synchronized String getReadCount(String tagID) {
        // Keys must match exactly. An entry added by inventoryScan carries the four-digit prefix
        // and a space, so it matches only when tagID includes them. It returns "0" when no entry
        // matches.
        for (HashMap map : inventoryList) {
            if (map.get("epc").equals(tagID)) {
                return (String) map.get("readcount");
            }
        }
        return "0";
    }

    @Override
    public synchronized String getRSSIValue(String tagID) {
        for (HashMap map : inventoryList) {
            if (map.get("epc").equals(tagID)) {
                // The value has a leading space, and " 0" is returned when the tag is absent.
                return " " + (String) map.get("rssi");
            }
        }
        return " 0";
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
        if (findTagTimer == null)
            findTagTimer = new Timer();
        final Timer timer = findTagTimer;

        TimerTask findTagTask = new TimerTask() {
            @Override
            public void run() {
                // run on another thread

                try {
                    // Loops until endFindTag clears findTagBool and drops this task's timer, so a
                    // search still running for an old tag ends when a new one starts.
                    while (findTagBool && findTagTimer == timer) {


                        // A null model means nothing was read. The loop then polls again at once,
                        // with no pause.
                        byte[] buff = thingMagicManager.getEPCByteBuff();

                        EPCDataModel model = thingMagicManager.getEPC(buff);
                        if (model != null) {
                            byte[] data = model.EPC;

                            int rssi = model.RSSI;
                            String sEPC = Tools.Bytes2HexString(data, data.length);
                            sEPC = sEPC.replaceFirst("^0+(?!$)", "");

                            if (sEPC.toLowerCase().equals(tagid.toLowerCase())) {
                                // The decimal text of rssi is parsed as hex: 45 becomes "45",
                                // which is 0x45 = 69, and -60 becomes -0x60 = -96.
                                kRssi = (int) Long.parseLong(String.valueOf(rssi), 16);
                                beep = true;
                                wrongCard = 0;
                                boolean found = false;
                                // Uses the same monitor as the synchronized methods, so it does
                                // not overlap with them or with inventoryScan's block.
                                synchronized (ThingMagic.this) {
                                for (HashMap map : inventoryList) {
                                    if (map.get("epc").equals(sEPC)) {
                                        map.put("rssi", String.valueOf((int) Long.parseLong(String.valueOf(rssi), 16)));
                                        map.put("readcount", String.valueOf(Integer.parseInt(map.get("readcount").toString()) + 1));
                                        found = true;
                                        break;
                                    }
                                }

                                // Unlike inventoryScan, this adds the bare EPC with no prefix and
                                // a readcount of "1".
                                if (!found) {
                                    HashMap tmpMap = new HashMap();
                                    tmpMap.put("epc", sEPC);
                                    tmpMap.put("readcount","1");
                                    tmpMap.put("rssi",  String.valueOf((int) Long.parseLong(String.valueOf(rssi), 16)));
                                    inventoryList.add(tmpMap);
                                }
                                }


                            } else {
                                wrongCard++;
                                beep = false;
                                // After more than five non-target reads in a row, the average
                                // starts to decay toward 0.
                                if (wrongCard > 5) {
                                    kRssi = 0;
                                }
                            }



                            // Exponential smoothing with k = 0.2: from dExpAvg 0 and kRssi 69 it
                            // becomes 13.8, then 24.84 on the next read.
                            dExpAvg -= k * (dExpAvg - kRssi);

                            if (audioMode == true && sEPC.toLowerCase().equals(tagid.toLowerCase())) {
                                // Speaks the raw rssi at read counts 20, 40, 60 and so on. A count
                                // of 0 is excluded by the next check.
                                if (Integer.parseInt(getReadCount(tagid)) % 20 == 0) {

                                    if (Integer.parseInt(getReadCount(tagid)) > 0) {
                                        String stringToBeSaid = "" + String.valueOf(rssi);
                                        ConvertTextToSpeech(stringToBeSaid);
                                    }
                                }
                            }

                            if (isolationMode == true) {
                                // Each read that passes these checks counts toward isoCount, and
                                // every sixth one lowers the power by 1. Since the power must be
                                // above 17, the lowest it can reach here is 17: from 18 it drops
                                // to 17 and then stops.
                                if (getPower() > 17) {
                                    if (sEPC.toLowerCase().equals(tagid.toLowerCase())) {
                                        if ((int) Long.parseLong(String.valueOf(rssi), 16) > 70) {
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
                } catch (
                        Exception ex) {

                }

            }
        };
        // Runs first at 0 ms with a 10 ms period. If an exception ends the loop while the timer is
        // active, run starts again 10 ms later.
        findTagTimer.schedule(findTagTask, 0, 10);
    }

    private void ConvertTextToSpeech(String stringToBeSaid) {

        try {
            // The first call creates the engine and speaks in onInit once it is ready. Later calls
            // speak only while the engine is idle, so requests that overlap are dropped, not
            // queued. Exceptions are swallowed.
            if (tts == null) {
                tts = new TextToSpeech(ttsContext, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS && tts != null) {
                            tts.speak(stringToBeSaid, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                });
            } else if (!tts.isSpeaking()) {
                tts.speak(stringToBeSaid, TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    @Override
    public void endFindTag() {
        // Nulling the timer is needed because a cancelled Timer cannot be scheduled again.
        findTagBool = false;
        if (findTagTimer != null) {
            findTagTimer.cancel();
            findTagTimer = null;
        }
    }

    @Override
    public void setIsolationMode(boolean mode) {
        isolationMode = mode;
    }

    @Override
    public void setAudioMode(boolean mode) {
        audioMode = mode;
    }

    class inventoryScan extends Thread {
        @Override
        public void run() {

            // If startInventory fails, the thread prints a message and ends. Otherwise
            // stopInventory runs once isRunning is cleared.
            if (thingMagicManager.startInventory(true)) {
                while (isRunning) {

                    byte[] buff = thingMagicManager.getEPCByteBuff();
                    EPCDataModel model = thingMagicManager.getEPC(buff);
                    if (model != null) {
                        byte[] data = model.EPC;
                        int rssi = model.RSSI;

                        String sEPC = Tools.Bytes2HexString(data, data.length);
                        sEPC = sEPC.replaceFirst("^0+(?!$)", "");


                        boolean addFlag = true;
                        synchronized (ThingMagic.this) {
                        for (HashMap map : inventoryList) {
                            // A bare EPC matches a whole stored key, or one after its prefix and
                            // space. Unlike InternalUHF, every repeat read also sends new_tag_read.
                            if ((" " + map.get("epc")).endsWith(" " + sEPC)) {
                                // RSSI is shifted by 113: a reading of -60 is stored as "53".
                                map.put("rssi", String.valueOf(rssi + 113));
                                map.put("readcount", String.valueOf(Integer.parseInt(map.get("readcount").toString()) + 1));
                                addFlag = false;

                                Intent completeIntent = new Intent("com.melbevio.keylink.action.new_tag_read");
                                LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(completeIntent);

                            }

                        }
                        if (addFlag) {
                            // The key takes the four hex digits that end four digits before the
                            // end of the raw buffer. A buffer whose hex ends in "30001F2E" gives
                            // the key "3000 " followed by the EPC. The buffer must be at least 4
                            // bytes long.
                            String sPC = Tools.Bytes2HexString(buff, buff.length);
                            sPC = sPC.substring(sPC.length() - 8, sPC.length() - 4) + " " + sEPC;
                            sEPC = sPC;

                            HashMap newMap = new HashMap();
                            newMap.put("epc", sEPC);
                            newMap.put("readcount", "1");
                            rssi = rssi + 113;
                            newMap.put("rssi", String.valueOf(rssi));
                            inventoryList.add(newMap);

                            Intent completeIntent = new Intent("com.melbevio.keylink.action.new_tag_read");
                            LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(completeIntent);

                        }
                        }
                    }
                }
                thingMagicManager.stopInventory();
            } else {
                System.out.print("start inventory failed");
            }
        }
    }

    @Override
    public void startInventoryScan() {

        // Nothing happens unless the reader is open. Each call starts another scan thread.
        if (isOpen() == true) {
            isRunning = true;
            new inventoryScan().start();
        }
    }

    @Override
    public void stopInventoryScan() {
        // The thread sees this on its next pass and then calls stopInventory.
        isRunning = false;
    }

    @Override
    public String getInstantRssi(String tagID) {
        // Removes the entry so the next 500 ms of scanning adds it again with a fresh RSSI. It
        // returns " 0" when the tag is not read in that time.
        removeTag(tagID);
        startInventoryScan();

        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        stopInventoryScan();

        return getRSSIValue(tagID);
    }

    @Override
    public String findFirstTag() {
        if (thingMagicManager != null) {
            // Returns a space followed by the first key seen. For a scan entry that includes the
            // prefix, for example " 3000 E2…". It returns "0" when nothing was read or there is no
            // manager.
            clearTags();

            startInventoryScan();

            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }

            stopInventoryScan();
            if (inventoryList.size() >= 1) {
                HashMap tmpMap = new HashMap();
                return " " + inventoryList.get(0).get("epc").toString();
            }
        }
        return "0";
    }

    @Override
    public int writeData(int startAddr, int memBank, String oldTagID, String data) {

        boolean res = false;
        data = data.trim();
        // Left-pads to 24 hex digits so EPCs stored without leading zeros select the full tag.
        while (oldTagID.length() < 24) {
            oldTagID = "0" + oldTagID;
        }

        try {
            byte[] data2 = Tools.HexString2Bytes(data);
            byte[] uii = Tools.HexString2Bytes(oldTagID);
            byte[] accessPwd = Tools.HexString2Bytes("00000000");
            int nLen = 1000;

            // Bank 1 is passed as a fixed value. An exception leaves res false, so the call
            // returns 0.
            res = thingMagicManager.writeDataByEpc(1, uii, data2, nLen, startAddr, accessPwd);

        } catch (Exception ex) {
        }


        if (res) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String readData(String tagID, int memBank, int wordCount) {
        while (tagID.length() < 24) {
            tagID = "0" + tagID;
        }


        byte[] uii = Tools.HexString2Bytes(tagID);

        byte[] accessPwd = Tools.HexString2Bytes("00000000");

        byte[] data = thingMagicManager.readDataByEPC(uii, accessPwd,
                1, memBank, wordCount);
        // Any non-null reply is returned as hex, and null means the read failed.
        if (data != null) {
            return Tools.Bytes2HexString(data, data.length);
        } else {
            return null;
        }
    }

    @Override
    public synchronized ArrayList<HashMap> getInventoryList() {
        // A copy, so the caller can go through it while the scan threads add tags.
        return new ArrayList<>(inventoryList);
    }

    @Override
    public void setInventoryList(ArrayList<HashMap> inventory) {
        // Stores the caller's list itself with no copy, so later scans write straight into it.
        inventoryList = inventory;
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
    public synchronized int removeTag(String tagID) {
        // Only the first exact match is removed. Returning right after the remove stops the
        // for-each loop before it can throw ConcurrentModificationException.
        for (HashMap map : inventoryList) {
            if (map.get("epc").equals(tagID)) {
                inventoryList.remove(map);
                return 1;
            }
        }
        return 0;
    }

    public synchronized void clearTags() {
        inventoryList.clear();
    }

    public void toggleShowReadCount(boolean toggle) {
        showReadCount = toggle;
    }

    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The count goes up on every broadcast, before the key is checked.
            button_count++;
            // Reads the "keyCode" extra first, then "keycode", and gets 0 if neither is present.
            int keyCode = intent.getIntExtra("keyCode", 0);
            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            Log.e("key ", "keyCode = " + keyCode);
            boolean keyDown = intent.getBooleanExtra("keydown", false);
            Log.e("key ", "down = " + keyDown);

            if (buttonInventory == true) {
                // A scan starts only on a key-down of F1 to F5 that arrives with an odd count. For
                // example, broadcast 1 with F1 down starts it.
                if ((keyDown &&
                        (keyCode == KeyEvent.KEYCODE_F1 || keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_F3 || keyCode == KeyEvent.KEYCODE_F4 || keyCode == KeyEvent.KEYCODE_F5)
                )) {
                    if (button_count % 2 != 0) {
                        buttonInventory = false;
                        Log.e("key ", "inventory.... ");
                        startInventoryScan();
                        Intent completeIntent = new Intent("com.melbevio.keylink.action.inventory_start");
                        LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(completeIntent);
                    }
                }
            } else {
                // In the stop state, any broadcast with an odd count stops the scan, whatever the
                // key or its state. Continuing the example, broadcast 2 is ignored and broadcast 3
                // stops the scan.
                if (button_count % 2 != 0) {
                    buttonInventory = true;
                    Intent completeIntent = new Intent("com.melbevio.keylink.action.inventory_end");
                    LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(completeIntent);
                    stopInventoryScan();
                }
            }
        }
    };
}
