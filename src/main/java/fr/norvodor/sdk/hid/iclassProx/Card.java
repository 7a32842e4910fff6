/*
 * Holds what is known about one detected card: serial number, ATR, protocol bytes, frame protocol,
 * media and decoded card and facility numbers. Each field is set one by one through its setter,
 * with no checks and no link between fields, so a reader fills only what it learns.
 */
package fr.norvodor.sdk.hid.iclassProx;

public class Card {
    private byte[] mCardSerialNumber = null;
    private byte[] mAtr = null;
    private byte mFwi;
    private FrameProtocol mFrameProtocol;
    private byte mCid;
    private byte[] mCed;
    private byte mSak;
    private Media mMedia;
    /**
     * Stays -1 until setCardNumber is called; facilityCode has no such marker and reads 0 when
     * unset.
     */
    private int mCardNumber = -1;
    private int facilityCode;

    /**
     * Array getters return the stored reference itself, so changing the returned bytes changes
     * this card.
     */
    public byte[] getAtr() {
        return mAtr;
    }

    public int getCardNumber() {
        return mCardNumber;
    }

    public byte[] getCardSerialNumber() {
        return mCardSerialNumber;
    }

    public byte[] getCed() {
        return mCed;
    }

    public byte getCid() {
        return mCid;
    }

    public int getFacilityCode() {
        return facilityCode;
    }

    public FrameProtocol getFrameProtocol() {
        return mFrameProtocol;
    }

    public byte getFwi() {
        return mFwi;
    }

    public Media getMedia() {
        return mMedia;
    }

    public byte getSak() {
        return mSak;
    }

    public void setAtr(byte[] atr) {
        this.mAtr = atr;
    }

    public void setCardNumber(int cardNumber) {
        this.mCardNumber = cardNumber;
    }

    public void setCardSerialNumber(byte[] cardSerialNumber) {
        this.mCardSerialNumber = cardSerialNumber;
    }

    public void setCed(byte[] ced) {
        this.mCed = ced;
    }

    public void setCid(byte cid) {
        this.mCid = cid;
    }

    /**
     * Package-private, unlike the other setters, so only code in this package can set the facility
     * code.
     */
    void setFacilityCode(int facilityCode) {
        this.facilityCode = facilityCode;
    }

    public void setFrameProtocol(FrameProtocol frameProtocol) {
        this.mFrameProtocol = frameProtocol;
    }

    public void setFwi(byte fwi) {
        this.mFwi = fwi;
    }

    public void setMedia(Media media) {
        this.mMedia = media;
    }

    public void setSak(byte sak) {
        this.mSak = sak;
    }
}
