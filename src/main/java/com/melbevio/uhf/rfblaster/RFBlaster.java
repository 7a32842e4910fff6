package com.melbevio.uhf.rfblaster;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obsanor.lib.ATRfidManager;
import com.obsanor.lib.ATRfidReader;
import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.rfid.event.ATRfidEventListener;
import com.obsanor.lib.rfid.exception.ATRfidReaderException;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.BuzzerState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.MemoryBank;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;
import com.melbevio.keylink.utils.helpers.ProcessOutputHelper;
import com.melbevio.uhf.UhfReaderInterface;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drives an RFID reader through ATRfidReader and turns its asynchronous callbacks into local
 * broadcasts. connect must run first, because it stores the context, creates the inventory list,
 * obtains the reader and registers this object as the event listener. Scan, RSSI, first-tag, read
 * and write requests set mode fields (firstTag, getRssi, rssiTag, rssiMisses, writeData,
 * readDataEPC) and then start a reader action. onReadedTag and onAccessResult check those fields
 * to decide whether a reported tag updates the inventory list, answers an RSSI lookup, or finishes
 * a read or write. Results of first-tag searches, RSSI lookups and reads reach callers as
 * broadcasts, not as return values.
 */
public class RFBlaster implements UhfReaderInterface, ATRfidEventListener {
    /**
     * Reader singleton from ATRfidManager, obtained in connect; every other method uses it, so
     * connect has to run first.
     */
    private ATRfidReader mReader = null;
    private String mDeviceAddress;
    public Context appContext;
    boolean isOpen = false;
    /**
     * Set by usePhysicalButton; when true, onActionChanged broadcasts inventory start and end
     * events.
     */
    Boolean physicalButton = false;
    Boolean connect = false;
    /**
     * Armed by findFirstTag; the next reported tag is broadcast and clears it, before any
     * inventory or RSSI handling.
     */
    Boolean firstTag = false;
    /**
     * Chooses how onReadedTag treats tags: false records them in inventoryList, true checks them
     * against rssiTag.
     */
    Boolean getRssi;
    String rssiTag;
    /**
     * Count of other tags seen during an RSSI lookup; 5 ends the lookup, and 6 or 7 mark it
     * finished so later reads are ignored.
     */
    int rssiMisses;
    /**
     * Tells onAccessResult whether an access result belongs to a write (just stop) or to a read of
     * readDataEPC.
     */
    Boolean writeData;
    MemoryBank write_bank;
    String write_data;
    int write_length, write_startaddr;
    String writeTag;
    String readData, readDataEPC;
    /**
     * Live list of tags, one map per EPC with string values under "epc", "readcount" and "rssi";
     * getInventoryList returns this same object, so clearTags and writeData empty what callers
     * hold.
     */
    ArrayList<HashMap> inventoryList;

    @Override
    public int connect(Context appcontext) {
        // The context is kept for the local broadcasts sent from the callbacks, and the list is
        // created only here.
        appContext = appcontext;
        inventoryList = new ArrayList<HashMap>();
        ATRfidManager.setContext(appcontext);
        ATRfidManager.checkEnableBluetooth(appcontext);
        mReader = ATRfidManager.getInstance();

        mReader.setAddress("00:04:3E:47:87:32");


        mReader.connectDevice();
        // Registering this object routes reader events to onReadedTag, onAccessResult and the
        // other callbacks below.
        mReader.setEventListener(this);

        ATRfidManager.openDeviceListActivity(appContext);

        connect = true;
        if (mReader == null)
            return 0;

        isOpen = true;
        return 1;
    }

    @Override
    public int disconnect() {
        // Returns 1 and clears both flags only when connect had set them; otherwise it returns 0
        // and leaves the reader alone.
        if (connect == true) {
            mReader.disconnectDevice();
            connect = false;
            isOpen = false;
            return 1;
        } else
            return 0;
    }

    @Override
    public boolean isOpen() {

        return isOpen;
    }


    @Override
    public int getPower() {
        // Gain is ten times the power used here: a gain of 300 reads back as 30, and 150 as 15;
        // this getter also turns on key-driven scanning through usePhysicalButton(true).
        try {
            usePhysicalButton(true);
            return mReader.getPowerGain() / 10;
        } catch (Exception ex) {
        }
        return 0;
    }

