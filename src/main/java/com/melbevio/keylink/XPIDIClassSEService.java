/*
 * Each start opens serial port 13 at 9600 baud, powers the reader, sends a fixed command and
 * checks the reply. Only a reply containing the expected hex pattern starts the read thread and
 * saves the device and reader choice. Any other outcome broadcasts failure, marks
 * Global.g_sService as "failure" and stops the service. onDataReceived either steps a
 * multi-command sequence held in iclassSE, writing each next command to the port, or converts the
 * bytes in one call. It then passes the result on as RFID, and onDestroy reads g_sService to
 * choose which broadcast to send.
 */
package com.melbevio.keylink;

import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.balsikandar.crashreporter.CrashReporter;

import java.io.IOException;

public class XPIDIClassSEService extends BaseXPIDService {
	private static final String TAG = "XPIDIClassSEService";
	/**
	 * Keeps the sequence state between onDataReceived calls, so one instance lives as long as the
	 * service.
	 */
	private cIClassSE iclassSE = new cIClassSE();

	private byte[] cmdAPP = Tools.HexString2Bytes("FF00041D0B");
	private byte[] cmdRead = Tools.HexString2Bytes("FF052101E81000142F6D");
	private byte[] cmdSys = Tools.HexString2Bytes("");
	private byte[] cmdSetPower = Tools.HexString2Bytes("FF089104010A8C0A8C01F4EF5B");
	/**
	 * Hex strings turned into bytes with hexStringToByteArray; the resume command is written at
	 * startup and again after each sequence ends or fails.
	 */
	final private String getSerialNumberSAM = "000A440A44000000A0029600783B";
	final private String ResumeAutonomousMode = "000A440A44000000A0028400599D";

	private MediaPlayer mpOn;
	private MediaPlayer mpOff;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.v(TAG, "IClassSE onStart");
		m_sDataType = "RFID";
		Global.g_sService = "iclassse";
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		boolean bConnected = false;
		// Base-class fields must be set before the port is opened below.
		iPort = 13;
		iBaud = 9600;
		bufferSize = 12;

		mpOn = MediaPlayer.create(getApplicationContext(), R.raw.click_on);
		mpOff = MediaPlayer.create(getApplicationContext(), R.raw.click_off);

		// bConnected is true only if the SerialPort constructor returned without throwing.
		try {
			mSerialPort = new SerialPort(iPort, iBaud, 0);
			bConnected = true;
		} catch (Exception ex) {
			CrashReporter.logException(ex);
			Log.i(TAG, "onStartCommand: Cannot Connect to Serial Port");
			bConnected = false;
		}

