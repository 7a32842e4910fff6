package fr.norvodor.sdk.power.impl.cone.descriptors;

import android.content.Context;

import fr.norvodor.sdk.power.impl.common.PowerScheduler;
import fr.norvodor.sdk.utils.Checker;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.usb.RxUsbHelper;
import fr.norvodor.sdk.utils.usb.UsbHelper;
import fr.norvodor.sdk.utils.usb.UsbId;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Utils for USB devices management
 */

class UsbUtils {
    /**
     * All three timeouts are in seconds: 2 s to connect, 20 s for permission, 5 s to disconnect.
     */
    private static final int CONNECTION_TIMEOUT = 2;
    private static final int PERMISSION_TIMEOUT = 20;
    private static final int DISCONNECTION_TIMEOUT = 5;

    private final RxUsbHelper rxUsbHelper = new RxUsbHelper();

    /**
     * Constructor
     */
    UsbUtils() {
        // Connection and permission timeouts go to the helper once, here; the disconnection
        // timeout is passed on each wait instead.
        rxUsbHelper.setConnectionTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        rxUsbHelper.setPermissionTimeout(PERMISSION_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * Wait until a specific USB device is on or off, depending on power resource status
     *
     * @param context           context
     * @param state             power state to check
     * @param usbIds            ids of USB devices
     * @param singleToBeChained single to be chained to this function
     * @return delayed single
     */
    Single<CpcResult.RESULT> waitingForUsbDevice(final Context context, boolean state,
                                                 Collection<? extends UsbId> usbIds,
                                                 Single<CpcResult.RESULT> singleToBeChained) {
        // Each USB id adds one wait after the previous one, so devices are awaited in sequence.
        // Ids with isUsb() false are skipped. An empty collection returns singleToBeChained
        // unchanged.
        Single<CpcResult.RESULT> res = singleToBeChained;
        for (final UsbId usbId : usbIds) {
            if (usbId.isUsb()) {
                if (state) {
                    res = waitingForUsbDeviceConnected(context, usbId, res);
                } else {
                    res = waitingForUsbDeviceDisconnected(context, usbId, res);

                }
            }
        }
        return res;
    }

    /**
     * Delay a single to be chained while waiting for a device connection
     *
     * @param context           context
     * @param usbId             USB ids of the devices
     * @param singleToBeChained single to be chained to this function
     * @return delayed single
     */
    Single<CpcResult.RESULT> waitingForUsbDeviceConnected(
            final Context context,
            final UsbId usbId,
            Single<CpcResult.RESULT> singleToBeChained) {
        // The upstream result is dropped. The chain ends with the permission result of this
        // device, which runs on the power scheduler.
        return singleToBeChained.flatMap(new Function<CpcResult.RESULT, SingleSource<? extends CpcResult.RESULT>>() {
            @Override
            public SingleSource<? extends CpcResult.RESULT> apply(
                    @NonNull CpcResult.RESULT r) throws Exception {
                return rxUsbHelper.getUsbPermissionResult(context, usbId.getVid(), usbId.getPid())
                        .subscribeOn(PowerScheduler.powerScheduler())
                        .observeOn(PowerScheduler.powerScheduler());
            }
        });
    }

    /**
     * Delay a single to be chained while waiting for a device disconnection
     *
     * @param context           context
     * @param usbId             USB ids of the devices
     * @param singleToBeChained single to be chained to this function
     * @return delayed single
     */
    private Single<CpcResult.RESULT> waitingForUsbDeviceDisconnected(final Context context,
                                                                     final UsbId usbId,
                                                                     Single<CpcResult.RESULT> singleToBeChained) {
        // The upstream result is dropped. A failed or timed-out disconnection makes Checker.check
        // throw, so the Single fails instead of emitting OK.
        return singleToBeChained.map(new Function<CpcResult.RESULT, CpcResult.RESULT>() {
            @Override
            public CpcResult.RESULT apply(@NonNull CpcResult.RESULT r) throws Exception {
                Checker.check(UsbHelper.waitingForDeviceDisconnected(context, usbId.getVid(),
                        usbId.getPid(), DISCONNECTION_TIMEOUT, TimeUnit.SECONDS));
                return CpcResult.RESULT.OK;
            }
        })
                .subscribeOn(PowerScheduler.powerScheduler());
    }
}