    @Override
    public void setPower(int power) {
        // setPower(30) sends a gain of 300; errors from the reader are swallowed, so the call
        // reports nothing.
        int powervalue = power * 10;
        try {
            mReader.setPowerGain(powervalue);
        } catch (Exception ex) {
        }
    }

    @Override
    public void showPCWord(boolean state) {
    }

    @Override
    public void usePhysicalButton(boolean state) {
        physicalButton = state;
        try {
            mReader.setUseKeyAction(state);
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startInventoryScan() {
        // Does nothing before connect; afterwards it switches to inventory mode (getRssi false),
        // turns on RSSI reporting, mutes the buzzer and runs in continuous mode at power 30 (gain
        // 300).
        if (connect) {
            getRssi = false;
            try {
                mReader.setReportRSSI(true);
            } catch (ATRfidReaderException e) {
                e.printStackTrace();
            }
            try {
                mReader.setBuzzer(BuzzerState.Off);
            } catch (ATRfidReaderException e) {
                e.printStackTrace();
            }
            try {
                mReader.setStoredMode(false);
                mReader.setReportMode(false);
                mReader.setContinuousMode(true);
                mReader.setOperationTime(0);
                setPower(30);
            } catch (ATRfidReaderException e) {
            }
            // Tags then arrive through onReadedTag until stop is called.
            mReader.inventory();
        }
    }

    @Override
    public void stopInventoryScan() {
        if (connect)
            mReader.stop();
    }

    @Override
    public void setIsolationMode(boolean state) {
    }

    @Override
    public String findFirstTag() {
        // The next tag seen by onReadedTag is broadcast as first_tag and stops the scan; the
        // returned "0" is not the tag.
        firstTag = true;
        try {
            mReader.setStoredMode(false);
            mReader.setReportMode(false);
            mReader.setContinuousMode(true);
            mReader.setOperationTime(0);

        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }


        // startInventoryScan sets the same modes again and only starts reading when connected.
        startInventoryScan();
        return "0";
    }

    @Override
    public void startFindTag(String data) {
    }

    @Override
    public void endFindTag() {
    }

    @Override
    public String getInterfaceVersion() {
        return null;
    }

    @Override
    public int writeData(int addr, int size, String epcTag, String data) {
        // Works in three steps: set a lower gain, run a 500 ms inventory into a cleared
        // inventoryList to see which tags answer, then write only when no tag other than epcTag
        // answered.
        try {
            mReader.setPowerGain(150);
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
        // writeData true makes onAccessResult stop the reader after this write's access result
        // instead of treating it as a read.
        writeData = true;
        write_data = data;
        write_length = size;
        write_startaddr = addr;
        writeTag = epcTag;
        write_bank = MemoryBank.EPC;
        // Clearing first means only tags seen during this scan count; this also empties the list
        // callers got from getInventoryList.
        inventoryList.clear();
        startInventoryScan();
        try {
            // The 500 ms wait is the whole window for counting tags; onReadedTag fills the list
            // meanwhile.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mReader.stop();
        // The scan above raised the gain, so the lower write gain is set again.
        try {
            mReader.setPowerGain(150);
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }

        // Two or more tags broadcast an error and return 0; with zero or one tag the write is sent
        // and 1 returned when the reader accepts it.
        if (inventoryList.size() > 1) {
            Intent intent = new Intent("com.melbevio.keylink.action.too_many_write_tags");
            intent.putExtra("write_error", "Cannot write, too many tags in the area");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            return 0;
        } else if (inventoryList.size() == 1 && !ProcessOutputHelper.TrimLeadingZeros(epcTag).equals(inventoryList.get(0).get("epc")))
            return 0;
        else if (mReader.writeMemory(write_bank, write_startaddr, write_data) != ResultCode.NoError)
            return 0;
        return 1;
    }

    @Override
    public String readData(String epcTag, int addr, int size) {
        // readMemory only starts the access; onAccessResult broadcasts the data, or an error text,
        // as tag_data_read once a tag answers.
        try {
            mReader.setPowerGain(300);
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
        try {
            mReader.setPowerGain(150);
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
        // writeData false and readDataEPC tell onAccessResult to handle the next access result as
        // this read.
        writeData = false;
        readDataEPC = epcTag;
        MemoryBank target_bank = MemoryBank.EPC;
        readData = "";
        int startaddr = addr;
        int length = size;
        try {
            mReader.setOperationTime(0);
            mReader.setStoredMode(false);
            mReader.setReportMode(false);
            mReader.setContinuousMode(true);
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
        ResultCode code = mReader.readMemory(target_bank, startaddr, length);
        // A failing start returns at once; otherwise the method waits 500 ms so the callback can
        // arrive.
        if (code != ResultCode.NoError) {
            return null;
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getRSSIValue(String epcValue) {
        // Starts a lookup answered asynchronously: onReadedTag broadcasts get_rssi with the tag's
        // RSSI, or "0" after five other tags, and the returned "" carries no value.
        try {
            mReader.setReportRSSI(true);
            mReader.setContinuousMode(true);
        } catch (Exception ex) {
        }
        rssiTag = epcValue;
        // Resetting the count to 0 reopens a lookup that an earlier match (7) or timeout (6) had
        // closed.
        rssiMisses = 0;
        getRssi = true;
        mReader.inventory();
        return "";
    }

    @Override
    public String getReadCount(String epcValue) {

        return null;
    }

    @Override
    public String getInstantRssi(String epcValue) {
        return null;
    }

    @Override
    public void lockMemory() {
    }

    @Override
    public void killTag(String pass) {
    }

    @Override
    public int removeTag(String epcTag) {
        return 0;
    }

    public void clearTags() {
        inventoryList.clear();
    }

    @Override
    public int setPassword(String password) {
        return 0;
    }

    @Override
    public void setAudioMode(boolean state) {
    }

    @Override
    public void setRFRegulation() {
    }

    @Override
    public String getRFRegulation() {
        return null;
    }

    @Override
    public String getReaderID() {
        return null;
    }

    @Override
    public String getReaderName() {
        return "RF Blaster";
    }

    @Override
    public ArrayList<HashMap> getInventoryList() {
        return inventoryList;
    }

    @Override
    public void setInventoryList(ArrayList<HashMap> list) {
    }

    public void onStateChanged(ATRfidReader atRfidReader, ConnectionState connectionState) {

    }

    public void onActionChanged(ATRfidReader atRfidReader, ActionState actionState) {
        // Only key-driven sessions (physicalButton true) are announced; the start of one also
        // switches onReadedTag back to inventory mode so key scans fill the list, and any other
        // action state is announced as the end.
        if (actionState == ActionState.Inventory)
            if (physicalButton) {
                getRssi = false;
                Intent intent = new Intent("com.melbevio.keylink.action.inventory_start");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        if (actionState != ActionState.Inventory)
            if (physicalButton) {
                Intent intent = new Intent("com.melbevio.keylink.action.inventory_end");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
    }

    public void onCommandComplete(ATRfidReader atRfidReader, CommandType commandType) {
    }

    /**
     * Handles each reported tag in one of three modes, checked in order: a pending first-tag
     * search, inventory (getRssi false) or RSSI lookup.
     */
    public void onReadedTag(ATRfidReader atRfidReader, ActionState actionState, String epc, float rssi, float phase) {
        if (firstTag) {
            firstTag = false;
            Intent intent = new Intent("com.melbevio.keylink.action.first_tag_read");
            // The EPC is sent with a space in front of it, and the scan stops after this first
            // tag.
            intent.putExtra("first_tag", " " + epc);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            mReader.stop();
        } else if (mReader == null) {
        } else {
            int readCount = 1;
            if (getRssi == false) {
                Boolean epcfound = false;
                // Strips leading zeros but keeps one digit: "0012AB" becomes "12AB" and "0000"
                // becomes "0".
                epc = epc.replaceFirst("^0+(?!$)", "");
                if (!inventoryList.isEmpty()) {
                    // The loop does not stop at a match, so every entry with this EPC gets the new
                    // RSSI and a count one higher: readcount "3" becomes "4".
                    for (HashMap map : inventoryList) {
                        if (map.get("epc").equals(epc)) {
                            map.put("rssi", String.valueOf(rssi));
                            //increase read count
                            int toInt = Integer.parseInt(map.get("readcount").toString());
                            map.put("readcount", String.valueOf(++toInt));
                            epcfound = true;
                        }
                    }
                }
                // A new EPC starts at readcount "1"; only new tags trigger new_tag_read, while
                // repeat reads just update their map.
                if (epcfound == false) {
                    HashMap map = new HashMap();
                    map.put("epc", epc);
                    map.put("readcount", String.valueOf(readCount));
                    map.put("rssi", String.valueOf(rssi));
                    inventoryList.add(map);
                    Intent intent = new Intent("com.melbevio.keylink.action.new_tag_read");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                }
            } else {
                // value counts the reads of other tags and ends at 5 when the requested tag was
                // not matched within five reads
                int value = rssiMisses;
                if (value < 5) {
                    // The EPC matches either as reported or after TrimLeadingZeros.
                    if (rssiTag.equals(epc) || rssiTag.equals(ProcessOutputHelper.TrimLeadingZeros(epc))) {
                        // 7 lies above both checks, so later reads in this lookup are skipped
                        // until getRSSIValue resets the count.
                        value = 7;
                        Intent intent = new Intent("com.melbevio.keylink.action.get_rssi");
                        intent.putExtra("rssi_value", String.valueOf(rssi));
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                        mReader.stop();
                    } else
                        value++;
                }
                rssiMisses = value;
                // Five reads of other tags end the lookup with an RSSI of "0".
                if (value == 5) {
                    // Moving to 6 keeps the "0" answer from being sent again: four other tags give
                    // counts 1 to 4, the fifth gives 5 and this branch, and a sixth read finds 6
                    // and does nothing.
                    rssiMisses = 6;
                    mReader.stop();
                    Intent intent = new Intent("com.melbevio.keylink.action.get_rssi");
                    intent.putExtra("rssi_value", "0");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                }
            }
        }
    }

    public void onAccessResult(ATRfidReader atRfidReader, ResultCode resultCode, ActionState actionState, String epc, String data, float rssi, float phase) {
        // Answers the access started by readData or writeData, told apart by the writeData field.
        if (writeData == false) {
            int j = 0;
            while (j < 7) {
                if (readDataEPC.equals(epc) == true)
                    j = 7;
                j++;
            }
            // If another tag answered or the access failed, "Data could not be read" is sent instead.
            if (resultCode == ResultCode.NoError && ProcessOutputHelper.TrimLeadingZeros(readDataEPC).equals(ProcessOutputHelper.TrimLeadingZeros(epc))) {
                String readData = data;
                int length = readData.length();
                // 40 characters give ceil(40/16) = 3 blocks, joined back into all 40 characters.
                // Empty data sends "".
                int lengthsub = (int) Math.ceil(length / 16.0);
                String hexstring = "";
                // joins the 16-character blocks of the data
                for (int i = 0; i < lengthsub; i++) {
                    int sum = readData.length();
                    int sublength = 16 * i;
                    int sublength2 = sublength + 16;
                    // A block that would run past the end takes the rest: with 40 characters, i =
                    // 2 takes characters 32 to 39.
                    if (sum > sublength2)
                        hexstring += readData.substring(sublength, sublength2);
                    else
                        hexstring += readData.substring(sublength);
                }
                Intent intent = new Intent("com.melbevio.keylink.action.tag_data_read");
                intent.putExtra("dataread", hexstring);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                // Stopping here ends the reader action; the failure branch below stops it too.
                mReader.stop();
            } else {
                Intent intent = new Intent("com.melbevio.keylink.action.tag_data_read");
                intent.putExtra("dataread", "Data could not be read");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                mReader.stop();
            }
        } else {
            //Stop write
            mReader.stop();
        }
    }

    public void onDetactBarcode(ATRfidReader atRfidReader, BarcodeType barcodeType, String s, String data) {

    }

    public void onDebugMessage(ATRfidReader atRfidReader, String message) {

    }

    public void onRemoteKeyStateChanged(ATRfidReader atRfidReader, RemoteKeyState keyState) {

        // A key press starts a scan and a release stops it; both do nothing when not connected.
        if (keyState == RemoteKeyState.KeyDown)
            startInventoryScan();
        else if (keyState == RemoteKeyState.KeyUp)
            stopInventoryScan();
    }

    public void onLoadTag(ATRfidReader atRfidReader, String s) {

    }

}
