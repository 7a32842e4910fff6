package fr.norvodor.sdk.utils.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.debug.CpcProf;
import fr.norvodor.sdk.utils.debug.L;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This is a kind of ShortCut used to get some specific information about usb port
 */
public final class UsbHelper {
    private static final String TAG = "UsbHelper";
    private static final boolean DEBUG = false;
    private static final boolean PROF = false;

    /** Any vendor id value */
    public static final int ANY_VID = -1;
    /** Any product id value */
    public static final int ANY_PID = -1;

    private UsbHelper() {
        // Not called
    }

    /**
     * Get an intent filter
     *
     * @return Intent filter
     */
    public static IntentFilter getUsbIntentFilter() {
        return new IntentFilter(UsbHelper.ACTION_USB_PERMISSION);
    }

    /**
     * Register receiver
     *
     * @param c        context
     * @param receiver
     */
    public static void registerUsbReceiver(Context c, BroadcastReceiver receiver) {
        c.registerReceiver(receiver, getUsbIntentFilter());
    }

    /**
     * Unregister receiver
     *
     * @param c
     * @param receiver
     */
    public static void unregisterUsbReceiver(Context c, BroadcastReceiver receiver) {
        // A null context still surfaces as NullPointerException. Any other failure, such as
        // unregistering a receiver that was never registered, is ignored.
        try {
            c.unregisterReceiver(receiver);
        } catch (NullPointerException e) {
            throw e;
        } catch (Exception e) {
            // Receiver was not registered
        }
    }

    /**
     * @param context The context
     * @return State of USB
     */
    public static boolean isUsbConnected(Context context) {
        boolean plugged = false;
        // A null receiver registers nothing. The call only returns the last sticky USB_STATE
        // broadcast, or null if there is none.
        Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        if (intent != null) {
            if (intent.getExtras() != null) {
                plugged = intent.getExtras().getBoolean("connected");
            }
        }
        return plugged;
    }

    /** Our desired action for a usb permission intent */
    public static final String ACTION_USB_PERMISSION = "intent.action.usb.permission";

    /**
     * @param context Application context
     * @param vid     usb vendor id
     * @param pid     usb product id
     * @param timeout Duration of the waiting
     * @param unit    time unit
     * @return Obtained permission as RESULT (OK, NOT_CONNECTED)
     */
    public static CpcResult.RESULT getUsbPermission(Context context, int vid, int pid, long timeout,
                                                    TimeUnit unit) {
        L.m(TAG, DEBUG, String.format(Locale.US, "vid : %d, pid : %d, timeout %d %s",
                vid, pid, timeout, unit.toString()));
        CpcResult.RESULT ret = CpcResult.RESULT.OK;

        // OK means only that a permission request was sent. The user's answer arrives later as a
        // broadcast to the pending intent.
        if (UsbHelper.waitingForDeviceConnected(context, vid, pid, timeout, unit) == CpcResult.RESULT.OK) {
            getUsbPermissionForVidPid(context, vid, pid, null);
        } else {
            Log.w(TAG, String.format(Locale.US, "Device vid : %d, pid : %d is not connected", vid,
                    pid));
            ret = CpcResult.RESULT.NOT_CONNECTED;
        }

        return ret;
    }

    /**
     * @param context Application context
     * @param vid     usb vendor id
     * @param pid     usb product id
     * @param timeout Duration of the waiting
     * @param unit    time unit
     * @return OK if the device is connected TIMEOUT otherwise
     */
    public static CpcResult.RESULT waitingForDeviceConnected(Context context, int vid, int pid,
                                                             long timeout, TimeUnit unit) {
        return waitingForDevice(context, true, vid, pid, timeout, unit);
    }

    /**
     * @param context Application context
     * @param vid     usb vendor id
     * @param pid     usb product id
     * @param timeout Duration of the waiting
     * @param unit    time unit
     * @return OK if the device is disconnected TIMEOUT otherwise
     */
    public static CpcResult.RESULT waitingForDeviceDisconnected(Context context, int vid, int pid,
                                                                long timeout, TimeUnit unit) {
        return waitingForDevice(context, false, vid, pid, timeout, unit);
    }

    /**
     * @param context     Application context
     * @param isConnected true to wait for device connection, false to wait for disconnection
     * @param vid         usb vendor id
     * @param pid         usb product id
     * @param timeout     Duration of the waiting
     * @param unit        time unit
     * @return OK if the device reached the expected state TIMEOUT otherwise
     */
    public static CpcResult.RESULT waitingForDevice(Context context, boolean isConnected, int vid,
                                                    int pid, long timeout, TimeUnit unit) {
        CpcResult.RESULT ret = CpcResult.RESULT.TIMEOUT;

        CpcProf.begin(PROF, "waitingForDevice" + isConnected);

        // Polls every 100 ms. For example, 1 second gives 10 sleeps and at most 11 checks. A
        // timeout under 100 ms checks once without waiting. Blocks the calling thread for up to
        // the full timeout.
        long timeoutMs = unit.toMillis(timeout);
        long timeoutElapsed = timeoutMs / 100;
        boolean timeoutNotElapsed = true;

        do {
            Log.d(TAG, "Waiting for device to be : " + (isConnected ? "connected" : "disconnected"));

            // For disconnection, the expected state is no matching device at all. With ANY_VID and
            // ANY_PID, that means no USB device.
            if (isConnected == UsbHelper.isUsbDeviceConnected(context, vid, pid)) {
                // Device is in the expected state
                timeoutNotElapsed = false;
                ret = CpcResult.RESULT.OK;
            } else if (timeoutElapsed > 0) {
                timeoutElapsed--;
                SystemClock.sleep(100);
            } else {
                timeoutNotElapsed = false;
            }

        } while (timeoutNotElapsed);

        CpcProf.end(PROF, "waitingForDevice" + isConnected);

        Log.d(TAG, "RESULT : " + ret);
        return ret;
    }

