/*
 * connect creates the RFCOMM socket and the pipe, reports Connecting and starts a thread running
 * listen; that thread sets mIsConnectComplete whether the socket connects or fails, which is what
 * waitConnection polls for. Once connected, received bytes go into mWriter, the writing end of the
 * pipe, while write sends commands straight on the socket's output stream. disconnect closes the
 * pipe and socket and reports Disconnected.
 */
package com.obsanor.lib.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.rfid.exception.ATRfidReaderException;
import com.obsanor.lib.rfid.type.ResultCode;
import com.obsanor.lib.util.SysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Transport for a reader over classic Bluetooth, as a serial port profile (SPP) socket. The socket
 * is opened on its own thread, which then copies everything received into the reader stream.
 */
public class DevBluetooth extends Device {
	/**
	 * The standard serial port profile UUID; the reader has to offer this service for the socket
	 * to connect.
	 */
	private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothDevice mDevice;
	private BluetoothSocket mSocket;
	private OutputStream mOutput;
	private Thread mListenThread;

	public DevBluetooth() {
		super();
		TAG = "DevBluetooth";
		mDevice = null;
		mSocket = null;
		mOutput = null;
		mListenThread = null;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void connect(final String deviceAddr) {
		// Cleared first so waitConnection blocks until this attempt ends; each failure path below
		// sets it again.
		mIsConnectComplete = false;
		try {
			// getRemoteDevice throws for a malformed address, which lands in the catch below.
			mDevice = mAdapter.getRemoteDevice(deviceAddr);
			mSocket = mDevice.createRfcommSocketToServiceRecord(UUID_SPP);
		} catch (Exception ex) {
			ATLog.e(TAG, ex, "ERROR. Failed to create bluetooth socket ([%s])", deviceAddr);
			disconnect();
			mIsConnectComplete = true;
			return;
		}
		if (!createStream()) {
			disconnect();
			mIsConnectComplete = true;
			return;
		}
		// Reported only after the socket and the pipe both exist.
		setState(ConnectionState.Connecting);
		mListenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				listen();
			}
		});
		mListenThread.start();
	}

	@Override
	public void waitConnection() {
		while (!mIsConnectComplete) SysUtil.sleep(100);
	}

	@Override
	public void flush() {
		try {
			// mOutput is null until listen has connected the socket and again after disconnect;
			// nothing is flushed then.
			if (mOutput != null) mOutput.flush();
		} catch (IOException ex) {
			ATLog.e(TAG, ex, "ERROR. Failed to flush");
		}
	}

	/**
	 * Runs on the thread that connect starts: opens the socket, reports Connected, then copies
	 * incoming bytes to the reader stream until the socket closes.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void listen() {
		// Kept locally so the end of this method can tell whether a later connect has replaced
		// mSocket.
		BluetoothSocket socket = mSocket;
		InputStream input;
		try {
			// Discovery slows an RFCOMM connection, so it is stopped before connecting.
			mAdapter.cancelDiscovery();
			socket.connect();
			input = socket.getInputStream();
			mOutput = socket.getOutputStream();
		} catch (Exception ex) {
			ATLog.e(TAG, ex, "ERROR. Failed to connect bluetooth socket");
			disconnect();
			mIsConnectComplete = true;
			return;
		}
		// Set before Connected is reported, so waitConnection returns and the state listener sees
		// Connected together.
		mIsConnectComplete = true;
		setState(ConnectionState.Connected);
		byte[] buffer = new byte[1024];
		try {
			int length;
			// read returns -1 when the remote side closes; an exception also ends the loop, e.g.
			// when disconnect closes the socket or the pipe.
			while ((length = input.read(buffer)) > 0) {
				mWriter.write(buffer, 0, length);
			}
		} catch (Exception ex) {
			ATLog.e(TAG, ex, "ERROR. Failed to receive data");
		}
		// Only the socket this thread opened is torn down; if connect has since replaced mSocket,
		// the newer link is left alone.
		if (socket == mSocket) disconnect();
	}

	@Override
	public synchronized void disconnect() {
		destroyStream();
		// Disconnected is reported only when a socket existed, so a repeated disconnect reports it
		// once.
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException ex) {
				ATLog.e(TAG, ex, "ERROR. Failed to close bluetooth socket");
			}
			mSocket = null;
			mOutput = null;
			mDevice = null;
			setState(ConnectionState.Disconnected);
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public synchronized String getName() {
		return mDevice != null ? mDevice.getName() : "";
	}

	@Override
	public synchronized String getAddress() {
		return mDevice != null ? mDevice.getAddress() : "";
	}

	@Override
	public void write(byte[] data) throws ATRfidReaderException {
		// Checked against mState, so a write while still Connecting fails with NotConnected.
		if (mState != ConnectionState.Connected) {
			throw new ATRfidReaderException(ResultCode.NotConnected);
		}
		try {
			mOutput.write(data);
		} catch (Exception ex) {
			// Any send failure, such as a dropped socket, is reported as InOperation.
			throw new ATRfidReaderException(ResultCode.InOperation);
		}
	}
}
