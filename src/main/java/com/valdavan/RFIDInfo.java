/*
 * Holds the result of one card read: a status byte, a type label, the card number and optional CSN
 * and PAC strings. Factory methods build success results tagged with one of the type constants.
 * NO_CARD, REPEAT_CARD and BUSY_CARD carry failure statuses with an empty type and null number.
 * ReaderManager copies each field of a reader's result into the caller's object through the
 * setters.
 */
package com.valdavan;

public class RFIDInfo
{
    /**
     * Every factory method below uses this status.
     */
    public static final byte SUCCESS_STATUS    = 0;
    /**
     * 重复刷卡错误码
     */
    public static final byte REPEAT_STATUS    = 1;
    /**
     * 读卡器繁忙错误码
     */
    public static final byte BUSY_STATUS       = 2;
    /**
     * 无法识别出有效的卡（多种错误均返回该错误码，包括读卡器故障等）
     */
    public static final byte CARD_NOT_EXIST  = (byte) 0x83;


    //-----------------------处理后的错误码放置到此处---------------------//

    /**
     * 识别出无效卡
     */
    public static RFIDInfo NO_CARD     = new RFIDInfo(CARD_NOT_EXIST, "", null);
    /**
     * These three are static, not final, and have public setters, so changing one of them changes
     * it for every holder of the reference.
     */
    public static RFIDInfo REPEAT_CARD = new RFIDInfo(REPEAT_STATUS , "", null);
    public static RFIDInfo BUSY_CARD   = new RFIDInfo(BUSY_STATUS  , "", null);

    /**
     * rfid Type ic
     */
    public static final String RFID_TYPE_IC   = "IC";
    /**
     * rfid Type id
     */
    public static final String RFID_TYPE_ID     = "ID";
    /**
     * rfid Type S50 S70
     */
    public static final String RFID_TYPE_S50_OR_S70 = "S50/S70";

    /**
     * rfid Type universal
     */
    public static final String RFID_TYPE_UNIVERSAL = "Card";


    /**
     * rfid Type DesFire
     */
    public static final String RFID_TYPE_DESFIRE = "DESFire";

    /**
     * rfid unknow
     */
    public static final String RFID_TYPE_UNKNOWN = "unknown";


    /**
     * Builds a success result with the IC type and the given number, leaving CSN and PAC null.
     */
    public static RFIDInfo ICCardInfo(String rfid)
    {
        return new RFIDInfo(SUCCESS_STATUS, RFID_TYPE_IC, rfid);
    }


    public static RFIDInfo IDCardInfo(String rfid)
    {
        return new RFIDInfo(SUCCESS_STATUS, RFID_TYPE_ID, rfid);
    }


    public static RFIDInfo unknownCardInfo(String rfid)
    {
        return new RFIDInfo(SUCCESS_STATUS, RFID_TYPE_UNKNOWN, rfid);
    }


    public static RFIDInfo S50orS70CardInfo(String rfid)
    {
        return new RFIDInfo(SUCCESS_STATUS, RFID_TYPE_S50_OR_S70, rfid);
    }


    public static RFIDInfo DESFireCardInfo(String rfid)
    {
        return new RFIDInfo(SUCCESS_STATUS, RFID_TYPE_DESFIRE, rfid);
    }


    public static RFIDInfo UniversalCardInfo(String rfid)
    {
        return new RFIDInfo(SUCCESS_STATUS, RFID_TYPE_UNIVERSAL, rfid);
    }



    /**
     * 刷卡类型
     */
    private String type;
    /**
     * 卡号
     */
    private String rfid;
    private byte   status;

    private String CSN = null;   // ic id
    private String PAC = null;   // 仅读HID iCLASS卡时有效
    /**
     * Leaves CSN and PAC null. The no-argument constructor leaves every string null and status 0,
     * the same value as SUCCESS_STATUS.
     */
    public RFIDInfo(byte status ,String type,String rfid)
    {
        this.type = type;
        this.rfid = rfid;
        this.status = status;
    }

    public RFIDInfo(byte status, String type, String rfid, String csn)
    {
        this.type = type;
        this.rfid = rfid;
        CSN = csn;
        this.status = status;
    }

    public RFIDInfo()
    {
    }

    /**
     * 获取卡号，为空时返回null
     * @return
     */
    public String getRfid() {
        // An empty number is turned into null here, so setRfid("") followed by getRfid() yields
        // null.
        if (rfid != null && !rfid.isEmpty())
        {
            return rfid;
        }
        return null;
    }

    /**
     * 获取卡片CSN
     */
    @SuppressWarnings("unused")
    public String getCSN() {
        return CSN;
    }

    /**
     * 仅当获取的卡片为HID iCLASS时，获取 iCLASS PAC
     */
    public String getPAC()
    {
        return PAC;
    }

    public byte getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public void setCSN(String CSN) {
        this.CSN = CSN;
    }

    public void setPAC(String PAC) {
        this.PAC = PAC;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }


    public void setStatus(byte status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

}
