/*
 * Switches an ID platform device on or off through the HAL controller. The step order is: obtain
 * the controller asynchronously, power the device of this type, look the device up, and for USB
 * devices wait up to CONNECTION_TIMEOUT seconds on the USB state. The OK result is then delayed by
 * the configured sleep. Any exception thrown inside either map step ends the Single with that
 * error, and errors are not held back by the delay. release releases the HalControllerManager.
 */
package fr.norvodor.sdk.power.impl.idplatform.descriptors;

import android.content.Context;

import fr.norvodor.sdk.hdk.idplatform.DeviceType;
import fr.norvodor.sdk.hdk.idplatform.IdPlatformDevice;
import fr.norvodor.sdk.hdk.idplatform.system.HalController;
import fr.norvodor.sdk.hdk.idplatform.system.HalControllerManager;
import fr.norvodor.sdk.power.api.peripheral.Descriptor;
import fr.norvodor.sdk.utils.Checker;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.usb.UsbHelper;
import fr.norvodor.sdk.utils.usb.UsbId;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class GenericDescriptor implements Descriptor {
    private static final String TAG = "GpioDescriptor";
    private static final boolean DEBUG = false;
    /**
     * This bound is in seconds and is passed to UsbHelper.waitingForDevice for both power on and
     * power off.
     */
    private static final int CONNECTION_TIMEOUT = 5; // s
    private static final int DISCONNECTION_TIMEOUT = 5; // s
    private static final int PERMISSION_TIMEOUT = 20; // s

    private long sleepAfterOn;
    private long sleepAfterOff;
    /**
     * This selects the device that both powerDevice and getDeviceFromType act on.
     */
    private final DeviceType type;

    public GenericDescriptor(DeviceType type, long sleepAfterOn, long sleepAfterOff) {
        this.sleepAfterOn = sleepAfterOn;
        this.sleepAfterOff = sleepAfterOff;
        this.type = type;
    }

    @Override
    public final Single<CpcResult.RESULT> power(final Context context, final boolean on) {
        // The sleep is picked from the current field values when this method runs. A setter called
        // afterwards does not change a Single that has already been returned.
        return HalControllerManager
                .get()
                .getHalControllerSingle(context)
                .map(new Function<HalController, HalController>() {
                    @Override
                    public HalController apply(HalController halController) throws Exception {
                        // Power on/off
                        Checker.check(halController.powerDevice(type, on));
                        // The same controller is passed on so the next step can look up the device
                        // it just powered.
                        return halController;
                    }
                })
                .map(new Function<HalController, CpcResult.RESULT>() {
                    @Override
                    public CpcResult.RESULT apply(HalController halController) throws Exception {
                        // The lookup happens after the power change has been applied.
                        IdPlatformDevice dev = halController.getDeviceFromType(type);

                        // A missing device fails with NOT_FOUND even though powerDevice has
                        // already run.
                        if (dev == null) {
                            // Send unknown device exception
                            throw new CpcResult.ResultException("No device found", CpcResult.RESULT.NOT_FOUND);
                        }

                        UsbId usbId = dev.getUsbId();

                        // Devices not on USB skip the wait and report OK straight away.
                        if (usbId.isUsb()) {
                            // The requested state, vendor id and product id are passed to the
                            // wait. Its result goes through Checker.check, so the step both
                            // returns that value and can fail the Single.
                            return Checker.check(UsbHelper.waitingForDevice(
                                    context, on, usbId.getVid(), usbId.getPid(),
                                    CONNECTION_TIMEOUT, TimeUnit.SECONDS));
                        }

                        return CpcResult.RESULT.OK;
                    }
                })
                .delay((on ? sleepAfterOn : sleepAfterOff), TimeUnit.MILLISECONDS);
    }

    @Override
    public final void release() {
        // The call is identical for every instance, whatever its type.
        HalControllerManager.get().release();
    }

    @Override
    public final void setSleepAfterPowerOff(long sleepAfterOff) {
        // This only takes effect for Singles built by later power() calls.
        this.sleepAfterOff = sleepAfterOff;
    }

    @Override
    public final void setSleepAfterPowerOn(long sleepAfterOn) {
        this.sleepAfterOn = sleepAfterOn;
    }
}
