/*
 * Wraps the SDK Reader for the iClass Prox peripheral. initReader powers the GPIO line, waits and
 * requests a Reader. The Reader's callback opens /dev/ttyHSL1 at 9600 baud, suspends autonomous
 * mode and then notifies the registered listener. The scan methods send the scan-and-process-media
 * SAM command and turn the reply into a NorvodorResponse holding an error code and Wiegand text. A
 * scan needs rReader, which only that callback sets.
 */
package com.melbevio.keylink.services.norvodor;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.helpers.cIClassSE;

import fr.norvodor.sdk.hid.iclassProx.BaudRate;
import fr.norvodor.sdk.hid.iclassProx.Card;
import fr.norvodor.sdk.hid.iclassProx.CommandType;
import fr.norvodor.sdk.hid.iclassProx.Commands;
import fr.norvodor.sdk.hid.iclassProx.ErrorCodes;
import fr.norvodor.sdk.hid.iclassProx.FrameProtocol;
import fr.norvodor.sdk.hid.iclassProx.Media;
import fr.norvodor.sdk.hid.iclassProx.Reader;
import fr.norvodor.sdk.hid.iclassProx.Response;
import fr.norvodor.sdk.power.impl.cone.ConePeripheral;
import fr.norvodor.sdk.utils.core.CpcBytes;
import fr.norvodor.sdk.utils.io.InstanceListener;

import io.reactivex.CompletableEmitter;

import java.util.Arrays;

public class NorvodorIClassSE
{
    private static final String TAG = "NorvodorIClassSE";

    private static boolean mIsOpened = false;

    private static byte[] mBufOut;
    public Reader rReader;
    private Context context;

    public NorvodorResponse cpcResponse;
    private CompletableEmitter completableEmitter;

    private NorvodorIclassListener myListener;



