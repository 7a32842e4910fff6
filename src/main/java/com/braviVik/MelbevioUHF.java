/*
 * Defines the operations the reader classes implement, which callers use without knowing which
 * hardware is behind them. The implementations here return 1 for success and 0 for failure from
 * Connect and Close.
 */
package com.braviVik;

import android.content.Context;

import com.uhf.scanlable.UHfData;

import java.util.ArrayList;
import java.util.HashMap;

public interface MelbevioUHF {
    /**
     * An interface field is implicitly public static final, so every implementation shares this
     * one instance.
     */
    UHfData.UHfGetData getData = new UHfData.UHfGetData();
    int Connect(Context applicationContext);
    int Close();
    int getPower();
    String getRSSIValue(String epc);
    void setPower(int power);
    boolean isOpen();
    void startFindTag(String TagID);
    void endFindTag();
    void setIsolationMode(boolean enabled);
    void setAudioMode(boolean enabled);
    void startInventoryScan();
    void stopInventoryScan();
    String getInstantRssi(String epc);
    void setRFRegulation();
    String getRFRegulation();
    String getReaderName();
    String getInterfaceVersion();
    void usePhysicalButton(boolean useIt);
    void showPCWord(boolean showIt);

    ArrayList<HashMap> getInventoryList();
    void setInventoryList(ArrayList<HashMap> list);
    String getReadCount(String epc);
    int removeTag(String EPC);
    void killTag(String epc);
    int setPassword(String password);
    void lockMemory();
    String getReaderID();
    String findFirstTag();
    /**
     * dataInBytes is the target tag's EPC in hex, and dataToWrite is hex data.
     */
    int writeData(int writePtr,
                  int wordsToWrite, String dataInBytes, String dataToWrite);
    String readData(String dataInBytes, int startAddr, int data);


}
