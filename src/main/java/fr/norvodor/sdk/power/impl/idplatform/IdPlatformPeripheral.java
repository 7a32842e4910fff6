/*
 * Maps each ID platform peripheral to a GenericDescriptor for its DeviceType, with default sleeps
 * after power on and off in milliseconds. on and off hand the constant to the PowerManager
 * singleton. The setters change the descriptor that all users of that constant share, and return
 * the constant for chaining.
 */
package fr.norvodor.sdk.power.impl.idplatform;

import android.content.Context;

import fr.norvodor.sdk.hdk.idplatform.DeviceType;
import fr.norvodor.sdk.power.PowerManager;
import fr.norvodor.sdk.power.api.peripheral.Descriptor;
import fr.norvodor.sdk.power.api.peripheral.Peripheral;
import fr.norvodor.sdk.power.impl.idplatform.descriptors.GenericDescriptor;

public enum IdPlatformPeripheral implements Peripheral {
    /**
     * The numbers are sleepAfterOn and sleepAfterOff in ms. Here the result is delayed 300 ms
     * after powering on and 100 ms after powering off.
     */
    BARCODE(new GenericDescriptor(DeviceType.Barcode, 300, 100)),
    RFID(new GenericDescriptor(DeviceType.Rfid, 300, 100)),
    /**
     * SMARTCARD uses a shorter 200 ms settle time after power on.
     */
    SMARTCARD(new GenericDescriptor(DeviceType.SmartCard, 200, 100)),
    OCR(new GenericDescriptor(DeviceType.Ocr, 300, 100)),
    FINGERPRINT(new GenericDescriptor(DeviceType.FingerPrint, 300, 100)),
    /**
     * USB_HOST has no delay in either direction.
     */
    USB_HOST(new GenericDescriptor(DeviceType.Usb, 0L, 0L)),
    SAM_MKGROUP(new GenericDescriptor(DeviceType.Sam_MkGroup, 300, 100)),;

    /**
     * There is one descriptor per constant, kept for the process lifetime, so the sleep values set
     * here persist for every caller.
     */
    private final Descriptor descriptor;

    IdPlatformPeripheral(Descriptor descriptor) {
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
        // Every constant's descriptor makes the same HalControllerManager.get().release() call.
        descriptor.release();
    }

    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }
}
