/*
 * A single-constant enum peripheral that does no hardware work. Power requests go to the
 * PowerManager singleton with the constant itself as the target. Sleep settings and release are
 * forwarded to the descriptor the constant holds. The setters return the constant so calls can be
 * chained.
 */
package fr.norvodor.sdk.power.impl.dummy;

import android.content.Context;

import fr.norvodor.sdk.power.PowerManager;
import fr.norvodor.sdk.power.api.peripheral.Descriptor;
import fr.norvodor.sdk.power.api.peripheral.Peripheral;
import fr.norvodor.sdk.power.impl.dummy.descriptors.NoOpDescriptor;

/**
 * Dummy peripheral
 */
public enum DummyPeripheral implements Peripheral {
    NO_OP(new NoOpDescriptor());

    /**
     * Enum constants exist once per process, so this descriptor and its sleep values are shared by
     * every caller of NO_OP.
     */
    private final Descriptor descriptor;

    DummyPeripheral(Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public void on(Context context) {
        PowerManager.get().powerOn(context, this);
    }

    @Override
    public void off(Context context) {
        PowerManager.get().powerOff(context, this);
    }

    @Override
    public Peripheral setSleepAfterPowerOn(long timeToSleepAfterPowerOn) {
        // This changes the delay for every later power call made through NO_OP anywhere in the
        // process.
        descriptor.setSleepAfterPowerOn(timeToSleepAfterPowerOn);
        return this;
    }

    @Override
    public Peripheral setSleepAfterPowerOff(long timeToSleepAfterPowerOff) {
        descriptor.setSleepAfterPowerOff(timeToSleepAfterPowerOff);
        return this;
    }

    @Override
    public void close() {
        // For NO_OP this closes the GpioPort GpioManager singleton.
        descriptor.release();
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }
}
