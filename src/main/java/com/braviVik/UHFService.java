/*
 * An Android service that brings up the UHF module each time it is started. It reopens a fixed
 * serial port, powers the module, sends a fixed command, and then opens the reader library on a
 * device path. Any failure is logged and announced with a "uhf_failure" broadcast. onDestroy
 * powers the module down and closes the port.
 */
package com.braviVik;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.uhf.scanlable.UHfData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

/**
 * UHF服务
 */
public class UHFService extends BaseUHFReaderService {

    private static final String TAG = "UHFServiceTest";

    protected SharedPreferences prefs;
    protected InputStream mInputStream;
    protected OutputStream mOutputStream;
    protected int bufferSize = 20;

    protected int iPort;
    protected int iBuad;

    private SerialPort mSerialPort;

    Timer timer;

    private String devport = "/dev/ttyMT1";
    private byte[] cmdAPP = Tools.HexString2Bytes("FF00041D0B");

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Port, baud rate and buffer size are set again on every start command.
        iPort=13;
        iBuad = 57600;

        bufferSize = 12;
        try {
            // Closes the port left by an earlier start before opening a new one.
            if (mSerialPort != null) {
                mSerialPort.close(iPort);
                mSerialPort = null;
            }
            // If this constructor throws, mSerialPort stays null, so the next block throws as well
            // and sends the failure broadcast.
            mSerialPort = new SerialPort(iPort, iBuad, 0);
        } catch (Exception e) {
            Log.i(TAG, "onStartCommand: Cannot Connect to Serial Port");
        }

        try {
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            // Steps run in a fixed order: power on, wait half a second, send the command, wait
            // again, then open the reader.
            mSerialPort.power_5Von();
            mSerialPort.rfid_poweron();
            Thread.sleep(500);
            mOutputStream.write(cmdAPP);
            Thread.sleep(500);

            // A return of 0 means the reader opened.
            if (UHfData.UHfGetData.OpenUHf(devport, iBuad) == 0) {
                Log.i(TAG, "onStartCommand: success");
            } else {
                Log.i(TAG, "onStartCommand: failed");
                Intent onintent = new Intent("uhf_failure");
                sendBroadcast(onintent);
            }
        } catch (Exception e) {
            Log.i(TAG, "onStartCommand: failed");
            Intent onintent = new Intent("uhf_failure");
            sendBroadcast(onintent);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mSerialPort != null) {
                // Powers down in the reverse order of startup, 100 ms apart; any error during
                // shutdown is ignored.
                mSerialPort.power_5Voff();
                Thread.sleep(100);
                mSerialPort.rfid_poweroff();
                Thread.sleep(100);
                mSerialPort.close(iPort);
                mSerialPort=null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {}

    }
}
