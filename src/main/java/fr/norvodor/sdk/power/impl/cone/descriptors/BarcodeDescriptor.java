/*
 * Powers the Cone barcode scanner over GPIO, returning a Single that emits OK once the lines are
 * set and a settle delay has passed. The GpioPort comes from GpioManager.get(), and the map step
 * clears trigger and wakeup, then sets scanner power to the on flag, checking each result with
 * Checker.check. The delay is picked when power is called: on waits sleepAfterOn, 500 ms by
 * default, and off waits sleepAfterOff, 100 ms by default.
 */
package fr.norvodor.sdk.power.impl.cone.descriptors;

import android.content.Context;

import fr.norvodor.sdk.hdk.cone.GpioPort;
import fr.norvodor.sdk.power.api.peripheral.Descriptor;
import fr.norvodor.sdk.utils.Checker;
import fr.norvodor.sdk.utils.core.CpcResult;

import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class BarcodeDescriptor implements Descriptor {

    public static final int SLEEP_AFTER_ON = 500;
    public static final int SLEEP_AFTER_OFF = 100;
    private long sleepAfterOn = SLEEP_AFTER_ON;
    private long sleepAfterOff = SLEEP_AFTER_OFF;

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public Single<CpcResult.RESULT> power(final Context context, final boolean on) {
        return GpioPort.GpioManager.get().getGpioSingle(context).map(new Function<GpioPort, CpcResult.RESULT>() {
            @Override
            public CpcResult.RESULT apply(@NonNull GpioPort gpio) throws Exception {
                // Disable trigger and wake up
                Checker.check(gpio.setBarcodeScanTrigger(false));
                Checker.check(gpio.setBarcodeScanWakeup(false));
                // Power scanner
                Checker.check(gpio.setBarcodeScanPower(on));
                return CpcResult.RESULT.OK;
            }
        }).delay(on ? sleepAfterOn : sleepAfterOff, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setSleepAfterPowerOn(long s) {
        sleepAfterOn = s;
    }

    @Override
    public void setSleepAfterPowerOff(long s) {
        sleepAfterOff = s;
    }

    @Override
    public void release() {
        // Closes the manager obtained from GpioManager.get(); this descriptor holds no port of its
        // own.
        GpioPort.GpioManager.get().close();
    }
}
