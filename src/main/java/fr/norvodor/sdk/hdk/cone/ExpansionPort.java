/*
 * Drives the expansion port's digital lines through sysfs files and can watch one input for
 * changes. The static setPin and getPinState address output files, and getPin reads input files;
 * each picks the file with a switch on the pin constant. An unknown pin gives INVALID_PARAM or
 * false without touching any file. An instance adds a background thread that polls input 4 at a
 * configurable period and broadcasts each change to the context given to enableInputChangeNotif,
 * with the shared fields guarded by mutex.
 */
package fr.norvodor.sdk.hdk.cone;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.norvodor.sdk.hdk.internal.IntentSender;
import fr.norvodor.sdk.hdk.system.Gpio;
import fr.norvodor.sdk.utils.core.CpcResult;

@Deprecated
@SuppressWarnings("WeakerAccess")
public final class ExpansionPort {
	private static final String TAG = "ExpansionPort";

	public static final int EXTERNAL_GPIO_1 = 1;
	public static final int EXTERNAL_GPIO_2 = 2;
	public static final int EXTERNAL_GPIO_3 = 3;
	public static final int EXTERNAL_GPIO_4 = 4;
	/**
	 * EXTERNAL_GPIO_EN is accepted by setPin and getPinState but not by getPin, while
	 * EXTERNAL_GPIO_INPUT is accepted only by getPin.
	 */
	public static final int EXTERNAL_GPIO_EN = 10000;
	public static final int EXTERNAL_GPIO_INPUT = 10001;

	public static final int PIN_DOWN = 0;
	public static final int PIN_UP = 1;

	private final static String EXTERNAL_CINPUT1_GPIO_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_CINPUT1";
	private final static String EXTERNAL_CINPUT2_GPIO_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_CINPUT2";
	private final static String EXTERNAL_CINPUT3_GPIO_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_CINPUT3";
	private final static String EXTERNAL_CINPUT4_GPIO_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_CINPUT4";
	private final static String EXTERNAL_INPUT_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_INPUT";

	private final static String EXTERNAL_COUT1_GPIO_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_COUT1";
	private final static String EXTERNAL_COUT2_GPIO_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_COUT2";
	private final static String EXTERNAL_COUT3_GPIO_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_COUT3";
	private final static String EXTERNAL_COUT4_GPIO_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_COUT4";
	private final static String EXTERNAL_EN_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_EN";
	private final static String EXTERNAL_USB_EN_FILE = "/sys/kernel/debug/askey_gpio/external/EXTERNAL_USB_EN";

	/**
	 * Last seen input values, index 3 for input 4; they start false, so the first poll broadcasts
	 * only if input 4 is already high.
	 */
	private final boolean mInputVal[] = new boolean[4];
	private final Object mutex = new Object();
	/**
	 * Sleep period of the polling loop in milliseconds; every enableInputChangeNotif call
	 * overwrites it, with READ_RATE of 500 as the default.
	 */
	private int mRefreshTime = 500;
	private final static int READ_RATE = 500;
	private boolean pollingEnabled = false;
	private Context mNotifCtx = null;

	public static CpcResult.RESULT setPin(Context context, int pin, boolean state) {
		Gpio rc = new Gpio(context);
		switch (pin) {
			case EXTERNAL_GPIO_1:
				return rc.setPower(EXTERNAL_COUT1_GPIO_FILE, state);
			case EXTERNAL_GPIO_2:
				return rc.setPower(EXTERNAL_COUT2_GPIO_FILE, state);
			case EXTERNAL_GPIO_3:
				return rc.setPower(EXTERNAL_COUT3_GPIO_FILE, state);
			case EXTERNAL_GPIO_4:
				return rc.setPower(EXTERNAL_COUT4_GPIO_FILE, state);
			case EXTERNAL_GPIO_EN:
				return rc.setPower(EXTERNAL_EN_FILE, state);
			default:
				return CpcResult.RESULT.INVALID_PARAM;
		}
	}

