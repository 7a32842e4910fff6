/*
 * Joins a UI handler to a LibMagnSafeHid device library through a private inbox thread. The
 * library is built with the inbox handler, so its messages and any requests posted via
 * getInHandler are handled on that thread. Three request codes drive device actions, and all other
 * messages are copied on to the UI handler. sendData runs on the caller's thread and posts an
 * awaited reply to the handler it receives.
 */
package com.Syvivia;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class syviviaMSR implements SendDataToMSR{

    private Handler outboxUIHandler;
    private final HandlerThread inboxHandlerThread;
    private final Handler inboxHandler;
    private Context CurrentAppContext = null;

    public static final int V_REQUEST_DEVICE = 0x32;
    public static final int V_REQUEST_EXIT = 0x33;
    public static final int V_REQUEST_FIRMWARE = 0x35;

    public static final int V_RESPONSE_EXIT = 0x34;
    public static final int V_RESPONSE_FIRMWARE = 0x36;


    public syviviaMSR(Context xcon,Handler uiHandler)
    {
        outboxUIHandler = uiHandler;
        inboxHandlerThread = new HandlerThread("Controller Inbox");
        inboxHandlerThread.start();
        inboxHandler = new Handler(inboxHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                syviviaMSR.this.handleMessage(msg);
            }
        };

        CurrentAppContext = xcon;
        libSyviviaHid = new LibMagnSafeHid(CurrentAppContext,inboxHandler);
    }

    /**
     * Unhandled messages are copied into a new Message because the incoming one still belongs to
     * the looper while it is being handled.
     */
    private void handleMessage(Message msg) {
        Message msgOut = new Message();
        switch (msg.what) {
            case V_REQUEST_DEVICE:
                vRequestDevice();
                break;
            case V_REQUEST_EXIT:
                vRequestExit();
                break;
            case V_REQUEST_FIRMWARE:
                vRequestFirmware();
                break;
            default:
                msgOut.what = msg.what;
                msgOut.obj = msg.obj;
                outboxUIHandler.sendMessage(msgOut);
                break;
        }

    }

    private void vRequestFirmware() {
        byte baCommandFirmware[]=new byte[]{0x00, 0x01, 0x00};
        libSyviviaHid.send_WaitResponse(baCommandFirmware);
    }



    /**
     * Tells the UI first, with what 0x10 and a text tag. It then clears stored card and response
     * data before asking the library to register device permission.
     */
    private void vRequestDevice() {

        Message msg =new Message();
        msg.what=0x10;
        msg.obj = "vRequestDevice";
        outboxUIHandler.sendMessage(msg);
        libSyviviaHid.clearCardData();
        libSyviviaHid.clearResponse();
        libSyviviaHid.registPermissionDevice();
    }

    /**
     * The UI notice is sent before the thread quits; after quit, messages posted to the inbox
     * handler are no longer delivered.
     */
    private void vRequestExit(){
        libSyviviaHid.TerminateUsbDev();
        outboxUIHandler.sendEmptyMessage(V_RESPONSE_EXIT);
        inboxHandlerThread.quit();
    }

    @Override
    public void sendData(String data,boolean rsp,Handler  outHdr) {

        byte[]  baSendData;
        baSendData = libSyviviaHid.HexStringConvertBytes(data,",");
        boolean bResult=false;
        // If conversion yields null, nothing is sent and bResult stays false.
        if(baSendData!= null)
            bResult = rsp? libSyviviaHid.send_WaitResponse(baSendData):libSyviviaHid.send(baSendData);

        // Only an awaited, successful send posts anything; failed sends and sends without a wait
        // post nothing to outHdr.
        if( rsp && bResult){
            byte[] mbaReport=libSyviviaHid.getResponseData();
            Message msgRsp = new Message();
            msgRsp.what = COMMAND_RESPONSE;
            msgRsp.obj = LibMagnSafeHid.BytesArrayToResponseString(mbaReport);
            outHdr.sendMessage(msgRsp);
        }
    }
    LibMagnSafeHid libSyviviaHid;
    public final Handler getInHandler(){
        return inboxHandler;
    }

}
