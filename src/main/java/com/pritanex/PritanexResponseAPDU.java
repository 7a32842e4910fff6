package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;
import java.io.ByteArrayOutputStream;

/** Parcalable object that represents a response APDU: the data returned
 *  by the card and the two status word bytes.
 * 
 *  The method getAPDUStatus shows possible interpretations for the 
 *  APDU response status word bytes.
 */
public final class PritanexResponseAPDU implements Parcelable {
    
    /** @hide */
    @Override
    public int describeContents() {
        return 0;
    }

    /** @hide */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createByteArray in the Parcel constructor reads the length that writeByteArray stores.
        // The order data, SW1, SW2 must match that constructor.
        out.writeByteArray(this.data);
        out.writeInt(this.SW1);
        out.writeInt(this.SW2);
    }

     /** @hide */
     public static final Parcelable.Creator<PritanexResponseAPDU> CREATOR = new Parcelable.Creator<PritanexResponseAPDU>() {
        @Override
        public PritanexResponseAPDU[] newArray(int size) {
            return new PritanexResponseAPDU[size];
        }

        @Override
        public PritanexResponseAPDU createFromParcel(Parcel in) {
            return new PritanexResponseAPDU(in);
        }
    };
    
    /** The data returned in the response, if any. Array of bytes. */
    private final byte[] data;
    /** The first status word byte*/
    private final int SW1;
    /** The second status word byte*/
    private final int SW2;
    
    /**
     * Used only by CREATOR. The status words are taken as written, already masked when they came
     * from the public constructors.
     */
    private PritanexResponseAPDU(Parcel parcel)
    {
        data = parcel.createByteArray();
        SW1 = parcel.readInt();
        SW2 = parcel.readInt();
    }
    
    /** Create an empty PritanexResponseAPDU with both status words 0
     * 
     */
    PritanexResponseAPDU(){
        data = new byte[0];
        SW1 = 0;
        SW2 = 0;
      }
    
    /** Create information as a PritanexResponseAPDU object
     * from a response with it's information separated out into different elements
     * @param data the data returned in the response if any
     * @param dataSW1 the first status word byte
     * @param dataSW2 the second status word byte
     */
    public PritanexResponseAPDU(byte[] data, int dataSW1, int dataSW2) {
        this.data = data;
        // Masking keeps each status word in 0..255. A sign-extended byte 0x90 passed as -112
        // becomes 144 (0x90), so the switch and isSuccessful compare correctly. The data array is
        // kept without copying.
        SW1 = dataSW1 & 0xFF;
        SW2 = dataSW2 & 0xFF;
    }
    
/** Create from a byte array, differentiating between
 * the data bytes and the 2 status word bytes
 * 
 * @param stream Array of bytes to be parsed
 */
 public PritanexResponseAPDU(byte[] stream) {
        // Two bytes are the minimum because the status words are always the last two. A null
        // stream throws NullPointerException on the length check.
        if (stream.length < 2) {
            throw new IllegalArgumentException("stream must be >= 2 bytes long");
        }
       // For {0x01, 0x02, 0x90, 0x00}, data is {0x01, 0x02}, SW1 is 0x90 and SW2 is 0x00. A stream
       // of exactly two bytes gives empty data.
       data = new byte[stream.length - 2];
       System.arraycopy(stream, 0, data, 0, data.length);
       SW1 = Util.unsigned(stream[stream.length - 2]);
       SW2 = Util.unsigned(stream[stream.length - 1]);
  }
 
  /**
 * Return the data bytes, if any, of the response.
 *
 * @return the data byte array.
 */
public byte[] getData() {
    // A copy is returned so callers cannot alter the stored response bytes.
    return data.clone();
}


/** Return a complete byte array, including data and 2 SW byte
 * 
 * @return byte array containing the bytes of data plus the 2 SW bytes
 */
public byte[] getAPDU() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(data, 0, data.length);
        // write(int) keeps the low 8 bits, so each status word adds one byte. The result length is
        // data.length + 2.
        stream.write(SW1);
        stream.write(SW2);
        return stream.toByteArray();
    }

/** Return a string describing the response as a string of hex characters
 * 
 * @return the data bytes in hex, a space, then the two status word bytes in hex
 */    
