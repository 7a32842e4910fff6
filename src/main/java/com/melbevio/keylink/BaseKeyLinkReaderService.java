/*
 * Shared base for reader services that broadcast scanned text to other apps and play a beep on
 * success.
 */
package com.melbevio.keylink;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;

public abstract class BaseKeyLinkReaderService extends BaseKeyLinkService {
    public static final String OUTPUT_STRING = "output";
    public static final String OUTPUT_DATA_TYPE = "datatype";
    protected int bufferSize = 20;
    protected SharedPreferences prefs;
    protected String sRawOutputData = "";
    protected MediaPlayer mp;
    protected MediaPlayer mpfail;

    @Override
    public void onDestroy() {
        if (mp != null)
            mp.release();
        if (mpfail != null)
            mpfail.release();
    }

    /**
     * Sends the keylink_scan_data broadcast with sRawOutputData under output and the data type
     * under datatype, but only when that string is non-empty. The beep plays when chk_beep is on,
     * which is the default, and mp exists. prefs must be set by the subclass before the first
     * call.
     */
    protected void onDataReceived(byte[] buffer, int size, String m_sDataType) {
        Intent i = new Intent("com.melbevio.keylink.action.keylink_scan_data");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (!TextUtils.isEmpty(sRawOutputData)) {
            i.putExtra(OUTPUT_STRING, sRawOutputData);
            i.putExtra(OUTPUT_DATA_TYPE, m_sDataType);
            sendBroadcast(i);
            if (prefs.getBoolean("chk_beep", true) && mp != null)
                mp.start();
        }
    }


}
