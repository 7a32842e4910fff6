/*
 * Drives a serial-port RFID reader as one shared instance. connect powers and opens the port, and
 * then timers poll Scan6C every 10 ms, either to build an inventory of tags or to track one sought
 * tag. Both polling tasks write into inventoryList, a list of maps holding epc, readcount and rssi
 * strings. Every access to that list locks on the instance, so timer threads and callers' lookups
 * never interleave. During a tag search a second timer, driven by the moving average dExpAvg of
 * the tag's signal, beeps more often as the signal grows, and optional speech reads out the raw
 * value. A broadcast receiver can start and stop the inventory from key events, and disconnect
 * cancels all timers before releasing the speech engine, player and port.
 */
package com.melbevio.uhf.c5000;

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

import com.melbevio.keylink.R;
import com.melbevio.uhf.UHFService;
import com.melbevio.uhf.UhfReaderInterface;
import com.uhf.scanlable.UHfData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Impinj_UHFR2000 implements UhfReaderInterface {
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object and all
     * state below is shared by every caller.
     */
    private static final Impinj_UHFR2000 ourInstance = new Impinj_UHFR2000();
    MediaPlayer mp;
    UHFService UHFServiceTest;
    SerialPort mSerialPort;
    /**
     * Each map holds "epc", "readcount" and "rssi" as strings, with readcount and rssi as decimal
     * text. An entry's epc may start with four hex digits and a space before the bare EPC, which
     * storedEpc and getInventoryList account for.
     */
    ArrayList<HashMap> inventoryList = new ArrayList<HashMap>();
    /**
     * Consulted by the lookups and the find-tag loop before inventoryList is used.
     */
    ArrayList<String> killedTagList = new ArrayList<String>();
    UHfData.UHfGetData getData;
    Timer scanTimer;
    Timer findTagTimer;
    Timer beepTimer;
    boolean intentRunning = false;
    boolean isolationMode = false;
    boolean audioMode = false;
    /**
     * The last two hex digits of the most recent read, shared by both polling tasks. Each task
     * parses it in base 16, so "5A" becomes 90.
     */
    String rssi = null;
    /**
     * Set by the find-tag task when the sought tag was just read, and cleared on any other read or
     * empty poll. The beep task only plays while it is true.
     */
    Boolean beep = false;
    TextToSpeech tts;
    Context ttsContext;
    int isoCount = 0;
    /**
     * Smoothing weight of the moving average: each sample moves dExpAvg one fifth of the way
     * toward kRssi.
     */
    double k = .2;
    double dExpAvg;
    /**
     * Latest signal of the sought tag as a number. It is dropped to 0 after more than five
     * consecutive misses so that the average decays.
     */
    double kRssi;
    String pw;
    boolean showPC;

    public static Impinj_UHFR2000 getInstance() {
        return ourInstance;
    }

    @Override
    public int connect(Context tc) {
        try {
            // If the port cannot be opened, 0 is returned before any power or reader call is made.
            mSerialPort = new SerialPort(13, 57600, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        mSerialPort.power_5Von();
        mSerialPort.rfid_poweron();
        // Only a return of 0 from OpenUHf counts as success. The context is stored here because
        // the broadcasts, beep player and speech engine all need it later, and the power is reset
        // to 30 dBm on every connect.
        if (UHfData.UHfGetData.OpenUHf("/dev/ttyMT1", 57600) == 0) {
            ttsContext = tc;
            setPower(30);
            intentRunning = true;
            return 1;
        } else {
            intentRunning = false;
            return 0;
        }
    }

    @Override
    public int disconnect() {
        // Timers are cancelled first so that no polling task calls the reader while the port is
        // closing.
        stopInventoryScan();
        endFindTag();
        if (tts != null) {
            tts.shutdown();
            tts = null;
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
        return 1;
    }

    @Override
    public void setPower(int dBm) {
        UHfData.UHfGetData.SetUhfInfo((byte) 0x01, (byte) 0x00, (byte) 0x0A, (byte) dBm);
    }

    @Override
    public int getPower() {
        // Returns the first element of the array the native layer reports for the current power.
        return UHfData.UHfGetData.getUhfdBm()[0];
    }

    /**
     * Each call schedules another 10 ms polling task on the same timer, so two calls without
     * stopInventoryScan run two tasks side by side.
     */
    public void inventoryScan() {
        if (scanTimer == null) {
            scanTimer = new Timer();
        }

        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    boolean contains = false;

                    String[] data = getData.Scan6C(0, 0, 128);
                    if (data != null && data.length > 0) {
                        String ReadData = data[0];
                        // the last two hex digits carry the RSSI, the rest is the EPC with leading zeros
                        String epcStr =
                                ReadData.substring(0, ReadData.length() - 2).replaceFirst("^0+(?!$)", "");
                        rssi = ReadData.substring(ReadData.length() - 2, ReadData.length());
                        // Reads one word, two bytes shown as four hex digits. On success the EPC
                        // becomes those digits, a space and the bare EPC, which is why
                        // getInventoryList strips five characters.
                        String tempPC = readData(epcStr, 0, 1);
                        // readData returns the text "Failure to Read" on a non-zero native result,
                        // so only a successful read adds the prefix.
                        if (!tempPC.contains("Failure")) {
                            epcStr = tempPC + " " + epcStr;
                        }

                        // Locks the same monitor as the synchronized lookup methods, so a caller
                        // never sees a half-updated entry.
                        synchronized (Impinj_UHFR2000.this) {
                        for (HashMap item : inventoryList) {
                            // Matching ignores the PC word, so a stored bare EPC matches the new
                            // PC-prefixed one. The stored entry is then overwritten with the prefixed form.
                            String stored = item.get("epc").toString();
                            if (stored.substring(stored.indexOf(' ') + 1).equals(epcStr.substring(epcStr.indexOf(' ') + 1))) {
                                contains = true;
                                item.put("epc", epcStr);
                                // A repeat read overwrites the signal with the newest value and
                                // adds one to the count, so "3" becomes "4".
                                item.put("rssi", String.valueOf((int) Long.parseLong(rssi, 16)));
                                item.put("readcount",
                                        String.valueOf(Integer.parseInt(item.get("readcount").toString()) + 1));
                                break;
                            }
                        }

                        // The broadcast goes out only for an EPC not yet listed, never for repeat
                        // reads.
                        if (!contains) {
                            HashMap<String, String> tMap = new HashMap<String, String>();
                            tMap.put("epc", epcStr);
                            tMap.put("readcount", "1");
                            tMap.put("rssi", String.valueOf((int) Long.parseLong(rssi, 16)));
                            inventoryList.add(tMap);
                            Intent intent = new Intent("com.melbevio.keylink.action.new_tag_read");
                            LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(intent);
                        }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }, 0, 10);

    }

    @Override
    public void startInventoryScan() {
        // Does nothing unless connect succeeded and disconnect has not run since.
        if (isOpen()) {
            inventoryScan();
        }
    }

    @Override
    public void stopInventoryScan() {
        // A cancelled Timer cannot accept new tasks, so the reference is nulled and the next start
        // builds a fresh one.
        if (scanTimer != null) {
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
     * Count of consecutive polls that returned nothing or another tag; it is reset on each read of
     * the sought tag.
     */
    int wrongCard;

    /**
     * Starts the beep timer and a 10 ms polling task that compares each read with TagID, ignoring
     * case. Matching reads refresh inventoryList and the signal target, while other reads count
     * toward wrongCard.
     */
    public void findTagScan(final String TagID) {
        if (findTagTimer == null) {
            findTagTimer = new Timer();
        }
        startBeeps();
        findTagTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    String epcStr;
                    String[] data = getData.Scan6C(0, 0, 128);
                    if (data != null && data.length > 0) {
                        String ReadData = data[0];
                        epcStr =
                                ReadData.substring(0, ReadData.length() - 2).replaceFirst("^0+(?!$)", "");
                        rssi = ReadData.substring(ReadData.length() - 2, ReadData.length());

                        // No prefix word is read here, so storedEpc maps the bare EPC to an entry
                        // that may carry one.
                        if (epcStr.toLowerCase().equals(TagID.toLowerCase())) {
                            kRssi = (int) Long.parseLong(rssi, 16);
                            beep = true;
                            wrongCard = 0;
                            boolean bandAdded = false;
                            synchronized (Impinj_UHFR2000.this) {
                            String stored = storedEpc(epcStr);
                            for (HashMap item : inventoryList) {
                                if (item.get("epc").equals(stored)) {
                                    item.put("rssi", String.valueOf((int) Long.parseLong(rssi, 16)));
                                    item.put("readcount",
                                            String.valueOf(Integer.parseInt(item.get("readcount").toString()) + 1));
                                    bandAdded = true;
                                    break;
                                }
                            }
                            // A new entry is added only for a tag that is not in killedTagList.
                            if (!bandAdded && !killedTagList.contains(epcStr)) {
                                HashMap item = new HashMap<String, String>();
                                item.put("epc", epcStr);
                                item.put("readcount", "1");
                                item.put("rssi", String.valueOf((int) Long.parseLong(rssi, 16)));
                                inventoryList.add(item);
                            }
                            }
                        } else {
                            // Six misses in a row zero the target, so the beeping fades once the
                            // tag is lost.
                            wrongCard++;
                            beep = false;
                            if (wrongCard > 5) {
                                kRssi = 0;
                            }
                        }

                        // exponential moving average of the RSSI of the searched tag
                        dExpAvg = dExpAvg - k * (dExpAvg - kRssi);

                        // Speech fires when the sought tag's count is a multiple of 20, such as 20
                        // or 40. Text that is not a number, such as the killed-tag message, throws
                        // and ends this tick in the catch.
                        if (audioMode && (Integer.parseInt(getReadCount(TagID)) % 20 == 0) && Integer.parseInt(getReadCount(TagID)) > 0) {
                            ConvertTextToSpeech("" + rssi);
                        }

                        // Above 17 dBm, every sixth read of the sought tag stronger than 70 lowers
                        // power by 1 dBm. Starting from 30, power can step down to 17 and no
                        // lower.
                        if (isolationMode && getPower() > 17) {
                            if (epcStr.toLowerCase().equals(TagID.toLowerCase()) && ((int) Long.parseLong(rssi, 16)) > 70) {
                                isoCount++;
                                if (isoCount > 5) {
                                    isoCount = 0;
                                    setPower(getPower() - 1);
                                }
                            }
                        }
                    } else {
                        wrongCard++;
                        beep = false;
                        if (wrongCard > 5) {
                            kRssi = 0;
                        }
                    }
                } catch (Exception e) {

                }
            }
        }, 0, 10);

    }

    /**
     * The first call builds the engine and speaks from its init callback, because speaking has to
     * wait for initialisation. Later calls speak only when nothing is playing, so a new value is
     * skipped rather than cutting off the current one.
     */
    private void ConvertTextToSpeech(String i) {
        try {
            if (tts == null) {
                final String text = i;
                tts = new TextToSpeech(ttsContext, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS && tts != null) {
                            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                });
            } else if (!tts.isSpeaking()) {
                tts.speak(i, TextToSpeech.QUEUE_FLUSH, null);
            }

        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Every 200 ms the task maps dExpAvg to a beep interval in ticks. Above 80 it beeps every
     * tick, above 40 every sixth tick (1.2 s), and above 30 every eighth tick (1.6 s).
     */
    public void startBeeps() {
        if (beepTimer == null) {
            beepTimer = new Timer();
        }
        if (mp == null) {
            mp = MediaPlayer.create(ttsContext, R.raw.beep);
        }
        try {
            beepTimer.schedule(new TimerTask() {
                int mod = 0;
                int count = 0;

                @Override
                public void run() {
                    // count advances only while the average is non-zero. At or below 30, mod keeps
                    // the interval chosen earlier, and it stays 0, meaning silent, if none has
                    // been chosen yet.
                    if (dExpAvg != 0) {
                        count++;

                        if (beep && dExpAvg > 0) {
                            // the stronger the signal, the more often it beeps
                            if (dExpAvg > 80) {
                                mod = 1;
                            } else if (dExpAvg > 70) {
                                mod = 2;
                            } else if (dExpAvg > 60) {
                                mod = 3;
                            } else if (dExpAvg > 50) {
                                mod = 4;
                            } else if (dExpAvg > 40) {
                                mod = 6;
                            } else if (dExpAvg > 30) {
                                mod = 8;
                            }

                            // For example, an average of 65 gives mod 3, so the third tick plays
                            // the sound and count restarts.
                            if (mod > 0 && count % (mod) == 0) {
                                count = 0;
                                mp.start();
                            }
                        }
                    }
                }
            }, 0, 200);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void setRFRegulation() {

    }

    @Override
    public void startFindTag(String findTag) {
        if (isOpen()) {
            findTagScan(findTag);
        }
    }

    @Override
    public void endFindTag() {
        // Both timers are stopped because findTagScan starts the beep timer alongside the poll.
        // The player itself is kept until disconnect.
        if (findTagTimer != null) {
            findTagTimer.cancel();
            findTagTimer.purge();
            findTagTimer = null;
        }

        if (beepTimer != null) {
            beepTimer.cancel();
            beepTimer.purge();
            beepTimer = null;
        }
    }

    /**
     * Returns "0" when the tag is not listed, and the killed message when killedTagList holds the
     * tag.
     */
    @Override
    public synchronized String getRSSIValue(String tagId) {
        if (killedTagList.contains(tagId)) {
            return "That tag was killed";
        }
        String result = "0";
        // Maps a bare EPC to its stored, possibly prefixed, form so that callers can pass either.
        String stored = storedEpc(tagId);
        for (HashMap item : inventoryList) {
            if (item.get("epc").equals(stored)) {
                result = (String) item.get("rssi");
                break;
            }
        }
        return result;
    }

    @Override
    public synchronized String getReadCount(String tagId) {
        if (killedTagList.contains(tagId)) {
            return "That tag was killed";
        }
        String result = "0";
        String stored = storedEpc(tagId);
        for (HashMap item : inventoryList) {
            if (item.get("epc").equals(stored)) {
                result = (String) item.get("readcount");
                break;
            }
        }
        return result;
    }

    @Override
    public void setIsolationMode(boolean mode) {
        isolationMode = mode;
    }

    @Override
    public void setAudioMode(boolean mode) {
        audioMode = mode;
    }

    @Override
    public String getInstantRssi(String tagID) {
        // Removing the entry first means the value comes only from reads in the next half second.
        // If the tag is not seen, the result is "0".
        removeTag(tagID);
        startInventoryScan();

        try {
            //inventory scan 0.5 seconds
            Thread.sleep(500);
        } catch (Exception e) {

        }

        stopInventoryScan();
        return getRSSIValue(tagID);
    }

    /**
     * Returns the first entry whose text after its first space equals tagId. An entry without a
     * space is compared whole because indexOf gives -1. Otherwise it falls back to tagId itself,
     * so equality checks still match unprefixed entries.
     */
    private synchronized String storedEpc(String tagId) {
        for (HashMap item : inventoryList) {
            String epc = item.get("epc").toString();
            if (epc.substring(epc.indexOf(' ') + 1).equals(tagId)) {
                return epc;
            }
        }
        return tagId;
    }

    @Override
    public String findFirstTag() {
        // The list is cleared so that the first entry after the half-second scan is a tag seen in
        // this window. The result has a leading space, or is "0" when the reader is closed or
        // nothing was read.
        if (mSerialPort != null && intentRunning == true) {
            clearTags();
            startInventoryScan();

            try {
                //inventory scan 0.5 seconds
                Thread.sleep(500);
            } catch (Exception e) {

            }
            stopInventoryScan();

            if (inventoryList.size() >= 1) {
                return " " + inventoryList.get(0).get("epc").toString();
            }
        }
        return "0";
    }

    @Override
    public synchronized int removeTag(String tagId) {
        int result = 0;
        String stored = storedEpc(tagId);
        for (HashMap item : inventoryList) {
            if (item.get("epc").equals(stored)) {
                // The removal inside the for-each is followed at once by break, so the iterator
                // never advances after the list has changed.
                inventoryList.remove(item);
                result = 1;
                break;
            }
        }
        return result;
    }

    @Override
    public void killTag(String killTagID) {

    }

    @Override
    public void lockMemory() {

    }

    @Override
    public int writeData(int bank, int startAddr, String epc, String wrData) {
        int result = 0;
        // Left-pads to 24 hex digits, which is 12 bytes or six words. "ABC123" gets 18 zeros, and
        // the word count passed is 24 / 4 = 6.
        String tagId = epc;
        while (tagId.length() < 24) tagId = "0" + tagId;
        byte[] addr = Tools.intToByte(bank);
        int n = -1;
        n = UHfData.UHfGetData.Write6c(
                (byte) startAddr,
                (byte) (tagId.length() / 4),
                UHfData.UHfGetData.hexStringToBytes(tagId),
                (byte) 0x01,
                addr,
                UHfData.UHfGetData.hexStringToBytes(wrData),
                UHfData.UHfGetData.hexStringToBytes("00000000"));
        // Only a native result of 0 is reported as success (1).
        if (n == 0) result = 1;
        return result;
    }

    @Override
    public String readData(String epc, int bank, int startAddr) {
        // Pads the same way as writeData, so the EPC length passed is six words for any EPC of up
        // to 24 digits.
        String tagId = epc;
        while (tagId.length() < 24) tagId = "0" + tagId;
        // The startAddr value serves as the word count: it is parsed back to a byte for Read6C and
        // doubled to give the number of result bytes converted. A value of 1 gives two bytes, or
        // four hex digits. Values above 127 throw NumberFormatException.
        String length = Integer.toString(startAddr);

        byte[] addr = Tools.intToByte(bank);
        int n = -1;
        n = UHfData.UHfGetData.Read6C(
                (byte) (tagId.length() / 4),
                UHfData.UHfGetData.hexStringToBytes(tagId),
                (byte) 0x01,
                addr,
                Byte.valueOf(length),
                UHfData.UHfGetData.hexStringToBytes("00000000"));

        String Values = null;
        // The buffer is converted even when the read failed; only the return code decides between
        // it and the failure text.
        Values = UHfData.UHfGetData.bytesToHexString(UHfData.UHfGetData.getRead6Cdata(), 0,
                Byte.valueOf(length) * 2);
        Values = Values.toUpperCase();

        if (n == 0) {
            return Values.toUpperCase();
        } else return "Failure to Read";
    }

    @Override
    public int setPassword(String password) {
        try {
            pw = password;
        } catch (Exception e) {
            return 0;
        }
        return 1;
    }

    @Override
    public void usePhysicalButton(boolean use) {

        // Registering needs the context saved by connect. receiverRegistered ensures that only a
        // registered receiver is unregistered.
        if (use) {
            if (ttsContext != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.rfid.FUN_KEY");
                ttsContext.registerReceiver(keyReceiver, filter);
                receiverRegistered = true;
            }
        } else if (ttsContext != null && receiverRegistered) {
            ttsContext.unregisterReceiver(keyReceiver);
            receiverRegistered = false;
        }
    }

    boolean receiverRegistered = false;
    boolean buttonInventory = true;
    int button_count = 0;

    /**
     * Acts only on odd-numbered broadcasts, since button_count counts every one. While idle, a
     * key-down with one of the five listed codes starts an inventory and announces it. While
     * scanning, any odd-numbered broadcast stops the inventory and announces the end.
     */
    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            button_count++;
            int keyCode = intent.getIntExtra("keyCode", 0);
            // Falls back to a lower-case extra name when the first is absent or 0.
            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            Log.e("key ", "keyCode = " + keyCode);
            boolean keyDown = intent.getBooleanExtra("keydown", false);
            Log.e("key ", "down = " + keyDown);

            if (buttonInventory == true) {
                if (keyDown == true && (keyCode == 131 || keyCode == 132 || keyCode == 133 || keyCode == 134 || keyCode == 135)) {
                    if (button_count % 2 != 0) {
                        buttonInventory = false;
                        Log.e("key ", "inventory.... ");
                        startInventoryScan();
                        Intent intent_inventory = new Intent("com.melbevio.keylink.action.inventory_start");
                        LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(intent_inventory);
                    }
                }
            } else {
                if (button_count % 2 != 0) {
                    buttonInventory = true;
                    Intent intent_inventory = new Intent("com.melbevio.keylink.action.inventory_end");
                    LocalBroadcastManager.getInstance(ttsContext).sendBroadcast(intent_inventory);
                    stopInventoryScan();
                }
            }
        }
    };

    @Override
    public String getInterfaceVersion() {
        return null;
    }

    @Override
    public String getRFRegulation() {
        return null;
    }

    @Override
    public void showPCWord(boolean show) {
        showPC = show;
    }

    @Override
    public String getReaderID() {
        return null;
    }

    @Override
    public String getReaderName() {
        return "Impinj R2000";
    }

    @Override
    public synchronized ArrayList<HashMap> getInventoryList() {
        // With showPC the live list itself is returned. Otherwise each map is copied and an epc
        // containing a space loses its first five characters, the four digits and the space, so
        // "ABCD E200" becomes "E200".
        if (showPC) {
            return inventoryList;
        } else {
            ArrayList<HashMap> inventory = new ArrayList<>();
            for (HashMap original : inventoryList) {
                HashMap item = new HashMap(original);
                inventory.add(item);
                if (item.get("epc").toString().contains(" ")) {
                    item.put("epc", item.get("epc").toString().substring(5));
                }
            }

            return inventory;
        }
    }

    @Override
    public void setInventoryList(ArrayList<HashMap> originalList) {
        // Replaces the list reference, and the polling tasks write into whichever list is set.
        inventoryList = originalList;
    }

    public synchronized void clearTags() {

        inventoryList.clear();
    }

    public int Connect(Application application) {
        return 0;
    }

}