@Override
public String toString() {
        // The status words are cast back to byte to use the byte overload of the hex helper.
        return PritanexUtil.getHexString(data)+" "+PritanexUtil.getHexString((byte) SW1, (byte) SW2);
    }

    /** Provides error messages to translate a status works into a descriptive String
     * 
     * @return An interpretation as a String based on common status word SW1 and SW2 values
     */
    public String getAPDUStatus() {
        
        // The case labels are positive values, matching status words masked to 0..255. Where SW1
        // alone is ambiguous, SW2 selects the message.
        switch(SW1){
            case 0x98: 
                switch (SW2){
                case 0x00:  return "card returned security warning";
                case 0x04:  return "card returned access authorisation not fulfilled";
                case 0x06:  return "card returned access authorisation in debit not fulfilled for the replacement debit step";
                case 0x20:  return "card returned no temporary transaction key established";
                case 0x34:  return "card returned error due to invalid SSD order sequence";
                default :  return "card returned security error";
                }
            case 0x91: return "card returned purse balance error";
            // SW2 is appended in decimal, so SW2 0x10 puts 16 in the text.
            case 0x9F:  return "success, " + SW2 + "bytes of data available to be read";
            case 0x94:  
                switch(SW2){
                case 0x04:  return "card returned purse selection error or invalid purse";
                case 0x06:  return "card returned invalid purse detected during replacement debit step";
                case 0x08:  return "card returned key file selection error";
                default :  return "card returned file error";
                }
            case 0x92:  // There are two possibilities. Memory error, or Memory error while writing
                if (SW2 == 0x02){
                    return "card returned memory error while writing";}
                else {
                return "card returned memory error";}
            case 0x65: return "card returned memory failure.";
            case 0x67: // There are two defined possibilities for this one.
                if (SW2 == 0x00){
                    return "card returned incorrect length or address range error";}
                else {
                return "card returned error, incorrect parameter P3 (ISO code)";}               
            case 0x6B: return "card returned illegal address error.";
            case 0x6C: return "card returned incorrect P3 length error";
            case 0x6D: return "card returned illegal command error";
            case 0x6E: return "card returned Incorrect application CLA";
            case 0x6F: return "card returned checking error";
            // Any SW2 gives this text, while isSuccessful also requires SW2 0x00. For example,
            // 0x90 0x01 reads as success here but isSuccessful returns false.
            case 0x90: return "command executed without error";
            case 0x62:  
                switch (SW2){
                case 0x00: return "card returned no information given error";
                case 0x81: return "card returned corrupted data";
                case 0x82: return "card returned end of file before end of read";
                case 0x83: return "card returned invalid DF";
                case 0x84: return "card returned selected file is not valid, file descriptor error";
                // Unmatched SW2 values under a known SW1 also include the data bytes, while the
                // outer default shows only the status words.
                default:   return "encountered card error in response: " + PritanexUtil.getHexString(data)
                        + PritanexUtil.getHexString((byte) SW1) + PritanexUtil.getHexString((byte) SW2);
                }
            case 0x63:
                switch (SW2){
                case 0x00: return "card returned authentication failed, invalid secret code or forbidden value.";
                case 0x81: return "card returned file full from last write.";
                default:   return "encountered card error in response: " + PritanexUtil.getHexString(data)
                        + PritanexUtil.getHexString((byte) SW1) + PritanexUtil.getHexString((byte) SW2);
                }
            case 0x68:
                switch (SW2){
                case 0x00: return "The request function is not supported by the card";
                case 0x81: return "card returned logical channel not supported";
                case 0x82: return "card returned secure messaging not supported";
                default:   return "encountered card error in response: " + PritanexUtil.getHexString(data)
                        + PritanexUtil.getHexString((byte) SW1) + PritanexUtil.getHexString((byte) SW2);
                }
            case 0x69:
                switch (SW2){
                case 0x00: return "card returned no successful transaction executed during session";
                case 0x81: return "card returned unable to select indicated file, command not compatible with file organisation";
                case 0x82: return "card returned access conditions not fulfilled";
                case 0x83: return "card returned secret code locked";
                case 0x84: return "card returned reference data invalidated";
                case 0x85: return "card returned no currently selected EF, no command to monitor/no transaction manager file";
                case 0x86: return "card returned command not allowed (No current EF)";
                case 0x87: return "card returned expected SM data objects missing";
                case 0x88: return "card returned SM data objects incorrect";
                default:   return "encountered card error in response: " + PritanexUtil.getHexString(data)
                        + PritanexUtil.getHexString((byte) SW1) + PritanexUtil.getHexString((byte) SW2);
                }  
            case 0x6A:
                switch (SW2){
                case 0x00: return "card returned P1 and/or P2 bytes are incorrect.";
                case 0x80: return "card returned Incorrect parameters in data field error.";
                case 0x81: return "card returned command not supported or blocked.";
                case 0x82: return "card returned File not found.";
                case 0x83: return "card returned Record not found.";
                case 0x84: return "card returned Insufficient memory space in record or file.";
                case 0x85: return "card returned Lc inconsistent with TLV structure.";
                case 0x86: return "card returned Incorrect P1-P2 parameters.";
                case 0x87: return "card returned P3 value is inconsistent with P1 and P2 values.";
                case 0x88: return "card returned Referenced data not found";
                default:   return "encountered card error in response: " + PritanexUtil.getHexString(data)
                        + PritanexUtil.getHexString((byte) SW1) + PritanexUtil.getHexString((byte) SW2);
                } 
            default:
                return "encountered unrecognised SW in response: " + PritanexUtil.getHexString((byte) SW1)
                        + PritanexUtil.getHexString((byte) SW2);
                }
    }
    
    /** @return Status word byte SW1 as an int 0xFF&SW1 of the response returned by the card,
     * as defined in ISO/IEC 7816-4.
     */
    public int getSW1(){
        return SW1;
    }
    
    /** @return status word byte SW2 as an int 0xFF&SW2 of the response returned by the card,
     * as defined in ISO/IEC 7816-4.
     */
    public int getSW2(){
        return SW2;
    }
    
    /** Check if the response APDU status word (SW1 and SW2) bytes indicate a successful execution.
     * @return <tt> true </tt>  if the response APDU status word byte are SW1 == 0x90 and SW2 == 0x00
     * for successful, or <tt> false </tt> otherwise.
     */
    public boolean isSuccessful(){
        // Only the exact status 90 00 counts as success.
        return SW1==0x90 && SW2==0x00;
    }
    
    
}
