/*
 * A subclass's connect calls createStream to make a fresh pipe, its receive thread writes into
 * mWriter, and the protocol reads the same bytes from getReader; disconnect calls destroyStream,
 * which closes both ends and clears them. State changes go through setState, which stores the
 * state and calls the single registered listener on the calling thread.
 */
package com.obsanor.lib.device;

import android.bluetooth.BluetoothAdapter;

import com.obsanor.lib.device.event.ConnectionStateListener;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.rfid.exception.ATRfidReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * A link to a reader. What the link receives is written to mWriter, and the protocol reads it
 * back from getReader(); the two ends are a pipe made by createStream.
 */
public abstract class Device {
	/**
	 * Capacity of the pipe: once 12 KB are unread, writes to mWriter block until the reading side
	 * takes bytes out.
	 */
	private static final int STREAM_BUFFER_SIZE = 12 * 1024;

	protected String TAG;
	protected BluetoothAdapter mAdapter;
	/**
	 * volatile because the receive thread sets it while other threads read it in getState and
	 * write.
	 */
	protected volatile ConnectionState mState;
	protected ConnectionStateListener mStateChanged;
	/**
	 * Set by the subclass once a connection attempt has ended, whether it succeeded or failed;
	 * waitConnection polls it.
	 */
	protected volatile boolean mIsConnectComplete;
	protected OutputStream mWriter;
	private InputStream mReader;

	public Device() {
		TAG = "Device";
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = ConnectionState.Disconnected;
		mStateChanged = null;
		mIsConnectComplete = false;
		mWriter = null;
		mReader = null;
	}

	public abstract void connect(String address);

	public abstract void waitConnection();

	public abstract void flush();

	public abstract void listen();

	public abstract void disconnect();

	public abstract String getName();

	public abstract String getAddress();

	public abstract void write(byte[] data) throws ATRfidReaderException;

	public ConnectionState getState() {
		return mState;
	}

	/**
	 * Only one listener is kept; a second call replaces the first, and null removes it.
	 */
	public void setStateChangedListener(ConnectionStateListener listener) {
		mStateChanged = listener;
	}

	public InputStream getReader() {
		// Null until createStream succeeds and again after destroyStream, so callers fetch it
		// after connecting rather than caching it across connections.
		return mReader;
	}

	protected boolean createStream() {
		// Closes any previous pipe first, so a reconnect leaves no old stream open.
		destroyStream();
		try {
			PipedInputStream reader = new PipedInputStream(STREAM_BUFFER_SIZE);
			// Connecting the writing end to the reading end is the step that can throw here.
			mWriter = new PipedOutputStream(reader);
			mReader = reader;
		} catch (IOException e) {
			ATLog.e(TAG, e, "ERROR. createStream() - Failed to create stream");
			return false;
		}
		return true;
	}

	protected void destroyStream() {
		try {
			if (mWriter != null) {
				mWriter.close();
			}
			// If closing mWriter throws, mReader is not closed, though both fields are still
			// cleared below.
			if (mReader != null) {
				mReader.close();
			}
		} catch (IOException e) {
			ATLog.e(TAG, e, "ERROR. destroyStream() - Failed to close stream");
		}
		mWriter = null;
		mReader = null;
	}

	/**
	 * The listener hears every change, including a repeat of the same state.
	 */
	protected void setState(ConnectionState state) {
		mState = state;
		ATLog.i(TAG, "INFO. setState(%s)", state);
		// Runs on whichever thread changes the state, e.g. the receive thread for Connected, so
		// the listener cannot assume the UI thread.
		if (mStateChanged != null) {
			mStateChanged.onStateChanged(state);
		}
	}
}
