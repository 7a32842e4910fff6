/*
 * Wraps a Norvodor iClassProx reader. initReader switches the reader's GPIO power on and requests
 * the reader asynchronously; the listener then opens it at 9600 baud and suspends autonomous mode
 * before signalling readiness. Both samCommandScanAndProcessMedia overloads send the SAM scan
 * command and turn the returned bytes into Wiegand text through cIClassSE, reporting the outcome
 * in a NorvodorResponse. CloseAndPowerOff and the listener's onDisposed both switch the GPIO line
 * off, and the scan service helpers start or stop CpcIClassSEService using the context stored by
 * initReader.
 */
package com.melbevio.keylink;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.norvodor.sdk.hid.iclassProx.BaudRate;
import fr.norvodor.sdk.hid.iclassProx.Card;
import fr.norvodor.sdk.hid.iclassProx.CommandType;
import fr.norvodor.sdk.hid.iclassProx.Commands;
import fr.norvodor.sdk.hid.iclassProx.ErrorCodes;
import fr.norvodor.sdk.hid.iclassProx.FrameProtocol;
import fr.norvodor.sdk.hid.iclassProx.Media;
import fr.norvodor.sdk.hid.iclassProx.Response;
import fr.norvodor.sdk.power.impl.cone.ConePeripheral;
import fr.norvodor.sdk.utils.core.CpcBytes;
import fr.norvodor.sdk.utils.io.InstanceListener;

import io.reactivex.CompletableEmitter;

import java.util.Arrays;

/**
 * Wraps the Norvodor iClassProx reader; power is switched through the ConePeripheral GPIO line.
 */
public class NorvodorIClassSE {

    private static final String TAG = "NorvodorIClassSE";
    private Context context;
    private static boolean mIsOpened;
    public fr.norvodor.sdk.hid.iclassProx.Reader rReader;
    private static byte[] mBufOut;
    private CompletableEmitter completableEmitter;
    public NorvodorResponse cpcResponse;

    private NorvodorIclassListener myListener;

    public interface NorvodorIclassListener {
        void onReaderReady();
    }

    public void setNorvodorListener(NorvodorIclassListener listener) {

        this.myListener = listener;
    }
    /**
     * Opens ttyHSL1 at 9600 and suspends autonomous mode. onReaderReady is called only on ER_OK,
     * so setNorvodorListener must be called before the reader arrives.
     */
    InstanceListener<fr.norvodor.sdk.hid.iclassProx.Reader> instanceListener = new InstanceListener<fr.norvodor.sdk.hid.iclassProx.Reader>() {
        @Override
        public void onCreated(fr.norvodor.sdk.hid.iclassProx.Reader reader) {

           // The callback thread blocks for one second before the port is opened.
           try {Thread.sleep(1000);}catch (InterruptedException e){e.printStackTrace();}
            rReader = reader;
            rReader.open("/dev/ttyHSL1", BaudRate.B9600);

           // Any result other than ER_OK leaves the reader open without notifying the listener.
           ErrorCodes ret = rReader.samCommandSuspendAutonomousMode();

            if(ret == ErrorCodes.ER_OK){
                myListener.onReaderReady();

            }

        }

        @Override
        public void onDisposed(fr.norvodor.sdk.hid.iclassProx.Reader reader) {
            // Power is cut whenever the SDK disposes the reader, using the context stored by
            // initReader.
            ConePeripheral.RFID_HID_ICLASSPROX_GPIO.off(context);
        }
    };

    public class NorvodorResponse
    {
        public ErrorCodes errorCodes;
        public String sWiegandData = "";
    }

    /**
     * Powers the reader, waits one second, then requests it. The return value reflects rReader at
     * that moment, so it is true only if onCreated has already assigned a reader.
     */
    public boolean initReader(Context c) {
        context = c;
        ConePeripheral.RFID_HID_ICLASSPROX_GPIO.on(c);
        boolean bInit = false;


        try {Thread.sleep(1000);}catch (InterruptedException e){e.printStackTrace();}

        // The reader is delivered asynchronously to instanceListener
        fr.norvodor.sdk.hid.iclassProx.Reader.getInstance(c, instanceListener);
        if (rReader != null) {
            bInit = true;
        } else
        {
            bInit = false;
        }

        return bInit;
    }

    /**
     * Always returns true; it closes the reader if one was delivered and switches GPIO power off.
     */
    public boolean CloseAndPowerOff()
    {
        if (rReader != null) {
            rReader.close();
        }
        ConePeripheral.RFID_HID_ICLASSPROX_GPIO.off(context);

        return true;
    }

    /**
     * Does nothing until initReader has stored a context; the same holds for stopScanService.
     */
    public void startScanService()
    {
        if (context != null) {
            Intent myIntent = new Intent(context, CpcIClassSEService.class);
            context.startService(myIntent);
        }
    }

    public void stopScanService()
    {
        if (context != null) {
            context.stopService(new Intent(context, CpcIClassSEService.class));
        }
    }

