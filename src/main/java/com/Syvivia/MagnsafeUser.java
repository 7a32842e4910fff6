/*
 * Decodes a hex card-data string into a fixed 856-byte buffer on a background thread and reports
 * the outcome. Callers post PROCESS_CARD_DATA with the string in obj to the handler from
 * getInHandler. The buffer goes to the inherited processAvailableCardData only when it is full.
 * Status and error-trace messages are sent to the handler given to setNotifyOutHandler.
 */
package com.Syvivia;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.melbevio.keylink.utils.CrashReport;

import java.util.Arrays;

public class MagnsafeUser extends ImagneSafeHIDReport {
    /**
     * While this is null, every status and trace message is silently dropped.
     */
    public Handler outHdr=null;

    public static final int PROCESS_CARD_DATA = 400;
    public static final int PARSE_TRACKS_STATUS = 401;
    public static final int MAGESAFEUSER_DEBUG_TRACE = 402;

    public static final int PARSE_TRACKS_SUCCESS = 1;
    public static final int PARSE_TRACKS_FAIL = 0;

    /**
     * Holds at most 856 decoded bytes; Trans2ByteArray never writes the extra slot.
     */
    private byte[] mbaCardData = new byte[856 + 1];
    private int offsetCardData;

    public MagnsafeUser()
    {
        // Field initializers run before this body, so the thread already exists here. It is
        // started first so that getLooper returns a live looper.
        mInHdrThd.start();
        mInHdr= new Handler(mInHdrThd.getLooper()){
            public void handleMessage(Message msg){
                switch (msg.what) {
                    case PROCESS_CARD_DATA:
                        CardRawTransMagneSafeHiDReport((String)msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };

    }

    /**
     * Returns the number of bytes decoded, or 0 on any error. For example, "0A, 1f" becomes
     * "0A1f", giving bytes 0x0A and 0x1F and a return of 2.
     */
    private int Trans2ByteArray(String cardRaw)
    {
        Message msgETrace = new Message();

        //Clear card data buffer before everything.
        clearCardBuffer();

        if(cardRaw==null){
            return 0;
        }

        //Remove commas and spaces from the card data
        String sNoCommaStr = cardRaw.replace(",","");
        sNoCommaStr = sNoCommaStr.replace(" ","");
        int nDataLen = sNoCommaStr.length();
        if(nDataLen < 1){
            //Abnormal case 1.
            msgETrace.what = MAGESAFEUSER_DEBUG_TRACE;
            msgETrace.obj = "Error:len<1";
            NotifyOutHandler(msgETrace);
            return 0;
        }

        int nMod = nDataLen % 2;
        // This is checked before oddness, so 1715 characters gets the size error. The largest
        // accepted input is 1712 characters, or 856 bytes.
        if(nDataLen / 2 > 856){
            //Abnormal case 2.
            msgETrace.what = MAGESAFEUSER_DEBUG_TRACE;
            msgETrace.obj = "Error:len>BUFFER_SZ";
            NotifyOutHandler(msgETrace);
            return 0;
        }

        if(nMod != 0){
            //Abnormal case 3.
            msgETrace.what = MAGESAFEUSER_DEBUG_TRACE;
            msgETrace.obj = " Error:len%2 != 0 ";
            NotifyOutHandler(msgETrace);
            return 0;
        }

        String sTmp;
        for(int i = 0; i < nDataLen; i+=2){
            //Below code may be throw exception.
            try{
                if(offsetCardData <= 856){
                    sTmp = sNoCommaStr.substring(i, i+2);
                    // A non-hex pair throws NumberFormatException. It is logged and the call
                    // returns 0, though the buffer keeps the bytes already written until the next
                    // clearCardBuffer.
                    int nTmp = Integer.parseInt(sTmp, 16);
                    mbaCardData[offsetCardData++] = (byte)nTmp;
                }
            }catch (Exception e){
                String sErrorTrace = CrashReport.getStackTrace(e);
                CrashReport.writeToFile(sErrorTrace);

                msgETrace.what = MAGESAFEUSER_DEBUG_TRACE;
                msgETrace.obj = e.toString();
                NotifyOutHandler(msgETrace);
                return 0;
            }
        }
        return offsetCardData;
    }


    /**
     * Runs on the inbound thread. A null string sends only a trace; any other input ends with one
     * PARSE_TRACKS_STATUS message carrying PARSE_TRACKS_SUCCESS or PARSE_TRACKS_FAIL.
     */
    private void CardRawTransMagneSafeHiDReport(String cardRaw){
        Message msg =new Message();
        msg.what = PARSE_TRACKS_STATUS;

        initParamters();

        if(cardRaw==null){
            msg =new Message();
            msg.what = MAGESAFEUSER_DEBUG_TRACE;
            msg.obj=" cardRaw null!";
            NotifyOutHandler(msg);
            return;
        }
        //cardRaw card data string replace , then convert to byte array.
        int nDataLen = Trans2ByteArray(cardRaw);
        // Decoding caps at 856 bytes, so this branch needs exactly 856. Success then also requires
        // processAvailableCardData to return at least 856.
        if(nDataLen >= 856){
            nDataLen = processAvailableCardData(mbaCardData);
        }
        if(nDataLen >= 856){
            msg.obj = PARSE_TRACKS_SUCCESS;
        }else {
            msg.obj = PARSE_TRACKS_FAIL;
        }
        NotifyOutHandler(msg);
    }

    private void NotifyOutHandler(Message outMsg) {
        if(outHdr != null)
            outHdr.sendMessage(outMsg);
    }

    private void clearCardBuffer() {
        offsetCardData = 0;
        Arrays.fill(mbaCardData, (byte)0x00);
    }

    public Handler getInHandler(){
        return  mInHdr;
    }

    public void setNotifyOutHandler(Handler outHdr){
        this.outHdr=outHdr;
    }

    public final HandlerThread mInHdrThd = new HandlerThread("Controller Inbox");
    public final Handler mInHdr;
}
