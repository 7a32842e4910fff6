package fr.norvodor.sdk.hdk.cizi;

import android.content.Context;

import fr.norvodor.sdk.hdk.internal.IntentSender;
import fr.norvodor.sdk.hdk.system.Gpio;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.debug.L;

/**
 * Class for Cizi specific platform control.
 * <p>
 * <pre>
 *     {@code
 *     // 1 - Get you Android context
 *     Context context = ...
 *
 *     // 2 - Set power to the scanner
 *     boolean scannerPwrIsOn = Barcode.setScanPower(context, true) == RESULT.RES_OK
 *     }
 * </pre>
 *
 * @deprecated Use {@link GpioPort} to manipulate GPIO.
 */
@Deprecated
public final class Barcode {
    /**
     * All methods are static. Each call that takes a context builds a new Gpio for that one
     * operation, so no state is kept between calls.
     */
    private static final String TAG = "BarcodeCizi";

    private static final boolean DEBUG = false;

    /**
     * These are sysfs GPIO value files. GpioPort uses the same paths, so the two lists must be
     * kept in step.
     */
    private static final String BARCODE_SCAN_POWER_GPIO_FILE = "/sys/class/gpio/gpio154/value";
    private static final String BARCODE_SCAN_TRIGGER_GPIO_FILE = "/sys/class/gpio/gpio152/value";
    private static final String BARCODE_SCAN_WAKEUP_GPIO_FILE = "/sys/class/gpio/gpio153/value";
    private static final String BARCODE_SCAN_BUS_ENABLE_GPIO_FILE = "/sys/class/gpio/gpio87/value";
    private static final String BARCODE_SCAN_DL_CTL_GPIO_FILE = "/sys/class/gpio/gpio151/value";
    private static final String BARCODE_SCAN_READ_GOOD_GPIO_FILE = "/sys/class/gpio/gpio86/value";


    /**
     * Static utility class, not instantiable
     */
    private Barcode() {

    }

    /**
     * Turn the scanner on or off
     *
     * @param context The Android context
     * @param on      True to turn on, false to turn off
     * @return The result
     */
    public static CpcResult.RESULT setScanPower(Context context, boolean on) {
        // The scanner power line is written directly through its sysfs file.
        return new Gpio(context).setPower(BARCODE_SCAN_POWER_GPIO_FILE, on);
    }

    /**
     * Get the power status of the scanner
     *
     * @param context The Android context
     * @return True if power is on, false if power is off
     */
    public static boolean getScanPower(Context context) {
        // This reads back the same file that setScanPower writes.
        return new Gpio(context).getPower(BARCODE_SCAN_POWER_GPIO_FILE);
    }

    /**
     * Send an intent to turn the scanner on or off
     *
     * @param context The Android context
     * @param on      True to turn on, false to turn off
     */
    public static void sendIntentScanPower(Context context, boolean on) {
        // This goes through IntentSender instead of writing the GPIO file. The key string is
        // passed unchanged, so renaming it changes what the receiver sees.
        IntentSender.sendIntent(context, "SCAN_POWER", on);
    }

    /**
     * Turn the scanner trigger on or off
     *
     * @param context The Android context
     * @param on      True to turn on, false to turn off
     * @return The result
     */
    public static CpcResult.RESULT setScanTrigger(Context context, boolean on) {
        return new Gpio(context).setPower(BARCODE_SCAN_TRIGGER_GPIO_FILE, on);
    }

    /**
     * Get the trigger status of the scanner
     *
     * @param context The Android context
     * @return True if scanner is triggered, false if not
     */
    public static boolean getScanTrigger(Context context) {
        return new Gpio(context).getPower(BARCODE_SCAN_TRIGGER_GPIO_FILE);
    }

    /**
     * Send an intent to turn the scanner trigger on or off
     *
     * @param context The Android context
     * @param on      True to turn on, false to turn off
     */
    public static void sendIntentScanTrigger(Context context, boolean on) {
        // This works like sendIntentScanPower but uses the trigger key.
        IntentSender.sendIntent(context, "SCAN_TRIGGER", on);
    }

    /**
     * Turn the scanner wakeup on or off
     *
     * @param context The Android context
     * @param on      True to turn on, false to turn off
     * @return The result
     */
    public static CpcResult.RESULT setScanWakeup(Context context, boolean on) {
        return new Gpio(context).setPower(BARCODE_SCAN_WAKEUP_GPIO_FILE, on);
    }

    /**
     * Get the wakeup status of the scanner
     *
     * @param context The Android context
     * @return True if scanner is awake, false if not
     */
    public static boolean getScanWakeup(Context context) {
        return new Gpio(context).getPower(BARCODE_SCAN_WAKEUP_GPIO_FILE);
    }

    /**
     * Send an intent to turn the scanner wakeup on or off
     *
     * @param context The Android context
     * @param on      True to turn on, false to turn off
     */
    public static void sendIntentScanWakeup(Context context, boolean on) {
        IntentSender.sendIntent(context, "SCAN_WAKEUP", on);
    }

    /**
     * Turn the scanner bus on or off
     *
     * @param context The Android context
     * @param on      True to turn on, false to turn off
     * @return The result
     */
    public static CpcResult.RESULT setScanBus(Context context, boolean on) {
        return new Gpio(context).setPower(BARCODE_SCAN_BUS_ENABLE_GPIO_FILE, on);
    }

    /**
     * Get the bus status of the scanner
     *
     * @param context The Android context
     * @return True is the bus is on, false if not
     */
    public static boolean getScanBus(Context context) {
        return new Gpio(context).getPower(BARCODE_SCAN_BUS_ENABLE_GPIO_FILE);
    }

    /**
     * Send an intent to turn the scanner bus on or off
     *
     * @param context The Android context
     * @param on      True to turn on, false to turn off
     */
    public static void sendIntentScanBus(Context context, boolean on) {
        IntentSender.sendIntent(context, "SCAN_BUS", on);
    }

    /**
     * Get the read good status of the scanner
     *
     * @return True is good read, false if not
     */
    public static boolean getReadGood() {
        // The read-good line is read directly without a context.
        int status = Gpio.getGpio(BARCODE_SCAN_READ_GOOD_GPIO_FILE);
        L.m(TAG, DEBUG, Integer.toString(status));
        // The line is active-low: 0 means a good read, and any other value reads as false.
        return (status == 0);
    }

}
