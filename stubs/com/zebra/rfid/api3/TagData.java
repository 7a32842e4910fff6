/* Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): one tag seen by an inventory, with its access result. */
package com.zebra.rfid.api3;

public class TagData {
    private final String tagID;
    private final ACCESS_OPERATION_CODE opCode;
    private final ACCESS_OPERATION_STATUS opStatus;
    private final String memoryBankData;

    TagData(String tagID, ACCESS_OPERATION_CODE opCode, ACCESS_OPERATION_STATUS opStatus, String memoryBankData) {
        this.tagID = tagID;
        this.opCode = opCode;
        this.opStatus = opStatus;
        this.memoryBankData = memoryBankData;
    }

    public String getTagID() {
        return tagID;
    }

    public ACCESS_OPERATION_CODE getOpCode() {
        return opCode;
    }

    public ACCESS_OPERATION_STATUS getOpStatus() {
        return opStatus;
    }

    public String getMemoryBankData() {
        return memoryBankData;
    }
}
