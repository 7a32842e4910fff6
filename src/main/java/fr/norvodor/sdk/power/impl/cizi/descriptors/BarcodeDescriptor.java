/*
 * Powers the Cizi barcode scanner through GPIO lines and emits OK after a settle delay. power
 * takes a GpioPort from GpioManager as a Single, then in one map step drops trigger and wakeup and
 * sets power and bus to the requested state, passing each result to Checker.check. The emitted OK
 * is held back by sleepAfterOn or sleepAfterOff milliseconds, and the setters change those values
 * for later calls.
 */
package fr.norvodor.sdk.power.impl.cizi.descriptors;

import android.content.Context;

import fr.norvodor.sdk.hdk.cizi.GpioPort;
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
                // Trigger and wakeup are set false whether powering on or off; only power and bus
                // follow the on flag.
                Checker.check(gpio.setBarcodeScanTrigger(false));
                Checker.check(gpio.setBarcodeScanWakeup(false));
                Checker.check(gpio.setBarcodeScanPower(on));
                Checker.check(gpio.setBarcodeScanBus(on));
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
        GpioPort.GpioManager.get().close();
    }
}
