/*
 * Gives reader services shared output handling: sound players created by createMediaPlayers and
 * released in onDestroy, and fireScanDataIntent, which routes a scanned string to one of three
 * outputs chosen by the sOutputMode preference and then optionally beeps. Subclasses must assign
 * prefs before sending data and override the empty data hooks to feed readings in.
 */
package com.melbevio.keylink.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melbevio.keylink.R;
import com.melbevio.keylink.utils.CrashReport;

public abstract class BaseKeyLinkReaderService extends BaseKeyLinkService {
    private static final String TAG = "BaseKeyLinkReaderServic";
    public final static String TID_INTENT_STRING = "tid";
    public final static String EPC_INTENT_STRING = "epc";


    /**
     * Each player stays null if its creation fails, so every use and release checks for null
     * first.
     */
    protected MediaPlayer mpScan,mpOn, mpOff,mpFail;
    protected final String KEY_OUTPUT_DATA="output";
    protected final String KEY_DATA_SOURCE="datatype";
    protected SharedPreferences prefs;

    public BaseKeyLinkReaderService(){

    }


    /**
     * An exception stops creation midway and leaves the remaining players null; it is logged
     * rather than thrown.
     */
    protected void createMediaPlayers(){
        try{
            mpScan = MediaPlayer.create(getApplicationContext(), R.raw.scan_new);
            mpOn = MediaPlayer.create(getApplicationContext(), R.raw.click_on);
            mpOff = MediaPlayer.create(getApplicationContext(), R.raw.click_off);
            mpFail=MediaPlayer.create(getApplicationContext(), R.raw.scan_fail);
        }catch(Exception e){
            Log.e(TAG, "createMediaPlayers: ",e );
        }

    }


    @Override
    public void onDestroy() {
        if(mpScan!=null) mpScan.release();
        if(mpOn!= null) mpOn.release();
        if(mpOff!=null) mpOff.release();
        if(mpFail!=null) mpFail.release();
    }

    /**
     * Empty or null data sends nothing and plays no sound; any failure, including a null prefs, is
     * logged and written to the crash file instead of propagating.
     */
    protected void fireScanDataIntent(String data,String dataType) {
        try {
            if (!TextUtils.isEmpty(data)) {
                // Modes are compared case-insensitively with string resources, and any value that
                // matches neither falls through to the default broadcast.
                String outputMode=prefs.getString("sOutputMode", getString(R.string.intent_broadcast));
                if(outputMode.equalsIgnoreCase(getString(R.string.keyboard_wedge))){
                    Intent x = new Intent();
                    x.setAction("android.rfid.INPUT");
                    x.putExtra("data", data);
                    x.putExtra("enter", false);
                    sendBroadcast(x);

                } else if(outputMode.equalsIgnoreCase(getString(R.string.custom_browser_intent))){

                    String url = prefs.getString("sCustomURL","https://www.google.com/search?q=%s");
                    url = String.format(url, Uri.encode(data));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // Starting an activity from a service context requires the new-task flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent("com.melbevio.keylink.action.keylink_scan_data");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(KEY_OUTPUT_DATA, data);
                    intent.putExtra(KEY_DATA_SOURCE, dataType);
                    sendBroadcast(intent);
                }

                // The beep follows whichever output mode ran; chk_beep defaults to on.
                if (prefs.getBoolean("chk_beep", true) &&  mpScan != null) {
                    Log.d(TAG, "fireScanDataIntent: Playing sound");
                    mpScan.start();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onDataReceived: ", ex);
            CrashReport.writeToFile(ex.toString());
        }
    }

    /**
     * Empty by default; subclasses override these to handle raw reader buffers.
     */
    protected void onTracerDataReceived(byte[] bBuff, int size) {
    }
    protected void onDataReceived(byte[] bBuff, int size) {
    }
}