    InstanceListener<Reader> instanceListener = new InstanceListener<Reader>() {

        @Override
        public void onCreated(Reader r)
        {
            try {
                // A second one-second wait runs inside the callback before the port is opened.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rReader = r;
            rReader.open("/dev/ttyHSL1", BaudRate.B9600);
            ErrorCodes errorCode = rReader.samCommandSuspendAutonomousMode();
            // onReaderReady fires only on ER_OK. If setNorvodorListener was not called before
            // initReader, this throws NullPointerException.
            if(errorCode == ErrorCodes.ER_OK) {
                myListener.onReaderReady();
            }
        }

        @Override
        public void onDisposed(Reader r) {
            // Power off the reader
            ConePeripheral.RFID_HID_ICLASSPROX_GPIO.off(context);
        }
    };

    public interface NorvodorIclassListener {
        void onReaderReady();
    }
    public boolean initReader(Context context)
    {
        this.context = context;

        ConePeripheral.RFID_HID_ICLASSPROX_GPIO.on(context);

        // wait for the reader to power up
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Reader.getInstance(context, instanceListener);


        // The result only tells whether rReader was set by the time getInstance returned.
        // onReaderReady is what signals that the reader is open.
        return rReader != null;
    }


    public boolean CloseAndPowerOff() {

        // Always returns true. When no Reader was created, only the power line is switched off.
        if(rReader != null)
            rReader.close();

        ConePeripheral.RFID_HID_ICLASSPROX_GPIO.off(context);
        return true;
    }

    // start/stop scan service
    public void startScanService() {
        // Start Scan Service
        if (context != null) {
            // Nothing happens until initReader has stored a context, and the same holds for
            // stopScanService.
            Intent svc = new Intent(context, CpcIClassSEService.class);
            context.startService(svc);
        }
    }
    public void stopScanService() {
        // Stop Scan Service
        if (context != null) {
            context.stopService(new Intent(context, CpcIClassSEService.class));
        }
    }

    public  NorvodorResponse samCommandScanAndProcessMedia(Card card) {


        NorvodorResponse cpcResponse = new NorvodorResponse();
        if (card == null) {
           cpcResponse.errorCodes = (ErrorCodes.ER_FAIL) ;
            return cpcResponse;
        }
        Response rsp = new Response();

        ErrorCodes errorCode = rReader.sendCommandGetData(CommandType.SAM, Commands.SAM_COMMAND_SCAN_AND_PROCESS_MEDIA, rsp);
        byte[] dataout = rsp.getData();
        // The length check comes before the error check, so a missing or short reply yields
        // ER_FAIL whatever code the command returned.
        if(dataout==null || dataout.length<3)
        {
            cpcResponse.errorCodes = (ErrorCodes.ER_FAIL);
            return cpcResponse;
        }

        if (errorCode == ErrorCodes.ER_OK) {

            String sBytes = cConversion.byteArrayToHexString(dataout);
            Log.i("Process Byte[]: ", sBytes);


            card.setMedia(Media.getEnumByValue(dataout[0] & 0xF));
            // Byte 1 is used as the ID byte count and byte 2 as the size. Only a count of 5 is
            // decoded. For any other count, errorCodes stays null and sWiegandData stays empty.
            int fcb = dataout[1];
            int size = dataout[2];
            int numberOfRidBytes = fcb;
            if(numberOfRidBytes == 5) {
                int number = CpcBytes.byteArrayToInt(Arrays.copyOfRange(dataout, 3, 8), true);
                // The shift is by size + 1, because + binds tighter than >>. For example, size 2
                // shifts right by 3, turning 0x1F8 into 0x3F, and the mask then keeps the low 16
                // bits.
                number = number >> size + 1;
                card.setCardNumber(number &0xFFFF);


                String sRawOutputData = cIClassSE.ProcessBytesIClassSE(dataout, true, false, "0x", "");
                Log.i("sRawOutputData: ", sRawOutputData);
                cpcResponse.errorCodes = (errorCode);
                cpcResponse.sWiegandData = sRawOutputData;
            }
        } else {
            cpcResponse.errorCodes = (errorCode);
        }

        return cpcResponse;
    }

    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        // Swaps from both ends toward the middle in place. A null or one-byte array is left
        // unchanged, and an odd length keeps its middle byte.
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    public  NorvodorResponse samCommandScanAndProcessMedia(Card card, FrameProtocol[] frameProtocols) {
        Log.d(TAG, "samCommandScanAndProcessMedia");
        NorvodorResponse cpcResponse = new NorvodorResponse();
        if (card == null) {
            cpcResponse.errorCodes = (ErrorCodes.ER_FAIL);
            return cpcResponse;
        }
        Response rsp = new Response();
        ErrorCodes iclass_scan_errorCode = ErrorCodes.ER_CARD_NOT_FOUND;

        // iclass_scan_errorCode stays ER_CARD_NOT_FOUND, so the outcome follows this code. ER_OK
        // returns the parsed data, ER_CARD_NOT_FOUND returns that code, and any other code returns
        // ER_FAIL.
        ErrorCodes scan_process_errorCode = rReader.sendCommandGetData(CommandType.SAM, Commands.SAM_COMMAND_SCAN_AND_PROCESS_MEDIA, rsp);
        byte[] dataout = rsp.getData();
        if (scan_process_errorCode == ErrorCodes.ER_OK) {

            String sRawOutputData = cIClassSE.ProcessBytesIClassSE(dataout, true, false, "0x", "");
            Log.i("sRawOutputData: ", sRawOutputData);
            cpcResponse.errorCodes = (scan_process_errorCode);
            cpcResponse.sWiegandData = sRawOutputData;
            return cpcResponse;
        } else if(iclass_scan_errorCode == ErrorCodes.ER_OK && scan_process_errorCode != ErrorCodes.ER_ARTEMIS_EXCEPTION) {
            reverse(dataout);
            String sRawOutputData = cIClassSE.ProcessMifareBytesIClassSE(dataout, true, false, "0x", "");
            cpcResponse.errorCodes = ((iclass_scan_errorCode));
            cpcResponse.sWiegandData = sRawOutputData;
            return cpcResponse;
        } else if (iclass_scan_errorCode == ErrorCodes.ER_CARD_NOT_FOUND && scan_process_errorCode == ErrorCodes.ER_CARD_NOT_FOUND) {
            cpcResponse.errorCodes = ((ErrorCodes.ER_CARD_NOT_FOUND));
            return cpcResponse;
        } else {
            cpcResponse.errorCodes = ((ErrorCodes.ER_FAIL));
            return cpcResponse;
        }
    }


    public class NorvodorResponse {
        /**
         * Stays null until a scan method assigns it, while sWiegandData starts as an empty string.
         */
        public ErrorCodes errorCodes;
        public String sWiegandData = "";
    }

    /**
     * Computes CRC
     */
    static int computeCRC(byte[] buffer) {
        int crc = 0;
        int temp;

        for (byte b : buffer) {
            // Each byte is folded in two 4-bit steps, low nibble then high. Since 0xF * 0x1081 =
            // 0xF78F, crc stays within 16 bits.
            temp = (crc >> 4) ^ (((crc ^ b) & 0xF) * 0x1081);
            crc = (temp >> 4) ^ ((((b >> 4) ^ temp) & 0xF) * 0x1081);
        }
        // The two bytes are swapped on return, so a crc of 0x1234 is returned as 0x3412.
        return ((crc & 0xFF) << 8) | ((crc >> 8) & 0xFF);
    }

    public void setNorvodorListener(NorvodorIclassListener listener) {
        myListener = listener;
    }
}