		if (bConnected) {
			try {
				mInputStream = mSerialPort.getInputStream();
				mOutputStream = mSerialPort.getOutputStream();

				// 5 V on, 150 ms, reader power on, then 2 s for the reader to settle before the
				// first command.
				mSerialPort.power_5Von();
				Thread.sleep(150);
				mSerialPort.rfid_poweron();
				Thread.sleep(2000);

				byte[] response = new byte[1024];

				byte[] dataToSend = cConversion.getInstance().hexStringToByteArray(ResumeAutonomousMode);
				mOutputStream.write(dataToSend, 0, dataToSend.length);

				// Waits 300 ms for the reply, then reads once, up to 1024 bytes.
				Thread.sleep(300);

				int size = mInputStream.read(response);
				// A reply of 0 or 1 bytes counts as failure; success is a substring match on the
				// reply's hex string.
				if (size > 1) {
					String CheckBytes = Tools.Bytes2HexString(response, size);
					Log.v(TAG, "IClassSE start response " + CheckBytes);
					if (CheckBytes.contains("0A4400000000BD")) {
						mpOn.start();
						LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
								"com.melbevio.keylink.action.iclassse_success"));
						mReadThread = new ReadThread();
						mReadThread.start();

						prefs.edit().putInt("device", Device.XPID.getValue()).apply();
						prefs.edit().putInt("rfid", Reader.ICLASSSE.getValue()).apply();
					} else {
						LocalBroadcastManager.getInstance(this)
								.sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
						// "failure" makes onDestroy send another failure broadcast when the
						// service stops.
						Global.g_sService = "failure";
						stopService(new Intent(this, XPIDIClassSEService.class));
					}
				} else {
					LocalBroadcastManager.getInstance(this)
							.sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
					Global.g_sService = "failure";
					stopService(new Intent(this, XPIDIClassSEService.class));
				}
			} catch (Exception ex) {
				CrashReporter.logException(ex);
				LocalBroadcastManager.getInstance(this)
						.sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
				Global.g_sService = "failure";
				stopService(new Intent(this, XPIDIClassSEService.class));
			}
		} else {
			LocalBroadcastManager.getInstance(this)
					.sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
			Global.g_sService = "failure";
			stopService(new Intent(this, XPIDIClassSEService.class));
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "IClassSE onDestroy called");
		mpOff.start();

		if (mpOn != null) {
			mpOn.release();
		}
		if (mpOff != null) {
			mpOff.release();
		}
		super.onDestroy();
		// Only "failure" and "close" produce a broadcast; any other status sends none.
		if (Global.g_sService.equals("failure"))
			LocalBroadcastManager.getInstance(this)
					.sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_failure"));
		else if (Global.g_sService.equals("close"))
			LocalBroadcastManager.getInstance(this)
					.sendBroadcast(new Intent("com.melbevio.keylink.action.iclassse_close"));
		Log.v(TAG, "IClassSE onDestroy finished");
	}

	@Override
	protected void onDataReceived(final byte[] buffer, final int iSize, String sDataType) {

		// Read on every call, so preference changes apply to the next card; defaults are length
		// check on and reverse off.
		boolean bLengthCheck = prefs.getBoolean("chk_length", true);
		boolean bReverse = prefs.getBoolean("chk_reverse", false);
		String sPrefix = prefs.getString("prefix", "");
		String sPostfix = prefs.getString("postfix", "");

		// Sequence mode runs only when it is enabled and has at least one line; otherwise the
		// bytes are converted in one call. sRawOutputData is cleared first, so steps that only
		// send a command pass empty output on.
		if (Global.g_bUseIClassSequence && Global.g_lstIClassSequenceLines.size() > 0) {
			sRawOutputData = "";
			String sStatus = iclassSE.ProcessSequenceBytesIClassSE(buffer, bLengthCheck, bReverse, sPrefix, sPostfix);
			if (sStatus.contains("DataToSend")) {
				int state = iclassSE.getiSequenceState();
				try {
					// Sends the command of the line whose index is the sequence state that
					// iclassSE has just advanced to.
					mOutputStream.write(Global.g_lstIClassSequenceLines.get(state).getBaCommandHex(), 0,
							Global.g_lstIClassSequenceLines.get(state).getBaCommandHex().length);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (sStatus.contains("DataParsed")) {
				// A finished sequence yields the parsed data and puts the reader back into
				// autonomous mode.
				sRawOutputData = iclassSE.getsWiegandData();
				byte[] dataToSend = cConversion.getInstance().hexStringToByteArray(ResumeAutonomousMode);
				try {
					mOutputStream.write(dataToSend, 0, dataToSend.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (sStatus.contains("AutonomousResumed")) {
				// do nothing
			} else if (sStatus.contains("Error")) {
				// On error, the fail sound plays only if beeps are enabled and the player exists,
				// and the reader is always told to resume.
				if (prefs.getBoolean("chk_beep", true)) {
					if (mpfail != null) {
						mpfail.start();
					}
				}
				byte[] dataToSend = cConversion.getInstance().hexStringToByteArray(ResumeAutonomousMode);

				try {
					mOutputStream.write(dataToSend, 0, dataToSend.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else
			sRawOutputData = cIClassSE.ProcessBytesIClassSE(buffer, bLengthCheck, bReverse, sPrefix, sPostfix);

		// The type is always passed on as "RFID", whatever sDataType this method received.
		super.onDataReceived(buffer, iSize, "RFID");
	}

}