    /**
     * Will ask for permission for the specified VID & PID
     *
     * @param context Application context
     * @param vid     usb vendor id
     * @param pid     usb product id
     * @param pi      permission intent to be broadcasted to give permission
     */
    public static void getUsbPermissionForVidPid(Context context, int vid, int pid,
                                                 PendingIntent pi) {
        // One request per matching device. If nothing matches, nothing is requested.
        Collection<UsbDevice> myUsbDeviceCol = getUsbDeviceCol(context, vid, pid);
        for (UsbDevice d : myUsbDeviceCol) {
            L.m(TAG, DEBUG, "getUsbPermissionForVidPid vid :" + vid + " pid " + pid);
            getUsbPermissionForDevice(context, d, pi);
        }
    }

    /**
     * @param c  Application context
     * @param d  device to be used
     * @param pi permission intent to be broadcasted to give permission
     */
    public static void getUsbPermissionForDevice(Context c, UsbDevice d, PendingIntent pi) {
        L.m(TAG, DEBUG, d.toString());

        UsbManager usbService = (UsbManager) c.getSystemService(Context.USB_SERVICE);
        // Without a caller intent, the result goes to ACTION_USB_PERMISSION, which the filter from
        // getUsbIntentFilter matches.
        PendingIntent intent = pi;
        if (pi == null) {
            intent = getPermissionIntent(c);
        }

        if (usbService != null) {
            usbService.requestPermission(d, intent);
        } else {
            throw new RuntimeException("No USB service");
        }
    }

    /**
     * @param context Application context
     * @return The permission intent
     */
    public static PendingIntent getPermissionIntent(Context context) {
        // Request code 0 with the same action yields the same PendingIntent on each call.
        return PendingIntent.getBroadcast(context, 0, new Intent(
                UsbHelper.ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    /**
     * @param context Application context
     * @param vid     usb vendor id
     * @param pid     usb product id
     * @return true if something is connected
     */
    public static boolean isUsbDeviceConnected(Context context, int vid, int pid) {
        return getUsbDeviceCol(context, vid, pid).size() > 0;
    }

    /**
     * @param d Usb device
     * @return true if device exists
     */
    private static boolean usbDeviceExists(UsbDevice d) {
        return new File(d.getDeviceName()).exists();
    }

    /**
     * @param context Application context
     * @return Print all USB device in a string
     */
    public static String getUsbDeviceListLog(Context context) {
        Collection<UsbDevice> usbDevices = getUsbDeviceCol(context);
        return fromUsbDeviceColToString(usbDevices);
    }

    /**
     * Transform a collection of Usb Device to a string
     *
     * @param usbDeviceCol Collection of Usb Device
     * @return A string describing each usb port
     */
    public static String fromUsbDeviceColToString(Collection<UsbDevice> usbDeviceCol) {
        StringBuilder sb = new StringBuilder("Size of usb list : " + usbDeviceCol.size() + "\n");

        for (UsbDevice usbDevice : usbDeviceCol) {
            sb.append(String.format(Locale.US, "Usb device %s%nvid : %d, pid %d%n", usbDevice.getDeviceName(),
                    usbDevice.getVendorId(), usbDevice.getProductId()));
        }

        return sb.toString();
    }

    /**
     * @param context Application context
     * @param vid     usb vendor id
     * @param pid     usb product id
     * @return number of matching devices
     */
    public static int countDevice(Context context, int vid, int pid) {
        return getUsbDeviceCol(context, vid, pid).size();
    }

    /**
     * @param context Application context
     * @param vid     usb vendor id
     * @param pid     usb product id
     * @return Collection of USB device detected
     */
    public static Collection<UsbDevice> getUsbDeviceCol(Context context, int vid, int pid) {
        Collection<UsbDevice> usbDeviceCol = getUsbDeviceCol(context);

        // VID and PID are checked independently. ANY_VID or ANY_PID (-1) matches every value, and
        // both wildcards keep every device. Removal through the iterator also removes the entry
        // from the map behind the values view.
        Iterator<UsbDevice> it = usbDeviceCol.iterator();
        while (it.hasNext()) {
            UsbDevice d = it.next();
            // If any is not ANY_PID
            if (((pid != ANY_PID) && (d.getProductId() != pid)) ||
                    ((vid != ANY_VID) && (d.getVendorId() != vid))) {
                // Remove usb device
                it.remove();
            }
        }
        return usbDeviceCol;
    }

    /**
     * @param context Application context
     * @return Collection of USB device detected
     */
    public static Collection<UsbDevice> getUsbDeviceCol(Context context) {
        Collection<UsbDevice> devices = null;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Without a USB service, an empty list is returned, so callers see no devices instead of a
        // failure.
        if (usbManager != null) {
            final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            devices = deviceList.values();
        } else {
            devices = Collections.emptyList();
        }
        return devices;
    }

}
