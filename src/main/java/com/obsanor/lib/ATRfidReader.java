/*
 * Drives an RFID reader module over classic Bluetooth or BLE and turns its asynchronous callbacks
 * into listener events. connectDevice or connectBleDevice builds a Device plus a ModuleRfBlaster.
 * When the link reports Connected, a background Runnable reads the firmware version and applies
 * defaults, and only then posts Connected to listeners. Module callbacks are posted to an
 * EventHandler, so listeners run on the Looper thread that constructed the reader. Most commands
 * clear mLastResultCode, fail with NotConnected when no module exists, call stopSync, then issue
 * the module call and record any failure.
 */
package com.obsanor.lib;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.obsanor.lib.barcode.ParamHelper;
import com.obsanor.lib.barcode.ParamValueList;
import com.obsanor.lib.barcode.args.DecodeEventArgs;
import com.obsanor.lib.barcode.type.BarcodeType;
import com.obsanor.lib.barcode.type.ParamName;
import com.obsanor.lib.device.DevBluetooth;
import com.obsanor.lib.device.DevBluetoothLe;
import com.obsanor.lib.device.Device;
import com.obsanor.lib.device.event.ConnectionStateListener;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.diagnostics.Dump;
import com.obsanor.lib.rfid.ModuleRfBlaster;
import com.obsanor.lib.rfid.args.AccessResultArgs;
import com.obsanor.lib.rfid.args.ReadedTagArgs;
import com.obsanor.lib.rfid.event.ATRfidEventListener;
import com.obsanor.lib.rfid.event.ATRfidEventListenerManager;
import com.obsanor.lib.rfid.exception.ATRfidReaderException;
import com.obsanor.lib.rfid.params.LockParam;
import com.obsanor.lib.rfid.params.MinMaxValue;
import com.obsanor.lib.rfid.params.SelectMaskEpcParam;
import com.obsanor.lib.rfid.params.SelectMaskParam;
import com.obsanor.lib.rfid.params.StringIntegerValue;
import com.obsanor.lib.rfid.protocol.event.ProtocolRfidEventListener;
import com.obsanor.lib.rfid.type.ActionState;
import com.obsanor.lib.rfid.type.BuzzerState;
import com.obsanor.lib.rfid.type.CommandType;
import com.obsanor.lib.rfid.type.LbtItem;
import com.obsanor.lib.rfid.type.MemoryBank;
import com.obsanor.lib.rfid.type.OperationMode;
import com.obsanor.lib.rfid.type.RemoteKeyState;
import com.obsanor.lib.rfid.type.ResultCode;
import com.obsanor.lib.rfid.type.SelectFlag;
import com.obsanor.lib.rfid.type.SessionFlag;
import com.obsanor.lib.rfid.type.SessionType;
import com.obsanor.lib.rfid.type.TagDataType;
import com.obsanor.lib.util.SysUtil;
import com.obsanor.lib.util.Version;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The protected constructor means instances come from subclass or package code. The fields below
 * last for the reader's lifetime, and a new connection overwrites only those that the init thread
 * or the connect methods assign.
 */
public class ATRfidReader {
	private static final String TAG = "RfidReader";

	/**
	 * Valid selection-mask indices run from MIN_SELECTION_MASK inclusive to MAX_SELECTION_MASK
	 * exclusive, so 0 to 7. clearSelectionMask walks all eight.
	 */
	public static final int MIN_SELECTION_MASK = 0;
	public static final int MAX_SELECTION_MASK = 8;

	/**
	 * Milliseconds a watched command may run before the Watcher treats it as timed out. The
	 * Watcher checks about every 24 ms, so detection lands roughly 500 to 525 ms after WatchStart.
	 */
	private static final int COMMAND_TIMEOUT = 500;
	/**
	 * Clamp bounds for the power range reported by the module. Init raises a lower minimum to 50
	 * and cuts a higher maximum to 300, and the constructor uses these values until init has run.
	 */
	private static final int DEFAULT_MIN_POWER_LEVEL = 50;
	private static final int DEFAULT_MAX_POWER_LEVEL = 300;
	/**
	 * Shared limit with two uses. The init thread tries the firmware-version read at most three
	 * times on Timeout, and the Watcher resends stop() only while its retry count stays below
	 * three.
	 */
	private static final int MAX_STOP_COUNT = 3;
	private static final int MAX_WRITE_LEN = 32;
	/**
	 * Upper bound for readMemory's len, so len must be 1 to 64. writeMemory also compares
	 * data.length() / 4 against it.
	 */
	private static final int MAX_READ_LEN = 64;
	/**
	 * Number of low bits of the LBT bitmask that getLbtMask scans, covering slots 0 to 49.
	 */
	private static final int MAX_LBT = 50;
	/**
	 * Bit tested in the older firmware's barcode power state to detect a fitted barcode module.
	 * Any value with this bit set, such as 9 or 12, counts as present.
	 */
	private static final int BARCODE_MODULE_ENABLED = 8;
	/**
	 * Milliseconds the init thread sleeps after powering on the barcode module on firmware below
	 * V7_2_5_2. This holds up the Connected event by five seconds.
	 */
	private static final int DELAY_BARCODE_MODE_CHANGE = 5000;

	/**
	 * Message.what codes posted to mHandler. Each maps to one listener raise method in
	 * EventHandler and to a log name in getEventName.
	 */
	private static final int EVENT_STATE_CHANGED = 1000;
	private static final int EVENT_ACTION_CHANGED = 1001;
	private static final int EVENT_READED_TAG = 1002;
	private static final int EVENT_ACCESS_RESULT = 1003;
	private static final int EVENT_COMMAND_COMPLETE = 1004;
	private static final int EVENT_LOAD_TAG = 1005;
	private static final int EVENT_LOAD_DEBUG = 1006;
	private static final int EVENT_DETACT_BARCODE = 1007;
	private static final int EVENT_REMOTE_KEY = 1008;

	private static final int OPERATION_MODE_NONE = 0;
	private static final int OPERATION_MODE_READY = 1;
	private static final int OPERATION_MODE_ERROR = 2;

	private int mDeviceId;
	private int mStopCount;
	/**
	 * Firmware and BLE version strings start empty and are filled by the init thread. mBleVersion
	 * stays empty unless the firmware falls in the version range checked there.
	 */
	private String mFirmwareVersion;
	private String mBleVersion;

	/**
	 * Effective power range after init's clamping. getPowerGainRange returns it without talking to
	 * the module.
	 */
	private int mMinPowerLevel;
	private int mMaxPowerLevel;

	/**
	 * Last address given to connectDevice, connectBleDevice or setAddress. The no-argument connect
	 * methods reuse it.
	 */
	private String mDeviceAddress;
	private ATRfidEventListenerManager mListener;

	/**
	 * mDevice and mModule are replaced on every connect call. disconnectDevice nulls mModule but
	 * keeps mDevice, so getState still asks the old device after a disconnect.
	 */
	private Device mDevice;
	private ModuleRfBlaster mModule;

	/**
	 * Reacts to link changes from the Device. On Connected it starts the module, ensures one
	 * Watcher thread exists and spawns the init thread; the Connected event for listeners is
	 * posted by that thread, not here. On Disconnected it forwards the state at once and stops the
	 * Watcher.
	 */
	private ConnectionStateListener mStateChangeListener = new ConnectionStateListener() {

		@Override
		public void onStateChanged(ConnectionState state) {
			ATLog.i(TAG, "EVENT. onStateChanged(%s)", state);
			switch (state) {
			case Connected:
				mModule.startModule();
				// Only one Watcher runs per connection. It is created here and dropped on
				// Disconnected, so reconnecting starts a fresh thread.
				if (mWatcher == null) {
					mWatcher = new Watcher();
					mWatcher.start();
				}
				// A new init thread is started on every Connected report. Its reference is cleared
				// when run() finishes, on both the success and the failure exit.
				mInitThread = new Thread(mInitReader);
				mInitThread.start();
				break;
			case Disconnected:
				// Disconnected reaches listeners immediately, while Connected waits for
				// initialization to finish. If init fails, it posts its own Disconnected.
				mHandler.sendMessage(mHandler.obtainMessage(EVENT_STATE_CHANGED, state));
				if (mWatcher != null) {
					// cancel interrupts the thread, and its loop exits on the next
					// InterruptedException from sleep.
					mWatcher.cancel();
					mWatcher = null;
				}
				break;
			}
		}
	};

