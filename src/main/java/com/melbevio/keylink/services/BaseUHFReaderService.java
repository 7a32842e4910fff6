/*
 * Turns UHF tag reads into output while suppressing repeats. CreateAndAddTag wraps each read in a
 * timestamped UHFTag and looks it up in UHFTagList; new tags are stored and processed at once,
 * known tags only when their timestamp check passes or continuous read is off. ProcessTag then
 * transforms the tag string according to preferences, broadcasts it under a caller-given action,
 * sends it through the chosen output mode and beeps. The ClearList runnable empties the shared
 * list so that tags count as new again.
 */
package com.melbevio.keylink.services;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.melbevio.keylink.R;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.helpers.ProcessOutputHelper;
import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.objects.UHFTag;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseUHFReaderService extends BaseKeyLinkReaderService {
    private static final String TAG = "BaseUHFReaderService";
    protected final static String STANDARD_UHFTAG_ACTION = "uhf_tag_found";
    protected final static String RFBLASTER_UHFTAG_ACTION = "rf_blaster_tag_found";


    /**
     * Shared memory of seen tags; it grows with each distinct tag until ClearList empties it.
     */
    protected List<UHFTag> UHFTagList = new ArrayList<>(); //List for checking stored tags
    protected final static int iCLEARLISTTIME = 5000; //5 seconds

    protected static Handler HandleClearList = new Handler();
    /**
     * Set back to false by ClearList once it has cleared the list.
     */
    protected boolean bTimerRunning = false;
    protected Runnable ClearList = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run: Clear UHFTagList");
            UHFTagList.clear();
            bTimerRunning = false;
        }
    };

    protected boolean CreateAndAddTag(String Data, String EPC, String TID, String TAG_ACTION) {
        //Standard offset/time method for continuous read
        try {
            // elapsedRealtime counts from boot and is unaffected by wall-clock changes, so
            // timestamp comparisons stay consistent.
            UHFTag NewTag = new UHFTag(Data, EPC, TID, SystemClock.elapsedRealtime());
            // Matching relies on UHFTag equality, since NewTag is a fresh object; -1 means no
            // stored tag equals it.
            int iTagIndexInList = UHFTagList.lastIndexOf(NewTag);

            Log.d(TAG, "CreateAndAddTag: last index: " + iTagIndexInList);

            //IF the tag is NOT in the current list...
            if (iTagIndexInList == -1) {
                // Stored before processing, so the next read of the same tag takes the known-tag
                // branch.
                UHFTagList.add(NewTag);

                Log.d(TAG, "CreateAndAddTag: new tag added");
                ProcessTag(NewTag.getWiegand(), NewTag.getEPC(), NewTag.getData(), TAG_ACTION);
            } else //Tag HIT. ConditionallY submit it...
            {
                //Submit if it is time to, or if continuous read is off
                UHFTag myTag = UHFTagList.get(iTagIndexInList);
                // A known tag is resent when CompareAndUpdateTimestamp returns true for the new
                // read time, or whenever chk_buhfcontinuous is false (default true).
                if (myTag.CompareAndUpdateTimestamp(NewTag.getLastSeen())
                        || prefs.getBoolean("chk_buhfcontinuous", true) == false) {
                    Log.d(TAG, "CreateAndAddTag: old tag updated and submitted");
                    ProcessTag(myTag.getWiegand(), myTag.getEPC(), myTag.getData(), TAG_ACTION);
                }
            }
            // True even when nothing was submitted; false only when an exception reached this
            // catch, which ProcessTag's own catch prevents for its failures.
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "CreateAndAddTag: ", ex);
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            return false;
        }
    }

    protected void ProcessTag(String Wiegand, String ReadEPC, String ReadTID, String TAG_ACTION) {
        try {
            String result;
            //Remove line breaks from Wiegand String

            result = Wiegand.replace("\r\n", "");

            // Only "Ascii" (any case) converts; every other value, including the default "Hex",
            // keeps the hex string.
            String parsing = prefs.getString("uhfparsing", "Hex");
            if (parsing.equalsIgnoreCase("Ascii")) {
                result = cConversion.hexStrToAscii(result);
            }

            // The transforms run in a fixed order: ASCII conversion, leading-zero trim,
            // trailing-zero trim, byte reversal, then the length step, so each works on the
            // previous result.
            if (prefs.getBoolean("chk_buhftrimleadzeros", false)) {
                result = ProcessOutputHelper.TrimLeadingZeros(result);

            }
            if (prefs.getBoolean("chk_buhftrimtrailzeros", false)) {
                result = ProcessOutputHelper.TrimTrailingZeros(result);
            }
            if (prefs.getBoolean("chk_buhfrev", false)) {
                result = ProcessOutputHelper.ReverseBytes(result);
            }
            if (prefs.getBoolean("key_chk_buhflen", false)) {
                result = ProcessOutputHelper.AddLengthByteWithHexStr(result);
            }

            String sPrePostfix  = prefs.getString("uhfpostfix", "");
            // Prefix and postfix are added after every transform, so a non-empty prefix makes even
            // an empty tag string pass the check below.
            result = prefs.getString("uhfprefix", "") + result + sPrePostfix;

            if (!TextUtils.isEmpty(result)) {


                Log.d(TAG, "Data from Reader: " + result);

                // This action broadcast goes out for every non-empty result, in addition to the
                // output-mode dispatch below.
                final Intent iUHFIntent = new Intent("com.melbevio.keylink.action." + TAG_ACTION); //Our own intent.  Allows for custombroadcast
                iUHFIntent.putExtra("data", result);
                sendBroadcast(iUHFIntent);


                String sOutputMode = prefs.getString("sOutputMode", getString(R.string.intent_broadcast));

                if (sOutputMode.equalsIgnoreCase(getString(R.string.keyboard_wedge))) {
                    final Intent iWedgeIntent = new Intent();
                    iWedgeIntent.setAction("android.rfid.INPUT");
                    iWedgeIntent.putExtra("data", result);
                    iWedgeIntent.putExtra("enter", false);
                    sendBroadcast(iWedgeIntent);

                } else if (sOutputMode.equalsIgnoreCase(getString(R.string.custom_browser_intent))) {

                    String sURL = prefs.getString("sCustomURL", "https://www.google.com/search?q=%s");
                    sURL = String.format(sURL, Uri.encode(result));

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);

                    browserIntent.setData(Uri.parse(sURL));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);

                } else //DEFAULT: broadcast the scan data
                {
                    Intent intent = new Intent("com.melbevio.keylink.action.keylink_scan_data");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(KEY_OUTPUT_DATA, result);
                    // The data-source extra carries the unprocessed Wiegand string.
                    intent.putExtra(KEY_DATA_SOURCE, Wiegand);
                    intent.putExtra(EPC_INTENT_STRING, ReadEPC);
                    intent.putExtra(TID_INTENT_STRING, ReadTID);
                    sendBroadcast(intent);
                }

                //at the end play beep
                if (prefs.getBoolean("chk_buhfbeep", true)) {
                    // The beep preference here is chk_buhfbeep, separate from chk_beep in
                    // fireScanDataIntent.
                    if (mpScan != null)
                        mpScan.start();
                }
            } else {
                Log.e(TAG, "Empty Data from Reader");
            }
        } catch (Exception e) {
            // Failures are logged and written to the crash file, never rethrown to the caller.
            Log.e(TAG, "Error in ProcessTag");
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }
}
