/*
 * Base behaviour for power management objects. powerOn, powerOff and get read the peripheral
 * selection from an AttributeHolder, run its checkParams, and pass the selection to setPower or
 * getPower. When invalid parameters are reported, invalidParams and getWithInvalidParams ask
 * PowerMgmtFactory for one replacement object of holder.type, run the same operation on it, and
 * then restore the holder's selection. Once the retry limit is reached, the failure is logged and,
 * unless switched off, thrown. Setters write into the holder, and the holder is handed to the
 * factory when a replacement is built.
 */
package fr.norvodor.sdk.powermgmt.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import fr.norvodor.sdk.powermgmt.PowerMgmt;
import fr.norvodor.sdk.powermgmt.PowerMgmtFactory;
import fr.norvodor.sdk.powermgmt.PowerUtilsNotifier;
import fr.norvodor.sdk.utils.util.Preconditions;

import java.security.InvalidParameterException;

/************************************************************************************
 * This abstract class is the base class for call a power respositories. It aims is to keep simplicity when
 * creating concrete classes
 ************************************************************************************/
public abstract class PowerMgmtBase implements PowerMgmt {
    /**
     * Log tag for the invalid-parameter message.
     */
    private final static String TAG = "powerMgmt";
    /**
     * With a limit of 1, only one replacement level is built: the replacement gets nbTry 1, so its
     * own check 1 < 1 fails and it logs or throws instead of building another.
     */
    private final static int MAX_TRIES = 1;

    //<editor-fold desc="Attributes">
    protected AttributeHolder holder = new AttributeHolder();
    /**
     * Copied onto each replacement so a retry throws or stays silent just as its parent would.
     */
    private boolean doThrowExceptionIfInvalidParameters = true;
    /**
     * Retry depth: 0 for an object built directly, 1 for a replacement made by invalidParams or
     * getWithInvalidParams.
     */
    private int nbTry = 0;
    //</editor-fold>

    //<editor-fold desc="Public methods">

    /**
     * Power on each peripheral configured in this class.
     */
    @Override
    public void powerOn() {
        holder.checkParams();
        setPower(holder.peripheralTypes, holder.manufacturers, holder.models, holder.interfaces,
                true);
        // A value of 0 skips the sleep; otherwise the calling thread blocks, e.g. 500 blocks it
        // for half a second after switching on.
        if (holder.timeToSleepAfterPowerOn != 0) {
            SystemClock.sleep(holder.timeToSleepAfterPowerOn);
        }
    }

    /**
     * Power off each peripheral configured in this class.
     */
    @Override
    public void powerOff() {
        holder.checkParams();
        setPower(holder.peripheralTypes, holder.manufacturers, holder.models, holder.interfaces,
                false);
        // Same rule as after power on, using the power off delay.
        if (holder.timeToSleepAfterPowerOff != 0) {
            SystemClock.sleep(holder.timeToSleepAfterPowerOff);
        }
    }

    /**
     * Get power state of each peripheral configured in this class.
     *
     * @return True if all of requested peripherals are powered on, false if all of requested
     * peripherals are not powered on
     */
    @Override
    public boolean get() {
        holder.checkParams();

        return getPower(holder.peripheralTypes, holder.manufacturers, holder.models,
                holder.interfaces);
    }

    //</editor-fold>

    //<editor-fold desc="Protected methods">

    /**
     * Define what to do when input parameters are invalid
     */
    protected void invalidParams(
            PeripheralTypes peripheralType,
            Manufacturers manufacturer,
            Models model,
            Interfaces itf,
            boolean on) {
        // First level (nbTry 0) builds a replacement for the given selection and repeats the power
        // on or off on it; a replacement at nbTry 1 falls to the reporting overload instead.
        if (nbTry < MAX_TRIES) {
            // The factory writes into the shared holder, so its values are put back afterwards.
            PeripheralTypes savedTypes = holder.peripheralTypes;
            Manufacturers savedManufacturers = holder.manufacturers;
            Models savedModels = holder.models;
            Interfaces savedInterfaces = holder.interfaces;
            try {
                PowerMgmtBase powerMgmt = (PowerMgmtBase) PowerMgmtFactory
                        .get()
                        .setHolder(Preconditions.checkNotNull(holder))
                        .setPeripheralTypes(peripheralType)
                        .setManufacturers(manufacturer)
                        .setModels(model)
                        .setInterfaces(itf)
                        .build(holder.type);
                // Set before powerOn or powerOff so that a further invalid call from the
                // replacement reaches the limit.
                powerMgmt.nbTry = nbTry + 1;
                powerMgmt.doThrowExceptionIfInvalidParameters = doThrowExceptionIfInvalidParameters;
                if (on) {
                    powerMgmt.powerOn();
                } else {
                    powerMgmt.powerOff();
                }
            } finally {
                // In finally, so the holder gets its selection back even when the retry throws
                // InvalidParameterException.
                restoreParams(savedTypes, savedManufacturers, savedModels, savedInterfaces);
            }
        } else {
            invalidParams(peripheralType, manufacturer, model, itf);
        }
    }

