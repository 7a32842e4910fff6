/*
 * Finds a fingerprint reader among the attached USB devices by matching vendor and product ids
 * against the parallel PtDeviceTable arrays, handles the Android USB permission request, then
 * opens and claims interface 0 and runs bulk and vendor control transfers on it. Permission
 * progress is pushed to native code through SetUsbPermissionRequestState, both from
 * PtUsbCheckDevice and from the static broadcast receiver that answers the system permission
 * dialog. The expected order is PtUsbCheckDevice, then PtUsbOpenDevice to get a PtUsbHandle, then
 * the read, write, status and command calls on that handle, and finally PtUsbCloseDevice. Failures
 * surface as PtException with negative codes.
 */
package com.zalnovik.android.ptapi.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zalnovik.android.ptapi.PtException;

import java.util.Collection;
import java.util.Iterator;

public class PtUsbHost {
	private final static int USB_CONTROL_TIMEOUT = 500;
	private final static int USB_BULK_TIMEOUT = 500;
	private final static byte USB_REQUEST_WRITE = 12;
	private final static int USB_VALUE = 0x0100;
	private final static byte USB_VENDOR_REQUEST = 0x40; /* write to reader */
	/**
	 * -64 is the signed byte form of 0xC0, a device-to-host vendor request type.
	 */
	private final static byte USB_VENDOR_REQUEST_READ = -64; /* read from reader */

	/* Standard requests */
	private final static byte USB_REQ_GET_DESCRIPTOR = 6;
	private final static byte USB_REQ_SET_CONFIGURATION = 9;
	/* Setup Data Constants and Macros */
	private final static byte USB_ENDPOINT_OUT = 0x00;
	private final static byte USB_ENDPOINT_IN = (byte) 0x80;
	private final static byte USB_RECIP_DEVICE = 0x00;

	/**
	 * States passed to the native SetUsbPermissionRequestState setter.
	 */
	private final static int USB_DEVICE_PERMISSION_NOT_SET = 0;
	private final static int USB_DEVICE_PERMISSION_REQUESTED = 1;
	private final static int USB_DEVICE_PERMISSION_GRANTED = 2;
	private final static int USB_DEVICE_PERMISSION_DENIED = 3;
	private static final String ACTION_USB_PERMISSION = "com.zalnovik.android.ptapi.usb.USB_PERMISSION";
	/**
	 * Static, so the receiver is registered at most once per process no matter how many times the
	 * check runs.
	 */
	private static boolean mUsbReceiverRegistered = false;

	private static final String TAG = "MyActivity";

	private static native void SetUsbPermissionRequestState(int state);


	/**
	 * Stops at the first matching device: returns true if it already has permission, throws -1106
	 * if not, and returns false only when no device matches. Permission is requested only when
	 * flags is 0.
	 */
	public static boolean PtUsbCheckDevice(Context context, int flags) throws PtException {
		PtUsbHandle ptHandle = new PtUsbHandle();
		ptHandle.mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		boolean deviceFound = false;

        Log.d(TAG,"*** test ***");

		Collection<UsbDevice> usbList = ptHandle.mUsbManager.getDeviceList().values();
		Iterator<UsbDevice> deviceIterator = usbList.iterator();
		// FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
		// broadcast, which mUsbReceiver reads.
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);

        // adding receiver for device permission notification
        if (flags == 0 && !mUsbReceiverRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registered on the application context so the receiver is not tied to the lifetime of
            // the caller's context.
            context.getApplicationContext().registerReceiver(mUsbReceiver, filter);
            mUsbReceiverRegistered = true;
        }
		while (deviceIterator.hasNext()) {
			ptHandle.device = deviceIterator.next();
			// VendorID and ProductID are read at the same index, so the two arrays must stay the
			// same length and aligned.
			for (int i = 0; i < PtDeviceTable.VendorID.length; i++) {
				if ((ptHandle.device.getVendorId() == PtDeviceTable.VendorID[i]) && (ptHandle.device.getProductId() == PtDeviceTable.ProductID[i])) {
					if (!ptHandle.mUsbManager.hasPermission(ptHandle.device)) {
                        if (flags == 0) {
                            SetUsbPermissionRequestState(USB_DEVICE_PERMISSION_REQUESTED);
                            ptHandle.mUsbManager.requestPermission(ptHandle.device, mPermissionIntent);
                        }
						throw new PtException(-1106);
					} else {
						SetUsbPermissionRequestState(USB_DEVICE_PERMISSION_GRANTED);
                        deviceFound = true;
						// This break leaves only the table loop; the deviceFound check below ends
						// the device loop.
						break;
					}
				}
			}
            if (deviceFound) {
                return deviceFound;
            }
		}

