/*
 * A Descriptor whose power call does no hardware work and only emits OK after the configured on or
 * off delay, in milliseconds. The no-argument constructor sets both delays to zero, so OK arrives
 * with no delay. Release still closes the GpioPort manager.
 */
package fr.norvodor.sdk.power.impl.dummy.descriptors;

import android.content.Context;

import fr.norvodor.sdk.hdk.cone.GpioPort;
import fr.norvodor.sdk.power.api.peripheral.Descriptor;
import fr.norvodor.sdk.utils.core.CpcResult;

import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

public class NoOpDescriptor implements Descriptor {

    @SuppressWarnings({"unused"})
    private static final String TAG = "NoOpDescriptor";

    private long sleepAfterOn;
    private long sleepAfterOff;

    public NoOpDescriptor() {
        this(0L, 0L);
    }

    public NoOpDescriptor(long sleepAfterOn, long sleepAfterOff) {
        this.sleepAfterOn = sleepAfterOn;
        this.sleepAfterOff = sleepAfterOff;
    }

    @Override
    public final Single<CpcResult.RESULT> power(Context context, boolean on) {
        // The delay is read when power() is called, not when the Single is subscribed. For
        // example, with sleepAfterOn at 300, power(ctx, true) emits OK 300 ms after subscription,
        // on RxJava's computation scheduler.
        return Single.just(CpcResult.RESULT.OK)
                .delay((on ? sleepAfterOn : sleepAfterOff), TimeUnit.MILLISECONDS);
    }

    @Override
    public final void release() {
        GpioPort.GpioManager.get().close();
    }

    @Override
    public final void setSleepAfterPowerOff(long sleepAfterOff) {
        // This only affects Singles built by later power() calls.
        this.sleepAfterOff = sleepAfterOff;
    }

    @Override
    public final void setSleepAfterPowerOn(long sleepAfterOn) {
        this.sleepAfterOn = sleepAfterOn;
    }
}
