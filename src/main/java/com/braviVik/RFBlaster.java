package com.braviVik;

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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reader backend for the ATRfidReader. Most results arrive through listener callbacks and are
 * passed on as local broadcasts, not as return values.
 */
public class RFBlaster implements MelbevioUHF, ATRfidEventListener {
    private ATRfidReader mReader = null;
    private String mDeviceAddress;
    public Context appContext;
    boolean isOpen = false;
    Boolean physicalButton = false;
    Boolean accesshit  = false;
    Boolean connect = false;
    ArrayList<HashMap> inventoryList;
    Boolean getRssi;
    Boolean firstTag = false;

    String rssiTag;

    int rssiMisses;

    /**
     * connect and isOpen are set right after connectDevice is called, without waiting for the
     * device state to change.
     */
    @Override
    public int Connect(Context applicationContext) {
        appContext = applicationContext;
        inventoryList = new ArrayList<HashMap>();

        ATRfidManager.setContext(applicationContext);
        ATRfidManager.checkEnableBluetooth(applicationContext);

        mReader = ATRfidManager.getInstance();

        mReader.setAddress("02:00:00:00:00:01");

        mReader.connectDevice();
        mReader.setEventListener(this);
        ATRfidManager.openDeviceListActivity(applicationContext);
        connect = true;
        if(mReader != null){
            isOpen = true;
            return 1;
        }else{
            return 0;
        }
    }

    /**
     * Disconnects only if Connect ran; isOpen is cleared.
     */
    @Override
    public int Close() {
        if(connect) {
            mReader.disconnectDevice();
            connect = false;
            isOpen = false;
            return 1;
        }else{
            return 0;
        }
    }

    /**
     * The gain is in tenths of the unit setPower takes: setPower(30) sets gain 300, and that reads
     * back as 30. This call also turns the physical button on. Returns 0 on any exception.
     */
    @Override
    public int getPower() {
        try{
            usePhysicalButton(true);
            return mReader.getPowerGain() / 10;
        }catch (Exception ex){
            return 0;
        }
    }