    protected void invalidParams(
            PeripheralTypes peripheralType,
            Manufacturers manufacturer,
            Models model,
            Interfaces itf) {
        String msg = "Parameters are invalid : " + paramsToString(
                peripheralType,
                manufacturer,
                model,
                itf);
        Log.e(TAG, msg);
        // When throwing is off, the error is only logged and the caller continues as if nothing
        // happened.
        if (doThrowExceptionIfInvalidParameters) {
            throw new InvalidParameterException(msg);
        }
    }

    /**
     * Read counterpart of invalidParams: same one-level retry, but it returns the replacement's
     * power state.
     */
    protected boolean getWithInvalidParams(
            PeripheralTypes peripheralType,
            Manufacturers manufacturer,
            Models model,
            Interfaces itf) {
        if (nbTry < MAX_TRIES) {
            PeripheralTypes savedTypes = holder.peripheralTypes;
            Manufacturers savedManufacturers = holder.manufacturers;
            Models savedModels = holder.models;
            Interfaces savedInterfaces = holder.interfaces;
            try {
                PowerMgmtBase powerMgmt = (PowerMgmtBase) PowerMgmtFactory
                        .get()
                        .setHolder(Preconditions.checkNotNull(holder))
                        .setPeripheralTypes(peripheralType)
                        .setManufacturers(manufacturer)
                        .setModels(model)
                        .setInterfaces(itf)
                        .build(holder.type);
                powerMgmt.nbTry = nbTry + 1;
                powerMgmt.doThrowExceptionIfInvalidParameters = doThrowExceptionIfInvalidParameters;

                // The value is returned from inside try, and the finally block still restores the
                // holder before the caller receives it.
                return powerMgmt.get();
            } finally {
                restoreParams(savedTypes, savedManufacturers, savedModels, savedInterfaces);
            }
        } else {
            invalidParams(peripheralType, manufacturer, model, itf);

            // Reached only when throwing is switched off, since otherwise the call above has
            // already thrown.
            return false;
        }
    }

    /**
     * Puts back the four selection fields saved before a retry; context, timings and type are not
     * touched.
     */
    private void restoreParams(
            PeripheralTypes peripheralTypes,
            Manufacturers manufacturers,
            Models models,
            Interfaces interfaces) {
        holder.peripheralTypes = peripheralTypes;
        holder.manufacturers = manufacturers;
        holder.models = models;
        holder.interfaces = interfaces;
    }

    /**
     * Get parameters in a readable format
     */
    private String paramsToString(
            PeripheralTypes peripheralType,
            Manufacturers manufacturer,
            Models model,
            Interfaces itf) {
        // Null fields are skipped and ", " is added only after an earlier field, so an all-null
        // selection gives an empty string.
        StringBuilder params = new StringBuilder();
        if (manufacturer != null) {
            params.append(manufacturer.toString());
        }
        if (model != null) {
            if (params.length() > 0) {
                params.append(", ");
            }
            params.append(model.toString());
        }
        if (peripheralType != null) {
            if (params.length() > 0) {
                params.append(", ");
            }
            params.append(peripheralType.toString());
        }
        if (itf != null) {
            if (params.length() > 0) {
                params.append(", ");
            }
            params.append(itf.toString());
        }

        return params.toString();
    }

    //</editor-fold>

    //<editor-fold desc="Getters & Setters">
    public void setInterfaces(Interfaces interfaces) {
        // Setters change the holder, not this object, so every object using the same holder sees
        // the new value.
        this.holder.interfaces = interfaces;
    }

    public void setManufacturers(Manufacturers manufacturers) {
        this.holder.manufacturers = manufacturers;
    }

    public void setModels(Models models) {
        this.holder.models = models;
    }

    public void setPeripheralTypes(PeripheralTypes peripheralTypes) {
        this.holder.peripheralTypes = peripheralTypes;
    }

    /**
     * Delays are in milliseconds and are applied by powerOn and powerOff.
     */
    public void setTimeToSleepAfterPowerOff(long ms) {
        this.holder.timeToSleepAfterPowerOff = ms;
    }

    public void setTimeToSleepAfterPowerOn(long ms) {
        this.holder.timeToSleepAfterPowerOn = ms;
    }

    public Context getContext() {
        return holder.context;
    }

    public void setContext(Context context) {
        this.holder.context = context;
    }

    public PowerUtilsNotifier getNotifier() {
        return holder.notifier;
    }

    public void setNotifier(PowerUtilsNotifier notifier) {
        this.holder.notifier = notifier;
    }

    public void setHolder(AttributeHolder holder) {
        // A null holder is rejected here, which keeps holder non-null for every method above.
        this.holder = Preconditions.checkNotNull(holder);
    }

    public AttributeHolder getHolder() {
        return holder;
    }

    public boolean isDoThrowExceptionIfInvalidParameters() {
        return doThrowExceptionIfInvalidParameters;
    }

    /**
     * False turns invalid parameters into a log message only; the value is also passed on to
     * replacements built on retry.
     */
    public void setDoThrowExceptionIfInvalidParameters(boolean doThrowExceptionIfInvalidParameters) {
        this.doThrowExceptionIfInvalidParameters = doThrowExceptionIfInvalidParameters;
    }
    //</editor-fold>
}
