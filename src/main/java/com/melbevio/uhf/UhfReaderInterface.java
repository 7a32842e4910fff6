/*
 * Declares what a UHF tag reader backend offers: connecting, inventory scanning, finding tags,
 * killing and locking tags, power and RSSI queries, and reading or writing tag memory banks.
 */
package com.melbevio.uhf;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public interface UhfReaderInterface {

    public int connect(Context ctx);

    public int disconnect();
    public boolean isOpen();

    public void startInventoryScan();

    public void stopInventoryScan();

    /**
     * Inventory rows use the same ArrayList of HashMap type that ListViewAdapter displays.
     */
    public ArrayList<HashMap> getInventoryList();

    public void setInventoryList(ArrayList<HashMap> list);

    public String getReaderName();

    public void setRFRegulation();

    public String getRFRegulation();

    public void setAudioMode(boolean isChecked);

    public void usePhysicalButton(boolean isChecked);

    public void killTag(String password);

    public void lockMemory();

    public void setIsolationMode(boolean isChecked);

    public void startFindTag(String strsMask);

    public String findFirstTag();

    public void endFindTag();

    public int getPower();

    public void setPower(int value);

    public String getInstantRssi(String cSelectedEpc);

    public String getInterfaceVersion();
    public String getReaderID();

    public String getRSSIValue(String epc);

    public void showPCWord(boolean isChecked);
    public String getReadCount(String epc);

    public int removeTag(String cSelectedEpc);

    /**
     * Memory is addressed by bank and address, for a tag chosen by its EPC string.
     */
    public String readData(String epc, int iBank, int iAddress);

    public int setPassword(String newPwd);

    public int writeData(int iBank, int iAddress, String epc, String data);
}