    /**
     * Returns ER_FAIL for a null card, null data or fewer than 3 bytes. When the command result is
     * ER_OK, the low nibble of byte 0 sets the media type. The card number and Wiegand text are
     * filled in only when byte 1 is 0x05; otherwise errorCodes stays null.
     */
    public NorvodorResponse samCommandScanAndProcessMedia(Card card)
    {
        NorvodorResponse cpcResponse = new NorvodorResponse();

        if(card == null ) {cpcResponse.errorCodes = ErrorCodes.ER_FAIL;return cpcResponse;}

        Response response = new Response();
        ErrorCodes errorCodes;
        errorCodes = rReader.sendCommandGetData(CommandType.SAM, Commands.SAM_COMMAND_SCAN_AND_PROCESS_MEDIA, response);
        byte[] data = response.getData();
        if (data == null) {cpcResponse.errorCodes = ErrorCodes.ER_FAIL;return cpcResponse;}

        if(data.length<3){cpcResponse.errorCodes = ErrorCodes.ER_FAIL;return cpcResponse;}

        String sRawOutputData = null;

        if (errorCodes == ErrorCodes.ER_OK) {
            Log.i("Process Byte[]: ", cConversion.byteArrayToHexString(data));
            card.setMedia(Media.getEnumByValue(data[0] & 0x0F));

                    byte b1 = data[1];
                    byte b2 = data[2];

                    if (b1 == 0x05) {
                        // Five bytes from index 3 are read into an int, shifted right by b2 + 1
                        // and masked to the low 16 bits; for example, b2 = 3 shifts by 4 bits.
                        card.setCardNumber((CpcBytes.byteArrayToInt(Arrays.copyOfRange(data, 3, 3 + 5), true) >> (b2 + 1)) & 0x0000FFFF);
                        sRawOutputData = cIClassSE.ProcessBytesIClassSE(data, true, false, "0x", "");
                        Log.i("sRawOutputData: ", sRawOutputData);
                        cpcResponse.errorCodes = errorCodes;
                        cpcResponse.sWiegandData = sRawOutputData;
                    }
        }

        return cpcResponse;
    }

   /**
    * Swaps elements from both ends toward the middle, so {1,2,3} becomes {3,2,1} with the middle
    * element left in place; null is ignored.
    */
   public static void reverse(byte[] data) {
       if (data == null) {
           return;
       }
       int start = 0;
       int end = data.length - 1;
       while (start < end) {
           byte t = data[start];
           data[start] = data[end];
           data[end] = t;
           start++;
           end--;
       }
   }
    /**
     * Returns ER_FAIL for a null card. On ER_OK, the data is decoded to Wiegand text with a 0x
     * prefix; ER_CARD_NOT_FOUND is passed through, and every other result ends as ER_FAIL. The
     * card object is not modified here.
     */
    public NorvodorResponse samCommandScanAndProcessMedia(Card card, FrameProtocol[] frameProtocol) {

        Log.d(TAG, "samCommandScanAndProcessMedia");
        NorvodorResponse cpcResponse = new NorvodorResponse();

        if(card == null ) {cpcResponse.errorCodes = ErrorCodes.ER_FAIL;return cpcResponse;}

        Response response = new Response();

        ErrorCodes samError = ErrorCodes.ER_CARD_NOT_FOUND;
        ErrorCodes errorCodes;
        errorCodes = rReader.sendCommandGetData(CommandType.SAM, Commands.SAM_COMMAND_SCAN_AND_PROCESS_MEDIA, response);

        byte[] data = response.getData();



        if (errorCodes == ErrorCodes.ER_OK) {

            String sRawOutputData = null;
            sRawOutputData = cIClassSE.ProcessBytesIClassSE(data, true, false, "0x", "");
            Log.i("sRawOutputData: ", sRawOutputData);
            cpcResponse.errorCodes = errorCodes;
            cpcResponse.sWiegandData = sRawOutputData;
            return cpcResponse;
        }
        else if (samError == ErrorCodes.ER_OK)
        {
            if (errorCodes != ErrorCodes.ER_ARTEMIS_EXCEPTION) {
                reverse(data);
                String sRawOutputData = cIClassSE.ProcessMifareBytesIClassSE(data, true, false, "0x", "");
                cpcResponse.errorCodes = samError;
                cpcResponse.sWiegandData = sRawOutputData;
                return cpcResponse;
            }

        }
        else if (samError== ErrorCodes.ER_CARD_NOT_FOUND && errorCodes==ErrorCodes.ER_CARD_NOT_FOUND) {
            cpcResponse.errorCodes = ErrorCodes.ER_CARD_NOT_FOUND;
            return cpcResponse;
        }
        cpcResponse.errorCodes = ErrorCodes.ER_FAIL;
        return cpcResponse;
    }

    /**
     * Folds every byte into a 16-bit value with the 0x1081 multiplier, then swaps its bytes, so
     * 0x1234 becomes 0x3412; an empty array returns 0.
     */
    static int computeCRC(final byte[] data) {
        int fcs = 0;
        // Each byte is folded in as two nibbles, low nibble first
        for (byte b : data) {
            int tmp = (fcs >> 4) ^ (((fcs ^ b) & 0x0F) * 0x1081);
            fcs = (tmp >> 4) ^ ((((b >> 4) ^ tmp) & 0x0F) * 0x1081);
        }
        // Swap the two bytes of the crc
        fcs = (fcs & 0xFF) << 8 | (fcs >> 8) & 0xFF;
        return fcs;
    }
}