		return deviceFound;
	}

	/**
	 * Unlike the check, this ignores flags: it always requests missing permission and throws
	 * -1106, and throws -1077 when no device matches.
	 */
	public static PtUsbHandle PtUsbOpenDevice(Context context, int flags) throws PtException {
		PtUsbHandle ptHandle = new PtUsbHandle();
		ptHandle.mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		boolean deviceFound = false;

		Collection<UsbDevice> usbList = ptHandle.mUsbManager.getDeviceList().values();
		Iterator<UsbDevice> deviceIterator = usbList.iterator();
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);

		while (deviceIterator.hasNext()) {
			ptHandle.device = deviceIterator.next();
			for (int i = 0; i < PtDeviceTable.VendorID.length; i++) {
				if ((ptHandle.device.getVendorId() == PtDeviceTable.VendorID[i]) && (ptHandle.device.getProductId() == PtDeviceTable.ProductID[i])) {
					deviceFound = true;
					break;
				}
			}
			if (deviceFound) {
				if (!ptHandle.mUsbManager.hasPermission(ptHandle.device)) {
					ptHandle.mUsbManager.requestPermission(ptHandle.device, mPermissionIntent);
					throw new PtException(-1106);
				}
				break;
			}
		}
		if (!deviceFound) {
			throw new PtException(-1077);
		}
		// Endpoints are taken by position: 0 as bulk in, 1 as bulk out, 2 as interrupt.
		ptHandle.usbInterface = ptHandle.device.getInterface(0);
		ptHandle.EP_bulk_in = ptHandle.usbInterface.getEndpoint(0);
		ptHandle.EP_bulk_out = ptHandle.usbInterface.getEndpoint(1);
		ptHandle.EP_interrupt = ptHandle.usbInterface.getEndpoint(2);
		ptHandle.hConn = ptHandle.mUsbManager.openDevice(ptHandle.device);
		if (ptHandle.hConn == null) {
			throw new PtException(-1130);
		}
		// Force-claims the interface; on failure the connection is closed before throwing so it is
		// not left open.
		if (!ptHandle.hConn.claimInterface(ptHandle.usbInterface, true)) {
			ptHandle.hConn.close();
			throw new PtException(-1130);
		}
		byte[] device_status = new byte[64];
		// Sets configuration 0, reads the configuration descriptor (0x200 puts descriptor type 2
		// in the high byte), sets configuration 1, then reads 8 vendor status bytes.
		ptHandle.hConn.controlTransfer(USB_ENDPOINT_OUT | USB_RECIP_DEVICE, USB_REQ_SET_CONFIGURATION, 0, 0, device_status, 0, USB_CONTROL_TIMEOUT);
		ptHandle.hConn.controlTransfer(USB_ENDPOINT_IN | USB_RECIP_DEVICE, USB_REQ_GET_DESCRIPTOR, 0x200, 0, device_status, 64, USB_CONTROL_TIMEOUT);
		ptHandle.hConn.controlTransfer(USB_ENDPOINT_OUT | USB_RECIP_DEVICE, USB_REQ_SET_CONFIGURATION, 1, 0, device_status, 0, USB_CONTROL_TIMEOUT);
		ptHandle.hConn.controlTransfer(USB_VENDOR_REQUEST_READ & 0xFF, USB_REQUEST_WRITE, 0, 0, device_status, 8, USB_CONTROL_TIMEOUT);
		return ptHandle;
	}


	/**
	 * A handle whose hConn is null is left untouched, so closing twice only touches the connection
	 * while it is non-null.
	 */
	public static void PtUsbCloseDevice(PtUsbHandle ptHandle) {
		if (ptHandle.hConn != null) {
			ptHandle.hConn.releaseInterface(ptHandle.usbInterface);
			ptHandle.hConn.close();
		}
	}

	public static byte[] PtUsbReadData(PtUsbHandle ptHandle, int bytesToRead) throws PtException {
		int bytesReaded = 0;
		byte[] readBuffer = new byte[bytesToRead];

		if (ptHandle.hConn == null) {
			throw new PtException(-1001);
		}
		// A short read counts as failure: asking for 64 bytes and receiving 32 throws -1057, as
		// does a negative error return.
		bytesReaded = ptHandle.hConn.bulkTransfer(ptHandle.EP_bulk_in, readBuffer, bytesToRead, USB_BULK_TIMEOUT);
		if (bytesReaded != bytesToRead) {
			throw new PtException(-1057);
		}

		return readBuffer;
	}

	public static void PtUsbWriteData(PtUsbHandle ptHandle, byte[] writeDataBuffer, int bytesToWrite) throws PtException {

		// A null handle is reported as -1057 here, while the other methods only test hConn.
		if (ptHandle == null)
            throw new PtException(-1057);

        if (ptHandle.hConn == null) {
			throw new PtException(-1001);
		}
		else {
            if (ptHandle.hConn.bulkTransfer(ptHandle.EP_bulk_out, writeDataBuffer, bytesToWrite, USB_BULK_TIMEOUT) != bytesToWrite)
                throw new PtException(-1057);
        }
	}

	/**
	 * Each byte becomes two uppercase digits, high nibble first: {0x0A, (byte)0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static int PtUsbReadStatusReg(PtUsbHandle ptHandle) throws PtException {
		byte[] readBuffer = new byte[8];

		if (ptHandle.hConn == null) {
			throw new PtException(-1001);
		}

		// Anything but exactly 8 returned bytes throws -1057.
		if (ptHandle.hConn.controlTransfer(USB_VENDOR_REQUEST_READ, USB_REQUEST_WRITE, 0, 0, readBuffer, 8, USB_CONTROL_TIMEOUT) != 8) {
			throw new PtException(-1057);
		}

		// Builds an int from bytes 4 to 7 in little-endian order; bytes 0 to 3 are not used. Bytes
		// 00 40 00 00 give 0x4000, the busy bit.
		return ((readBuffer[7] & 0xFF) << 24) + ((readBuffer[6] & 0xFF) << 16) + ((readBuffer[5] & 0xFF) << 8) + (readBuffer[4] & 0xFF);
	}

	/**
	 * Each status read can itself throw -1001 or -1057, which ends the wait at once.
	 */
	public static void PtUsbSendCommand(PtUsbHandle ptHandle, short usbCommand) throws PtException {
		byte[] sendBuffer = new byte[8];

		// wait until the reader clears its busy bit (0x4000), retrying a limited number of times
		for (int retry = 0; retry < 20; retry++) {
			if ((PtUsbReadStatusReg(ptHandle) & 0x4000) == 0) {
				// The command travels in the wIndex field; one zeroed byte is sent as data.
				if (ptHandle.hConn.controlTransfer(USB_VENDOR_REQUEST, USB_REQUEST_WRITE, USB_VALUE, usbCommand, sendBuffer, 1, USB_CONTROL_TIMEOUT) != 1) {
					throw new PtException(-1057);
				}
				return;
			}
			try {
				// Twenty tries with 50 ms pauses give roughly one second before giving up with
				// -1057.
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				// Restores the interrupt flag so callers further up can still see the
				// interruption.
				Thread.currentThread().interrupt();
				throw new PtException(-1057);
			}
		}
		throw new PtException(-1057);
	}


    /**
     * One static instance serves every permission broadcast; synchronized (this) locks on that
     * single receiver.
     */
    private final static BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG,"-----test------ ");
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action))
            {
                synchronized (this)
                {
                    UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Granted is reported only when the system also confirms permission; a denial,
                    // or a missing extra that defaults to false, reports denied.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        if (usbDevice != null && usbManager != null && usbManager.hasPermission(usbDevice))
                        {
                            Log.d(TAG,"permission granted for device " + usbDevice);
                            SetUsbPermissionRequestState(USB_DEVICE_PERMISSION_GRANTED);
                        }
                    }
                    else
                    {
                        Log.d(TAG,"permission denied for device " + usbDevice);
                        SetUsbPermissionRequestState(USB_DEVICE_PERMISSION_DENIED);
                    }
                }
            }
        }
    };

}
