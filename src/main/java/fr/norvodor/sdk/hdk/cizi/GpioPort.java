package fr.norvodor.sdk.hdk.cizi;

import android.content.Context;

import fr.norvodor.sdk.hdk.internal.BaseGpioPort;
import fr.norvodor.sdk.hdk.internal.BaseGpioPortManager;
import fr.norvodor.sdk.hdk.system.GpioConnector;
import fr.norvodor.sdk.utils.core.CpcResult;

/**
 * Class that allows dealing with GPIO ports of Cizi
 * <p>
 * Additionally GpioPort can check some gpio port like
 * {@link GpioPort#getBarcodeReadGood()}
 */
public final class GpioPort extends BaseGpioPort {

    private static final String TAG = "CiziGpio";
    /**
     * DEBUG here is independent of the one in Barcode.
     */
    private static final boolean DEBUG = true;

    /**
     * These give names to the boolean passed as the on argument of the setters.
     */
    public static final boolean PIN_UP = true;
    public static final boolean PIN_DOWN = false;

    /**
     * These are the same sysfs paths as in Barcode and must stay identical to drive the same
     * lines.
     */
    private static final String BARCODE_SCAN_POWER_GPIO_FILE = "/sys/class/gpio/gpio154/value";
    private static final String BARCODE_SCAN_TRIGGER_GPIO_FILE = "/sys/class/gpio/gpio152/value";
    private static final String BARCODE_SCAN_WAKEUP_GPIO_FILE = "/sys/class/gpio/gpio153/value";
    private static final String BARCODE_SCAN_BUS_ENABLE_GPIO_FILE = "/sys/class/gpio/gpio87/value";
    private static final String BARCODE_SCAN_DL_CTL_GPIO_FILE = "/sys/class/gpio/gpio151/value";
    private static final String BARCODE_SCAN_READ_GOOD_GPIO_FILE = "/sys/class/gpio/gpio86/value";

    /**
     * The constructor is private, so instances come only from GpioManager.getGpioPort.
     */
    private GpioPort(GpioConnector gpioConnector) {
        super(gpioConnector);
    }

    /**
     * Turn the scanner on or off
     *
     * @param on True to turn on, false to turn off
     * @return The result
     */
    public CpcResult.RESULT setBarcodeScanPower(boolean on) {
        // This uses the connector supplied by the manager instead of creating a new Gpio on every
        // call as Barcode does.
        return gpioConnector.setPower(BARCODE_SCAN_POWER_GPIO_FILE, on);
    }

    /**
     * Get the power status of the scanner
     *
     * @return True if power is on, false if power is off
     */
    public boolean getBarcodeScanPower() {
        return gpioConnector.getPower(BARCODE_SCAN_POWER_GPIO_FILE);
    }

    /**
     * Turn the scanner trigger on or off
     *
     * @param on True to turn on, false to turn off
     * @return The result
     */
    public CpcResult.RESULT setBarcodeScanTrigger(boolean on) {
        return gpioConnector.setPower(BARCODE_SCAN_TRIGGER_GPIO_FILE, on);
    }

    /**
     * Get the trigger status of the scanner
     *
     * @return True if scanner is triggered, false if not
     */
    public boolean getBarcodeScanTrigger() {
        return gpioConnector.getPower(BARCODE_SCAN_TRIGGER_GPIO_FILE);
    }

    /**
     * Turn the scanner wakeup on or off
     *
     * @param on True to turn on, false to turn off
     * @return The result
     */
    public CpcResult.RESULT setBarcodeScanWakeup(boolean on) {
        return gpioConnector.setPower(BARCODE_SCAN_WAKEUP_GPIO_FILE, on);
    }

    /**
     * Get the wakeup status of the scanner
     *
     * @return True if scanner is awake, false if not
     */
    public boolean getBarcodeScanWakeup() {
        return gpioConnector.getPower(BARCODE_SCAN_WAKEUP_GPIO_FILE);
    }

    /**
     * Turn the scanner bus on or off
     *
     * @param on True to turn on, false to turn off
     * @return The result
     */
    public CpcResult.RESULT setBarcodeScanBus(boolean on) {
        return gpioConnector.setPower(BARCODE_SCAN_BUS_ENABLE_GPIO_FILE, on);
    }

    /**
     * Get the bus status of the scanner
     *
     * @return True is the bus is on, false if not
     */
    public boolean getBarcodeScanBus() {
        return gpioConnector.getPower(BARCODE_SCAN_BUS_ENABLE_GPIO_FILE);
    }

    /**
     * Get the read good status of the scanner
     *
     * @return True is good read, false if not
     */
    public boolean getBarcodeReadGood() {
        // The line is active-low: 0 means a good read, and every other value gives false.
        return gpioConnector.getGpio(BARCODE_SCAN_READ_GOOD_GPIO_FILE) == 0;
    }

    public final static class GpioManager extends BaseGpioPortManager<GpioPort> {
        private static final String TAG = "GpioManager";

        private GpioManager() {
        }

        /**
         * Retrieves the unique instance of {@link GpioManager}.
         * <p>
         * This method is thread safe.
         *
         * @return The instance
         */
        public static GpioManager get() {
            // Holder is initialized on the first call to get. Class initialization in Java runs
            // once even under concurrent calls, so only one instance is ever created.
            return GpioManager.Holder.INSTANCE;
        }

        @Override
        protected GpioPort getGpioPort(Context context, GpioConnector gpioConnector) {
            // Each call wraps the given connector in a new GpioPort.
            return new GpioPort(gpioConnector);
        }

        //Thread safe using the Singleton Holder pattern
        private static final class Holder {
            final static private GpioManager INSTANCE = new GpioManager();
        }

    }
}