    /**
     * Always returns "". The value arrives later in a get_rssi broadcast carrying "rssi_value",
     * sent from onReadedTag.
     */
    @Override
    public String getRSSIValue(String epc) {
        try {
            mReader.setReportRSSI(true);
            mReader.setContinuousMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        rssiTag = epc;
        rssiMisses = 0;

        getRssi = true;
        mReader.inventory();
        return "";
    }

    @Override
    public void setPower(int power) {
        int rfpower = power * 10;
        try {
            mReader.setPowerGain(rfpower);
        } catch (ATRfidReaderException e) {

        }
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public void startFindTag(String TagID) {

    }

    @Override
    public void endFindTag(){

    }

    @Override
    public void setIsolationMode(boolean enabled){

    }

    @Override
    public void setAudioMode(boolean enabled){

    }

    /**
     * Does nothing unless Connect ran. Clearing getRssi sends reads to inventoryList. If any
     * setting throws, the rest of that block is skipped, but the inventory still starts.
     */
    @Override
    public void startInventoryScan() {
        if(connect) {
            getRssi = false;
            //Initiate finding RFID Tags.
            //After this call, ATRfidEventListener 's onReadedTag come with ActionState.Inventory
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

            mReader.inventory();
        }
    }

    @Override
    public void stopInventoryScan() {
        if(connect) {
            //Stop finding RFID Tags.
            //After this call, ATRfidEventListener 's onReadedTag come with ActionState.None
            mReader.stop();
        }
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
        return "RF Blaster";
    }

    @Override
    public String getInterfaceVersion() {
        return null;
    }

    @Override
    public void usePhysicalButton(boolean useIt) {
        physicalButton = useIt;
        try {
            mReader.setUseKeyAction(useIt);
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showPCWord(boolean showIt)
    {

    }

    @Override
    public ArrayList<HashMap> getInventoryList() {
        return inventoryList;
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

    String readData;

    String readDataEPC;
    @Override
    public String getReaderID() {
        return null;
    }

    /**
     * When you call readMemory(), this function will be called. You can get a resultCode and received data from this function.
     * */
    @Override
    public void onAccessResult(ATRfidReader reader, ResultCode resultCode,
                               ActionState actionState, String tagEpc, String tagData, float rssi,
                               float phase) {
        if(!writeData) {
            String atrEPC = tagEpc;

            for (int loopctr = 0; loopctr < 7 && !readDataEPC.equals(atrEPC); loopctr++) {
                //loop through the epcs to compare them to the expected one
            }
            // Leading zeros are ignored on both sides, so raw and stripped EPCs both match.
            if(resultCode == ResultCode.NoError && stripLeadingZeros(readDataEPC).equals(stripLeadingZeros(atrEPC))){
                //Split the data read into 16 character chunks; the chunks are joined and sent
                String datatobesent = tagData;
                // 40 characters give ceil(2.5) = 3 chunks, joined back into all 40 characters.
                // Empty data gives 0 chunks and sends "".
                int numberToChunk = (int)Math.ceil((datatobesent.length() / 16.0));
                String finalDataSend = "";
                for(int i = 0; i < numberToChunk; i++){
                    int startPoint = i * 16;
                    int toEnd = startPoint + 16;
                    finalDataSend += datatobesent.length() > toEnd ? datatobesent.substring(startPoint, toEnd) : datatobesent.substring(startPoint);
                }
                Intent intent = new Intent("com.melbevio.keylink.action.tag_data_read");
                intent.putExtra("dataread", finalDataSend);
                LocalBroadcastManager broadcastManager= LocalBroadcastManager.getInstance(appContext);
                broadcastManager.sendBroadcast(intent);
                mReader.stop();
            }else{
                Intent intent = new Intent("com.melbevio.keylink.action.tag_data_read");
                intent.putExtra("dataread", "Data could not be read");
                LocalBroadcastManager broadcastManager= LocalBroadcastManager.getInstance(appContext);
                broadcastManager.sendBroadcast(intent);
                mReader.stop();
            }
        }else{
            mReader.stop();
        }

    }

    String writeTag;

    int write_startaddr;

    int write_length;

    String write_data;

    MemoryBank write_bank;

    Boolean writeData;

    /**
     * Writes unless the 500 ms scan saw an EPC other than the requested one; an empty scan proceeds.
     * A return of 1 means the write was issued, and its result arrives in onAccessResult.
     */
    @Override
    public int writeData(int writePtr,
                         int wordsToWrite, String dataInBytes, String dataToWrite) {
        try {
            mReader.setPowerGain(150);
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
        writeData = true;
        write_data = dataToWrite;
        write_length = wordsToWrite;
        write_startaddr = writePtr;
        writeTag = dataInBytes; //writeTag is the epc of the tag to write
        write_bank = MemoryBank.EPC;//you can set your write bank here from EPC, Password, TID, User
        //First check how many tags are in range
        inventoryList.clear();
        startInventoryScan();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mReader.stop();
        try {
            mReader.setPowerGain(150);
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
        if(inventoryList.size() > 1){
            Intent intent = new Intent("com.melbevio.keylink.action.too_many_write_tags");
            intent.putExtra("write_error", "Cannot write, too many tags in the area");
            LocalBroadcastManager broadcastManager= LocalBroadcastManager.getInstance(appContext);
            broadcastManager.sendBroadcast(intent);
            return 0;
        }
        if(inventoryList.size() == 1 && !stripLeadingZeros(writeTag).equals(inventoryList.get(0).get("epc"))){
            return 0;
        }

        if(mReader.writeMemory(write_bank, write_startaddr, write_data) != ResultCode.NoError){
            return 0;
        }

        return 1;
    }

    /**
     * Always returns null. The data arrives in a tag_data_read broadcast under "dataread", sent
     * from onAccessResult.
     */
    @Override
    public String readData(String dataInBytes, int start, int data) {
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
        // false routes the next access result to the read branch.
        writeData = false;
        readDataEPC = dataInBytes;
        MemoryBank bank = MemoryBank.EPC;
        readData = "";

        ResultCode resultCode = null;

        try {
            mReader.setOperationTime(0);
            mReader.setStoredMode(false);
            mReader.setReportMode(false);
            mReader.setContinuousMode(true);
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
        resultCode = mReader.readMemory(bank, start, data);

        // The 500 ms wait happens only when readMemory returned NoError.
        if(resultCode != ResultCode.NoError)
        {
            return null;
        }


        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * physicalButton is a Boolean that stays false until usePhysicalButton or getPower runs.
     * Broadcasts are sent only while it is true, and every state other than Inventory, Access
     * included, sends inventory_end.
     */
    @Override
    public void onActionChanged(ATRfidReader reader, ActionState actionState) {
        //This function will be called when a status of the RFID Reader changes

        /**
         * ActionState.None - RFID Reader is not running Inventory or getReadMemory
         * ActionState.Inventory - Inventory is running
         * ActionState.Access - getReadMemory(or setWriteMemory) is excuting an operation
         * */
        if (physicalButton) {
            if (actionState == ActionState.Inventory) {
                getRssi = false;
                Intent intent = new Intent("com.melbevio.keylink.action.inventory_start");
                LocalBroadcastManager broadcastManager= LocalBroadcastManager.getInstance(appContext);
                broadcastManager.sendBroadcast(intent);
            } else if (actionState != ActionState.Inventory) {
                Intent intent = new Intent("com.melbevio.keylink.action.inventory_end");
                LocalBroadcastManager broadcastManager= LocalBroadcastManager.getInstance(appContext);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onCommandComplete(ATRfidReader reader, CommandType commandType) {
    }

    @Override
    public void onDebugMessage(ATRfidReader reader, String message) {
    }

    @Override
    public void onDetactBarcode(ATRfidReader reader, BarcodeType barcodeType, String codeId, String barcode) {
    }

    @Override
    public void onLoadTag(ATRfidReader reader, String tag) {
    }

    @Override
    public void onReadedTag(ATRfidReader reader, ActionState actionState, String epc,
                            float rssi, float phase) {
        //This function will called when a RFID Tag found by Inventory

        /**
         * reader - ATRfidReader instance.
         * actionState - ActionState.Inventory
         * epc - EPC value
         * rssi - RSSI value
         * phase - Auxilary value
         * */

        if(firstTag) {
            //Here we can determine which tag to show and stop the reader
            firstTag = false;
            Intent intent = new Intent("com.melbevio.keylink.action.first_tag_read");
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
            intent.putExtra("first_tag", " " + epc);
            broadcastManager.sendBroadcast(intent);
            mReader.stop(); //stop the inventory whenever the first tag is returned
        }else {
            if (mReader != null) {
                if(!getRssi) {
                    // Leading zeros are stripped the same way as in InternalUHF, so "0000" is kept
                    // as "0".
                    epc = epc.replaceFirst("^0+(?!$)", "");
                    boolean doesExistInInventoryList = false;
                    //Keep track of the things you have read
                    for (HashMap map : inventoryList) { //Look through the SKUs you've got
                        if (map.get("epc").equals(epc)) {
                            map.put("rssi", String.valueOf(rssi));
                            //Copy over read count by incrementing it
                            map.put("readcount", String.valueOf(Integer.parseInt(map.get("readcount").toString()) + 1));
                            doesExistInInventoryList = true; //mark that you've seen this item already
                        }
                    }
                    if (!doesExistInInventoryList) {
                        HashMap otherMap = new HashMap();
                        otherMap.put("epc", epc);
                        //Make the initial readcount 1
                        otherMap.put("readcount", "1");
                        otherMap.put("rssi", String.valueOf(rssi));
                        inventoryList.add(otherMap);

                        Intent intent = new Intent("com.melbevio.keylink.action.new_tag_read");
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
                        broadcastManager.sendBroadcast(intent);
                    }
                }else{
                    //check the epc for the one we want and then return the rssi value, try it five times then give up
                    int rssiCount = rssiMisses;
                    // Each read counts once and rssiMisses keeps the count across reads. A match
                    // ends with rssiCount at 8 and skips the block below. Five other tags reach 5
                    // and report "0".
                    if(rssiCount < 5){
                        if(stripLeadingZeros(rssiTag).equals(stripLeadingZeros(epc))){
                            Intent intent = new Intent("com.melbevio.keylink.action.get_rssi");
                            intent.putExtra("rssi_value", String.valueOf(rssi));
                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
                            broadcastManager.sendBroadcast(intent);
                            mReader.stop();
                            rssiCount = 7;
                        }
                        rssiCount++;
                    }
                    rssiMisses = rssiCount;
                    if(rssiCount == 5){
                        //could not get the rssi here
                        rssiMisses = 6;
                        mReader.stop();
                        Intent intent = new Intent("com.melbevio.keylink.action.get_rssi");
                        intent.putExtra("rssi_value", "0");
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Starts a scan when the key is pressed and stops it when the key is released.
     */
    @Override
    public void onRemoteKeyStateChanged(ATRfidReader reader,
                                        RemoteKeyState keyState) {
        //This function will be called when RemoteKeyState of RFID Reader changes

        /**
         * RemoteKeyState.Down - user pushed a physical button on the RFID Reader.
         * RemoteKeyState.Up - user released a physical button on the RFID Reader.
         * */

        if (keyState == RemoteKeyState.KeyDown) {
            startInventoryScan();
        } else if (keyState == RemoteKeyState.KeyUp) {
            stopInventoryScan();
        }
    }

    @Override
    public void onStateChanged(ATRfidReader reader, ConnectionState connectionState) {
    }

    public void clearTags(){
        inventoryList.clear();
    }

    private static String stripLeadingZeros(String epc) {
        return epc.replaceFirst("^0+(?!$)", "");
    }

}
