/*
 * Runs an Android service that drives a UHF RFID reader through a shared UHFRManager. On start it
 * registers a hardware-key receiver and a local settings receiver, loads reader settings from
 * shared preferences, and connects to the reader on a background task. Key presses launch
 * background read tasks that poll tag inventory until the key is released or, in single mode,
 * until the first found tag is handled. Settings broadcasts update the matching fields in place,
 * and a power change re-applies power to the reader. Reads and teardown share the static manager
 * under a class-level lock, and onDestroy closes it after sending a failure or close broadcast.
 */
package com.melbevio.keylink.services.xpid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.Tools;

import com.handheld.uhfr.UHFRManager;
import com.melbevio.keylink.services.BaseUHFReaderService;
import com.melbevio.keylink.utils.CrashReport;
import com.uhf.api.cls.Reader;

import java.util.List;

public class XPIDAND10R2000Service extends BaseUHFReaderService {
    private static final String TAG = "XPIDAND10R2000Service";
    /**
     * Static, so it outlives any one service instance; ReadTags and onDestroy touch it only while
     * holding the class lock, and null means not connected or already closed.
     */
    private static UHFRManager mUHFRManager;
    /**
     * Kept as a string because the preference it stands in for is stored as text and parsed; 2
     * words become 8 hex characters in ReadTags.
     */
    private static final String DEFAULT_TID_LENGTH = "2";

    /**
     * Set by the key receiver before a read starts and cleared at the end of every background
     * task, so a second key press cannot start an overlapping read.
     */
    private boolean m_bAsyncRunning = false;
    /**
     * Volatile because the main thread clears it on key release and in onDestroy while the
     * background read loop polls it.
     */
    private volatile boolean m_bKeepReading = false;
    /**
     * Single mode only: stays true from key down until key up, so holding the key after a read
     * finishes does not start another read.
     */
    private boolean m_bSingleScanStarted = false;
    private boolean m_bShowPCWord = false;
    private boolean m_bReadAllEPC = false;
    private boolean m_bContinuousMode = true;
    private String m_sMemBank;
    private int m_iWordLength = Integer.parseInt(DEFAULT_TID_LENGTH);
    /**
     * Replaced by the preference value, which defaults to 16, as soon as initPreferences runs.
     */
    private int m_iPowerGain = 30;

    private localRecvr localBroadcastReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createMediaPlayers();
        // prefs must be set before initPreferences and before any task, since both read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.rfid.FUN_KEY");
        registerReceiver(keyReceiver, filter);

        if (localBroadcastReceiver == null) localBroadcastReceiver = new localRecvr();

