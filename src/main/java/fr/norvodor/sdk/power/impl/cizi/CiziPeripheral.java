/*
 * Enumerates the Cizi peripherals that can be powered, each constant owning one descriptor created
 * when the enum is initialized. on and off hand the constant itself to PowerManager, while the
 * delay setters and close go straight to the descriptor. The constants are singletons, so a delay
 * set through setSleepAfterPowerOn stays in force for every later user of that constant.
 */
package fr.norvodor.sdk.power.impl.cizi;

import android.content.Context;

import fr.norvodor.sdk.power.PowerManager;
import fr.norvodor.sdk.power.api.peripheral.Descriptor;
import fr.norvodor.sdk.power.api.peripheral.Peripheral;
import fr.norvodor.sdk.power.impl.cizi.descriptors.BarcodeDescriptor;

/**
 * Description of Cizi peripherals.
 */
public enum CiziPeripheral implements Peripheral {
    BARCODE_OPTICON_MDI3100_GPIO(new BarcodeDescriptor());

    private final Descriptor descriptor;

    CiziPeripheral(Descriptor descriptor) {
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
    public Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public Peripheral setSleepAfterPowerOn(long s) {
        descriptor.setSleepAfterPowerOn(s);
        return this;
    }

    @Override
    public Peripheral setSleepAfterPowerOff(long s) {
        descriptor.setSleepAfterPowerOff(s);
        return this;
    }

    @Override
    public void close() {
        descriptor.release();
    }
}