	/**
	 * Receives protocol callbacks from ModuleRfBlaster. Each handler logs, converts values where
	 * needed and posts a message to mHandler, so listeners are never called directly from the
	 * module's thread.
	 */
	private ProtocolRfidEventListener mProtoclEventListener = new ProtocolRfidEventListener() {

		@Override
		public void onActionChanged(ActionState action) {
			ATLog.i(TAG, "EVENT. onActionChanged(%s)", action);
			// mAction is updated here before the message is posted, so command methods and
			// onReadedTag see the module's own view of the current action.
			mAction = action;
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_ACTION_CHANGED, action));
		}

		@Override
		public void onReadedTag(ActionState action, String tag, int rssi, int phase) {
			// Tags that still arrive after stop() has set mAction to Stop are dropped. This
			// matches stop()'s removal of queued EVENT_READED_TAG messages.
			if (mAction == ActionState.Stop) {
				return;
			}
			ATLog.i(TAG, "EVENT. onReadedTag(%s, [%s], 0x%04X, 0x%04X)", action, tag, rssi, phase);
			// 7-bit signed phase value converted to degrees
			int iPhase = phase & 0x7F;
			// Example: phase 0x50 = 80 is above 64, so it becomes -(128 - 80) = -48, giving -48 /
			// 64 × 180 = -135.0 degrees. Phase 32 gives 90.0 and phase 64 gives 180.0.
			if (iPhase > 64) {
				iPhase = (128 - iPhase) * -1;
			}
			// RSSI is divided by 10 with integer division before packing, so a raw -653 becomes
			// -65 and the remainder is lost.
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_READED_TAG, new ReadedTagArgs(action, tag, rssi / 10,
					(float) (iPhase / 64.0 * 180.0))));
		}

		@Override
		public void onAccessResult(ResultCode code, ActionState action, String epc, String data, int rssi, int phase) {
			// 락 명령이 결과로 반환되면 언락으로 교정한다.
			action = (action == ActionState.Lock && mAction == ActionState.Unlock) ? mAction : action;
			ATLog.i(TAG, "EVENT. onAccessResult(%s, %s, [%s], [%s])", code, action, epc, data);
			// Uses the same phase folding and RSSI scaling as onReadedTag, so access results and
			// inventory reads report comparable values. Unlike onReadedTag, results are not
			// dropped when mAction is Stop.
			int iPhase = phase & 0x7F;
			if (iPhase > 64) {
				iPhase = (128 - iPhase) * -1;
			}
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_ACCESS_RESULT, new AccessResultArgs(code, action, epc,
					data, rssi / 10, (float) (iPhase / 64.0 * 180.0))));
		}

		// The remaining callbacks forward their payload unchanged. Command completion, stored-tag
		// loads, debug messages, remote key state and barcode decodes each get their own message
		// code.
		@Override
		public void onCommandComplete(CommandType command) {
			ATLog.i(TAG, "EVENT. onCommandComplete(%s)", command);
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_COMMAND_COMPLETE, command));
		}

		@Override
		public void onLoadTag(String tag) {
			ATLog.i(TAG, "EVENT. onRfidReaderLoadTag([%s])", tag);
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_LOAD_TAG, tag));
		}

		@Override
		public void onDebugMessage(String message) {
			ATLog.i(TAG, "EVENT. onRfidReaderDebugMessage('%s')", message);
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_LOAD_DEBUG, message));
		}

		@Override
		public void onRemoteKeyChanged(RemoteKeyState state) {
			ATLog.i(TAG, "EVENT. onRfidReaderRemoteKeyChanged(%s)", state);
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_REMOTE_KEY, state));
		}

		@Override
		public void onDetectBarcode(BarcodeType codeType, String codeId, String barcode) {
			ATLog.i(TAG, "EVENT. onRfidReaderDetectBarcode(%s, %s, [%s])", codeType, codeId, barcode);
			// Barcode decodes are wrapped in DecodeEventArgs. EventHandler checks
			// mIsBarcodeContinueMode to decide whether to end decoding before it notifies
			// listeners.
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_DETACT_BARCODE, new DecodeEventArgs(codeType, codeId, barcode)));			
		}
	};

	/**
	 * Cached list of the LBT slots that the module reports as available. getLbtMask builds it, and
	 * getLbt and setLbt reuse it. Nothing in this class resets it, so it persists across
	 * reconnects.
	 */
	private int[] mLbtMask;

	/**
	 * Current action as seen by this class. It is written by command methods before they send, by
	 * stop(), and by onActionChanged from the module thread. onReadedTag and the Watcher read it.
	 */
	private ActionState mAction;

	private Watcher mWatcher;

	/**
	 * mIsBarcodeMode is the locally requested barcode state, used only by the pre-V7_2_5_2 paths.
	 * mIsBarcodeModule is detected during init. mIsBarcodeContinueMode decides whether a decoded
	 * barcode stops decoding.
	 */
	private boolean mIsBarcodeMode;
	private boolean mIsBarcodeModule;
	private boolean mIsBarcodeContinueMode;

	/**
	 * Outcome of the latest public call. Most methods reset it to NoError on entry, so it reflects
	 * only the most recent call. The init thread also stores here the code that aborted
	 * initialization.
	 */
	private ResultCode mLastResultCode;

	private Thread mInitThread;

	/**
	 * True while the init Runnable is running. It is set at the start and cleared on both the
	 * success and the failure exits.
	 */
	private boolean mIsInitializing;

	/**
	 * Initialization sequence run on its own thread after the link comes up. The steps run in a
	 * fixed order, and each module call blocks. Any exception that escapes the outer try ends in a
	 * disconnect and a Disconnected event, while finishing normally posts Connected.
	 */
	private Runnable mInitReader = new Runnable() {

		@Override
		public void run() {
			mIsInitializing = true;
			ATLog.i(TAG, "+++ INFO. $mInitReader.run()");
			int cnt = 0;
			boolean success = false;
			try {
				// Only Timeout counts as a retryable failure, so three timeouts in a row end
				// initialization. Any other result code is stored and rethrown at once, skipping
				// further tries.
				while (cnt < MAX_STOP_COUNT && !success) {
					try {
						mFirmwareVersion = mModule.getFirmwareVersion();
						success = true;
					} catch (ATRfidReaderException e) {
						ATLog.e(TAG, e, "--- ERROR. $mInitReader.run() - Failed to get firmware version");
						if (e.getResultCode() == ResultCode.Timeout) {
							cnt++;
						} else {
							mLastResultCode = e.getResultCode();
							throw e;
						}
					}
				}
				// Turns the exhausted-retry case into a Timeout exception so that it takes the
				// common failure path below.
				if (!success || cnt >= MAX_STOP_COUNT) {
					ATLog.e(TAG, "--- ERROR. $mInitReader.run() - Failed to get firmware version timeout");
					mLastResultCode = ResultCode.Timeout;
					throw new ATRfidReaderException(mLastResultCode);
				}
				// The firmware version must be stored before any Version.isAtLeast or isRange
				// check. Those checks run here and gate many public methods, so this read must
				// stay first.
				Version.setVersion(mFirmwareVersion);
				SysUtil.sleep(0);
				ATLog.d(TAG, "DEBUG. $mInitReader.run() - Firmware Version :  [%s]", mFirmwareVersion);
				// The BLE firmware version is queried only for firmware in the range checked here.
				// Other firmware gets an empty string, which getBleVersion then returns.
				if (Version.isRange(Version.V5_2_2_28, Version.V6_0_0_00)) {
					mBleVersion = mModule.getBleVersion();
					ATLog.d(TAG, "DEBUG. $mInitReader.run() - Ble Firmware Version : [%s]", mBleVersion);
				} else {
					mBleVersion = "";
				}
				try {
					// Key action is turned off during initialization; setUseKeyAction can turn it
					// back on later. A failure here aborts the connection.
					mModule.setKeyAction(false);
				} catch (ATRfidReaderException e) {
					mLastResultCode = e.getResultCode();
					ATLog.e(TAG, e, "--- ERROR. $mInitReader.run() - Failed to set key action is disabled");
					throw e;
				}
				SysUtil.sleep(0);
				// Barcode-module detection differs by firmware. From V7_2_5_2 the module reports
				// it directly, and 1 means present. Older firmware exposes a power-state value
				// whose BARCODE_MODULE_ENABLED bit signals the module. A failed read leaves 0,
				// which is treated as no module rather than aborting.
				if (Version.isAtLeast(Version.V7_2_5_2)) {
					int mode = mModule.getBarcodeState();
					mIsBarcodeModule = (mode == 1);
				} else {
					int gainRange = 0;
					try {
						gainRange = mModule.getBarcodePowerState();
					} catch (ATRfidReaderException e) {
						ATLog.e(TAG, e, "--- ERROR. $mInitReader.run() - Failed to get barcode power state");
					}
					if ((gainRange & BARCODE_MODULE_ENABLED) == BARCODE_MODULE_ENABLED) {
						mIsBarcodeModule = true;
						try {
							// When the module is present on older firmware, it is powered on and
							// the thread waits DELAY_BARCODE_MODE_CHANGE before continuing.
							// Failure to power it on aborts initialization.
							mModule.setBarcodePowerState(1);
						} catch (ATRfidReaderException e) {
							mLastResultCode = e.getResultCode();
							ATLog.e(TAG, e, "--- ERROR. $mInitReader.run() - Failed to power on barcode module");
							throw e;
						}
						SysUtil.sleep(DELAY_BARCODE_MODE_CHANGE);
						ATLog.d(TAG, "DEBUG. $mInitReader.run() - Power On barcode module");
					} else {
						mIsBarcodeModule = false;
					}
				}
				SysUtil.sleep(0);
				MinMaxValue gainRange;
				try {
					// A power range failure is fatal. The reported range is then clamped: a module
					// reporting [0, 330] leaves mMinPowerLevel = 50 and mMaxPowerLevel = 300,
					// while the log line below still shows the raw 0 and 330.
					gainRange = mModule.getPowerGainRange();
				} catch (ATRfidReaderException e) {
					mLastResultCode = e.getResultCode();
					ATLog.e(TAG, e, "--- ERROR. $mInitReader.run() - Failed to get power gain range");
					throw e;
				}
				mMinPowerLevel = gainRange.getMin();
				mMaxPowerLevel = gainRange.getMax();
				if (mMaxPowerLevel > DEFAULT_MAX_POWER_LEVEL) {
					mMaxPowerLevel = DEFAULT_MAX_POWER_LEVEL;
				}
				if (mMinPowerLevel < DEFAULT_MIN_POWER_LEVEL) {
					mMinPowerLevel = DEFAULT_MIN_POWER_LEVEL;
				}
				SysUtil.sleep(0);
				ATLog.d(TAG, "DEBUG. $mInitReader.run() - Power Gain Range : [%d, %d]", gainRange.getMin(),
						gainRange.getMax());
				SysUtil.sleep(0);
				// Firmware at or above VX_2_2_20 is switched to HEX tag data. A failure is
				// recorded as NotSupportFirmware, whatever the exception's own code, and aborts
				// initialization.
				if (Version.isAtLeast(Version.VX_2_2_20)) {
					try {
						mModule.setTagDataType(TagDataType.HEX);
					} catch (ATRfidReaderException e) {
						mLastResultCode = ResultCode.NotSupportFirmware;
						ATLog.e(TAG, e, "--- ERROR. $mInitReader.run() - Faile to set tag data type");
						throw e;
					}
					SysUtil.sleep(0);
					ATLog.d(TAG, "DEBUG. $mInitReader.run() - Tag Data Type : [%s]", TagDataType.HEX
							);
				}
				SysUtil.sleep(0);
				// Turning off RSSI reporting is attempted but not required. A failure is logged
				// and initialization continues. The NotSupportFirmware code stored here is reset
				// to NoError when clearSelectionMask starts.
				try {
					mModule.setReportRSSI(false);
				} catch (ATRfidReaderException e) {
					mLastResultCode = ResultCode.NotSupportFirmware;
					ATLog.e(TAG, "--- ERROR. $mInitReader.run() - Failed to get report RSSI");
				}
				SysUtil.sleep(0);
				// The public clearSelectionMask and clearEpcMask are reused here. Init therefore
				// leaves all eight mask slots disabled, selection off, session flag AB, session S0
				// and an empty EPC mask list, and each call runs stopSync first.
				try {
					clearSelectionMask();
				} catch (ATRfidReaderException e) {
					mLastResultCode = e.getResultCode();
					ATLog.e(TAG, e, "--- ERROR. $mInitReader.run() - Failed to clear selection mask");
					throw e;
				}
				ATLog.d(TAG, "DEBUG. $mInitReader.run() - clear selection mask");
				SysUtil.sleep(0);
				try {
					clearEpcMask();
				} catch (ATRfidReaderException e) {
					mLastResultCode = e.getResultCode();
					ATLog.e(TAG, e, "--- ERROR. $mInitReader.run() - Failed to clear epc mask");
					throw e;
				}
				ATLog.d(TAG, "DEBUG. $mInitReader.run() - clear epc mask");
				SysUtil.sleep(0);
			} catch (Exception t) {
				ATLog.e(TAG, t, "--- ERROR. $mInitReader.run() - Failed to get default properties");
				mDevice.disconnect();
				mHandler.sendMessage(mHandler.obtainMessage(EVENT_STATE_CHANGED, ConnectionState.Disconnected));
				mInitThread = null;
				mIsInitializing = false;
				return;
			}
			// Listeners learn of the connection only now, after every default above has been
			// applied.
			mHandler.sendMessage(mHandler.obtainMessage(EVENT_STATE_CHANGED, ConnectionState.Connected));
			mInitThread = null;
			mIsInitializing = false;
			ATLog.i(TAG, "--- INFO. $mInitReader.run()");
		}
	};

	protected int mRefCount;

	/**
	 * Sets every field to its disconnected default. No device or module exists until a connect
	 * method is called.
	 */
	protected ATRfidReader(int deviceId) {
		mDeviceId = deviceId;
		mStopCount = 0;
		mFirmwareVersion = "";
		mBleVersion = "";
		mMinPowerLevel = DEFAULT_MIN_POWER_LEVEL;
		mMaxPowerLevel = DEFAULT_MAX_POWER_LEVEL;
		mDeviceAddress = null;
		mListener = new ATRfidEventListenerManager();
		mDevice = null;

		// Starting in Stop means onReadedTag discards tags until a command sets another action or
		// the module reports one.
		mAction = ActionState.Stop;

		mRefCount = 0;

		mLbtMask = null;

		mIsBarcodeMode = false;
		mIsBarcodeModule = false;
		mIsBarcodeContinueMode = false;

		mLastResultCode = ResultCode.NoError;

		mInitThread = null;

		mIsInitializing = false;

		ATLog.i(TAG, "INFO. $Constructor()");
	}

	/**
	 * Listeners are removed before disconnecting. The Disconnected state change that
	 * disconnectDevice causes is therefore not delivered to them.
	 */
	public void destroy() {
		mListener.removeAll();
		disconnectDevice();
		ATLog.i(TAG, "INFO. destroy()");
	}

	public int getId() {
		ATLog.i(TAG, "INFO. getId() - [%d]", mDeviceId);
		return mDeviceId;
	}

	public ResultCode getResultCode() {
		ATLog.i(TAG, "INFO. getResultCode() - [%s]", mLastResultCode);
		return mLastResultCode;
	}

	public boolean isBarcodeModule() {
		ATLog.i(TAG, "INFO. isBarcodeModule() - [%s]", mIsBarcodeModule);
		return mIsBarcodeModule;
	}

	/**
	 * Reconnects to the stored address. If no address was ever set, null is passed to the device.
	 */
	public void connectDevice() {
		connectDevice(mDeviceAddress);
	}

	/**
	 * Each call builds a fresh classic-Bluetooth device. The state listener is attached before
	 * connect so that the device's transitions reach it, and the module is built on the new device
	 * afterwards. mLastResultCode is cleared for the new session.
	 */
	public void connectDevice(String deviceAddress) {
		mLastResultCode = ResultCode.NoError;
		mDeviceAddress = deviceAddress;
		mDevice = new DevBluetooth();
		mDevice.setStateChangedListener(mStateChangeListener);
		mDevice.connect(deviceAddress);
		mModule = new ModuleRfBlaster(mDevice, mProtoclEventListener);
		ATLog.i(TAG, "INFO. connectDevice([%s])", deviceAddress);
	}

	public void connectBleDevice() {
		connectBleDevice(mDeviceAddress);
	}

	/**
	 * Same sequence as connectDevice but with a BLE device. The rest of the class treats both
	 * transports alike through Device.
	 */
	public void connectBleDevice(String deviceAddress) {
		mLastResultCode = ResultCode.NoError;
		mDeviceAddress = deviceAddress;
		mDevice = new DevBluetoothLe();
		mDevice.setStateChangedListener(mStateChangeListener);
		mDevice.connect(deviceAddress);
		mModule = new ModuleRfBlaster(mDevice, mProtoclEventListener);
		ATLog.i(TAG, "INFO. connectBleDevice([%s])", deviceAddress);
	}

	/**
	 * While connected, returns the module to its non-barcode state using the command the firmware
	 * supports: operation mode 0 from V7_2_5_13, barcode mode off from V7_2_5_2, and barcode power
	 * off otherwise. These failures are only logged. The device is then closed and mModule nulled,
	 * so later commands report NotConnected.
	 */
	public void disconnectDevice() {
		if (mModule != null && getState() == ConnectionState.Connected) {
			if (Version.isAtLeast(Version.V7_2_5_13)) {
				try {
					mModule.setOperationMode(0);
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, e, "ERROR. disconnectDevice() - Failed to set uhf mode");
				}
			} else if (Version.isAtLeast(Version.V7_2_5_2)) {
				try {
					mModule.setBarcodeMode(false);
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, e, "ERROR. disconnectDevice() - Failed to set uhf mode");
				}
			} else {
				try {
					mModule.setBarcodePowerState(0);
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, e, "ERROR. disconnectDevice() - Failed to power off barcode module");
				}
			}
		}
		mLastResultCode = ResultCode.NoError;
		if (mDevice != null) {
			mDevice.disconnect();
		}
		if (mModule != null) {
			mModule.stopModule();
			mModule = null;
		}
		ATLog.i(TAG, "INFO. disconnectDevice()");
	}

	/**
	 * With no device yet, returns Disconnected. Otherwise it asks the device, which after
	 * disconnectDevice is the previous device.
	 */
	public ConnectionState getState() {
		if (mDevice == null) {
			return ConnectionState.Disconnected;
		}
		ConnectionState state = mDevice.getState();
		ATLog.i(TAG, "INFO. getState() - [%s]", state);
		return state;
	}

	public String getAddress() {
		ATLog.i(TAG, "INFO. getAddress() - [%s]", mDeviceAddress);
		return mDeviceAddress;
	}

	public void setAddress(String address) {
		mDeviceAddress = address;
		ATLog.i(TAG, "INFO. setAddress([%s])", address);
	}

	/**
	 * Returns the cached action without querying the module, so it can lag behind the device until
	 * onActionChanged arrives.
	 */
	public ActionState getAction() {
		ATLog.i(TAG, "INFO. getAction() - [%s]", mAction);
		return mAction;
	}

	/**
	 * Returns the version cached by the init thread without talking to the module. It is empty
	 * until initialization has read it.
	 */
	public String getFirmwareVersion() {
		mLastResultCode = ResultCode.NoError;
		ATLog.i(TAG, "INFO. getFirmwareVersion() - [%s]", mFirmwareVersion);
		return mFirmwareVersion;
	}

	public String getBleVersion() {
		mLastResultCode = ResultCode.NoError;
		ATLog.i(TAG, "INFO. getBleVersion() - [%s]", mBleVersion);
		return mBleVersion;
	}

	/**
	 * Builds a new MinMaxValue from the clamped bounds, so callers cannot change the cached fields
	 * through the returned object.
	 */
	public MinMaxValue getPowerGainRange() {
		mLastResultCode = ResultCode.NoError;
		ATLog.i(TAG, "INFO. getPowerGainRange() - [%d, %d]", mMinPowerLevel, mMaxPowerLevel);
		return new MinMaxValue(mMinPowerLevel, mMaxPowerLevel);
	}

	/**
	 * Delegates to the manager's addEventListener. removeEventListener, and removeAll in destroy,
	 * undo it.
	 */
	public void setEventListener(ATRfidEventListener eventListener) {
		mListener.addEventListener(eventListener);
		ATLog.i(TAG, "INFO. setEventListener()");
	}

	public void removeEventListener(ATRfidEventListener eventListener) {
		mListener.removeEventListener(eventListener);
		ATLog.i(TAG, "INFO. removeEventListener()");
	}

	/**
	 * Pattern shared by the tag operations: clear the result, refuse without a module, and
	 * stopSync any running operation. Then set mAction before the command so callbacks see
	 * Inventory, and fall back to Stop if the module rejects the command. Returns the code instead
	 * of throwing.
	 */
	public ResultCode inventory() {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. inventory() - Failed to not connected");
			return mLastResultCode;
		}
		mModule.stopSync();

		mAction = ActionState.Inventory;

		mLastResultCode = mModule.inventory();
		if (mLastResultCode != ResultCode.NoError) {
			mAction = ActionState.Stop;
			ATLog.e(TAG, "ERROR. inventory() - Failed to inventory [%s]", mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. inventory()");
		return mLastResultCode;
	}

	/**
	 * Offset must be non-negative, and len must be 1 to MAX_READ_LEN. For example, len 0 or 65
	 * returns InvalidParameter before any module traffic, and mAction is not touched.
	 */
	public ResultCode readMemory(MemoryBank bank, int offset, int len) {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. readMemory(%s, %d, %d) - Failed to not connected", bank, offset, len);
			return mLastResultCode;
		}
		if (offset < 0 || offset > 0x7FFFFFFF) {
			mLastResultCode = ResultCode.InvalidParameter;
			ATLog.e(TAG, "ERROR. readMemory(%s, %d, %d) - Failed to invalid offset", bank, offset, len);
			return mLastResultCode;
		}
		if (len <= 0 || len > MAX_READ_LEN) {
			mLastResultCode = ResultCode.InvalidParameter;
			ATLog.e(TAG, "ERROR. readMemory(%s, %d, %d) - Failed to invalid length", bank, offset, len);
			return mLastResultCode;
		}
		mModule.stopSync();

		mAction = ActionState.ReadMemory;

		mLastResultCode = mModule.readMemory(bank, offset, len);
		if (mLastResultCode != ResultCode.NoError) {
			mAction = ActionState.Stop;
			ATLog.e(TAG, "ERROR. readMemory(%s, %d, %d) - Failed to read memory [%s]", bank, offset, len,
					mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. readMemory(%s, %d, %d)", bank, offset, len);
		return mLastResultCode;
	}

	public ResultCode writeMemory(MemoryBank bank, int offset, String data) {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s]) - Failed to not connected", bank, offset, data);
			return mLastResultCode;
		}
		if (offset < 0 || offset > 0x7FFFFFFF) {
			mLastResultCode = ResultCode.InvalidParameter;
			ATLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s]) - Failed to invalid offset", bank, offset, data);
			return mLastResultCode;
		}
		// Data must have at least 4 characters, and its length divided by 4 (integer division) may
		// not exceed MAX_READ_LEN. So 256 or 259 characters pass, while 260 gives 65 and is
		// rejected. Null data throws NullPointerException here.
		if (data.length() < 4 || (data.length() / 4) > MAX_READ_LEN) {
			mLastResultCode = ResultCode.InvalidParameter;
			ATLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s]) - Failed to invalid data length", bank, offset, data);
			return mLastResultCode;
		}
		mModule.stopSync();

		mAction = ActionState.WriteMemory;

		mLastResultCode = mModule.writeMemory(bank, offset, data);
		if (mLastResultCode != ResultCode.NoError) {
			mAction = ActionState.Stop;
			ATLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s]) - Failed to write memory [%s]", bank, offset, data,
					mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. writeMemory(%s, %d, [%s])", bank, offset, data);
		return mLastResultCode;
	}

	/**
	 * Sends the lock command with mAction set to Lock. Both arguments come from the same
	 * parameter.getValue() result.
	 */
	public ResultCode lock(LockParam parameter) {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. lock([%s]) - Failed to not connected", parameter.toString());
			return mLastResultCode;
		}
		mModule.stopSync();

		mAction = ActionState.Lock;

		int param = parameter.getValue();
		int mask = parameter.getValue();
		mLastResultCode = mModule.lock(param, mask);
		if (mLastResultCode != ResultCode.NoError) {
			mAction = ActionState.Stop;
			ATLog.e(TAG, "ERROR. lock([%s]) - Failed to lock tag [%s]", parameter.toString(), mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. lock([%s])", parameter.toString());
		return mLastResultCode;
	}

	/**
	 * Sends the lock command with 0 as the first argument and the parameter's value as the second.
	 * Setting mAction to Unlock is what lets onAccessResult relabel the Lock result it receives.
	 */
	public ResultCode unlock(LockParam parameter) {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. unlock([%s]) - Failed to not connected", parameter.toString());
			return mLastResultCode;
		}
		mModule.stopSync();

		mAction = ActionState.Unlock;

		int mask = parameter.getValue();
		mLastResultCode = mModule.lock(0, mask);
		if (mLastResultCode != ResultCode.NoError) {
			mAction = ActionState.Stop;
			ATLog.e(TAG, "ERROR. unlock([%s]) - Failed to unlock tag [%s]", parameter.toString(), mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. unlock([%s])", parameter.toString());
		return mLastResultCode;
	}

	/**
	 * Same shape as lock, but uses the permanent-lock command and mAction PermaLock. Nothing here
	 * asks for confirmation; the call goes straight to the module after stopSync.
	 */
	public ResultCode permaLock(LockParam parameter) {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. permaLock([%s]) - Failed to not connected", parameter.toString());
			return mLastResultCode;
		}
		mModule.stopSync();

		mAction = ActionState.PermaLock;

		int param = parameter.getValue();
		int mask = parameter.getValue();
		mLastResultCode = mModule.permaLock(param, mask);
		if (mLastResultCode != ResultCode.NoError) {
			mAction = ActionState.Stop;
			ATLog.e(TAG, "ERROR. permaLock([%s]) - Failed to permalock tag [%s]", parameter.toString(), mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. permaLock([%s])", parameter.toString());
		return mLastResultCode;
	}

	/**
	 * The password is passed to the module as given, with no length or format check here.
	 */
	public ResultCode kill(String password) {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. kill([%s]) - Failed to not connected", password);
			return mLastResultCode;
		}
		mModule.stopSync();

		mAction = ActionState.Kill;

		mLastResultCode = mModule.kill(password);
		if (mLastResultCode != ResultCode.NoError) {
			mAction = ActionState.Stop;
			ATLog.e(TAG, "ERROR. kill([%s]) - Failed to kill tag [%s]", password, mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. kill([%s])", password);
		return mLastResultCode;
	}

	/**
	 * blockWrite and blockErase skip the offset and length checks that readMemory and writeMemory
	 * make, so validation is left to the module.
	 */
	public ResultCode blockWrite(MemoryBank bank, int offset, String data) {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. blockWrite(%s, %d, [%s]) - Failed to not connected", bank, offset, data);
			return mLastResultCode;
		}
		mModule.stopSync();

		mAction = ActionState.BlockWrite;

		mLastResultCode = mModule.blockWrite(bank, offset, data);
		if (mLastResultCode != ResultCode.NoError) {
			mAction = ActionState.Stop;
			ATLog.e(TAG, "ERROR. blockWrite(%s, %d, [%s]) - Failed to block write [%s]", bank, offset, data,
					mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. blockWrite(%s, %d, [%s])", bank, offset, data);
		return mLastResultCode;
	}

	public ResultCode blockErase(MemoryBank bank, int offset, int len) {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. blockErase(%s, %d, %d) - Failed to not connected", bank, offset, len);
			return mLastResultCode;
		}
		mModule.stopSync();

		mAction = ActionState.BlockErase;

		mLastResultCode = mModule.blockErase(bank, offset, len);
		if (mLastResultCode != ResultCode.NoError) {
			mAction = ActionState.Stop;
			ATLog.e(TAG, "ERROR. blockErase(%s, %d, %d) - Failed to block erase [%s]", bank, offset, len,
					mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. blockErase(%s, %d, %d)", bank, offset, len);
		return mLastResultCode;
	}

	/**
	 * Sets Stop and purges queued tag messages before asking the module to stop, so no late tag
	 * reaches listeners even if stopOperation fails. Unlike the other commands it does not call
	 * stopSync, and on failure mAction stays Stop.
	 */
	public ResultCode stop() {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. stop() - Failed to not connected");
			return mLastResultCode;
		}
		mAction = ActionState.Stop;
		mHandler.removeMessages(EVENT_READED_TAG);

		mLastResultCode = mModule.stopOperation();
		if (mLastResultCode != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. stop() - Failed to stop operation [%s]", mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. stop()");
		return mLastResultCode;
	}

	/**
	 * Stored-tag commands do not change mAction. Loaded tags reach listeners through onLoadTag and
	 * EVENT_LOAD_TAG.
	 */
	public ResultCode loadStoredTag() {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. loadStoredTag() - Failed to not connected");
			return mLastResultCode;
		}
		mModule.stopSync();

		mLastResultCode = mModule.loadStoredTag();
		if (mLastResultCode != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. loadStoredTag() - Failed to load stored tag [%s]", mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. loadStoredTag()");
		return mLastResultCode;
	}

	public ResultCode saveStoredTag(String filePath) {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. saveStoredTag([%s]) - Failed to not connected", filePath);
			return mLastResultCode;
		}
		mModule.stopSync();

		mLastResultCode = mModule.saveStoredTag(filePath);
		if (mLastResultCode != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. saveStoredTag([%s]) - Failed to save stored tag [%s]", filePath, mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. saveStoredTag([%s])", filePath);
		return mLastResultCode;
	}

	public ResultCode removeAllStoredTags() {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. removeAllStoredTags() - Failed to not connected");
			return mLastResultCode;
		}
		mModule.stopSync();

		mLastResultCode = mModule.removeAllStoredTags();
		if (mLastResultCode != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. removeAllStoredTags() - Failed to remove all stored tag [%s]", mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. removeAllStoredTags()");
		return mLastResultCode;
	}

	/**
	 * The reset and parameter commands share the return-code pattern but leave mAction untouched.
	 */
	public ResultCode softReset() {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. softRest() - Failed to not connected");
			return mLastResultCode;
		}
		mModule.stopSync();

		mLastResultCode = mModule.softReset();
		if (mLastResultCode != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. softRest() - Failed to soft reset [%s]", mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. softRest()");
		return mLastResultCode;
	}

	public ResultCode hardReset() {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. hardReset() - Failed to not connected");
			return mLastResultCode;
		}
		mModule.stopSync();

		mLastResultCode = mModule.hardReset();
		if (mLastResultCode != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. hardReset() - Failed to hard reset [%s]", mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. hardReset()");
		return mLastResultCode;
	}

	public ResultCode defaultParameter() {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. defaultParameter() - Failed to not connected");
			return mLastResultCode;
		}
		mModule.stopSync();

		mLastResultCode = mModule.defaultParameter();
		if (mLastResultCode != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. defaultParameter() - Failed to set default parameter [%s]", mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. defaultParameter()");
		return mLastResultCode;
	}

	public ResultCode saveParameter() {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. saveParameter() - Failed to not connected");
			return mLastResultCode;
		}
		mModule.stopSync();

		mLastResultCode = mModule.saveParameter();
		if (mLastResultCode != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. saveParameter() - Failed to save parameter [%s]", mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. saveParameter()");
		return mLastResultCode;
	}

	/**
	 * From here on, most settings methods throw ATRfidReaderException instead of returning a code.
	 * The exception's code is also stored in mLastResultCode, so getResultCode reports it
	 * afterwards.
	 */
	public void setDebugMode(boolean state) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. setDebugMode(%s) - Failed to not connected", state);
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setDebugMode(state);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setDebugMode(%s) - Failed to set debug mode [%s]", state, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setDebugMode(%s)", state);
	}

	/**
	 * Unlike its neighbours, this method does not clear mLastResultCode on entry; the module's
	 * result overwrites it once a module exists. Messages come back through onDebugMessage as
	 * EVENT_LOAD_DEBUG.
	 */
	public ResultCode loadDebugMessage() {
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. loadDebugMessage() - Failed to not connected");
			return mLastResultCode;
		}
		mModule.stopSync();

		mLastResultCode = mModule.loadDebugMessage();
		if (mLastResultCode != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. loadDebugMessage() - Failed to load debug message [%s]", mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. loadDebugMessage()");
		return mLastResultCode;
	}

	/**
	 * The Off default is only a placeholder. Every failure path throws, so a returned value always
	 * comes from the module.
	 */
	public BuzzerState getBuzzer() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		BuzzerState state = BuzzerState.Off;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getBuzzer() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			state = mModule.getBuzzer();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getBuzzer() - Failed to get buzzer [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getBuzzer() - [%s]", state);
		return state;
	}

	public void setBuzzer(BuzzerState state) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setBuzzer(%s) - Failed to not connected", state);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setBuzzer(state);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setBuzzer(%s) - Failed to set buzzer [%s]", state, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setBuzzer(%s)", state);
	}

	public boolean getContinuousMode() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getContinuousMode() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		boolean mode = false;
		try {
			mode = mModule.getContinuousMode();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getContinuousMode() - Failed to get continuous mode [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getContinuousMode() - [%s]", mode);
		return mode;
	}

	public void setContinuousMode(boolean mode) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setContinuousMode(%s) - Failed to not connected", mode);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setContinuousMode(mode);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setContinuousMode(%s) - Failed to set continuous mode [%s]", mode, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setContinuousMode(%s)", mode);
	}

	public int getLimitTagCount() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getLimitTagCount() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int count = 0;
		try {
			count = mModule.getLimitTagCount();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getLimitTagCount() - Failed to get limit tag count [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getLimitTagCount() - [%d]", count);
		return count;
	}

	public void setLimitTagCount(int count) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setLimitTagCount(%d) - Failed to not connected", count);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setLimitTagCount(count);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setLimitTagCount(%d) - Failed to set limit tag count [%s]", count, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setLimitTagCount(%d)", count);
	}

	/**
	 * Returns the module's raw gain. getPowerGainRange gives the clamped bounds, but setPowerGain
	 * passes its argument to the module without checking it against them.
	 */
	public int getPowerGain() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getPowerGain() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int gain = 0;
		try {
			gain = mModule.getPowerGain();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getPowerGain() - Failed to get power gain [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getPowerGain() - [%d]", gain);
		return gain;
	}

	public void setPowerGain(int gain) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setPowerGain(%d) - Failed to not connected", gain);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setPowerGain(gain);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setPowerGain(%d) - Failed to set power gain [%s]", gain, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setPowerGain(%d)", gain);
	}

	public int getOperationTime() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getOperationTime() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int delay = 0;
		try {
			delay = mModule.getOperationTime();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getOperationTime() - Failed to get operation time [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getOperationTime() - [%d]", delay);
		return delay;
	}

	public void setOperationTime(int time) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setOperationTime(%d) - Failed to not connected", time);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setOperationTime(time);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setOperationTime(%d) - Failed to set operation time [%s]", time, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setOperationTime(%d)", time);
	}

	public int getInventoryTime() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getInventoryTime() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int time = 0;
		try {
			time = mModule.getInventoryTime();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getInventoryTime() - Failed to get inventory time [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", time);
		return time;
	}

	public void setInventoryTime(int time) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setInventoryTime(%d) - Failed to not connected", time);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setInventoryTime(time);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setInventoryTime(%d) - Failed to set inventory time [%s]", time, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setInventoryTime(%d)", time);
	}

	public int getIdleTime() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getIdleTime() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int time = 0;
		try {
			time = mModule.getIdleTime();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getIdleTime() - Failed to get idle time [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getIdleTime() - [%d]", time);
		return time;
	}

	public void setIdleTime(int time) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setIdleTime(%d) - Failed to not connected", time);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setIdleTime(time);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setIdleTime(%d) - Failed to set idle time [%s]", time, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setIdleTime(%d)", time);
	}

	public int getSameTagReportTime() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getSameTagReportTime() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int time = 0;
		try {
			time = mModule.getSameTagReportTime();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getSameTagReportTime() - Failed to get same tag report time [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getSameTagReportTime() - [%d]", time);
		return time;
	}

	public void setSameTagReportTime(int time) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setSameTagReportTime(%d) - Failed to not connected", time);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setSameTagReportTime(time);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setSameTagReportTime(%d) - Failed to set same tag report time [%s]", time,
					mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setSameTagReportTime(%d)", time);
	}

	public int getAutoOffTime() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getAutoOffTime() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int time = 0;
		try {
			time = mModule.getAutoOffTime();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getAutoOffTime() - Failed to get auto off time [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getAutoOffTime() - [%s]", time);
		return time;
	}

	public void setAutoOffTime(int time) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setAutoOffTime(%d) - Failed to not connected", time);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setAutoOffTime(time);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setAutoOffTime(%d) - Failed to set auto off time [%s]", time, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setAutoOffTime(%d)", time);
	}

	public String getAccessPassword() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getAccessPassword() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		String result = "";
		try {
			result = mModule.getAccessPassword();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getAccessPassword() - Failed to get access password [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getAccessPassword() - [%s]", result);
		return result;
	}

	public void setAccessPassword(String password) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setAccessPassword([%s]) - Failed to not connected", password);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setAccessPassword(password);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setAccessPassword([%s]) - Failed to set access password [%s]", password,
					mLastResultCode);
			throw e;

		}
		ATLog.i(TAG, "INFO. setAccessPassword([%s])", password);
	}

	public SessionType getInventorySession() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		SessionType session = SessionType.S0;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getInventorySession() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			session = mModule.getInventorySession();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getInventorySession() - Failed to get inventory session [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getInventorySession() - [%s]", session);
		return session;
	}

	/**
	 * clearSelectionMask resets the session to S0 and the session flag to AB, including during
	 * initialization, so a value set here does not survive a reconnect.
	 */
	public void setInventorySession(SessionType session) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setInventorySession(%s) - Failed to not connected", session);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setInventorySession(session);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setInventorySession(%s) - Failed to set inventory session [%s]", session,
					mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setInventorySession(%s)", session);
	}

	public SessionFlag getSessionFlag() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		SessionFlag flag = SessionFlag.AB;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getSessionFlag() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			flag = mModule.getSessionFlag();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getSessionFlag() - Failed to get session flag [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getSessionFlag() - [%s]", flag);
		return flag;
	}

	public void setSessionFlag(SessionFlag flag) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setSessionFlag(%s) - Failed to not connected", flag);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setSessionFlag(flag);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setSessionFlag(%s) - Failed to set session flag [%s]", flag, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setSessionFlag(%s)", flag);
	}

	/**
	 * The index is checked after stopSync, so an out-of-range index still stops a running
	 * operation before OutOfRange is thrown. The result is assembled from five separate module
	 * reads, and getMask returns the pattern and its length together.
	 */
	public SelectMaskParam getSelectionMask(int index) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getSelectionMask(%d) - Failed to not connected", index);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		if (index < MIN_SELECTION_MASK || index >= MAX_SELECTION_MASK) {
			ATLog.e(TAG, "ERROR. getSelectionMask(%d) - Failed to out of range", index);
			throw new ATRfidReaderException(ResultCode.OutOfRange);
		}
		SelectMaskParam param = new SelectMaskParam();
		try {
			param.setTarget(mModule.getMaskTarget(index));
			param.setAction(mModule.getMaskAction(index));
			param.setBank(mModule.getMaskBank(index));
			param.setOffset(mModule.getMaskOffset(index));
			StringIntegerValue mask = mModule.getMask(index);
			param.setMask(mask.getData());
			param.setLength(mask.getValue());
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getSelectionMask(%d) - Failed to get selection mask [%s]", index, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getSelectionMask(%d) - [%s]", index, param);
		return param;
	}

	public void setSelectionMask(int index, SelectMaskParam param) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setSelectionMask(%d, %s) - Failed to not connected", index, param);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		if (index < MIN_SELECTION_MASK || index >= MAX_SELECTION_MASK) {
			ATLog.e(TAG, "ERROR. setSelectionMask(%d, %s) - Failed to out of range", index, param);
			throw new ATRfidReaderException(ResultCode.OutOfRange);
		}
		try {
			mModule.setMaskTarget(index, param.getTarget());
			mModule.setMaskAction(index, param.getAction());
			mModule.setMaskBank(index, param.getBank());
			mModule.setMaskOffset(index, param.getOffset());
			// A zero length uses the two-argument setMask, which leaves the length to the module.
			// Otherwise the caller's length is sent.
			if (param.getLength() == 0) {
				mModule.setMask(index, param.getMask());
			} else {
				mModule.setMask(index, param.getMask(), param.getLength());
			}
			// Marking the slot used is the last step, so it is switched on only after every field
			// was written. A failure earlier leaves the slot's used flag as it was.
			mModule.setMaskUsed(index, true);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setSelectionMask(%d, %s) - Failed to set selection mask [%s]", index, param,
					mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setSelectionMask(%d, %s)", index, param);
	}

	/**
	 * There is no range check here: the index goes to the module as given. The same holds for
	 * removeSelectionMask.
	 */
	public boolean usedSelectionMask(int index) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. usedSelectionMask(%d) - Failed to not connected", index);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		boolean result = false;
		try {
			result = mModule.getMaskUsed(index);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. usedSelectionMask(%d) - Failed to used selection mask [%s]", index, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. usedSelectionMask(%d) - [%s]", index, result);
		return result;
	}

	public void removeSelectionMask(int index) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. removeSelectionMask(%d) - Failed to not connected", index);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setMaskUsed(index, false);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. removeSelectionMask(%d) - Failed to remove selection mask [%s]", index,
					mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. removeSelectionMask(%d)", index);
	}

	/**
	 * Disables slots 0 to 7 one by one, then turns selection off and restores session flag AB and
	 * session S0. The first failing step stops the sequence and rethrows. The assignment inside
	 * each later log call stores that step's code.
	 */
	public void clearSelectionMask() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. clearSelectionMask() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		for (int i = 0; i < MAX_SELECTION_MASK; i++) {
			try {
				mModule.setMaskUsed(i, false);
			} catch (ATRfidReaderException e) {
				mLastResultCode = e.getResultCode();
				ATLog.e(TAG, e, "ERROR. clearSelectionMask() - Failed to disable selection mask item [%d, %s]", i,
						mLastResultCode);
				throw e;
			}
		}
		try {
			mModule.setUseSelectionMask(SelectFlag.NotUsed);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. clearSelectionMask() - Failed to set not used for selection mask [%s]",
					mLastResultCode = e.getResultCode());
			throw e;
		}
		try {
			mModule.setSessionFlag(SessionFlag.AB);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. clearSelectionMask() - Failed to set session flag [%s]",
					mLastResultCode = e.getResultCode());
			throw e;
		}
		try {
			mModule.setInventorySession(SessionType.S0);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. clearSelectionMask() - Failed to set inventory session [%s]",
					mLastResultCode = e.getResultCode());
			throw e;
		}
		ATLog.i(TAG, "INFO. clearSelectionMask()");
	}

	public SelectFlag getUseSelectionMask() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		SelectFlag flag = SelectFlag.NotUsed;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getUseSelectionMask() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			flag = mModule.getUseSelectionMask();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getUseSelectionMask() - Failed to get use selection mask [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getUseSelectionMask() - [%s]", flag);
		return flag;
	}

	public void setUseSelectionMask(SelectFlag flag) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setUseSelectionMask(%s) - Failed to not connected", flag);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setUseSelectionMask(flag);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setUseSelectionMask(%s) - Failed to set use selection mask [%s]", flag,
					mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setUseSelectionMask(%s)", flag);
	}

	/**
	 * Initialization turns key action off, so this reads false after connect unless it has been
	 * changed since.
	 */
	public boolean getUseKeyAction() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getUseKeyAction() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		boolean use = false;
		try {
			use = mModule.getKeyAction();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getUseKeyAction() - Failed to get use key action [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getUseKeyAction() - [%s]", use);
		return use;
	}

	public void setUseKeyAction(boolean use) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setUseKeyAction(%s) - Failed to not connected", use);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setKeyAction(use);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setUseKeyAction(%s) - Failed to set key action [%s]", use, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setUseKeyAction(%s)", use);
	}

	/**
	 * timeFormat is used only for the log line. The Date from the module is returned unchanged.
	 */
	public Date getTime() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		Date date = null;
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getTime() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			date = mModule.getTime();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getTime() - Failed to get time [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getTime() - [%s]", timeFormat.format(date));
		return date;
	}

	public void setTime(Date date) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setTime(%s) - Failed to not connected", timeFormat.format(date));
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setTime(date);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setTime(%s) - Failed to set time [%s]", timeFormat.format(date), mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setTime(%s)", timeFormat.format(date));
	}

	public String getSerialNumber() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getSerialNumber() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		String str = "";
		try {
			str = mModule.getSerialNumber();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getSerialNumber() - Failed to get serial number [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getSerialNumber() - [%s]", str);
		return str;
	}

	public void setSerialNumber(String str) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setSerialNumber([%s]) - Failed to not connected", str);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setSerialNumber(str);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setSerialNumber([%s]) - Failed to set serial number [%s]", str, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setSerialNumber([%s])", str);
	}

	/**
	 * Stored mode, the stored-tag count and the stored-tag commands all go through the module;
	 * this class keeps no copy of them.
	 */
	public boolean getStoredMode() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getStoredMode() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		boolean use = false;
		try {
			use = mModule.getStoredMode();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getStoredMode() - Failed to get stored mode [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getStoredMode() - [%s]", use);
		return use;
	}

	public void setStoredMode(boolean use) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setStoredMode(%s) - Failed to not connected", use);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setStoredMode(use);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setStoredMode(%s) - Failed to set stored mode [%s]", use, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setStoredMode(%s)", use);
	}

	public int getStoredTagCount() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getStoredTagCount() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int count = 0;
		try {
			count = mModule.getStoredTagCount();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getStoredTagCount() - Failed to get stored tag count [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getStoredTagCount() - [%s]", count);
		return count;
	}

	public boolean getReportMode() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getReportMode() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		boolean mode = false;
		try {
			mode = mModule.getReportMode();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getReportMode() - Failed to set report mode [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getReportMode() - [%s]", mode);
		return mode;
	}

	public void setReportMode(boolean mode) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setReportMode(%s) - Failed to not connected", mode);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setReportMode(mode);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setReportMode(%s) - Failed to set report mode [%s]", mode, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setReportMode(%s)", mode);
	}

	/**
	 * Skips the stopSync call that the other getters make before querying the module.
	 */
	public int getBatteryStatus() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getBatteryStatus() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		int status = 0;
		try {
			status = mModule.getBatteryStatus();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getBatteryStatus() - Failed to get battery status [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getBatteryStatus() - [%s]", status);
		return status;
	}

	public boolean getReportRSSI() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getReportRSSI() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		boolean report = false;
		try {
			report = mModule.getReportRSSI();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getReportRSSI() - Failed to get report rssi [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getReportRSSI() - [%s]", report);
		return report;
	}

	/**
	 * Initialization sets this to false, so turning it on is left to the caller.
	 */
	public void setReportRSSI(boolean report) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setReportRSSI(%s) - Failed to not connected", report);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setReportRSSI(report);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setReportRSSI(%s) - Failed to set report rssi [%s]", report, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setReportRSSI(%s)", report);
	}

	/**
	 * Removes the EPC mask entries on the module. Initialization calls it after
	 * clearSelectionMask.
	 */
	public void clearEpcMask() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. clearEpcMask() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.clearEpcMask();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. clearEpcMask() - Failed to clear epc mask [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. clearEpcMask()");
	}

	public void saveEpcMask() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. saveEpcMask() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.saveEpcMask();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. saveEpcMask() - Failed to save epc mask [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. saveEpcMask()");
	}

	public int getEpcMaskCount() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getEpcMaskCount() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int count = 0;
		try {
			count = mModule.getEpcMaskCount();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getEpcMaskCount() - Failed to get epc mask count [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getEpcMaskCount() - [%s]", count);
		return count;
	}

	/**
	 * Wraps the arguments in a SelectMaskEpcParam and delegates to the other overload, which
	 * repeats the connection check and stopSync. The exception's code is stored again here before
	 * it is rethrown.
	 */
	public void addEpcMask(int startBit, int bitLength, String data) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. addEpcMask(%d, %d, [%s]) - Failed to not connected", startBit, bitLength, data);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			addEpcMask(new SelectMaskEpcParam(startBit, bitLength, data));
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. addEpcMask(%d, %d, [%s]) - Failed to add epc mask [%s]", startBit, bitLength, data,
					mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. addEpcMask(%d, %d, [%s])", startBit, bitLength, data);
	}

	public void addEpcMask(SelectMaskEpcParam epcMask) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. addEpcMask(%s) - Failed to not connected", epcMask);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.addEpcMask(epcMask);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. addEpcMask(%s) - Failed to add epc mask [%s]", epcMask, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. addEpcMask(%s)", epcMask);
	}

	public SelectMaskEpcParam getEpcMask(int index) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getEpcMask(%d) - Failed to not connected", index);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		SelectMaskEpcParam param;
		try {
			param = mModule.getEpcMask(index);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getEpcMask(%d) - Failed to get epc mask [%s]", index, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getEpcMask(%d) - [%s]", index, param);
		return param;
	}

	public void setEpcMaskMatchMode(boolean mode) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setEpcMaskMatchMode(%s) - Failed to not connected", mode);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setEpcMaskMatchMode(mode);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setEpcMaskMatchMode(%s) - Failed to set epc mask match mode [%s]", mode,
					mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setEpcMaskMatchMode(%s)", mode);
	}

	public boolean getEpcMaskMatchMode() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getEpcMaskMatchMode() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		boolean mode = false;
		try {
			mode = mModule.getEpcMaskMatchMode();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getEpcMaskMatchMode() - Failed to get epc mask match mode [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getEpcMaskMatchMode() - [%s]", mode);
		return mode;
	}

	public int[] getLbtMask() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getLbtMask() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			// Each set bit i of the 64-bit value, for i from 0 to 49, becomes an entry, and bits
			// 50 and up are ignored. Example: value 11 (binary 1011) yields [0, 1, 3]. The new
			// array replaces mLbtMask, so getLbt and setLbt use the newest list.
			long value = mModule.getLBTMask();
			List<Integer> mask = new ArrayList<Integer>();
			// each set bit marks an available LBT slot
			for (int i = 0; i < MAX_LBT; i++) {
				if (((1L << i) & value) > 0) {
					mask.add(i);
				}
			}
			mLbtMask = new int[mask.size()];
			for (int i = 0; i < mask.size(); i++) {
				mLbtMask[i] = mask.get(i);
			}
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getLbtMask() - Failed to get LBT mask [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getLbtMask() - [{%s}]", Dump.dump(mLbtMask));
		return mLbtMask;
	}

	/**
	 * Fetches the slot list if it was never read. It then reports, for each available slot,
	 * whether that slot's bit is set in the enabled LBT value. Example: mLbtMask [0, 1, 3] and
	 * getLBT value 9 (binary 1001) give (0, true), (1, false), (3, true). Slots outside mLbtMask
	 * are not reported.
	 */
	public LbtItem[] getLbt() throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getLbt() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		LbtItem[] arr = null;
		try {
			if (mLbtMask == null) {
				getLbtMask();
			}
			long value = mModule.getLBT();
			List<LbtItem> list = new ArrayList<LbtItem>();
			for (int i = 0; i < mLbtMask.length; i++) {
				int slot = mLbtMask[i];
				boolean used = ((1L << slot) & value) > 0;
				list.add(new LbtItem(slot, used));
			}
			arr = new LbtItem[list.size()];
			list.toArray(arr);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getLbt() - Failed to get LBT [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getLbt() - [{%s}]", Dump.dump(arr));
		return arr;
	}

	/**
	 * Builds the bitmask from used items only, adding 1L << slot for each, so unused items leave
	 * their bits clear. Example: items (0, used), (1, unused), (3, used) give 1 + 8 = 9. Slots are
	 * not checked against mLbtMask, and a used slot listed twice adds its bit twice, carrying into
	 * the next bit.
	 */
	public void setLbt(LbtItem[] arr) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setLbt({%s}) - Failed to not connected", Dump.dump(arr));
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			if (mLbtMask == null) {
				getLbtMask();
			}
			long value = 0;
			for (LbtItem item : arr) {
				if (item.isUsed()) {
					value += (1L << item.getSlot());
				}
			}
			mModule.setLBT(value);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setLbt({%s}) - Failed to set LBT [%s]", Dump.dump(arr), mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setLbt({%s})", Dump.dump(arr));
	}

	/**
	 * Formats the slot's frequency with the largest unit it strictly exceeds: 917300000 gives
	 * "917.300 MHz" and 2500 gives "2.500 KHz". Exactly 1000 stays "1000 Hz" because the
	 * comparisons use >. Locale.US keeps the decimal separator a dot.
	 */
	public String getLbtFreq(int slot) throws ATRfidReaderException {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getLbtFreq(%d) - Failed to not connected", slot);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		String freq = "";
		try {
			int value = mModule.getLBTFrequency(slot);
			if (value > 1000000000) {
				freq = String.format(Locale.US, "%.3f GHz", value / 1000000000.0);
			} else if (value > 1000000) {
				freq = String.format(Locale.US, "%.3f MHz", value / 1000000.0);
			} else if (value > 1000) {
				freq = String.format(Locale.US, "%.3f KHz", value / 1000.0);
			} else {
				freq = String.format(Locale.US, "%d Hz", value);
			}
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getLbtFreq(%d) - Failed to get LBT frequency [%s]", slot, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getLbtFreq(%d) - [%s]", slot, freq);
		return freq;
	}

	/**
	 * The version check comes first and throws NotSupportFirmware without touching
	 * mLastResultCode. The module's integer mode is mapped through OperationMode.valueOf.
	 */
	public OperationMode getOperationMode() throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_13)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getOperationMode() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		OperationMode mode = OperationMode.valueOf(mModule.getOperationMode());
		ATLog.i(TAG, "INFO. getOperationMode() - [%s]", mode);
		return mode;
	}

	/**
	 * Switching to Barcode mode also sends a fixed barcode parameter block, and a false return
	 * from it becomes InvalidResponse. Any failure is rethrown as a new exception carrying only
	 * the code.
	 */
	public void setOperationMode(OperationMode mode) throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_13)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setOperationMode(%s) - Failed to not connected", mode.toString());
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setOperationMode(mode.getValue());
			if (mode == OperationMode.Barcode) {
				if (!mModule.setBarcodeParam(new byte[] { -16, 88, 0 })) {
					ATLog.e(TAG, "ERROR. setOperationMode(%s) - Failed to initlaize barcode parameter", mode.toString());
					mLastResultCode = ResultCode.InvalidResponse;
					throw new ATRfidReaderException(mLastResultCode);
				}
			}
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, "ERROR. setOperationMode(%s) - Failed to set barcode mode", mode.toString());
			mLastResultCode = e.getResultCode();
			throw new ATRfidReaderException(e.getResultCode());
		}
		ATLog.i(TAG, "INFO. setOperationMode(%s)", mode.toString());
	}

	/**
	 * Gated on V7_2_5_13. The value goes to and from the module without range checks, and module
	 * exceptions pass through without being stored in mLastResultCode.
	 */
	public int getActionTIDReadLength() throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_13)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getActionReadLength() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int value = mModule.getActionTIDReadLength();
		ATLog.i(TAG, "INFO. getActionReadLength() - [%d]", value);
		return value;
	}

	public void setActionTIDReadLength(int value) throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.V7_2_5_13)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setActionTIDReadLength(%d) - Failed to not connected", value);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		mModule.setActionTIDReadLength(value);
		ATLog.i(TAG, "INFO. setActionTIDReadLength(%d)", value);

	}

	/**
	 * The link-profile and carrier-wave calls require VX_2_6_1 or newer. The -1 default is never
	 * returned, because failures throw.
	 */
	public int getCurrentLinkProfile() throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.VX_2_6_1)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getCurrentLinkProfile() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int profile = -1;
		try {
			profile = mModule.getCurrentLinkProfile();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getCurrentLinkProfile() - Failed to get current profile [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getCurrentLinkProfile() - [%d]", profile);
		return profile;
	}

	public void setCurrentLinkProfile(int profile) throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.VX_2_6_1)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setCurrentLinkProfile(%d) - Failed to not connected", profile);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setCurrentLinkProfile(profile);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setCurrentLinkProfile(%d) - Failed to set current profile [%s]", profile,
					mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setCurrentLinkProfile(%d)", profile);
	}

	public int getDefaultLinkProfile() throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.VX_2_6_1)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getDefaultLinkProfile() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		int profile = -1;
		try {
			profile = mModule.getDefaultLinkProfile();
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. getDefaultLinkProfile() - Failed to get default profile [%s]", mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. getDefaultLinkProfile() - [%d]", profile);
		return profile;
	}

	public void setDefaultLinkProfile(int profile) throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.VX_2_6_1)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setDefaultProfile(%d) - Failed to not connected", profile);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setDefaultLinkProfile(profile);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setDefaultProfile(%d) - Failed to set default profile [%s]", profile,
					mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setDefaultProfile(%d)", profile);
	}

	public void setCarrierWaveDelay(int time) throws ATRfidReaderException {
		if (!Version.isAtLeast(Version.VX_2_6_1)) {
			throw new ATRfidReaderException(ResultCode.NotSupportFirmware);
		}

		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setCarrierWaveDelay(%d) - Failed to not connected", time);
			mLastResultCode = ResultCode.NotConnected;
			throw new ATRfidReaderException(mLastResultCode);
		}
		mModule.stopSync();

		try {
			mModule.setCarrierWaveDelay(time);
		} catch (ATRfidReaderException e) {
			mLastResultCode = e.getResultCode();
			ATLog.e(TAG, e, "ERROR. setCarrierWaveDelay(%d) - Failed to set default profile [%s]", time, mLastResultCode);
			throw e;
		}
		ATLog.i(TAG, "INFO. setCarrierWaveDelay(%d)", time);
	}

	/**
	 * Newer firmware (V7_2_5_2 and up) answers directly. Older firmware has no such query, so the
	 * state is derived from three conditions: remote mode on, bit 0 of the barcode power state
	 * set, and the local mIsBarcodeMode flag true. Power state 9 has bit 0 set; 8 does not, so 8
	 * reports false even with remote mode on.
	 */
	public boolean getBarcodeMode() throws ATRfidReaderException {
		boolean state = false;
		if (Version.isAtLeast(Version.V7_2_5_2)) {
			if (mModule == null) {
				ATLog.e(TAG, "ERROR. getBarcodeMode() - Failed to not connected");
				mLastResultCode = ResultCode.NotConnected;
				throw new ATRfidReaderException(mLastResultCode);
			}
			mModule.stopSync();
			state = mModule.getBarcodeMode();
		} else {
			mLastResultCode = ResultCode.NoError;
			if (mModule == null) {
				ATLog.e(TAG, "ERROR. getBarcodeMode() - Failed to not connected");
				mLastResultCode = ResultCode.NotConnected;
				throw new ATRfidReaderException(mLastResultCode);
			}
			try {
				int powerState = mModule.getBarcodePowerState();
				state = mModule.getRemoteMode() && (powerState & 1) > 0 && mIsBarcodeMode;
			} catch (ATRfidReaderException e) {
				mLastResultCode = e.getResultCode();
				ATLog.e(TAG, e, "ERROR. getBarcodeMode() - Failed to get barcode mode [%s]", mLastResultCode);
				throw e;
			}
		}
		ATLog.i(TAG, "INFO. getBarcodeMode() - [%s]", state);
		return state;
	}

	/**
	 * Returns a code instead of throwing, except when the module is missing on newer firmware. On
	 * the newer path, errors are returned without being stored in mLastResultCode. power is used
	 * only by the older bypass path.
	 */
	public ResultCode setBarcodeMode(boolean mode, int power) throws ATRfidReaderException {
		ResultCode code = ResultCode.NoError;
		if (Version.isAtLeast(Version.V7_2_5_2)) {
			if (mModule == null) {
				ATLog.e(TAG, "ERROR. setBarcodeMode(%s) - Failed to not connected", mode);
				mLastResultCode = ResultCode.NotConnected;
				throw new ATRfidReaderException(mLastResultCode);
			}
			mModule.stopSync();
			try {
				mModule.setBarcodeMode(mode);
				if (mode) {
					if (!mModule.setBarcodeParam(new byte[] { -16, 88, 0 })) {
						ATLog.e(TAG, "ERROR. setBarcodeMode(%s) - Failed to initlaize barcode parameter", mode);
						return ResultCode.InvalidResponse;
					}
				}
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. setBarcodeMode(%s) - Failed to set barcode mode", mode);
				return e.getResultCode();
			}
		} else {
			mLastResultCode = ResultCode.NoError;
			// On older firmware the requested state is recorded before the connection check, so
			// getBarcodeMode's local flag changes even when the call fails.
			mIsBarcodeMode = mode;
			if (mModule == null) {
				ATLog.e(TAG, "ERROR. setBarcodeMode(%s) - Failed to not connected", mode);
				mLastResultCode = ResultCode.NotConnected;
				return mLastResultCode;
			}
			// Entering barcode mode on older firmware: enable barcode key action and remote mode,
			// enter bypass at the given power, wait one second, poll the revision, then send the
			// parameter block. The key action setting is switched back off on every exit path,
			// success or failure.
			if (mode) {
				try {
					mModule.barcodeKeyActionSetting(mode);
					mModule.setRemoteMode(true);
					code = mModule.enterBarcodeBypassMode(power);
					if (code != ResultCode.NoError) {
						ATLog.e(TAG, "ERROR. setBarcodeMode(%s) - Failed to enter barcode bypass mode", mode);
						mModule.barcodeKeyActionSetting(false);
						return code;
					}
					SysUtil.sleep(1000);
					// Each failed revision read sleeps 100 ms and increments cnt, and the loop
					// gives up once cnt exceeds 3. At most four reads follow the one-second wait,
					// about 1.4 s in total before Timeout is returned.
					int cnt = 0;
					boolean success = false;
					while (!success) {
						String revision = mModule.getRevision();
						if (revision != null) {
							ATLog.d(TAG, "DEBUG. setBarcodeMode(%s) - Barcode Revision {%s}", mode, revision);
							success = true;
							break;
						}
						SysUtil.sleep(100);
						cnt++;
						if (cnt > 3) {
							break;
						}
					}
					if (!success) {
						ATLog.e(TAG, "ERROR. setBarcodeMode(%s) - Failed to get revision timeout", mode);
						mModule.barcodeKeyActionSetting(false);
						return ResultCode.Timeout;
					}

					byte[] param2 = new byte[] { -1, -128, 1, -118, 8, 45, 2, -18, 1, -21, 0, 94, 1, -16, 0, 0, -16, 2, 0,
							-16, 3, 0, -16, 88, 0 };
					if (!mModule.setBarcodeParam(param2)) {
						ATLog.e(TAG, "ERROR. setBarcodeMode(%s) - Failed to initlaize barcode parameter", mode);
						mModule.barcodeKeyActionSetting(false);
						return ResultCode.InvalidResponse;
					}
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, e, "ERROR. setBarcodeMode(%s) - Failed to set barcode mode", mode);
					code = e.getResultCode();
					mModule.barcodeKeyActionSetting(false);
					return code;
				}
				mModule.barcodeKeyActionSetting(false);
			} else {
				code = mModule.leaveBypassMode();
				if (code != ResultCode.NoError) {
					ATLog.e(TAG, "ERROR. setBarcodeMode(%s) - Failed to leave bypass mode", mode);
					return code;
				}
				try {
					mModule.setRemoteMode(false);
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, e, "ERROR. setBarcodeMode(%s) - Failed to set uhf mode", mode);
					return e.getResultCode();
				}
			}
		}
		ATLog.i(TAG, "INFO. setBarcodeMode(%s)", mode);
		return code;
	}

	/**
	 * Returns only a boolean. A module failure leaves mLastResultCode unchanged, and mAction is
	 * not set, so decoded barcodes arrive through onDetectBarcode whatever mAction holds.
	 */
	public boolean startDecode() {
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. startDecode() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			return false;
		}
		mModule.stopSync();
		boolean result = mModule.startDecode();
		if (!result) {
			ATLog.e(TAG, "ERROR. startDecode() - Failed to start decode");
			return false;
		}
		ATLog.i(TAG, "INFO. startDecode()");
		return true;
	}

	/**
	 * Mirrors stop(): sets Stop, purges queued tag messages, then stops the module. EventHandler
	 * calls it after each decoded barcode when continue mode is off.
	 */
	public ResultCode stopDecode() {
		mLastResultCode = ResultCode.NoError;
		if (mModule == null) {
			mLastResultCode = ResultCode.NotConnected;
			ATLog.e(TAG, "ERROR. stopDecode() - Failed to not connected");
			return mLastResultCode;
		}
		mAction = ActionState.Stop;
		mHandler.removeMessages(EVENT_READED_TAG);

		mLastResultCode = mModule.stopOperation();
		if (mLastResultCode != ResultCode.NoError) {
			ATLog.e(TAG, "ERROR. stopDecode() - Failed to stop operation [%s]", mLastResultCode);
			return mLastResultCode;
		}
		ATLog.i(TAG, "INFO. stopDecode()");
		return mLastResultCode;
	}

	/**
	 * Serialises the ParamValueList through ParamHelper.getBytes. A conversion exception, a null
	 * result or an empty result returns false before anything is sent, and none of these failures
	 * is stored in mLastResultCode.
	 */
	public boolean setBarcodeParam(ParamValueList param) {
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. setBarcodeParam(%s) - Failed to not connected", param);
			mLastResultCode = ResultCode.NotConnected;
			return false;
		}
		mModule.stopSync();

		byte[] buf = null;
		try {
			buf = ParamHelper.getBytes(param);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. setBarcodeParam(%s) - Failed to convert param list", param);
			return false;
		}
		if (buf == null) {
			ATLog.e(TAG, "ERROR. setBarcodeParam(%s) - Failed to invalid parameters", param);
			return false;
		}
		if (buf.length <= 0) {
			ATLog.e(TAG, "ERROR. setBarcodeParam(%s) - Failed to parameter length of zero", param);
			return false;
		}
		if (!mModule.setBarcodeParam(buf)) {
			ATLog.e(TAG, "ERROR. setBarcodeParam(%s) - Failed to set barcode param list", param);
			return false;
		}
		ATLog.i(TAG, "INFO. setBarcodeParam(%s)", param);
		return true;
	}

	/**
	 * Every failure returns a new empty ParamValueList, so callers cannot tell an empty list from
	 * a failed read except through the logs.
	 */
	public ParamValueList getBarcodeParam(ParamName[] name) {
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getBarcodeParam(%s) - Failed to not connected", Dump.dump(name));
			mLastResultCode = ResultCode.NotConnected;
			return new ParamValueList();
		}
		mModule.stopSync();

		byte[] param = null;
		try {
			param = ParamHelper.getBytes(name);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getBarcodeParam(%s) - Failed to convert param name array", Dump.dump(name));
			return new ParamValueList();
		}
		if (param == null) {
			ATLog.e(TAG, "ERROR. getBarcodeParam(%s) - Failed to get invalid parameters", Dump.dump(name));
			return new ParamValueList();
		}
		if (param.length <= 0) {
			ATLog.e(TAG, "ERROR. getBarcodeParam(%s) - Failed to parameter length of zero", Dump.dump(name));
			return new ParamValueList();
		}
		// Retries the request immediately, with no delay between tries. After the fourth null
		// reply cnt becomes 4, exceeds 3, and an empty list is returned. A reply that fails to
		// parse returns at once without retrying.
		int cnt = 0;
		while (true) {
			byte[] buf = mModule.getBarcodeParam(param);
			if (buf != null) {
				ParamValueList list = null;
				try {
					list = ParamHelper.getParamList(buf);
				} catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. getBarcodeParam(%s) - Failed to convert param list", Dump.dump(name));
					return new ParamValueList();
				}
				ATLog.i(TAG, "INFO. getBarcodeParam(%s) - [%s]", Dump.dump(name), list);
				return list;
			}
			ATLog.e(TAG, "ERROR. getBarcodeParam(%s) - Failed to get barcode param list", Dump.dump(name));
			cnt++;
			if (cnt > 3) {
				return new ParamValueList();
			}
		}
	}

	/**
	 * Sends a single-byte request and makes only one attempt, unlike the retry loop in
	 * getBarcodeParam.
	 */
	public ParamValueList getBarcodeAllParam() {
		byte[] param = new byte[] { -2 };
		if (mModule == null) {
			ATLog.e(TAG, "ERROR. getBarcodeAllParam() - Failed to not connected");
			mLastResultCode = ResultCode.NotConnected;
			return new ParamValueList();
		}
		mModule.stopSync();

		byte[] buf = mModule.getBarcodeParam(param);
		if (buf == null) {
			ATLog.e(TAG, "ERROR. getBarcodeAllParam() - Failed to get barcode all param");
			return new ParamValueList();
		}
		ParamValueList result = null;
		try {
			result = ParamHelper.getParamList(buf);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getBarcodeAllParam() - Failed to covert param list");
			return new ParamValueList();
		}
		ATLog.i(TAG, "INFO. getBarcodeAllParam() - [%s]", result);
		return result;
	}

	/**
	 * Sends a stop without stopSync, without setting mAction to Stop and without purging queued
	 * tag messages, and leaves mLastResultCode alone. mModule must be non-null when this is
	 * called.
	 */
	public ResultCode stopAsync() {
		return mModule.stopOperation();
	}

	/**
	 * Static handler that holds the reader through a WeakReference, so queued messages do not keep
	 * a discarded reader alive. A message that arrives after the reader is collected is ignored.
	 * It runs on the Looper of the thread that created the reader.
	 */
	private static class EventHandler extends Handler {
		private final WeakReference<ATRfidReader> mReader;

		public EventHandler(ATRfidReader reader) {
			mReader = new WeakReference<ATRfidReader>(reader);
		}

		@Override
		public void handleMessage(Message msg) {
			ATRfidReader reader = mReader.get();
			if (reader == null) {
				return;
			}
			ATRfidEventListenerManager listener = reader.getEventListener();
			switch (msg.what) {
			case EVENT_STATE_CHANGED:
				ConnectionState state = (ConnectionState) msg.obj;
				ATLog.i(TAG, "EVENT. $mHandler.handlemessage(%s, {%s})", getEventName(msg.what), state);
				listener.raiseStateChanged(reader, state);
				break;
			case EVENT_ACTION_CHANGED:
				ActionState action = (ActionState) msg.obj;
				ATLog.i(TAG, "EVENT. $mHandler.handlemessage(%s, {%s})", getEventName(msg.what), action);
				// A Stop action ends any command-timeout watch and clears the Watcher's retry
				// count before listeners hear of it.
				if (action == ActionState.Stop) {
					reader.WatchReset();
					reader.mStopCount = 0;
				}
				listener.raiseActionChanged(reader, action);
				break;
			case EVENT_READED_TAG:
				ReadedTagArgs args = (ReadedTagArgs) msg.obj;
				ATLog.i(TAG, "EVENT. $mHandler.handlemessage(%s, {%s, [%s], %.2f, %.2f})", getEventName(msg.what),
						args.getAction(), args.getTag(), args.getRssi(), args.getPhase());
				listener.raiseReadedTag(reader, args.getAction(), args.getTag(), args.getRssi(), args.getPhase());
				break;
			case EVENT_ACCESS_RESULT:
				AccessResultArgs accessResult = (AccessResultArgs) msg.obj;
				ATLog.i(TAG, "EVENT. $mHandler.handlemessage(%s, {%s, %s, [%s], [%s], %.2f, %.2f})", getEventName(msg.what),
						accessResult.getCode(), accessResult.getAction(), accessResult.getEpc(), accessResult.getData(),
						accessResult.getRssi(), accessResult.getPhase());
				listener.raiseAccessResult(reader, accessResult.getCode(), accessResult.getAction(), accessResult.getEpc(),
						accessResult.getData(), accessResult.getRssi(), accessResult.getPhase());
				break;
			case EVENT_COMMAND_COMPLETE:
				CommandType command = (CommandType) msg.obj;
				ATLog.i(TAG, "EVENT. $mHandler.handlemessage(%s, {%s})", getEventName(msg.what), command);
				listener.raiseCommandComplete(reader, command);
				break;
			case EVENT_LOAD_TAG:
				String tag = (String) msg.obj;
				ATLog.i(TAG, "EVENT. $mHandler.handlemessage(%s, {[%s]})", getEventName(msg.what), tag);
				listener.raiseLoadTag(reader, tag);
				break;
			case EVENT_LOAD_DEBUG:
				String message = (String) msg.obj;
				ATLog.i(TAG, "EVENT. $mHandler.handlemessage(%s, {[%s]})", getEventName(msg.what), message);
				listener.raiseDebugMessage(reader, message);
				break;
			case EVENT_DETACT_BARCODE:
				// In continue mode only stopSync is called, and decoding stays active. Otherwise
				// stopDecode ends the decode and sets mAction to Stop, before listeners receive
				// the barcode.
				if (reader.mIsBarcodeContinueMode) {
					reader.mModule.stopSync();
				} else {
					reader.stopDecode();
				}
				DecodeEventArgs decode = (DecodeEventArgs) msg.obj;
				ATLog.i(TAG, "EVENT. $mHandler.handlemessage(%s, {%s, %s, [%s]})", getEventName(msg.what),
						decode.getType(), decode.getCodeId(), decode.getBarcode());
				listener.raiseDetactBarcode(reader, decode.getType(), decode.getCodeId(), decode.getBarcode());
				break;
			case EVENT_REMOTE_KEY:
				RemoteKeyState keyState = (RemoteKeyState) msg.obj;
				ATLog.i(TAG, "EVENT. $mHandler.handlemessage(%s, {%s})", getEventName(msg.what), keyState);
				listener.raiseRemoteKeyStateChanged(reader, keyState);
				break;
			}
		}
	}

	/**
	 * Initialised as a field, so it exists before the constructor body runs and is bound to the
	 * constructing thread's Looper.
	 */
	private Handler mHandler = new EventHandler(this);

	/**
	 * Maps message codes to names for log lines only; an unknown code gives an empty string.
	 */
	private static String getEventName(int type) {
		switch (type) {
		case EVENT_STATE_CHANGED:
			return "EVENT_STATE_CHANGED";
		case EVENT_ACTION_CHANGED:
			return "EVENT_ACTION_CHANGED";
		case EVENT_READED_TAG:
			return "EVENT_READED_TAG";
		case EVENT_ACCESS_RESULT:
			return "EVENT_ACCESS_RESULT";
		case EVENT_COMMAND_COMPLETE:
			return "EVENT_COMMAND_COMPLETE";
		case EVENT_LOAD_TAG:
			return "EVENT_LOAD_TAG";
		case EVENT_LOAD_DEBUG:
			return "EVENT_LOAD_DEBUG";
		case EVENT_DETACT_BARCODE:
			return "EVENT_DETACT_BARCODE";
		case EVENT_REMOTE_KEY:
			return "EVENT_REMOTE_KEY";
		}
		return "";
	}

	/**
	 * Start time of the watched command, taken from SystemClock.elapsedRealtime; 0 means nothing
	 * is being watched. Access goes through synchronized methods because the Watcher thread reads
	 * the value while the handler thread resets it.
	 */
	private long nStartTick = 0;

	private ATRfidEventListenerManager getEventListener() {
		return mListener;
	}

	private synchronized void WatchStart() {
		nStartTick = SystemClock.elapsedRealtime();
		ATLog.i(TAG, "INFO. WatchStart()");
	}

	private synchronized void WatchReset() {
		nStartTick = 0;
		ATLog.i(TAG, "INFO. WatchReset()");
	}

	private boolean isWatching() {
		synchronized (this) {
			return nStartTick > 0;
		}
	}

	/**
	 * Returns the milliseconds elapsed since WatchStart. The value is meaningful only while
	 * isWatching is true; with nStartTick at 0 it would return the whole uptime.
	 */
	private synchronized long WatchElapsed() {
		long curTicks = SystemClock.elapsedRealtime();
		long elapsedTicks = curTicks - nStartTick;
		return elapsedTicks;
	}

	/**
	 * Polling thread started on Connected. Every 24 ms it checks the watch. Once more than
	 * COMMAND_TIMEOUT ms have passed, it resets the watch and, if mAction is Stop, counts a retry.
	 * The first two timeouts resend stop(); the third resets the count to 0 without resending.
	 */
	private class Watcher extends Thread {
		@Override
		public void run() {
			ATLog.i(TAG, "+++ INFO. $Watcher.run()");
			while (true) {
				try {
					Thread.sleep(24);
				} catch (InterruptedException e) {
					break;
				}
				long span = 0;
				if (isWatching()) {
					span = WatchElapsed();
					if (span > COMMAND_TIMEOUT) {
						WatchReset();
						ATLog.e(TAG, "ERROR. $Watcher.run() - Failed to command timeout");
						if (mAction == ActionState.Stop) {
							mStopCount++;
							if (mStopCount < MAX_STOP_COUNT) {
								// stop() runs on this thread, not on the handler thread, and uses
								// mHandler and mModule from here.
								stop();
							} else {
								mStopCount = 0;
							}
						}
					}
				}
			}
			ATLog.i(TAG, "--- INFO. $Watcher.run()");
		}

		/**
		 * Interrupting ends the loop. If the thread is asleep, sleep throws at once; otherwise the
		 * pending interrupt makes the next sleep throw.
		 */
		public void cancel() {
			interrupt();
		}
	}

	/**
	 * EventHandler reads this flag on each decoded barcode: true keeps decoding after a read,
	 * while false stops it through stopDecode.
	 */
	public void setBarcodeContinueMode(boolean continueMode) {
		mIsBarcodeContinueMode = continueMode;
	}

	/**
	 * Reports UTF-8 when there is no module, because the module's charset is available only while
	 * connected.
	 */
	public Charset getCharset() {
		if(mModule == null){
			return Charset.forName("UTF-8");
		}
		
		return mModule.getCharset();
	}

	/**
	 * Returns false without a module; otherwise returns the module's own answer.
	 */
	public boolean setCharset(Charset charset) {
		if(mModule == null){
			return false;
		}
		return mModule.setCharset(charset);
	}
}
