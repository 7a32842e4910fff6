package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

/* Provides types of proxcard tag data
 *
 */
public class PritanexProxcardDataType implements Parcelable {
    /** The UID bytes
         
     */
    public byte [] uid;
    /** The type of proxcard expected to be one of the 
     * value listed in {@link PritanexProxcard.TYPE}.
     */
    public int type;
    
    /** Any data from the proxcard that was stored outside of the UID
     * 
     */
    public byte [] extraData;

    /** @hide */
    @Override
    public int describeContents() {
        return 0;
    }

    /** @hide */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written as uid length, uid bytes, type, extra length, extra bytes. The Parcel
        // constructor reads the same order, so change both together. A null uid or extraData
        // throws NullPointerException here.
        out.writeInt(uid.length);
        out.writeByteArray(uid);
        out.writeInt(type);
        out.writeInt(extraData.length);
        out.writeByteArray(extraData);
    }

    
    /** @hide */
    public static Parcelable.Creator<PritanexProxcardDataType> CREATOR = new Parcelable.Creator<PritanexProxcardDataType>() {
        @Override
        public PritanexProxcardDataType[] newArray(int size) {
            return new PritanexProxcardDataType[size];
        }

        @Override
        public PritanexProxcardDataType createFromParcel(Parcel in) {
            return new PritanexProxcardDataType(in);
        }
    };

    /** This constructor pairs with the Parcalable interface writeToParcel
     * 
     * @param parcel Is obtained from tags writeToParcel method.
     */
    public PritanexProxcardDataType(Parcel parcel)
    {
        // initialize fields first
    	uid=new byte[0];
    	// -1 matches PritanexProxcard.TYPE.UNKNOWN. These defaults are overwritten by the reads
    	// below.
    	type=-1;
    	extraData=new byte[0];

        // fill in data
        uid= new byte[parcel.readInt()];
        // The array is sized from the length prefix written by writeToParcel, so it matches the
        // length that writeByteArray stored.
        parcel.readByteArray(uid);
        type=parcel.readInt();
        extraData= new byte[parcel.readInt()];
        parcel.readByteArray(extraData);
    }

    /** A simple contructor for the data
     */
    public PritanexProxcardDataType(byte[] uid, int type)
    {
    	// extraData is never null from this constructor. The uid array is kept as given, not
    	// copied.
    	extraData=new byte[0];
    	this.uid=uid;
    	this.type=type;
    }

    /** Creates empty data of unknown type.
     * 
     */
    public PritanexProxcardDataType()
    {
        // initialize fields first
    	uid=new byte[0];
    	// A type of -1 makes getTypeString return "UNKNOWN".
    	type=-1;
    	extraData=new byte[0];
    }
    
    
    /** Get the extra data, if available.
     * Additional data from the proxcard, outside of the UID. Each type
     * may have different formats.
     */
    public byte[] getExtraData() {
        return extraData;
    }


    /** Get the integer value of the proxcard scanned.
     * Check {@link PritanexProxcard.TYPE} for all the known types.
     */
    public int getType() { return type;}
    /** Get the value of the type as a human readable String.
     */
    public String getTypeString() { return PritanexProxcard.TYPE.getString(type);}

    /** Get the UID of the proxcard
     * Each type may have a different length. The UID is the raw tag UID
     *
     */
    public byte[] getUID() { return uid;}
    
    /** Set the extra data in the proxcard.
     */
    public void setExtraData(byte[] extra) {
        this.extraData = extra;
    }

    /** Set the integer proxcard type.
     * The  value listed in {@link PritanexProxcard.TYPE} should be used.
     */
    public void setType(int type) { this.type=type;}

    /** Set the UID.
     * The UID should be the whole proxcard UID
     */
    public void setUID(byte[] uid) { this.uid=uid;}

    
}