	public static boolean getPin(int pin) {
		switch (pin) {
			case EXTERNAL_GPIO_1:
				// An input counts as high only when the file reads exactly 1.
				return Gpio.getGpio(EXTERNAL_CINPUT1_GPIO_FILE) == 1;
			case EXTERNAL_GPIO_2:
				return Gpio.getGpio(EXTERNAL_CINPUT2_GPIO_FILE) == 1;
			case EXTERNAL_GPIO_3:
				return Gpio.getGpio(EXTERNAL_CINPUT3_GPIO_FILE) == 1;
			case EXTERNAL_GPIO_4:
				return Gpio.getGpio(EXTERNAL_CINPUT4_GPIO_FILE) == 1;
			case EXTERNAL_GPIO_INPUT:
				return Gpio.getGpio(EXTERNAL_INPUT_FILE) == 1;
			default:
				return false;
		}
	}

	public static boolean getPinState(Context context, int pin) {
		Gpio rc = new Gpio(context);
		switch (pin) {
			case EXTERNAL_GPIO_1:
				// Reads back the output file, so it reports the level last driven on the pin, not
				// an external input.
				return rc.getPower(EXTERNAL_COUT1_GPIO_FILE);
			case EXTERNAL_GPIO_2:
				return rc.getPower(EXTERNAL_COUT2_GPIO_FILE);
			case EXTERNAL_GPIO_3:
				return rc.getPower(EXTERNAL_COUT3_GPIO_FILE);
			case EXTERNAL_GPIO_4:
				return rc.getPower(EXTERNAL_COUT4_GPIO_FILE);
			case EXTERNAL_GPIO_EN:
				return rc.getPower(EXTERNAL_EN_FILE);
			default:
				return false;
		}
	}

	public static void sendIntentGpio1(Context context, boolean enable) {
		IntentSender.sendIntent(context, "EXTERNAL_GPIO_1", enable);
	}

	public static void sendIntentGpio2(Context context, boolean enable) {
		IntentSender.sendIntent(context, "EXTERNAL_GPIO_2", enable);
	}

	public static void sendIntentGpio3(Context context, boolean enable) {
		IntentSender.sendIntent(context, "EXTERNAL_GPIO_3", enable);
	}

	public static void sendIntentGpio4(Context context, boolean enable) {
		IntentSender.sendIntent(context, "EXTERNAL_GPIO_4", enable);
	}

	public static void sendIntentGpioEn(Context context, boolean enable) {
		IntentSender.sendIntent(context, "EXTERNAL_GPIO_EN", enable);
	}

	// Broadcast an input state change to the notification context
	private void sendBroadcastInputStateChange(int gpio, boolean val) {
		if (mNotifCtx != null) {
			// Receivers get the pin number in EXTERNAL_GPIO and the new level in PIN_VAL; nothing
			// is sent until a context has been given.
			Intent intent = new Intent("fr.norvodor.broadcast.inputstatechange");
			intent.putExtra("EXTERNAL_GPIO", gpio);
			intent.putExtra("PIN_VAL", val);
			mNotifCtx.sendBroadcast(intent);
		}
	}

	private final Runnable run = new Runnable() {
		@Override
		public void run() {
			// The flag is checked once per period, so after it is cleared the loop ends at most
			// one sleep later.
			while (pollingEnabled) {
				// Input Digital Notif
				synchronized (mutex) {
					boolean Input4Val = getPin(ExpansionPort.EXTERNAL_GPIO_4);
					if (Input4Val != mInputVal[3]) {
						Log.d(TAG, "Input 4 state change old : " + mInputVal[3] + ", new : " + Input4Val);
						mInputVal[3] = Input4Val;
						sendBroadcastInputStateChange(4, Input4Val);
					}
				}

				try {
					// An interrupt only prints the stack trace; the loop keeps going while
					// pollingEnabled stays true.
					Thread.sleep(mRefreshTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	private Thread mPollingThread = null;

	public void enableInputChangeNotif(Context context, boolean enable) {
		enableInputChangeNotif(context, enable, READ_RATE);
	}

	// Manage Input state change notifications
	public void enableInputChangeNotif(Context context, boolean enable, int rate) {
		synchronized (mutex) {
			// Set under mutex so they don't change in the middle of the thread's
			// compare-and-broadcast block.
			mRefreshTime = rate;
			mNotifCtx = context;
			pollingEnabled = enable;
		}

		if (enable) {
			// Each call with enable true starts a new thread, and only the latest one is kept in
			// mPollingThread.
			mPollingThread = new Thread(run);
			mPollingThread.start();
		} else if (mPollingThread != null) {
			try {
				// The flag was cleared above, so join waits only for the current sleep to end: up
				// to rate milliseconds, for example 500 ms with the default.
				mPollingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
