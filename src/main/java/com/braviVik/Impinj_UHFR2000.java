/*
 * A singleton driver for a UHF RFID reader reached through a serial-port library. Connect powers
 * the module, opens the UHF port and sets power to 30, and isOpen gates every later scan.
 * Inventory and find-tag scans run on Timers every 10 ms. Each scan splits the first Scan6C result
 * into an EPC and a trailing two-hex-digit RSSI, then merges it into inventoryList. Find-tag mode
 * also feeds a smoothed RSSI to a beep timer, with optional speech and automatic power reduction.
 * Close cancels the timers and releases the speech engine, the player and the port.
 */
package com.braviVik;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.uhf.scanlable.UHfData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class Impinj_UHFR2000 implements MelbevioUHF{

    /**
     * Each entry maps "epc", "readcount" and "rssi" to strings. The epc may carry a four-hex-digit
     * word and a space in front. The list is shared between the timer threads and callers.
     */
    ArrayList<HashMap> inventoryList = new ArrayList<>();
    /**
     * Tags listed here make getRSSIValue and getReadCount return a message instead of a number,
     * and findTagScan does not add them to the inventory.
     */
    ArrayList<String> killedTagList = new ArrayList<>();

    Context ttsContext;
    MediaPlayer mp;
    Timer scanTimer;
    Timer findTagTimer;
    Timer beepTimer;
    boolean intentRunning = false;
    boolean isolationMode = false;
    boolean audioMode = false;
    boolean showPC;
    String pw;
    String rssi = null;
    TextToSpeech tts;
    /**
     * This flag is written from the speech engine's init callback and read from the find-tag timer
     * thread.
     */
    volatile boolean ttsReady = false;
    boolean receiverRegistered = false;
    Boolean beep = false;
    /**
     * isoCount counts strong reads of the target in isolation mode; wrongCard counts consecutive
     * ticks without the target.
     */
    int isoCount = 0,wrongCard;
    UHFService UHFServiceTest;
    private static final Impinj_UHFR2000 ourInstance = new Impinj_UHFR2000();

    public static Impinj_UHFR2000 getInstance() {
        return ourInstance;
    }

    //THINGS TO DO WHEN CLASS TURNS ON/OFF
    public int Connect(Application application) {
    return 0;
    }

    SerialPort mSerialPort;
    UHfData.UHfGetData getData;

    /**
     * The power-control port is opened first and used to switch on 5 V and the RFID supply; only
     * then is the UHF device opened at 57600 baud. The context is stored only on success, and it
     * is later used for speech, the beep player and local broadcasts.
     */
    @Override
    public int Connect(Context context) {
        // Open the module
        try {
            mSerialPort = new SerialPort(13,  57600, 0);
        }
        catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        mSerialPort.power_5Von();
        mSerialPort.rfid_poweron();

        String path = "/dev/ttyMT1";
        int baudrate = 57600;
        int check = UHfData.UHfGetData.OpenUHf(path, baudrate);
        // A return of 0 from OpenUHf is treated as success.
        if (check==0) {
            ttsContext = context;
            setPower(30);
            intentRunning = true;
            return 1;
        }
        else {
            intentRunning = false;
            return 0;
        }
    }

    /**
     * Scans stop before the player and the speech engine are released, because the timer tasks use
     * both.
     */
    @Override
    public int Close() {
        stopInventoryScan();
        endFindTag();
        if (tts != null) {
            tts.shutdown();
            tts = null;
            ttsReady = false;
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
        if (mSerialPort != null) {
            mSerialPort.close(13);
        }
        mSerialPort = null;
        intentRunning = false;
        if(mSerialPort==null)
            return 1;
        return 0;
    }

    @Override
    public void lockMemory() {

    }

    @Override
    public void setRFRegulation() {

    }

    @Override
    public String getInterfaceVersion() {
        return null;
    }

    @Override
    public String getReaderName() {
        return "Impinj R2000";
    }

    @Override
    public String getRFRegulation() {
        return null;
    }

    @Override
    public void setPower(int power) {
    // Only the fourth byte carries the requested power; the other three bytes are fixed.
    UHfData.UHfGetData.SetUhfInfo((byte) 1 ,(byte) 0 ,(byte) 10 , (byte) power );
    }

    @Override
    public int getPower() {
        return UHfData.UHfGetData.getUhfdBm()[0];
    }

    @Override
    public String getReaderID() {

        return null;
    }

    /**
     * Reuses the scan timer or creates a new one, then schedules a task that repeats every 10 ms
     * with no initial delay.
     */
    public void inventoryScan() {

        if(scanTimer==null) {
            scanTimer = new Timer();
        }
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                try {
					String[] data = UHfData.UHfGetData.Scan6C(0, 0, 128);
					if (data != null && data.length > 0) {
						String epcAndMemory = data[0];
						// The last two hex digits are the RSSI, and the rest is the EPC with
						// leading zeros removed; a lone zero is kept. For example, "000E2001A3"
						// gives the EPC "E2001" and the RSSI "A3".
						String epc = epcAndMemory.substring(0, epcAndMemory.length() - 2).replaceFirst("^0+(?!$)", "");
						rssi = epcAndMemory.substring(epcAndMemory.length() - 2);
						// The word that is read becomes the prefix, giving entries of the form
						// "XXXX EPC". readData signals failure with its "Failure to Read" text,
						// and in that case the bare EPC is kept.
						String readData = readData(epc,0,1);//assuming 96 bit
						if(!readData.contains("Failure")) epc = readData + " " + epc;
						synchronized (Impinj_UHFR2000.this) {
						boolean foundCard = false;
						for (HashMap h : inventoryList) {
							// Matching ignores the PC word, so an entry stored as the bare EPC is found and
							// updated to the prefixed form.
							String stored = h.get("epc").toString();
							if (stored.substring(stored.indexOf(' ') + 1).equals(epc.substring(epc.indexOf(' ') + 1))) {
								h.put("epc", epc);
								// The RSSI is stored in decimal, so "A3" becomes "163".
								h.put("rssi", String.valueOf((int) Long.parseLong(rssi, 16)));
								h.put("readcount", String.valueOf(Integer.parseInt(h.get("readcount").toString()) + 1));
								foundCard = true;
								break;
							}
						}
						if (!foundCard) {
							HashMap<String, String> addCardToList = new HashMap<>();
							addCardToList.put("epc", epc);
							addCardToList.put("readcount", "1");
							addCardToList.put("rssi", String.valueOf((int) Long.parseLong(rssi, 16)));
							inventoryList.add(addCardToList);
							// Only a newly added tag triggers this local broadcast.
							Intent intent = new Intent("com.melbevio.keylink.action.new_tag_read");
							LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(intent);
						}
						}
					}
				}catch (Exception ex){
					//tag not detected
				}

            }
        }, 0, 10);

    }

    @Override
    public void startInventoryScan() {
        if(isOpen()) {

            inventoryScan();
        }
    }

    @Override
    public void stopInventoryScan() {
        // The timer is nulled because a cancelled Timer cannot schedule again; the next start
        // creates a new one.
        if (scanTimer!=null) {
            scanTimer.cancel();
            scanTimer.purge();
            scanTimer = null;
        }
    }

    @Override
    public boolean isOpen() {
        return intentRunning;
    }

    /**
     * Works like inventoryScan, but compares each read with TagID regardless of case and reads no
     * prefix word. The beep timer starts first.
     */
    public void findTagScan(String TagID) {
        if(findTagTimer==null) {
            findTagTimer = new Timer();
        }
        startBeeps();
        findTagTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
					String[] data = UHfData.UHfGetData.Scan6C(0, 0, 128);
					if (data != null && data.length > 0) {
						String epcAndMemory = data[0];
						String epc = epcAndMemory.substring(0, epcAndMemory.length() - 2).replaceFirst("^0+(?!$)", "");
						rssi = epcAndMemory.substring(epcAndMemory.length() - 2);
						boolean foundCard = false;
						if(epc.toLowerCase().equals(TagID.toLowerCase())) {
							kRssi = (int) Long.parseLong(rssi, 16);
							beep = true;
							wrongCard = 0;
							synchronized (Impinj_UHFR2000.this) {
							for (HashMap h : inventoryList) {
								if (sameEpc(h.get("epc"), epc)) {
									h.put("rssi", String.valueOf((int) Long.parseLong(rssi, 16)));
									h.put("readcount", String.valueOf(Integer.parseInt(h.get("readcount").toString()) + 1));
									foundCard = true;
									break;
								}
							}
							if (!foundCard && !killedTagList.contains(epc)) {
								HashMap<String, String> hashMap = new HashMap<>();
								hashMap.put("epc", epc);
								hashMap.put("readcount", "1");
								hashMap.put("rssi", String.valueOf((int) Long.parseLong(rssi, 16)));
								inventoryList.add(hashMap);
							}
							}
						}
						else {
							// A read of a different tag counts as a miss. After six consecutive
							// misses kRssi drops to 0, so the average decays toward silence.
							wrongCard++;
							beep = false;
							//reset kalman to 0 if no tag or losing tag
							if(wrongCard>5) kRssi = 0;
						}

						// This is an exponential moving average with k = 0.2: the new value is old
						// + 0.2 × (kRssi − old). For example, an old value of 50 and a kRssi of
						// 100 give 60. It is updated only on ticks that return data.
						dExpAvg = (dExpAvg - k * (dExpAvg - kRssi));

						// Speaks the raw hex RSSI text, such as "A3", whenever the target's read
						// count is a positive multiple of 20.
						if (audioMode && Integer.parseInt(getReadCount(TagID)) % 20 == 0 && Integer.parseInt(getReadCount(TagID)) > 0) {
							ConvertTextToSpeech("" + rssi);
						}
						// On every sixth read of the target stronger than 70 while power is above
						// 17, power drops by 1. As a result, the automatic reduction stops at 17.
						if(isolationMode && getPower()>17 && epc.toLowerCase().equals(TagID.toLowerCase()) && (int) Long.parseLong(rssi, 16)>70){
							isoCount++;
							if(isoCount>5){
								isoCount = 0;
								setPower(getPower()-1);
							}
						}
					}
					else {
						wrongCard++;
						beep = false;
						if(wrongCard>5) kRssi = 0;
					}
				}catch (Exception ex){
					//tag not detected
				}

            }
        }, 0, 10);


    }

    /**
     * The first call only creates the engine, and the text is spoken from onInit once the engine
     * is ready. Later calls speak only when the engine is ready and idle. QUEUE_FLUSH replaces any
     * queued text.
     */
    private void ConvertTextToSpeech(String rssi) {
        try {
            if (tts == null) {
                tts = new TextToSpeech(ttsContext, new TextToSpeech.OnInitListener() {

                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS && tts != null) {
                            ttsReady = true;
                            tts.speak(rssi, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                });
                return;
            }
            if(tts ==null || !ttsReady || tts.isSpeaking()) return;
            tts.speak(rssi, TextToSpeech.QUEUE_FLUSH, null);
        }  catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * dExpAvg is the smoothed RSSI read by the beep timer, kRssi is the latest RSSI of the target,
     * and k is the smoothing weight.
     */
    double dExpAvg, kRssi, k = .2;
    /**
     * Every 200 ms tick, mod sets how many ticks pass between beeps. Above 80 it beeps every tick
     * (200 ms), above 70 every 2 ticks, and so on up to every 8 ticks (1.6 s) above 30. At 30 or
     * below, mod keeps its previous value, which starts at 0 and means silence. count restarts at
     * each beep, so spacing is measured from the last beep.
     */
    public void startBeeps(){

        if(beepTimer==null) {
            beepTimer = new Timer();
        }
        if(mp==null) {
            mp = MediaPlayer.create(ttsContext, R.raw.beep);
        }
        try {
            beepTimer.schedule(new TimerTask() {
                int mod = 0;
                int count = 0;
                public void run() {
                    if(dExpAvg!=0) {
                        count++;
                        if(beep && dExpAvg>0) {
                            if (dExpAvg > 80) {mod = 1;} else
                            if (dExpAvg > 70) {mod = 2;} else
                            if (dExpAvg > 60) {mod = 3;} else
                            if (dExpAvg > 50) {mod = 4;} else
                            if (dExpAvg > 40) {mod = 6;} else
                            if (dExpAvg > 30) {mod = 8;}
                            if (mod != 0 && count%mod==0) {
                                count=0;
                                mp.start();
                            }
                        }
                    }
                }
            }, 0, 200);
        }
        catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void startFindTag(String TagID) {
        if(isOpen()) {
            findTagScan(TagID);
        }
    }

    /**
     * The beep timer is cancelled together with the find scan, so beeping stops when finding ends.
     */
    @Override
    public void endFindTag() {
        if (findTagTimer!=null) {
            findTagTimer.cancel();
            findTagTimer.purge();
            findTagTimer = null;
        }
        if (beepTimer!=null) {
            beepTimer.cancel();
            beepTimer.purge();
            beepTimer = null;
        }
    }

    /**
     * Matches the stored EPC exactly or after any "XXXX " prefix; for example, "3000 E2001"
     * matches "E2001".
     */
    private static boolean sameEpc(Object stored, String tagId) {
        String s = stored.toString();
        return s.equals(tagId) || s.endsWith(" " + tagId);
    }

    @Override
    public synchronized String getRSSIValue(String TagID) {
        if(killedTagList.contains(TagID)) return "That tag was killed";
        for (HashMap h:inventoryList) {
            if (sameEpc(h.get("epc"), TagID)) {
                return (String) h.get("rssi");
            }
        }
        // Returns "0" when no entry matches, so callers still receive a numeric string.
        return "0";
    }

    @Override
    public synchronized String getReadCount(String TagID) {
        if(killedTagList.contains(TagID)) return "That tag was killed";
        for (HashMap h:inventoryList) {
            if (sameEpc(h.get("epc"), TagID)) {
                return (String) h.get("readcount");
            }
        }
        return "0";
    }

    @Override
    public void killTag(String TAGid) {

    }

    /**
     * Removing the old entry means the result reflects only a fresh 500 ms inventory burst; if the
     * tag is not seen, the result is "0". This method blocks the caller for 500 ms, and when the
     * reader is not open it just waits and returns "0".
     */
    @Override
    public String getInstantRssi(String TagID) {
        removeTag(TagID);
        startInventoryScan();
        try {
            Thread.sleep(500);
        }
        catch (Exception e){
        }
        stopInventoryScan();
        return getRSSIValue(TagID);
    }

    @Override
    public void setIsolationMode(boolean on) {
        isolationMode=on;
    }

    @Override
    public void setAudioMode(boolean on) {
        audioMode=on;
    }

    @Override
    public int writeData(int memory, int address, String password, String data) {
        // The password is left-padded with zeros to 24 hex digits, so any password of up to 24
        // digits gives a length byte of 6.
        while (password.length() < 24) {
            password = "0" + password;
        }
        byte[] memoryBank = Tools.intToByte(memory);
        int code = UHfData.UHfGetData.Write6c((byte) address, (byte) (password.length() / 4), UHfData.UHfGetData.hexStringToBytes(password),
                (byte) 1, memoryBank, UHfData.UHfGetData.hexStringToBytes(data), UHfData.UHfGetData.hexStringToBytes("00000000"));
        // A driver code of 0 maps to 1, meaning success; any other code maps to 0.
        if (code==0) return 1;
        return 0;
    }

    @Override
    public String readData(String password, int address, int memory) {

        while (password.length() < 24) {
            password = "0" + password;
        }
        String addressString = Integer.toString(address);
        String memoryString = Integer.toString(memory);
        // The bank byte comes from address, while memory gives the word count. For example, memory
        // 1 reads 2 bytes, which is 4 hex digits.
        byte[] memoryBank = Tools.intToByte(address);

        int code = UHfData.UHfGetData.Read6C((byte) (password.length() / 4), UHfData.UHfGetData.hexStringToBytes(password), (byte) 1, memoryBank,
                (byte) Byte.valueOf(memoryString), UHfData.UHfGetData.hexStringToBytes("00000000"));
        // The buffer is converted before the code is checked; if the read fails, this text is
        // discarded.
        String realEngData = UHfData.UHfGetData.bytesToHexString(UHfData.UHfGetData.getRead6Cdata(), 0, Byte.valueOf(memoryString) * 2 ).toUpperCase();

        if (code!=0) return "Failure to Read";
        else    return realEngData.toUpperCase();

    }

    @Override
    public int setPassword(String password) {
        try {
            pw = password;
            return 1;
        }
        catch (Exception e){
            return 0;
        }
    }

    /**
     * Registration needs the context stored by Connect; without it, nothing happens.
     * receiverRegistered makes sure only a registered receiver is unregistered.
     */
    @Override
    public void usePhysicalButton(boolean useButton) {
        if (useButton) {
            if (ttsContext != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.rfid.FUN_KEY");
                ttsContext.registerReceiver(keyReceiver, filter);
                receiverRegistered = true;
            }
        }
        else {
            if (ttsContext != null && receiverRegistered) {
                ttsContext.unregisterReceiver(keyReceiver);
                receiverRegistered = false;
            }
        }
    }

    @Override
    public String findFirstTag() {
        // Clears the list, runs a 500 ms inventory, and returns the first entry's EPC after a
        // leading space, or "0" if no tag was found.
        if(mSerialPort!= null && intentRunning) {
            clearTags();
            startInventoryScan();
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            stopInventoryScan();
            if (inventoryList.size() >= 1) {
                HashMap<String, String> addCardToList = new HashMap<>();
                return " " + inventoryList.get(0).get("epc").toString();
            }
        }
        return "0";
    }

    /**
     * When true, the next qualifying key press starts an inventory; when false, the next
     * odd-numbered broadcast stops it.
     */
    boolean buttonInventory = true;
    int button_count=0;
    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is counted, both presses and releases, so the parity pairs each
            // key-down with its key-up.
            button_count++;
            int keyCode = intent.getIntExtra("keyCode", 0);
            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            Log.e("key ", "keyCode = " + keyCode);
            boolean keyDown = intent.getBooleanExtra("keydown", false);

            Log.e("key ", "down = " + keyDown);

            if(buttonInventory) {
                // An inventory starts only on a key-down for codes 131–135 on an odd-numbered
                // broadcast.
                if (keyDown && (keyCode == 131 || keyCode == 132 || keyCode == 133 || keyCode == 134 || keyCode == 135)) {
                    if(button_count%2==0){ //do nothing if previous one wasn't released
                    }
                    else {
                        buttonInventory = false;
                        Log.e("key ", "inventory.... ");
                        startInventoryScan();
                        Intent i = new Intent("com.melbevio.keylink.action.inventory_start");
                        LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(i);
                    }
                }
            }
            else {
                // Stopping checks only the parity and ignores the key code and the down flag.
                if(button_count%2!=0){ //end on next button press
                    buttonInventory = true;
                    Intent i = new Intent("com.melbevio.keylink.action.inventory_end");
                    LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(i);
                    stopInventoryScan();
                }
            }
        }
    };
    
    @Override
    public synchronized int removeTag(String TAGid){
        for (HashMap h:inventoryList) {
            if (sameEpc(h.get("epc"), TAGid)) {
                inventoryList.remove(h);
                return 1;
            }
        }
        return 0;
    }


    @Override
    public void showPCWord(boolean on) {
        showPC = on;
    }

    @Override
    public synchronized ArrayList<HashMap> getInventoryList() {
        if(showPC){
            // The live list is returned, so the caller shares it with the timer threads.
            return inventoryList;
        }
        else{
            // Each entry is copied, so stripping the "XXXX " prefix leaves the stored entries as
            // they are.
            ArrayList<HashMap> inventorylist_withoutPCWord = new ArrayList<>();
            for(HashMap original: inventoryList) {
                HashMap h = new HashMap(original);
                inventorylist_withoutPCWord.add(h);
                if(h.get("epc").toString().contains(" ")){
                    // substring(5) drops four characters and the space; for example, "3000 E2001"
                    // becomes "E2001".
                    h.put("epc",h.get("epc").toString().substring(5));
                }
            }
            return inventorylist_withoutPCWord;
        }
    }

    @Override
    public synchronized void setInventoryList(ArrayList<HashMap> inventoryList) {
        this.inventoryList = inventoryList;
    }

    public synchronized void clearTags() {
        inventoryList.clear();
    }
}
