/*
 * Static helpers for a barcode scanner's control lines. Each setter or getter builds a fresh Gpio
 * for the context and writes or reads one sysfs file. The sendIntent variants hand the same
 * request to IntentSender under a fixed name instead of touching the file. getReadGood reads an
 * input line through the static Gpio.getGpio. Trigger and wakeup are inverted in both directions,
 * so callers deal only in logical on/off.
 */
package fr.norvodor.sdk.hdk.cone;

import android.content.Context;

import fr.norvodor.sdk.hdk.internal.IntentSender;
import fr.norvodor.sdk.hdk.system.Gpio;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.debug.L;

@Deprecated
public final class Barcode {
	private static final boolean DEBUG = false;
	private static final String TAG = "BarcodeCone";

	private static final String BARCODE_SCAN_POWER_GPIO_FILE = "/sys/kernel/debug/askey_gpio/barcode/barcode_power_gpio_output";
	private static final String BARCODE_SCAN_TRIGGER_GPIO_FILE = "/sys/kernel/debug/askey_gpio/barcode/barcode_trigger_gpio_output";
	private static final String BARCODE_SCAN_WAKEUP_GPIO_FILE = "/sys/kernel/debug/askey_gpio/barcode/barcode_wakeup_gpio_output";
	private static final String BARCODE_SCAN_READ_GOOD_GPIO_FILE = "/sys/kernel/debug/askey_gpio/barcode/barcode_readgood_gpio_input";

	private Barcode() {
	}

	public static CpcResult.RESULT setScanPower(Context context, boolean enable) {
		return new Gpio(context).setPower(BARCODE_SCAN_POWER_GPIO_FILE, enable);
	}

	public static boolean getScanPower(Context context) {
		return new Gpio(context).getPower(BARCODE_SCAN_POWER_GPIO_FILE);
	}

	public static void sendIntentScanPower(Context context, boolean enable) {
		IntentSender.sendIntent(context, "SCAN_POWER", enable);
	}

	// Trigger line is active low
	public static CpcResult.RESULT setScanTrigger(Context context, boolean enable) {
		// enable true writes false to the line, pulling it low to assert the trigger.
		return new Gpio(context).setPower(BARCODE_SCAN_TRIGGER_GPIO_FILE, !enable);
	}

	public static boolean getScanTrigger(Context context) {
		// Negated so that a low line reads back as true, matching the value passed to
		// setScanTrigger.
		return !new Gpio(context).getPower(BARCODE_SCAN_TRIGGER_GPIO_FILE, true);
	}

	public static void sendIntentScanTrigger(Context context, boolean enable) {
		IntentSender.sendIntent(context, "SCAN_TRIGGER", enable);
	}

	// Wakeup line is active low
	public static CpcResult.RESULT setScanWakeup(Context context, boolean enable) {
		// Same inversion as the trigger: enable true drives the wakeup line low.
		return new Gpio(context).setPower(BARCODE_SCAN_WAKEUP_GPIO_FILE, !enable);
	}

	public static boolean getScanWakeup(Context context) {
		return !new Gpio(context).getPower(BARCODE_SCAN_WAKEUP_GPIO_FILE, true);
	}

	public static void sendIntentScanWakeup(Context context, boolean enable) {
		IntentSender.sendIntent(context, "SCAN_WAKEUP", enable);
	}

	public static boolean getReadGood() {
		int gpio = Gpio.getGpio(BARCODE_SCAN_READ_GOOD_GPIO_FILE);
		L.m(TAG, DEBUG, Integer.toString(gpio));
		// A raw value of 0 means a good read; any other value returned by getGpio yields false.
		return gpio == 0;
	}
}
