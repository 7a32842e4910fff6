/*
 * Drives a serial-port barcode scanner from an Android service. A BarCodeThread owns the port,
 * powers the scan head and polls for bytes, which it trims into a string and posts to MyHandler.
 * MyHandler was created on the service's main thread, so the result is handled there: it wraps the
 * string in the prefix and postfix stored in preferences and passes it to sendToInput.
 * onStartCommand either creates the thread or triggers scan() on the existing one, and keyReceiver
 * turns function-key broadcasts back into start commands. Screen-on rebuilds the thread, while
 * screen-off and the kill broadcast close it; barcodeThread is the shared state that every path
 * replaces or sets to null.
 */
package com.melbevio.keylink.services.xpid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.barcode.ScanConfig;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class XPIDBarcodeService extends BaseXPIDService
{
    /**
     * The one reader thread that owns the serial port, or null while the scanner is closed. Every
     * path checks it before use and sets it back to null after close().
     */
    private BarCodeThread barcodeThread = null;

    /**
     * Sets up sounds and registers the kill and screen-power receivers before the base class setup
     * runs. onDestroy unregisters both, so the two methods must stay paired.
     */
    @Override
    public void onCreate()
    {
        Util.initSoundPool(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.rfid.KILL_SERVER");
        registerReceiver(killReceiver, filter);

        IntentFilter iPowerModeFilter = new IntentFilter();
        iPowerModeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iPowerModeFilter.addAction(Intent.ACTION_SCREEN_ON);

        registerReceiver(powerModeReceiver, iPowerModeFilter);

        super.onCreate();

    }

    /**
     * Built while the service is being constructed on the main thread, so its handleMessage runs
     * there and not on the reader thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * True while a trigger press is being handled. It is cleared only by a start command whose
     * keyDown extra is false, so a run of keyDown=true commands triggers scan() once, not once per
     * command.
     */
    private boolean isKeyDown = false;

    @Override
    public void onDestroy() {
        // Clears the "barcodeInit" flag so it reads false once the service is gone.
        prefs.edit().putBoolean("barcodeInit", false).apply();
        unregisterReceiver(killReceiver);
        unregisterReceiver(powerModeReceiver);
        // keyReceiver is registered only in the flags-1693 branch of onStartCommand. If that
        // branch never ran, unregistering throws IllegalArgumentException, and catching it lets
        // the rest of the teardown continue.
        try {
            unregisterReceiver(keyReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Powers the scan head off and releases the port before the base class tears down.
        if(barcodeThread!=null){
            barcodeThread.close();
            barcodeThread = null;
        }

        super.onDestroy();
    }

    private BroadcastReceiver killReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The broadcast acts only when its "kill" extra is true; without the extra it is
            // ignored.
            boolean isKill = intent.getBooleanExtra("kill",false);
            if (isKill) {
                if(barcodeThread!=null){
                    barcodeThread.close();
                    barcodeThread = null;
                }

                XPIDBarcodeService.this.stopSelf();
            }
        }
    };

    private BroadcastReceiver powerModeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Screen-on always discards any existing thread and opens a new one, which
            // power-cycles the scan head in the constructor.
            if(action.equals(Intent.ACTION_SCREEN_ON))
            {
                try {
                    if(barcodeThread!=null){
                        barcodeThread.close();
                        // close() only releases the port; interrupt() sets the flag that the old
                        // thread's run loop checks so that the loop can end.
                        barcodeThread.interrupt();
                        barcodeThread = null;
                    }
                    barcodeThread = new BarCodeThread(mHandler);
                    barcodeThread.start();
                }
                catch(SecurityException se) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(se));
                    se.printStackTrace();
                }
                catch(IOException e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    e.printStackTrace();
                }
            }
            // Screen-off powers the scanner down and drops the thread; a later screen-on or start
            // command builds a new one.
            if(action.equals(Intent.ACTION_SCREEN_OFF))
            {
                Log.e("powerModeReceiver", "screent off +++");
                if(barcodeThread!=null){
                    barcodeThread.close();
                    barcodeThread = null;
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Preferences are reloaded on every command, since keyReceiver and onDestroy rely on prefs
        // being set.
        m_sDataType = "BARCODE";
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A null intent, as on a sticky restart, does nothing, and returning START_NOT_STICKY
        // keeps the system from restarting the service again for it.
        if(intent == null) {
            return START_NOT_STICKY;
        }
        boolean keyDown = intent.getBooleanExtra("keyDown",false);
        // An intent whose flags equal exactly 1693 is the setup path. The first such call opens
        // the scanner, registers keyReceiver and loads the scan sound, and later ones only trigger
        // a scan. If this intent has no keyDown extra, the isKeyDown set here is cleared again by
        // the !keyDown branch below.
        if(intent.getFlags() == 1693)
        {
            if (barcodeThread == null) {
                try {
                    isKeyDown = true;
                    barcodeThread = new BarCodeThread(mHandler);
                    Global.g_BarcodeService ="newland";
                    barcodeThread.start();

                    IntentFilter ifilter = new IntentFilter();
                    ifilter.addAction("android.rfid.FUN_KEY");
                    ifilter.addAction("android.intent.action.FUN_KEY");
                    registerReceiver(keyReceiver,ifilter);

                    // Releases the previous player before replacing it, so only one MediaPlayer is
                    // held.
                    if (mpScan != null) mpScan.release();
                    mpScan = MediaPlayer.create(getApplicationContext(), R.raw.scan_new);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                }
            } else {
                isKeyDown = true;
                barcodeThread.scan();
            }
        }

        // Trace: isKeyDown false with keyDown true starts a scan and sets isKeyDown. A second
        // keyDown=true command matches neither branch, and a keyDown=false command resets
        // isKeyDown so the next press scans again.
        if(!isKeyDown && keyDown) {
            if (barcodeThread == null) {
                try {
                    barcodeThread = new BarCodeThread(mHandler);
                    isKeyDown = true;
                    barcodeThread.start();
                    // scan() runs on the calling thread right after start(), so its sleeps happen
                    // on the main thread.
                    barcodeThread.scan();
                }
                catch(Exception e){
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    e.printStackTrace();
                }
            }
            else {
                isKeyDown = true;
                barcodeThread.scan();
            }
        }
        else if (!keyDown){
            isKeyDown = false;
        }
        return START_STICKY;
    }



    /**
     * Publishes one scanned code twice: as a local broadcast carrying "data" and "enter", and
     * through fireScanDataIntent as BARCODE data. Its only caller passes enterPressed as false.
     */
    private void sendToInput(String data, boolean enterPressed)
    {
        Intent intent = new Intent();
        intent.setAction("com.melbevio.keylink.action.barcode_input");
        intent.putExtra("data", data);
        intent.putExtra("enter",enterPressed);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        fireScanDataIntent(data,"BARCODE");
    }

    @Override
    protected void onDataReceived(byte[] readBuffer, int size)
    {


    }



    /**
     * Turns function-key broadcasts into start commands for this service that carry a "keyDown"
     * extra. It does this only when ScanConfig is open and the pressed key (F1 to F7) is enabled;
     * other keys are ignored.
     */
    public BroadcastReceiver keyReceiver = new BroadcastReceiver()
    {
        private String TAG = "KeyReceiver";
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The key code is read under "keyCode" first and under "keycode" if that yields 0, so
            // senders using either spelling work.
            int keyCode = intent.getIntExtra("keyCode", 0);
            if(keyCode == 0)
            {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            boolean keyDown = intent.getBooleanExtra("keydown", false);

            // A new ScanConfig is built for each broadcast, so setting changes apply from the next
            // key press on.
            ScanConfig config = new ScanConfig(context);

            if(config.isOpen()) {
                Intent intentStart = new Intent(context, XPIDBarcodeService.class);
                intentStart.putExtra("keyDown", keyDown);

                switch (keyCode) {
                    case KeyEvent.KEYCODE_F1:
                        if (config.isF1()) {
                            Log.i(TAG, "F1 pressed");
                            context.startService(intentStart);
                        }
                        break;
                    case KeyEvent.KEYCODE_F2:
                        if (config.isF2()) {
                            Log.i(TAG, "F2 pressed");
                            context.startService(intentStart);
                        }
                        break;
                    case KeyEvent.KEYCODE_F3:
                        if (config.isF3()) {
                            Log.i(TAG, "F3 pressed");
                            context.startService(intentStart);
                        }
                        break;
                    case KeyEvent.KEYCODE_F4:
                        if (config.isF4()) {
                            Log.i(TAG, "F4 pressed");
                            context.startService(intentStart);
                        }
                        break;
                    case KeyEvent.KEYCODE_F5:
                        if (config.isF5()) {
                            Log.i(TAG, "F5 pressed");
                            context.startService(intentStart);
                        }
                        break;
                    case KeyEvent.KEYCODE_F6:
                        if (config.isF6()) {
                            Log.i(TAG, "F6 pressed");
                            context.startService(intentStart);
                        }
                        break;
                    case KeyEvent.KEYCODE_F7:
                        if (config.isF7()) {
                            Log.i(TAG, "F7 pressed");
                            context.startService(intentStart);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Holds the service only weakly. Once the service has been collected, queued messages are
     * dropped instead of keeping it alive, and only SCAN messages produce output.
     */
    private static class MyHandler extends Handler {
        private WeakReference<XPIDBarcodeService> mWeakReference;

        public MyHandler(XPIDBarcodeService service) {
            mWeakReference = new WeakReference<XPIDBarcodeService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            XPIDBarcodeService service = mWeakReference.get();

            if(msg.what == BarCodeThread.SCAN){
                if (service != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);

                    // Example: prefix "<", postfix ">" and scanned data "123" give "<123>".
                    // Missing keys default to empty strings.
                    String prefix= prefs.getString("barcode_prefix_data","");
                    String postfix= prefs.getString("barcode_postfix_data","");

                    service.sendToInput(prefix + msg.getData().getString("data") + postfix,false);
                }
            }else if(msg.what == BarCodeThread.SWITCH_INPUT){
            }
        }
    }

    /**
     * Owns serial port 0 at 9600 baud. The constructor opens and primes the scanner, run() polls
     * for codes, scan() is called from other threads to press the trigger, and close() powers the
     * scanner off.
     */
    public static class BarCodeThread extends Thread{
        private Handler handler;
        private SerialPort mSerialPort;
        private InputStream is;
        private OutputStream os;

        private int port = 0;//串口
        private int baudrate = 9600;//波特率
        private int flags = 0;
        /**
         * Timeout for one trigger press. scan() restarts it and run() cancels it when data
         * arrives; if it fires after 3 s, an empty SWITCH_INPUT message is sent.
         */
        Timer mtimer = null;

        /**
         * Message codes that MyHandler compares msg.what against.
         */
        static int SCAN = 1001;
        static int SWITCH_INPUT = 1002;



        /**
         * Opens the port, powers the scan head, waits 500 ms, releases the trigger, then reads
         * once into a 128-byte buffer to discard power-up output. An IOException goes to the
         * caller, while an interruption is reported by posting "open_fail" on the EventBus.
         */
        public BarCodeThread(Handler mHandler) throws SecurityException, IOException{
            try {
                Log.e("ScanDebug", "BarCodeThread >>>>>> new！");
                handler = mHandler;

                mSerialPort = new SerialPort(port, baudrate, flags);
                is = mSerialPort.getInputStream();
                os = mSerialPort.getOutputStream();

                mSerialPort.scaner_poweron();
                Thread.sleep(500);
                mSerialPort.scaner_trigoff();

                byte[] buff = new byte[128];
                is.read(buff); // 丢掉开机扫码头返回的乱码
            } catch (InterruptedException e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                EventBus.getDefault().post("open_fail");
                e.printStackTrace();
            }
        }

        /**
         * Releases the trigger only if it is currently pressed.
         */
        public void stopScan(){
            if (mSerialPort.scaner_trig_stat()) {
                mSerialPort.scaner_trigoff();
            }
        }

        /**
         * Posts "open_success", then polls available() until interrupted. When bytes arrive it
         * waits 30 ms so more of the code can come in, then reads up to 4096 bytes as one message.
         */
        @Override
        public void run() {
            try {
                byte[] buff = new byte[4096];
                int len;
                EventBus.getDefault().post("open_success");
                while (!isInterrupted()) {

                    if( is.available()>0){
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            CrashReport.writeToFile(CrashReport.getStackTrace(e));
                            e.printStackTrace();
                        }
                        len = is.read(buff);
                        if(len>0){
                            sendMessege(buff, len, SCAN);
                            // Cancelling here keeps the timeout from sending an empty message
                            // after a real code.
                            if(mtimer!=null){
                                mtimer.cancel();
                            }
                        }
                    }
                }
                // Reached only after the loop sees the interrupt flag; an IOException from the
                // stream skips it.
                Global.g_BarcodeService= "newland";
            } catch (IOException e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();
            }
            super.run();
        };

        /**
         * Decodes the bytes as ASCII and strips one trailing line ending before handing the text
         * to the handler. If nothing is left, it sends a bare message with no Bundle and returns
         * without touching the trigger.
         */
        private void sendMessege(byte[] b, int len, int flag) {
            String data = "";

            try {
                if (b != null && len > 0) {
                    // If decoding fails, data stays empty, and the code takes the bare-message
                    // path below.
                    data = new String(b, 0, len, "ASCII");
                    Log.e("ScanDebug","data >>>>>> " + Arrays.toString(b));
                }
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();
            }
            byte[] bs = data.getBytes();

            // The timer path comes here with b null and len 0, so the timeout always yields an
            // empty SWITCH_INPUT message.
            if (bs.length == 0) {
                Message msg = new Message();
                msg.what = flag;
                handler.sendMessage(msg);

                return;
            }

            Log.e("", Tools.Bytes2HexString(bs, bs.length));
            // strip a trailing LF, CR or CRLF
            if(bs[bs.length-1]==0x0A || bs[bs.length-1]==0x0D) {
                // Example: "12345\r\n" has 0x0A last and 0x0D before it, so two bytes are cut,
                // giving "12345"; "12345\n" loses one byte. Only one ending is removed, so "\n\n"
                // keeps one.
                if (bs.length > 1 && bs[bs.length - 2] == 0x0D) {
                    data = new String(bs, 0, bs.length - 2);
                } else {
                    data = new String(bs, 0, bs.length - 1);
                }
            }
            Bundle bd = new Bundle();
            bd.putString("data", data);
            Message msg = new Message();
            msg.what = flag;
            msg.setData(bd);
            handler.sendMessage(msg);
            // Releases the trigger after each delivered code.
            mSerialPort.scaner_trigoff();
        }

        /**
         * Powers the head, waits 10 ms and restarts the 3 s timeout, then toggles the trigger. A
         * press while the trigger is on turns it off and leaves it off, and a press while it is
         * off turns it on.
         */
        public void scan() {
            mSerialPort.scaner_poweron();

            try {
                Thread.sleep(10);
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            }


            if(mtimer!=null){
                mtimer.cancel();
            }
            mtimer = new Timer();
            TimerTask task_m = new TimerTask() {
                @Override
                public void run() {
                    sendMessege(null, 0, SWITCH_INPUT);
                }
            };

            mtimer.schedule(task_m, 3000);



            if (mSerialPort.scaner_trig_stat()) {
                mSerialPort.scaner_trigoff();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    e.printStackTrace();
                }
            }
            else {
                mSerialPort.scaner_trigon();
            }
        }

        /**
         * Powers the scan head off, then closes both streams and the port. Errors while closing a
         * stream are logged and the port is still closed.
         */
        public void close(){
            if (mSerialPort != null) {

                mSerialPort.scaner_poweroff();

                try {
                    if(is!=null)
                        is.close();
                    if(os!=null)
                        os.close();

                } catch (IOException e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    e.printStackTrace();
                }

                mSerialPort.close(port);
            }
        }
    }
}