        filter = new IntentFilter();
        filter.addAction("com.melbevio.keylink.action.parameter_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, filter);

        // Parsing the word length throws NumberFormatException on non-numeric text, and nothing
        // here catches it.
        initPreferences();

        // Connecting runs off the main thread; the outcome is reported by broadcast, not returned
        // here.
        new And10UHFAsync(this, And10AsyncTaskRequest.Connect).execute();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: received");
        mpOff.start();

        super.onDestroy();
        try {
            if (keyReceiver != null) {
                unregisterReceiver(keyReceiver);
                keyReceiver = null;
            }
            if (localBroadcastReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
                localBroadcastReceiver = null;
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }

        // Only the two listed values send a broadcast; the value a successful Connect writes
        // matches neither, so a normal stop sends nothing.
        String serviceType = prefs.getString("KEY_CURRENT_SERVICE", "");
        if (serviceType.equals("KEY_SERVICE_FAILED"))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_failure"));
        else if (serviceType.equals("KEY_SERVICE_CLOSED"))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_close"));

        // Cleared before taking the lock: ReadTags checks this flag inside the same lock, so a
        // running loop returns instead of using the manager after it is closed and nulled.
        m_bKeepReading = false;
        synchronized (XPIDAND10R2000Service.class) {
            if (mUHFRManager != null) {
                mUHFRManager.close();
                mUHFRManager = null;
            }
        }
    }

    /**
     * The defaults here match those the settings receiver uses, so a missing preference gives the
     * same value either way.
     */
    private void initPreferences() {
        Log.d(TAG, "initPreferences: ");
        m_bShowPCWord = prefs.getBoolean("chk_buhfshowpcword", false);
        m_sMemBank = prefs.getString("uhfmembank", "EPC");
        m_iWordLength = Integer.parseInt(prefs.getString("et_uhfwordlen", DEFAULT_TID_LENGTH));
        m_bReadAllEPC = prefs.getBoolean("chk_buhfreadallepc", false);
        m_bContinuousMode = prefs.getBoolean("chk_buhfcontinuous", true);
        m_iPowerGain = prefs.getInt("iuhfpowerlvl", 16);
    }

    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: And10R2000Key " + intent.getAction());
            // Reads "keyCode" first and falls back to "keycode" when that is missing or zero; the
            // code is only logged, so any key with this action drives reading.
            int keyCode = intent.getIntExtra("keyCode", 0);
            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            boolean keyDown = intent.getBooleanExtra("keydown", false);
            Log.d(TAG, "KEYCODE = " + keyCode + ", Down = " + keyDown + ", Continuous = " + m_bContinuousMode + ", bAsyncRunning = " + m_bAsyncRunning + ", bSingleScanStarted = " + m_bSingleScanStarted);
            // In continuous mode a press starts a read unless one is running, and the release ends
            // the loop by clearing m_bKeepReading.
            if (m_bContinuousMode) {
                if (keyDown) {
                    if (!m_bAsyncRunning) {
                        m_bAsyncRunning = true;
                        new And10UHFAsync(context, And10AsyncTaskRequest.Read).execute();
                    }
                } else {
                    m_bKeepReading = false;
                }
            } else {
                // In single mode a press also needs the single-scan guard clear, so only one read
                // starts per press.
                if (keyDown) {
                    if (!m_bAsyncRunning) {
                        // Prevent repeated calls
                        if (!m_bSingleScanStarted) {
                            m_bSingleScanStarted = true;
                            m_bAsyncRunning = true;
                            new And10UHFAsync(context, And10AsyncTaskRequest.Read).execute();
                        }
                    }
                } else {
                    m_bKeepReading = false;
                    // Resetting the guard on release lets the next press start a new single read.
                    m_bSingleScanStarted = false;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class localRecvr extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This placeholder shows up in the error log when the failure happens before the extra
            // is read.
            String paramVal = "Outside switch";
            try {
                Log.d(TAG, "onReceive: " + intent.getAction());
                // A null action or a missing Parameter extra throws inside this try, which logs it
                // and stops the service.
                if (intent.getAction().equals("com.melbevio.keylink.action.parameter_changed")) {
                    paramVal = intent.getStringExtra("Parameter");
                    switch (paramVal) {
                        case "chk_buhfshowpcword":
                            m_bShowPCWord = prefs.getBoolean("chk_buhfshowpcword", false);
                            break;
                        case "uhfmembank":
                            m_sMemBank = prefs.getString("uhfmembank", "EPC");
                            break;
                        case "chk_buhfreadallepc":
                            m_bReadAllEPC = prefs.getBoolean("chk_buhfreadallepc", false);
                            break;
                        case "et_uhfwordlen":
                            String length = prefs.getString("et_uhfwordlen", DEFAULT_TID_LENGTH);
                            // Text that is not a number throws here and likewise stops the
                            // service.
                            m_iWordLength = Integer.parseInt(length);
                            break;
                        case "chk_buhfcontinuous":
                            m_bContinuousMode = prefs.getBoolean("chk_buhfcontinuous", true);
                            break;
                        case "iuhfpowerlvl":
                            m_iPowerGain = prefs.getInt("iuhfpowerlvl", 16);
                            Log.d(TAG, "onReceive: set Power Gain" + m_iPowerGain);
                            // The new power goes to the reader on a background task, where
                            // SetPower clamps it.
                            new And10UHFAsync(context, And10AsyncTaskRequest.Set_Power).execute();
                            break;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "onReceive: " + paramVal, ex);
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                stopSelf();
            }
        }
    }

    /**
     * Disconnect has no case in doInBackground and falls through to default, doing nothing.
     */
    public enum And10AsyncTaskRequest {Connect, Set_Power, Read, Disconnect}

    private class And10UHFAsync extends AsyncTask<Void, Void, Void> {
        private And10AsyncTaskRequest m_iTask;
        private Context context;

        private And10UHFAsync(Context context, And10AsyncTaskRequest iTask) {
            this.context = context;
            this.m_iTask = iTask;
        }

        @Override
        protected Void doInBackground(Void... Params) {
            Log.d(TAG, "doInBackground: And10UHFAsync starting");
            try {
                switch (m_iTask) {
                    case Read:
                        // Cancels any pending ClearList and posts it again, so the list clears
                        // iCLEARLISTTIME after the latest read started, not the first.
                        if (bTimerRunning) {
                            HandleClearList.removeCallbacks(ClearList);
                        }
                        HandleClearList.postDelayed(ClearList, iCLEARLISTTIME);
                        bTimerRunning = true;
                        ReadTags();
                        break;

                    case Connect:
                        // On success plays the on sound, broadcasts success and records this
                        // service as current; on failure broadcasts failure and stops the service.
                        if (ConnectAndConfigR2000()) {
                            mpOn.start();
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_success"));
                            prefs.edit().putString("KEY_CURRENT_SERVICE", "KEY_XPID_AND10UHF_SRV").apply();
                        } else {
                            Log.d(TAG, "doInBackground: ConnectionFailed Stopping Service");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_failure"));
                            stopSelf();
                        }
                        break;
                    case Set_Power:
                        if (!SetPower()) {
                            Log.d(TAG, "doInBackground: Lost Connection Stopping Service");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_failure"));
                            stopSelf();
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {
                Log.e(TAG, "doInBackground: " + m_iTask.name().toString(), ex);
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            }
            Log.d(TAG, "onPostExecute: And10UHFAsync finished");
            // Cleared after every task kind, and after exceptions too, because the catch above
            // does not return.
            m_bAsyncRunning = false;
            return null;
        }

        /**
         * Gets the manager and tries setPower at most twice, setting region RG_NA after the first
         * success. Returns false if no manager is returned, both attempts fail, or anything
         * throws.
         */
        private boolean ConnectAndConfigR2000() {
            boolean connected = false;
            try {
                mUHFRManager = UHFRManager.getInstance();
                if (mUHFRManager != null) {
                    Log.d(TAG, "ConnectR2000: Success UHFManager, attempting to set power");
                    if (mUHFRManager.setPower(m_iPowerGain, m_iPowerGain) == Reader.READER_ERR.MT_OK_ERR) {
                        // UHF power on
                        Log.d(TAG, "ConnectR2000: Successful Connection");
                        mUHFRManager.setRegion(Reader.Region_Conf.RG_NA);
                        connected = true;
                    } else {
                        Log.d(TAG, "ConnectR2000: Connection failed");
                        // Retry
                        if (mUHFRManager.setPower(m_iPowerGain, m_iPowerGain) == Reader.READER_ERR.MT_OK_ERR) {
                            mUHFRManager.setRegion(Reader.Region_Conf.RG_NA);
                            connected = true;
                        } else {
                            Log.d(TAG, "ConnectR2000: Reader Connection setPower failed");
                        }
                    }
                } else {
                    Log.d(TAG, "ConnectR2000: unable to connect to UHFManager");
                }
            } catch (Exception ex) {
                Log.e(TAG, "ConnectR2000: Failed", ex);
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            }
            return connected;
        }

        /**
         * Clamps the gain to 5..33 and writes it back to the field, e.g. 40 becomes 33 and 2
         * becomes 5. Returns false when there is no manager or the reader rejects the power.
         */
        private boolean SetPower() {
            boolean connected = false;
            try {
                if (mUHFRManager != null) {
                    Log.d(TAG, "ConnectR2000: Success UHFManager, attempting to set power");
                    //check power gain limits
                    if (m_iPowerGain < 5)
                        m_iPowerGain = 5;
                    else if (m_iPowerGain > 33)
                        m_iPowerGain = 33;

                    if (mUHFRManager.setPower(m_iPowerGain, m_iPowerGain) == Reader.READER_ERR.MT_OK_ERR) {
                        // UHF power on
                        Log.d(TAG, "SetPower: Successful Set Power " + m_iPowerGain);
                        mUHFRManager.setRegion(Reader.Region_Conf.RG_NA);
                        connected = true;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "SetPower: failed", ex);
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            }
            return connected;
        }

        private void ReadTags() {
            // The loop runs until a key release or onDestroy clears this flag; passes that find no
            // tags just repeat.
            m_bKeepReading = true;
            while (m_bKeepReading) {
                Log.d(TAG, "ReadTags: reading tags");
                short tagTimer = 50;
                List<Reader.TAGINFO> taginfoList;
                synchronized (XPIDAND10R2000Service.class) {
                    // Checked inside the lock so a close in onDestroy cannot happen between this
                    // test and the inventory call.
                    if (!m_bKeepReading || mUHFRManager == null) return;
                    taginfoList = mUHFRManager.tagEpcTidInventoryByTimer(tagTimer);
                }
                if (taginfoList != null && taginfoList.size() > 0) {
                    Log.d(TAG, "Tags Found" + taginfoList.size());
                    for (Reader.TAGINFO info : taginfoList) {
                        // Converts only the first EmbededDatalen and Epclen bytes to hex text.
                        String strTid = Tools.Bytes2HexString(info.EmbededData, info.EmbededDatalen);
                        String strEPC = Tools.Bytes2HexString(info.EpcId, info.Epclen);
                        String strResult = "";
                        // Each word is 4 hex characters, so a word length of 2 keeps the first 8;
                        // a shorter TID is kept whole.
                        if (strTid.length() >= m_iWordLength * 4) {
                            strTid = strTid.substring(0, m_iWordLength * 4);
                        }

                        // USER uses the same TID data as TID; EPC+TID gives a result only when the
                        // TID is non-empty; an unknown bank leaves the result empty, so the tag is
                        // skipped.
                        if (m_sMemBank.equals("EPC")) {
                            strResult = strEPC;
                            Log.d(TAG, "ReadUHFMEM: Bank:" + m_sMemBank + " After Read: " + strResult);
                        } else if (m_sMemBank.equals("TID") || m_sMemBank.equals("USER")) {
                            strResult = strTid;
                            Log.d(TAG, "ReadUHFMEM: Bank:" + m_sMemBank + " After Read: " + strResult);
                        } else if (m_sMemBank.equals("EPC+TID")) {
                            if (!TextUtils.isEmpty(strTid)) {
                                strResult = strEPC + strTid;
                            }
                            Log.d(TAG, "ReadUHFMEM: Bank:" + m_sMemBank + " After Read: " + strResult);
                        }

                        //Check if tag read has value
                        if (!TextUtils.isEmpty(strResult)) {
                            // Passes the chosen result plus the raw EPC and TID to the tag
                            // handler.
                            CreateAndAddTag(strResult, strEPC, strTid, "uhf_tag_found");
                        }
                        // Single mode returns after the first tag in the list, even when that tag
                        // gave an empty result and was not added.
                        if (!m_bContinuousMode) {
                            Log.d(TAG, "ReadTags: breaking whileloop");
                            return;
                        }
                    }
                }
            }
        }
    }

}
