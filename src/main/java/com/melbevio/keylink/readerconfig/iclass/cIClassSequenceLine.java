/*
 * Holds one comma-separated sequence line (name, hex command, and optional validation method and
 * expected response) with byte forms decoded up front, and checks a stored reply against it. Only
 * the first two fields are required: "RESET,0A0B" gets "hexstr_contains" and the built-in expected
 * response. Any split or hex-conversion failure leaves bIsValid false and later fields unset.
 */
package com.melbevio.keylink.readerconfig.iclass;

import cn.pda.serialport.Tools;

import com.melbevio.keylink.utils.helpers.cConversion;

public class cIClassSequenceLine {

    private boolean bIsValid;
    private String sCommandName;
    private String sCommandHex;
    private byte[] baCommandHex;
    private String sValidationMethod;
    private String sExpectedResponse;
    private byte[] baExpectedResponse;
    private byte[] baHexResponse;

    public cIClassSequenceLine(String sLineItems) {
        try {
            String sCmdVars[] = sLineItems.split(",");
            sCommandName = sCmdVars[0];
            sCommandHex = sCmdVars[1];
            baCommandHex = cConversion.hexStringToByteArray(sCommandHex);

            if (sCmdVars.length > 2)
                sValidationMethod =  sCmdVars[2];
            else
                sValidationMethod =  "hexstr_contains";
            if (sCmdVars.length > 3)
                sExpectedResponse = sCmdVars[3];
            else
                sExpectedResponse = "0A4400000000BD";
            baExpectedResponse = cConversion.hexStringToByteArray(sExpectedResponse);
            bIsValid = true;

        } catch (Exception ex) {
            bIsValid = false;
        }
    }

    /**
     * Copies the array, so later changes to the caller's buffer do not affect validation.
     */
    public void setBaResponse(byte[] baHexResp) {
        baHexResponse = new byte[baHexResp.length];
        System.arraycopy(baHexResp, 0, baHexResponse, 0, baHexResp.length);
    }

    /**
     * Needs setBaResponse to have been called first. The reply is turned into hex text and
     * searched for sExpectedResponse; an unknown method name gives false.
     */
    public boolean isValidResponse() {
        boolean bTrueFalse = false;
        String sRecvString = Tools.Bytes2HexString(baHexResponse, baHexResponse.length);
        if (sValidationMethod.equals("hexstr_contains")) {
            bTrueFalse = sRecvString.contains(sExpectedResponse);
        } else {
            if (sValidationMethod.equals("hexstr_at_04")) {
                bTrueFalse = sRecvString.contains(sExpectedResponse);
            }
        }
        return bTrueFalse;
    }

    public byte[] getBaCommandHex() {
        return baCommandHex;
    }

    public byte[] getBaExpectedResponse() {
        return baExpectedResponse;
    }

    public String getsCommandHex() {
        return sCommandHex;
    }

    public String getsCommandName() {
        return sCommandName;
    }

    public String getsExpectedResponse() {
        return sExpectedResponse;
    }

    public String getsValidationMethod() {
        return sValidationMethod;
    }
}
