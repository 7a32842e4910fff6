/*
 * Holds a status code and block text from a FeliCa unencrypted read. The static instances mark
 * failure kinds with negative codes.
 */
package com.syrevio.bean.felica;

public class FeliCaWithoutEncryptInfo {
    /**
     * These shared instances are public and non-final.
     */
    public static FeliCaWithoutEncryptInfo NO_DATA = new FeliCaWithoutEncryptInfo(-18003);
    public static FeliCaWithoutEncryptInfo ILLEGAL_DATA = new FeliCaWithoutEncryptInfo(-18001);
    public static FeliCaWithoutEncryptInfo HEAD_NOT_MATCH = new FeliCaWithoutEncryptInfo(-18002);
    public static FeliCaWithoutEncryptInfo LEN_NOT_MATCH = new FeliCaWithoutEncryptInfo(-18004);
    public int status;
    public String blockInfo;

    public FeliCaWithoutEncryptInfo() {
    }

    public FeliCaWithoutEncryptInfo(int status) {
        this.status = status;
    }

    public FeliCaWithoutEncryptInfo(int status, String blockInfo) {
        this.status = status;
        this.blockInfo = blockInfo;
    }

    /**
     * Overwrites both fields from the argument and returns this, so calls can be chained.
     */
    public FeliCaWithoutEncryptInfo copy(FeliCaWithoutEncryptInfo feliCaWithoutEncryptInfo) {
        this.status = feliCaWithoutEncryptInfo.status;
        this.blockInfo = feliCaWithoutEncryptInfo.blockInfo;
        return this;
    }

}
