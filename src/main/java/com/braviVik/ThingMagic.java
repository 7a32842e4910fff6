/*
 * Connects to a UHF RFID module and keeps a shared list of the tags it reads. The class has a
 * single instance, and Connect must succeed before any scan can start. Two background loops feed
 * inventoryList, a list of maps with string "epc", "readcount" and "rssi" values. The
 * inventoryScan thread runs while isRunning is true, and the startFindTag timer task follows one
 * tag's signal strength. Both loops change the list inside blocks synchronized on this instance,
 * as do the lookup and removal methods. getInstantRssi and findFirstTag run a half-second scan and
 * then read the list, and a key broadcast receiver can start and stop the scan.
 */
package com.braviVik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.Tools;

import com.braviVik.thingMagicJar.EPCDataModel;
import com.braviVik.thingMagicJar.UHFManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ThingMagic implements MelbevioUHF {

    /**
     * Created eagerly, so every caller of getInstance shares this object and all of the state
     * below.
     */
    private static final ThingMagic ourInstance = new ThingMagic();
    private UHFManager thingMagicManager;
    Context ttsContext;
    TextToSpeech tts;
    MediaPlayer mediaPlayer;
    /**
     * Set true only after initRfid succeeds; both scan starters return at once while it is false.
     */
    boolean isOpen = false;
    Boolean findTagBool;
    Timer findTagTimer;
    /**
     * Counts reads of other tags during a search; once it passes five, kRssi drops to 0 so the
     * smoothed value starts to fall.
     */
    int wrongCard;
    double kRssi;
    /**
     * Exponential average of kRssi with factor expSmoothing, for example 50 - 0.2 * (50 - 60) =
     * 52.
     */
    double dExpAvg;
    boolean audioMode = false;
    /**
     * Every inventoryScan thread loops on this one flag, so a single stopInventoryScan ends all of
     * them.
     */
    Boolean isRunning;
    boolean isolationMode = false;
    boolean showReadCount = false;
    ArrayList<HashMap> inventoryList = new ArrayList<HashMap>();
    Boolean beep = false;
    /**
     * Counts strong reads of the wanted tag in isolation mode; every sixth one lowers the power by
     * one.
     */
    int isoCount = 0;
    double expSmoothing = 0.2; //default
    /**
     * Stops usePhysicalButton(false) from unregistering a receiver that was never registered.
     */
    boolean receiverRegistered = false;
    /**
     * True while the next qualifying key press should start a scan, and false while one should
     * stop it.
     */
    boolean buttonInventory = true;
    /**
     * Incremented on every key broadcast; only broadcasts that leave it odd can act, so each
     * even-numbered one is ignored.
     */
    int button_count = 0;

    public static ThingMagic getInstance() {
        return ourInstance;
    }

    @Override
    public void setRFRegulation() {

    }

    @Override
    public int Connect(Context ttsContext) {
        // Kept for the speech engine, the local broadcasts and receiver registration, which all
        // use it later.
        this.ttsContext=ttsContext;
        thingMagicManager = UHFManager.getInstance();
        if (thingMagicManager != null) {
            // The protocol and band codes are sent only after initRfid succeeds; returns 1 on
            // success, and 0 otherwise with isOpen left false.
            if (thingMagicManager.initRfid()) {
                thingMagicManager.setProtocol("0005");
                thingMagicManager.setFreBand("0D");
                isOpen=true;
                return 1;
            } else {
                return 0;
            }

        } else {
            return 0;
        }


    }

    @Override
    public int Close() {
        // Both loops are told to stop before the speech engine and the module are released.
        stopInventoryScan();
        endFindTag();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        // If close throws, isOpen stays true and 0 is returned.
        try{
            thingMagicManager.close();
            isOpen=false;
            return 1;
        }catch (Exception e){
            isOpen=true;
            return 0;
        }
    }

    @Override
    public String getRFRegulation() {

        return null;
    }

    @Override
    public int getPower() {

        // Uses the manager set in Connect, so Connect must have run first.
        return thingMagicManager.getReadPower();
    }


    @Override
    public void setPower(int powerLevel) {

        thingMagicManager.setReadPower(powerLevel);
    }

    @Override
    public void killTag(String epc) {
    }

    @Override
    public void lockMemory() {
    }

    //Get Read Count
    @Override
    public synchronized String getReadCount(String epc) {
        // Matches the stored key exactly, so an entry from the inventory scan, whose key carries a
        // four-digit prefix, matches only if that prefix is passed too; returns "0" when no entry
        // matches.
        for (HashMap hashMap : inventoryList) {
            if (hashMap.get("epc").equals(epc)) {
                return (String) hashMap.get("readcount");
            }
        }
        return "0";
    }

    @Override
    public synchronized String getRSSIValue(String epc) {
        for (HashMap hashMap : inventoryList) {
            if (hashMap.get("epc").equals(epc)) {
                // The value comes back with a leading space, and " 0" when no entry matches.
                return " "+(String) hashMap.get("rssi");
                }
        }
        return " 0";
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public void showPCWord(boolean show) {

    }

    //allow RSSI reading while reading different tags
    @Override
    public void startFindTag(String TagID) {
        // Does nothing until Connect succeeds. The task loops until endFindTag clears findTagBool
        // and drops its timer, so a search still running for an old tag ends when a new one starts.
        // Any exception ends the loop silently.
        if (!isOpen()) return;
        findTagBool = true;
        if (findTagTimer == null) {
            findTagTimer = new Timer();
        }
        final Timer timer = findTagTimer;
        // A Timer runs its tasks on one thread and this run loops until stopped, so the 10 ms
        // repeat can only fire again after the loop has returned.
        findTagTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    while (findTagBool && findTagTimer == timer) {
                        EPCDataModel epcDataModel;
                        byte[] epc_rssi_buffer = thingMagicManager.getEPCByteBuff();
                        // Parses the raw buffer; a null model means nothing was read on this pass.
                        epcDataModel = thingMagicManager.getEPC(epc_rssi_buffer);
                        if (epcDataModel != null) {
                            byte[] epc = epcDataModel.EPC;
                            int rssi = epcDataModel.RSSI;
                            // Strips leading zeros but keeps the last digit, so "000E2" becomes
                            // "E2" and "0000" becomes "0".
                            final String epcStr = Tools.Bytes2HexString(epc, epc.length).replaceFirst("^0+(?!$)", "");
                            // The compare ignores case, so "e2" from the caller matches "E2" from
                            // the reader.
                            if (epcStr.toLowerCase().equals(TagID.toLowerCase())) {
                                // The decimal digits of rssi are read as hex, so 45 becomes 0x45 =
                                // 69.
                                kRssi = (int) Long.parseLong(String.valueOf(rssi), 16);

                                beep = true;
                                wrongCard = 0;
                                boolean found = false;
                                // Takes the same lock as the lookup methods so the list is never
                                // changed while they are scanning it.
                                synchronized (ThingMagic.this) {
                                for (HashMap h : inventoryList) {

                                    if (h.get("epc").equals(epcStr)) {
                                        h.put("rssi", String.valueOf((int) (Long.parseLong(String.valueOf(rssi), 16))));
                                        h.put("readcount", String.valueOf(Integer.parseInt(h.get("readcount").toString()) + 1));
                                        found = true;
                                        break;
                                    }

                                }
                                if (!found) {
                                    HashMap hashMap = new HashMap();
                                    hashMap.put("epc", epcStr);
                                    hashMap.put("readcount", "1");
                                    hashMap.put("rssi", String.valueOf((int) (Long.parseLong(String.valueOf(rssi), 16))));
                                    inventoryList.add(hashMap);
                                }
                                }

                            } else {
                                wrongCard++;
                                beep = false;
                                if (wrongCard > 5) {
                                    kRssi = 0;
                                }
                            }
                            // Runs on every read, of either tag, so the average follows kRssi up
                            // on hits and down to 0 after repeated misses.
                            dExpAvg = dExpAvg - expSmoothing * (dExpAvg - kRssi);
                            if (audioMode && epcStr.toLowerCase().equals(TagID.toLowerCase())) {
                                // Speaks the raw rssi on read counts of 20, 40 and so on; the
                                // inner check stops a count of 0 from triggering it.
                                if ((Integer.parseInt(getReadCount(TagID)) % 20) == 0) {
                                    if (Integer.parseInt(getReadCount(TagID)) > 0) {
                                        ConvertTextToSpeech("" + String.valueOf(rssi));
                                    }
                                }
                            }
                            if (isolationMode) {
                                // Power only steps down while it is above 17, so this loop never
                                // takes it below 17; a decoded value above 70 counts as strong.
                                if (getPower() > 17) {
                                    if (epcStr.toLowerCase().equals(TagID.toLowerCase())) {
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
                } catch (Exception ex) {
                }
            }
        }, 0, 10);
    }
    /**
     * The first call builds the engine and speaks once it is ready. Later calls speak only while
     * the engine is silent, so readings that arrive during speech are dropped.
     */
    private void ConvertTextToSpeech(String Rssi) {
        try {
            if (tts == null) {
                tts = new TextToSpeech(ttsContext, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // The null check covers a Close that shut the engine down before it
                        // finished starting.
                        if (status == TextToSpeech.SUCCESS && tts != null) {
                            tts.speak(Rssi, TextToSpeech.QUEUE_FLUSH,  null);
                        }
                    }
                });
            } else if (tts.isSpeaking() == false) {
                tts.speak(Rssi, TextToSpeech.QUEUE_FLUSH,  null);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void endFindTag() {
        // Clearing the flag ends the running loop. The Timer is dropped because a cancelled Timer
        // cannot take new tasks, so the next startFindTag builds a fresh one.
        findTagBool = false;
        if (findTagTimer != null) {
            findTagTimer.cancel();
            findTagTimer = null;
        }
    }

    @Override
    public void setIsolationMode(boolean value) {
        isolationMode = value;
    }

    @Override
    public void setAudioMode(boolean value) {
        audioMode = value;
    }

    //check real time read
    @Override
    public void startInventoryScan() {
        // Each call starts another thread, and all of them share the isRunning flag.
        if (!isOpen()) return;
        isRunning = true;
        new inventoryScan().start();
    }

    @Override
    public void stopInventoryScan() {
        // Takes effect at each thread's next loop check; the thread then stops the module's
        // inventory itself.
        isRunning = false;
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
    public String getInstantRssi(String epc) {
        // The old entry is removed first, so the value returned comes only from this half-second
        // scan; the removal is an exact key match.
        removeTag(epc);
        startInventoryScan();
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
        stopInventoryScan();
        return getRSSIValue(epc);

    }

    @Override
    public String findFirstTag() {
        if (thingMagicManager != null) {
            // The list is emptied first, so the first entry after the scan is the first tag read
            // in this window; the result is that key with a leading space, or "0".
            clearTags();

            startInventoryScan();
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }

            stopInventoryScan();
            if (inventoryList.size() >= 1) {
                HashMap firstTag = new HashMap();
                return " " + inventoryList.get(0).get("epc").toString();
            }
        }
        return "0";
    }


    @Override
    public int setPassword(String ExistingPassword) {
        return 0;
    }

    @Override
    public int writeData(int Bank, int StartAddress, String epc, String Data) {
        // A fixed all-zero access password is used, and any exception makes the method return 0.
        String password = "00000000";
        String writeData = Data.trim();
        String epc_data = epc;
        // Left-pads the EPC with zeros to 24 hex digits (12 bytes), so "E2" gets 22 leading zeros;
        // longer strings are left as they are.
        while (epc_data.length() < 24) {
            epc_data = "0"+epc_data;
        }
        boolean iret = false;
        try{
            byte[] bt_enpc = Tools.HexString2Bytes(writeData);
            byte[] bt_epc = Tools.HexString2Bytes(epc_data);
            byte[] btpassword = Tools.HexString2Bytes(password);
            iret =  thingMagicManager.writeDataByEpc(1, bt_epc, bt_enpc, 1000, Bank, btpassword);
        }catch (Exception e){
        }

        if (iret == true) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String readData(String epc, int Bank, int StartAddress) {
        String password = "00000000";
        String epc_data = epc;

        while (epc_data.length() < 24) {
            epc_data = "0"+epc_data;
        }
        // Same padding as writeData, but exceptions are not caught here; the result is hex text,
        // or null when the module returns nothing.
        byte[] bt_enpc = Tools.HexString2Bytes(epc_data);
        byte[] btpassword = Tools.HexString2Bytes(password);

        byte[] buff_out = thingMagicManager.readDataByEPC(bt_enpc, btpassword, 1, Bank, StartAddress);
        if (buff_out != null) {
            return Tools.Bytes2HexString(buff_out, buff_out.length);
        } else {
            return null;
        }
    }
    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            button_count++;
            int keyCode = intent.getIntExtra("keyCode", 0);
            // Falls back to the lower-case extra name when the first one is absent or 0.
            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            Log.e("key ", "keyCode = " + keyCode);
            boolean keyDown = intent.getBooleanExtra("keydown", false);
            Log.e("key ", "down = " + keyDown);

            if (buttonInventory) {
                // In the start state, only a key-down with codes 131 to 135 on an odd count starts
                // the scan and sends the start broadcast.
                if (keyDown &&
                        (keyCode == 131 ||
                                keyCode == 132 ||
                                keyCode == 133 ||
                                keyCode == 134 ||
                                keyCode == 135)) {
                    if (button_count % 2 != 0) {
                        buttonInventory = false;
                        Log.e("key ", "inventory.... ");
                        startInventoryScan();

                        Intent intent2 = new Intent("com.melbevio.keylink.action.inventory_start");
                        LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(intent2);
                    }
                }
            } else {
                // In the stop state, any broadcast on an odd count stops the scan, whatever its
                // key or down flag.
                if (button_count % 2 != 0) {
                    buttonInventory = true;
                    Intent intent2 = new Intent("com.melbevio.keylink.action.inventory_end");
                    LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(intent2);
                    stopInventoryScan();
                }
            }
        }
    };
    //Physical Buttons Access
    @Override
    public void usePhysicalButton(boolean enable) {
        if (enable) {
            if (ttsContext != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.rfid.FUN_KEY");
                // Registers on the context saved by Connect; if Connect has not run, nothing is
                // registered.
                ttsContext.registerReceiver(keyReceiver, filter);
                receiverRegistered = true;
            }
        } else {
            if (ttsContext != null && receiverRegistered) {
                ttsContext.unregisterReceiver(keyReceiver);
                receiverRegistered = false;
            }
        }
    }

    @Override
    public synchronized ArrayList<HashMap> getInventoryList() {
        // A copy, so the caller can go through it while the scan threads add tags.
        return new ArrayList<HashMap>(inventoryList);
    }

    @Override
    public void setInventoryList(ArrayList<HashMap> newList) {
        // Replaces the list that both loops write into with the caller's own list object.
        inventoryList=newList;
    }

    @Override
    public synchronized int removeTag(String epc) {
        // Returns right after the removal, so the for-each never advances over the changed list.
        for (HashMap hm : inventoryList) {
            if (hm.get("epc").equals(epc)) {
                inventoryList.remove(hm);
                return 1;
            }
        }
        return 0;
    }

    public synchronized void clearTags() {
        inventoryList.clear();
    }

    public void toggleShowReadCount(boolean value) {
        showReadCount = value;
    }

    //Search and Read functions
    class inventoryScan extends Thread {
        @Override
        public void run() {


            // If the inventory cannot start, the thread ends at once and isRunning stays true.
            if (thingMagicManager.startInventory(true)) {

                while (isRunning) {

                    byte[] epc_rssi_buffer = thingMagicManager.getEPCByteBuff();
                    EPCDataModel epcDataModel = thingMagicManager.getEPC(epc_rssi_buffer);

                    if (epcDataModel != null) {
                        byte[] epc = epcDataModel.EPC;
                        int rssi = epcDataModel.RSSI;
                        final String epcStr = Tools.Bytes2HexString(epc, epc.length).replaceFirst("^0+(?!$)", "");

                        boolean found=false;
                        int trimmedEpcLen=epcStr.length();



                        //Check Duplicates
                        synchronized (ThingMagic.this) {
                        for (HashMap inv : inventoryList) {

                            // Stored keys start with a four-digit prefix and a space, so the EPC
                            // must be the whole key or all of it after the space: "1A2B 3000E2".
                            if ((" " + inv.get("epc")).endsWith(" " + epcStr)) {

                                // The loop does not break, so every matching entry is updated and
                                // each one sends a broadcast; 113 is added to rssi, so -60 is
                                // stored as "53".
                                inv.put("rssi", String.valueOf(rssi+113));
                                inv.put("readcount", String.valueOf(Integer.parseInt(inv.get("readcount").toString()) + 1));
                                found=true;
                                Intent intent = new Intent("com.melbevio.keylink.action.new_tag_read");
                                LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(intent);

                            }
                        }
                        if (found==false){
                            //Add new TAG to list

                            //Prefix the EPC with four hex digits taken near the end of the raw buffer
                            String fullEPC = Tools.Bytes2HexString(epc_rssi_buffer, epc_rssi_buffer.length);
                            // Takes the third- and fourth-last bytes of the raw buffer: in a
                            // 10-byte buffer, hex characters 12 to 15, which are bytes 6 and 7.
                            String shortEPC=fullEPC.substring(fullEPC.length()-8,fullEPC.length()-4)+" "+epcStr;
                            HashMap tagMap = new HashMap();
                            tagMap.put("epc", shortEPC);
                            tagMap.put("readcount", "1");
                            // Adds the same 113 offset that updates use, so new and updated
                            // entries share one scale.
                            rssi+=113;
                            tagMap.put("rssi", String.valueOf(rssi));
                            inventoryList.add(tagMap);
                            Intent intent = new Intent("com.melbevio.keylink.action.new_tag_read");
                            LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(intent);

                        }
                        }


                    }

                }

                // Runs only after isRunning is cleared, so the module's inventory stays active for
                // the whole loop.
                thingMagicManager.stopInventory();

            } else {
                System.out.print("start inventory failed");
            }
        }

    }

}
