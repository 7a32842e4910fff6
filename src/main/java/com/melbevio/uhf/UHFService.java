/*
 * Brings up a UHF reader on a serial port when the service starts and powers it down when the
 * service is destroyed. onStartCommand opens port 13 at 57600 baud, switches on the 5 V and RFID
 * supplies, and sends a fixed command. It then opens the UHF library on /dev/ttyMT1, and failures
 * are reported as a uhf_failure broadcast.
 */
package com.melbevio.uhf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.uhf.scanlable.UHfData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

public class UHFService extends BaseUHFService
{

    private static final String TAG = "UHFServiceTest";

    protected int iBaud;
    protected int iPort;

    private byte[] cmdAPP = Tools.HexString2Bytes("FF00041D0B");
	Timer timer;

    protected int bufferSize = 20;
	private SerialPort mSerialPort;
	private String devport = "/dev/ttyMT1";
	protected SharedPreferences prefs;
	protected OutputStream mOutputStream;
	protected InputStream mInputStream;

	public int onStartCommand(Intent paramIntent, int flags, int startId) {

		this.iPort = 13;
		this.iBaud = 57600;


		try {
			// If the constructor throws on the first start, mSerialPort stays null. The
			// getInputStream call below then fails into the second catch, which sends the failure
			// broadcast.
			if (mSerialPort != null)
				mSerialPort.close(iPort);
			mSerialPort = new SerialPort(iPort, iBaud, 0);
		}
		catch (Exception e){
			Log.i(TAG, "onStartCommand: Cannot Connect to Serial Port");
		}
		try {
			mInputStream = mSerialPort.getInputStream();
			mOutputStream = mSerialPort.getOutputStream();

			mSerialPort.power_5Von();
			mSerialPort.rfid_poweron();


			// The 500 ms pauses space out power-up, the command write and the library open.
			Thread.sleep(500);

			mOutputStream.write(cmdAPP);

			Thread.sleep(500);

			int nRet = UHfData.UHfGetData.OpenUHf(devport, iBaud);


			if(nRet == 0)
				Log.i(TAG, "onStartCommand: success");
			else
			{
				Log.i(TAG, "onStartCommand: failed");
				Intent intent = new Intent("uhf_failure");
				sendBroadcast(intent);
			}
		}
		catch (Exception e){
			Log.i(TAG, "onStartCommand: failed");

			Intent intent = new Intent("uhf_failure");
			sendBroadcast(intent);

		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// it is started again.
		return START_NOT_STICKY;
	}


	@Override
	public void onDestroy()
	{
		// The base teardown runs first and stops the read thread and releases the beep player.
		// Only then are the supplies switched off, 100 ms apart, and the port closed.
		super.onDestroy();

		try {
			if (mSerialPort != null) {
				mSerialPort.power_5Voff();
				Thread.sleep(100);
				mSerialPort.rfid_poweroff();
				Thread.sleep(100);
				mSerialPort.close(iPort);
				mSerialPort = null;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		catch (Exception ee){

		}
	}
}
