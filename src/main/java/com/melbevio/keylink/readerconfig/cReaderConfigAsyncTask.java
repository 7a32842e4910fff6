/*
 * Runs reader programming off the UI thread in two AsyncTask subclasses, each of which shows a
 * progress dialog that cannot be cancelled before the work starts and dismisses it afterwards. The
 * first task reads a configuration stream into text, builds a cIClassProgrammer, waits for its
 * port to become ready and sends the configuration. The second task hands the work to a cBixParser
 * built in its constructor. Progress strings posted to progressHandler are moved to the UI thread
 * and shown after the default message. On completion each task updates the TextView and dispatches
 * a Message whose obj is "Successful" to the caller's Handler; the second task also reports
 * failures, with the result text as obj.
 */
package com.melbevio.keylink.readerconfig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.melbevio.keylink.readerconfig.iclass.cIClassProgrammer;
import com.melbevio.keylink.readerconfig.xpp.cBixParser;
import com.melbevio.keylink.utils.objects.Device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class cReaderConfigAsyncTask {

    private static final String TAG = "cReaderConfigAsyncTask";

    /*
    For Configuring the IClass SE
     */
    public static class cConfigIClassSEAsyncTask extends AsyncTask<InputStream, String, String> {
        private ProgressDialog dialog;
        /**
         * Base dialog text. Each progress update replaces the dialog message with this text plus
         * the latest progress string, so progress strings replace each other instead of piling up.
         */
        String sDefaultMessage = "Programming, please wait...\nThis operation will take about 10 seconds.\nDO NOT TURN OFF DEVICE!\n";
        private TextView tvToUpdate;
        private Activity aActivity;
        private Handler hHandler;
        private Device mDevice;
        /**
         * Built during field initialisation with the Handler(Callback) constructor, so it binds to
         * the Looper of the thread that creates the task. The task must therefore be constructed
         * on a Looper thread.
         */
        private Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                // onProgressUpdate is called directly instead of through publishProgress, so it
                // has to be posted to the UI thread because it changes the dialog.
                aActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate((String) msg.obj);
                    }
                });
                return false;
            }
        });

        public cConfigIClassSEAsyncTask(Activity aParentActivity, TextView tvMessageProvide, Handler hParentHanlder, Device oDevice) {
            dialog = new ProgressDialog(aParentActivity);
            aActivity = aParentActivity;
            tvToUpdate = tvMessageProvide;
            hHandler = hParentHanlder;
            mDevice = oDevice;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(sDefaultMessage);
            dialog.setCanceledOnTouchOutside(false);
            // Neither the back key nor an outside touch can close the dialog. Only onPostExecute
            // dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(InputStream... params) {
            // Only the first stream is read. With no argument, this index fails before the try, so
            // the failure text below is never returned.
            InputStream isFileName = params[0];
            StringBuilder sbOut = new StringBuilder();
            String sLine;
            // Try-with-resources closes the reader and, through it, the caller's stream. readLine
            // strips line endings, so '\n' is added back for the programmer's split; the final
            // '\n' leaves no empty trailing record.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(isFileName))) {
                while ((sLine = br.readLine()) != null) {
                    sbOut.append(sLine).append('\n');
                }
                // Device.NORVODOR waits 1 s here and 1 s more after construction, 2 s in total;
                // other devices wait only the second second.
                if (mDevice == Device.NORVODOR) {
                    Thread.sleep(1000);
                }
                cIClassProgrammer ICProgrammer = new cIClassProgrammer(sbOut, progressHandler, mDevice, aActivity.getApplicationContext());
                // On Norvodor, the port and GPIO are opened through asynchronous callbacks. This
                // pause gives them time to set bReadyToConfig before it is checked.
                Thread.sleep(1000);
                // Both failure branches return the same prefix. If the port never became ready and
                // nothing set sError, the message ends right after "Programming Failure: ".
                if (ICProgrammer.bReadyToConfig) {
                    if (ICProgrammer.SendConfig()) {
                        return "IClassSE Reader Successfully Programmed!";
                    } else {
                        return "Programming Failure: " + ICProgrammer.sError;
                    }
                } else {
                    return "Programming Failure: " + ICProgrammer.sError;
                }
            } catch (Exception ex) {
                Log.e("IClassSEAsyncTask", "doInBackground: ", ex);
                return "File Read Failed!\n";
            }
        }

        @Override
        protected void onPostExecute(String sMessage) {
            super.onPostExecute(sMessage);
            if (dialog.isShowing()) dialog.dismiss();
            tvToUpdate.setText(sMessage);
            // Only the success string returned above contains "Successfully", so this is how
            // success is detected.
            if (sMessage.contains("Successfully")) {
                Message MessageToSend = Message.obtain();
                MessageToSend.obj = "Successful";
                // dispatchMessage runs the parent handler at once on this UI thread instead of
                // queueing the message.
                hHandler.dispatchMessage(MessageToSend);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            String sUpdatedMessage = sDefaultMessage + progress[0];
            dialog.setMessage(sUpdatedMessage);
        }
    } //end inner public class cConfigIClassSEAsyncTask

    /*
    For Configuring the XPressProx
     */
    public static class cConfigXPressProxAsyncTask extends AsyncTask<Void, String, String> {
        private ProgressDialog dialog;
        String sDefaultMessage = "Programming, please wait...\nThis operation will take about 15 seconds.\nDO NOT TURN OFF DEVICE!\n";
        private TextView tvToUpdate;
        private Activity aActivity;
        /**
         * Built in the constructor from the stream, so parsing happens on the thread that creates
         * the task, not in doInBackground.
         */
        private final cBixParser BixParser;  //has the file
        private Handler hHandler;
        private Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                aActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate((String) msg.obj);
                    }
                });
                return false;
            }
        });

        public cConfigXPressProxAsyncTask(Activity aParentActivity, TextView tvMessageProvide, Handler hParentHanlder, Device oDevice, InputStream isFileName) {
            dialog = new ProgressDialog(aParentActivity);
            aActivity = aParentActivity;
            tvToUpdate = tvMessageProvide;
            hHandler = hParentHanlder;
            try {
                // progressHandler is a field initialiser and already exists when the constructor
                // body runs, so the parser receives a non-null handler. A parse failure surfaces
                // as a RuntimeException from this constructor, so no task object is created.
                BixParser = new cBixParser(isFileName, progressHandler, oDevice);
            } catch (Exception ex) {
                Log.e(TAG, "cBixAsyncTask: ", ex);
                throw new RuntimeException("Parsing Error!");
            }
        }

        /**
         * AsyncTask's default onCancelled(Result) calls onCancelled(), so the override below also
         * runs and dismisses the dialog.
         */
        @Override
        public void onCancelled(String s) {
            super.onCancelled(s);
            BixParser.setCanceled(true);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            BixParser.setCanceled(true);
            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(sDefaultMessage);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // isValid and sError are read as soon as start returns.
                BixParser.start();
                if (BixParser.isValid) {
                    return "Firmware and App Successfully Programmed!\n";
                } else {
                    // The failure text starts with "XPressProx," and does not contain
                    // "Successfully", so onPostExecute treats it as a failure.
                    return "XPressProx," + BixParser.sError;
                }
            } catch (Exception ex) {
                Log.e("cBixParser", "doInBackground: ", ex);
                return "Firmware Programming Failed!\n";
            }
        }

        @Override
        protected void onPostExecute(String sMessage) {
            Log.d(TAG, "onPostExecute: " + sMessage);
            super.onPostExecute(sMessage);
            // The try keeps an exception from the parent handler or the view from propagating out
            // of this UI-thread callback.
            try {
                if (dialog.isShowing()) dialog.dismiss();
                // Unlike the first task, tvToUpdate may be null here.
                if (sMessage.contains("Successfully")) {
                    if (tvToUpdate != null)
                        tvToUpdate.setText(sMessage);
                    Message MessageToSend = Message.obtain();
                    MessageToSend.obj = "Successful";
                    hHandler.dispatchMessage(MessageToSend);
                } else {
                    if (tvToUpdate != null)
                        tvToUpdate.setText("Failed to Program");
                    Message MessageToSend = Message.obtain();
                    // On failure the full result string is sent as obj, so the receiver can tell
                    // it apart from "Successful" and show the reason.
                    MessageToSend.obj = sMessage;
                    hHandler.dispatchMessage(MessageToSend);
                }
            } catch (Exception ex) {
                Log.e(TAG, "We caught onPostExecute: ", ex);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            String sUpdatedMessage = sDefaultMessage + progress[0];
            dialog.setMessage(sUpdatedMessage);
        }
    }  //end inner public class cConfigXPressProxAsyncTask
}
