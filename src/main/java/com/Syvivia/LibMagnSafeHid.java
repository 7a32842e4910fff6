/*
 * Finds a USB HID card reader by vendor and product id, asks the user for USB permission, and once
 * access is granted opens its HID interface and runs a background thread that reads swipe reports.
 * Every outcome, whether connection status, card data as hex text or a debug trace, is posted as a
 * Message to a caller-supplied Handler, with the DEVICE_* and DEBUG_TRACE codes as Message.what.
 * The usual order is registPermissionDevice, then onReceive reacting to permission or attach
 * broadcasts by calling startUsbDev, then TerminateUsbDev or TerminateDeviceCommunication to
 * unregister and release the connection. Commands go out as HID class control transfers on
 * endpoint zero, and send_WaitResponse also reads a report back into a shared response buffer.
 */
package com.Syvivia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.melbevio.keylink.utils.CrashReport;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class LibMagnSafeHid extends BroadcastReceiver implements Runnable{

	private static final String TAG = LibMagnSafeHid.class.getSimpleName();
	private static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private static final String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    private static final String ACTION_MAGNESAFE_HID_PERMISSION = "com.android.magnesafe.hidmsr.USB_PERMISSION";
    /**
     * IsMyUsbDevice accepts a device only when it has this vendor id and one of the two product
     * ids below.
     */
    private static final int  MAGNSAFE_VENDER_ID  	   =  2049;	//Vender Id
	private static final int  MAGNSAFE_MSR_PRODUCT_ID  =  17	;  // Product ID
	private static final int  MAGNSAFE_MSR_PRODUCT_ID2  =  2	;  // Product ID
	
	/**
	 * The buffers built from these sizes are allocated one byte longer than the size, for example
	 * 1025 bytes for card data.
	 */
	public static final int	CARDDATA_BUFFER_SIZE = 1024;
	public static final int RESPONSE_BUFFER_SIZE = 60;
	public static final int SEND_BUFFER_SIZE	 = 60;
	public static final int GIGATMS_HIDMSR_PACKET_NUM = 30;
	public static final int HIDMSR_FORMAT_COMMAND_IDX = 0;
	public static final int HIDMSR_FORMAT_DATALEN_IDX = 1;
	/**
	 * These are Message.what codes for the Handler. DEVICE_CARDDATA_UPDATE and DEBUG_TRACE carry a
	 * String in obj, and DEVICE_STATUS_CONNECTED carries one of the DEVICE_STATUS_CONNECTED_*
	 * values.
	 */
	public static final int DEVICE_CARDDATA_UPDATE	 = 9;  // update device carddata, inside readDataThread
	public static final int DEVICE_STATUS_CONNECTED  = 10;
	public static final int DEVICE_STATUS_DISCONNECTED = 11;
	public static final int DEVICE_COMMAND_SEND		 = 12;	
	public static final int DEVICE_COMMAND_RESPONSE  = 13;
	public static final int DEVICE_COMMAND_SUCCESS   = 14;
	public static final int DEVICE_COMMAND_FAIL      = 15;
	public static final int DEBUG_TRACE				 = 16;
	public static final int HIDMSR_EXIT				 = 17;
	
	public static final int	CARDDATA_TRACK1 = 3;
	public static final int CARDDATA_TRACK2 = 4;
	public static final int CARDDATA_TRACK3 = 5;
	public static final int CARDDATA_TRACK4 = 6;
	public static final int CARDDATA_ERROR  = 7;
	public static final int CARD_TYPE		= 18;
	public static final int CARD_TYPE_ISO	= 1;
	public static final int CARD_TYPE_JIS2  = 2;
	
	/**
	 * These values are boxed into Message.obj with DEVICE_STATUS_CONNECTED to tell success, open
	 * failure or a refused permission apart.
	 */
	public static final int DEVICE_STATUS_CONNECTED_SUCCESS = 0;
	public static final int DEVICE_STATUS_CONNECTED_FAIL    = 1;
	public static final int DEVICE_STATUS_CONNECTED_DENIED  = 2;
	//-----------------------------------------------
	// usb driver
	private UsbManager 		mUsbManager;
	private UsbDevice       mUsbDevice;
	/**
	 * This flag is true only between registerReceiver in registPermissionDevice and
	 * unregisterReceiver in a terminate method. It keeps the receiver from being unregistered
	 * twice, which Context rejects with an exception.
	 */
	private boolean 		isRegister = false;
	private UsbInterface 	mUsbIntf;
	private UsbEndpoint 	mUsbEp;
	private UsbDeviceConnection mUsbDeviceConnection;
	private Thread 			mThread;
    /**
     * The flag is volatile because the reader thread polls it in its loop while other threads set
     * it to stop that loop.
     */
    private volatile boolean 		mStopThread;
    private byte[] 			mCardData;
    private byte[]			mResponseData;
    private StringBuffer	mStrCardData;
    /**
     * Set true after startUsbDev succeeds and false by either terminate method.
     * registPermissionDevice returns early while it is true.
     */
    private boolean 		isConnected;
    /**
     * These hold the number of valid bytes in mCardData and mResponseData, and the getters copy
     * only that many bytes.
     */
    private int 			CardDataLength;
    private int  			ResponseLength;
    /**
     * The outgoing command is copied into this zero-padded buffer so that SET_REPORT always sends
     * a fixed SEND_BUFFER_SIZE bytes.
     */
    private byte[]			mSendCmd;
    //-----------------------------------------------
    // common 
    private Context mContext;
    private Handler mHandler; 
    
    //-----------------------------------------------
    // constructor-function
    public LibMagnSafeHid(Context context, Handler handler) {
		mContext 	   = context;
		mHandler 	   = handler;
		isConnected    = false;
		mCardData 	   = new byte[CARDDATA_BUFFER_SIZE + 1];
		mStrCardData   = new StringBuffer(CARDDATA_BUFFER_SIZE + 1);
		mResponseData  = new byte[SEND_BUFFER_SIZE + 1];
		mSendCmd	   = new byte[SEND_BUFFER_SIZE + 1];
		isRegister = false;
	}
    
    public static String getCurrentHHMMSS(){
		 Calendar c = Calendar.getInstance();
		 
		 // HOUR_OF_DAY is the 24-hour field, so 13:05:09 prints as "13:05:09".
		 int hour = c.get(Calendar.HOUR_OF_DAY);
		 int minu = c.get(Calendar.MINUTE);
		 int seco = c.get(Calendar.SECOND);
		 // Each field is zero-padded to two digits, so 9:05:03 in the morning gives "09:05:03".
		 return String.format("%1$02d:%2$02d:%3$02d", hour,minu,seco);
	 }
    
    /**
     * get the return response string ext:00,00,,,,,
     */
    public static String BytesArrayToResponseString(byte[] value){
	     if(value.length < 2) return new String("");
	     // Byte 1 is read as the payload length, and the output covers the command byte, the
	     // length byte and that many payload bytes, each written as two hex digits and a comma.
	     // For example {0x00,0x02,0xAB,0xCD,0xEE} gives 2+2=4 bytes, "00,02,ab,cd,". A length byte
	     // of zero or of 0x80 or more, which is negative as a Java byte, yields an empty string.
	     int len_plus2 = value[1];
	     if(len_plus2 < 1) return new String("");
	     len_plus2 += 2;
	     StringBuffer s = new StringBuffer();  
	     int n = 0;
	     for (byte b : value) {
	         String stmp = Integer.toHexString(b & 0XFF);
	         if(stmp.length()==1) s.append('0');
	         s.append(stmp);
	         s.append(',');
	   			 n++;
	         if(n >= len_plus2) break;
	     }  
	     return s.toString();  
	}
    
    public static String BytesArrayToHexString(byte[] value, int len){
    	 StringBuffer s = new StringBuffer();  
     		 int n = 0;
    	 // The result has no separators and stops after len bytes or at the end of the array.
    	 // Because the count is checked after each byte, a non-empty array always yields at least
    	 // one byte. For example {0x0A,0xFF} with len 1 gives "0a".
    	 for (byte b : value) {  
    			String tmp = Integer.toHexString(b & 0XFF);
          if(tmp.length()==1) s.append('0');
          s.append(tmp);
    			if(++n >= len) break;
    	 }  
    	 return s.toString();  
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// This handles three broadcasts: the permission reply, device attach and device detach.
    	// Any exception is written to the crash file and posted as a DEBUG_TRACE instead of being
    	// rethrown.
    	String action = intent.getAction();

		try {
		if (ACTION_MAGNESAFE_HID_PERMISSION.equals(action)) {
        	// The permission reply is handled while holding this object's monitor, the same lock
        	// the two send paths use. A connection therefore never starts in the middle of a
        	// control transfer issued through those paths.
        	synchronized (this) {
        		 UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        		 boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);  
        		 if( permission ){
        			 if(usbDevice != null) {
        				 if(IsMyUsbDevice(usbDevice)) {
        					 if (startUsbDev(usbDevice)) {
        						 // Success is only posted on the change from disconnected to
        						 // connected, so repeated permission or attach broadcasts for an
        						 // open device send no duplicate success message.
        						 if( !isConnected ) {
        							 this.NotifyOutHandleSendMessageInt(DEVICE_STATUS_CONNECTED, DEVICE_STATUS_CONNECTED_SUCCESS);
        						 }
        						 setIsConnected(true);
        					 }else {
        						 this.NotifyOutHandleSendMessageInt(DEVICE_STATUS_CONNECTED, DEVICE_STATUS_CONNECTED_FAIL);
        					 }
        				 }
        			 }
        		 }else {
        			 this.NotifyOutHandleSendMessageInt(DEVICE_STATUS_CONNECTED, DEVICE_STATUS_CONNECTED_DENIED);
        		 }
        	 }
		}else if (ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			 // The attach path starts the device the same way as a granted permission, but without
			 // reading a permission extra.
			 UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			 if(usbDevice != null) {
				 if(IsMyUsbDevice(usbDevice)) {
					 if (startUsbDev(usbDevice)) {
						if( !isConnected ) {
							this.NotifyOutHandleSendMessageInt(DEVICE_STATUS_CONNECTED, DEVICE_STATUS_CONNECTED_SUCCESS);
						}
						setIsConnected(true);
					 }else {
						 this.NotifyOutHandleSendMessageInt(DEVICE_STATUS_CONNECTED, DEVICE_STATUS_CONNECTED_FAIL);
					 }
				 }
			 }
		}else if(ACTION_USB_DEVICE_DETACHED.equals(action)) {
			UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if(IsMyUsbDevice(usbDevice)) {
				// Teardown runs only while a device is recorded. TerminateUsbDev also unregisters
				// this receiver, so after a detach no later attach broadcast reaches this object
				// until registPermissionDevice is called again.
				if( mUsbDevice != null) {
				if( TerminateUsbDev() ) {
					// TerminateUsbDev returns true on every path shown, so DISCONNECTED is posted
					// whenever a recorded device matched.
					this.NotifyOutHandleSendMessageInt(DEVICE_STATUS_DISCONNECTED, null);
				}
				}
			}
		}
		}catch(Exception e) {
			CrashReport.writeToFile(CrashReport.getStackTrace(e));
			NotifyOutHandleSendMessageInt(DEBUG_TRACE, "err:"+e.toString());
		}
    }
    
    /**
     * Teardown order matters here. The receiver is unregistered first so no new broadcast restarts
     * the device, then the reader loop is told to stop, and only then are the interface released
     * and the connection closed. The method differs from TerminateDeviceCommunication only in
     * clearing mThread after interrupting it.
     */
    public boolean TerminateUsbDev()
 	{
 	    boolean ret = true;
 	    Log.d(TAG,"TerminateUsbDev-in");
 	    
 	    if (isRegister)
 	    {
 	    	mContext.unregisterReceiver(this); // End intent filter
 	    	isRegister = false;
 	    }
 	    
 	    // The flag is set before the interrupt so that the reader loop exits at its next check.
 	    // The interrupt only cuts short its one-millisecond sleep.
 	    mStopThread = true;
 		
 		if (mThread != null)
 		{
 			try
 			{
 				mThread.interrupt();
 			}
 			catch (Exception e)
 			{	CrashReport.writeToFile(CrashReport.getStackTrace(e));
 				Log.d(TAG,"thread exception");
 			}
 			finally
 			{
 				mThread = null;
 			}
 		}
 		Log.d(TAG,"TerminateDeviceCommunication-release conn");
 		if (mUsbDeviceConnection != null)
 		{
 			if (mUsbIntf != null)
 			{
 				mUsbDeviceConnection.releaseInterface(mUsbIntf);
 				mUsbIntf = null;
 			}

 			mUsbDeviceConnection.close();
 			// mUsbDevice is cleared together with the connection, and the reader loop's check for
 			// a null mUsbDevice then ends that loop.
 			mUsbDevice = null;
 			mUsbDeviceConnection = null;
 		}
 		Log.d(TAG,"TerminateDeviceCommunication-ok");
 		setIsConnected(false);
 		return ret;
 	}
    
    /**
     * The method checks the device's HID interface and its first endpoint, then opens and claims
     * the device. On the first success it stores the connection, interface and endpoint and starts
     * the reader thread. The checks for endpoint count, bulk type and OUT direction only post
     * traces. A rejection happens only when there are no endpoints or the endpoint is not an
     * interrupt endpoint. Exceptions are traced and return false.
     */
    private boolean startUsbDev(UsbDevice theUsbDev) {
    	boolean ret = false;
    	NotifyOutHandleSendMessageInt(DEBUG_TRACE, "[in]startUsbDev");
	    try
	    {
	 		if(theUsbDev == null) {
	 			NotifyOutHandleSendMessageInt(DEBUG_TRACE,"[out]theUsbDev is null");
	 			return false;
	 		}
	 		
	 		UsbInterface usbIntf = findInterface(theUsbDev);
	 		if (usbIntf == null)
	 		{
	 			NotifyOutHandleSendMessageInt(DEBUG_TRACE,"[out]usbIntf is null");
	 			return false;
	 		}

	 		int epCount =  usbIntf.getEndpointCount();
	 		if (epCount != 1){
	 			NotifyOutHandleSendMessageInt(DEBUG_TRACE,String.format("[-]endPointCount=%1$d.", epCount));
	 			// With more than one endpoint the method goes on and uses endpoint 0.
	 			if (epCount < 1) {
	 				return false;
	 			}
	 		}
	 		
	 		// Get the first and only endpoint
	 		UsbEndpoint usbEp = usbIntf.getEndpoint(0);
	 		
	 		if (usbEp.getType() != UsbConstants.USB_ENDPOINT_XFER_INT && usbEp.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
	 			NotifyOutHandleSendMessageInt(DEBUG_TRACE, "ep1:Not an Interrupt or Bulk-Endpoint");
	 		} 
	 		
	 		if (usbEp.getDirection() != UsbConstants.USB_DIR_OUT){
	 			NotifyOutHandleSendMessageInt(DEBUG_TRACE, "ep1:Not an Output-Endpoint");
	 		}

	 		if (usbEp.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
	 		{
	 			NotifyOutHandleSendMessageInt(DEBUG_TRACE, "[out]usbEp.getType() fail");
	 			return false;
	 		}
	 		if (usbEp.getDirection() != UsbConstants.USB_DIR_IN && usbEp.getDirection() != UsbConstants.USB_DIR_OUT) {
	 			NotifyOutHandleSendMessageInt(DEBUG_TRACE, "[out]usbEp.getDirection() fail");
	 			return false;
	 		}
	 		UsbDeviceConnection connObj = mUsbManager.openDevice(theUsbDev);
	 		if (connObj == null) {
	 			Log.d(TAG,"setDeviceCommunication-out: conn null");
	 			NotifyOutHandleSendMessageInt(DEBUG_TRACE, "[out]connectObj is null.");
	 			return false;
	 		}
	 		
	 		// Passing true lets Android detach a kernel driver bound to the interface. If the
	 		// claim fails, the just-opened connection is closed so it is not left open.
	 		if (connObj.claimInterface(usbIntf, true) == false) {
	 			Log.d(TAG,"setDeviceCommunication-out: claimInterface false");
	 			NotifyOutHandleSendMessageInt(DEBUG_TRACE, "[out]claimInterface false");
	 			connObj.close();
	 			return false;
	 		}
	 		
	 		NotifyOutHandleSendMessageInt(DEBUG_TRACE, "[-]startUsb-connObj Ok!");

	 		// When a connection is already held, the new one is closed and true is still returned,
	 		// so a repeated attach or permission event keeps the running reader thread.
	 		if (this.mUsbDeviceConnection == null) { 
	 			if (connObj == null) {
	 				this.mUsbDeviceConnection = null;
	 				NotifyOutHandleSendMessageInt(DEBUG_TRACE, "[out] ReadDataThread is fail.");
	 				return ret;
	 			} else {
	 				this.mUsbDeviceConnection = connObj;
	 				this.mUsbIntf = usbIntf;
	 				this.mUsbEp = usbEp;

	 				// Start the thread to receive data
	 				this.mThread = new Thread(this);
	 				// The stop flag is cleared before start so the new thread does not see a true
	 				// left by an earlier teardown and exit at once.
	 				this.mStopThread = false;
	 				this.mThread.start();
	 			}
	 		} else {
	 			connObj.close();
	 		}
	 		ret = true;
	 	 } catch(Exception e) {
	 		 CrashReport.writeToFile(CrashReport.getStackTrace(e));
	 		 NotifyOutHandleSendMessageInt(DEBUG_TRACE, "[out]excp-"+e.toString());
	 	 }
	    
 	    return ret;
    }
    
    @Override
    public void run() {
    	receiveMageSafeHID();
    }
    
    public void clearResponse() {
    	Arrays.fill(mResponseData, (byte)0);
    }
    /**
     * The string and byte copies of the card data are emptied, but CardDataLength is left as it
     * is.
     */
    public void clearCardData() {
    	int len = mStrCardData.length();
    	if( len > 0 )
    		mStrCardData.delete(0, len);
    	Arrays.fill(mCardData, (byte)0);
    }
    
    // -----------------------------------------------------------
 	// usb driver function	:send
 	// -----------------------------------------------------------
 	public boolean send(byte[] data)
 	{
 		return sendControlTransfer(data);
 	}
 	
 	/**
 	 * On success the device's reply sits in mResponseData and can be read through getResponseData
 	 * and getResponseLength.
 	 */
 	public boolean send_WaitResponse(byte[] data)
 	{
 		return sendControlTransfer_Response(data);
 	}
 	
 	// -----------------------------------------------------------
 	// usb driver function	:
 	// -----------------------------------------------------------
 	
    public void registPermissionDevice() {
    	if( isConnected ) return;
    	
    	if(mContext == null) return;
    	
    	mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
    	mUsbDevice = getDevice();
    	if( mUsbDevice == null )	return;

		try{
			 // The PendingIntent carries only the action and this package; UsbManager adds EXTRA_DEVICE and
			 // EXTRA_PERMISSION_GRANTED when it fires.
			 PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_MAGNESAFE_HID_PERMISSION).setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);  

			 if(permissionIntent == null) return;
	    	
			 IntentFilter filter = new IntentFilter();
			 filter.addAction(ACTION_USB_DEVICE_ATTACHED);
			 filter.addAction(ACTION_USB_DEVICE_DETACHED);
			 filter.addAction(ACTION_MAGNESAFE_HID_PERMISSION);   
	    	
			 // The receiver is registered before requestPermission so that the permission reply
			 // broadcast already has a receiver when it fires.
			 mContext.registerReceiver(this, filter); // Register broadcast
	    	 
			 mUsbManager.requestPermission(mUsbDevice, permissionIntent);
			 isRegister = true;
			 NotifyOutHandleSendMessageInt(DEBUG_TRACE, "Registe Permission Device Success.");
    	}catch(Exception e){
    		CrashReport.writeToFile(CrashReport.getStackTrace(e));
    		Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * The method returns the first matching device in the order of the system's device map and
     * posts each device's vendor id as a trace. If several matching readers are attached, the
     * map's order decides which one is chosen.
     */
    private UsbDevice getDevice() {
    	if (mUsbManager == null) return null;
    	HashMap<String, UsbDevice> usbList = mUsbManager.getDeviceList();
    	UsbDevice usbDevice = null;
    	for (UsbDevice theUsbDev : usbList.values()) {
    		if(theUsbDev != null) {
    			NotifyOutHandleSendMessageInt(DEBUG_TRACE, String.format("vid:%04X.\r\n", theUsbDev.getVendorId()));
    		}
    		if ( IsMyUsbDevice(theUsbDev)) {
    			usbDevice = theUsbDev;
    			break;
    		}
    	}
    	return usbDevice;
    }
    
    private boolean IsMyUsbDevice(UsbDevice theUsbDev) {
    	// For example, vendor 2049 with product 17 or 2 matches, while vendor 2049 with product 3
    	// does not.
    	int vid = theUsbDev.getVendorId();
    	int pid = theUsbDev.getProductId();
    	if ((vid == MAGNSAFE_VENDER_ID) && (pid == MAGNSAFE_MSR_PRODUCT_ID || pid == MAGNSAFE_MSR_PRODUCT_ID2 ))
    	{
    		return true;
    	}
    	return false;
    }
    
    /**
     * The teardown is the same as TerminateUsbDev, except that mThread is copied to a local and
     * cleared before the interrupt.
     */
    public boolean TerminateDeviceCommunication()
	{
	    boolean ret = true;
	    Log.d(TAG,"TerminateDeviceCommunication-in");
	    
	    if (isRegister)
	    {
	    	mContext.unregisterReceiver(this); // End intent filter
	    	isRegister = false;
	    }
	    
	    mStopThread = true;
		
		Thread thread = mThread;
		if (thread != null)
		{
			try
			{
				mThread = null;
				thread.interrupt();
			}
			catch (Exception e)
			{	CrashReport.writeToFile(CrashReport.getStackTrace(e));
				Log.d(TAG,"thread exception");
			}	
		}
		Log.d(TAG,"TerminateDeviceCommunication-release conn");
		if (mUsbDeviceConnection != null)
		{
			if (mUsbIntf != null)
			{
				mUsbDeviceConnection.releaseInterface(mUsbIntf);
				mUsbIntf = null;
			}

			mUsbDeviceConnection.close();
			mUsbDevice = null;
			mUsbDeviceConnection = null;
		}
		Log.d(TAG,"TerminateDeviceCommunication-ok");
		setIsConnected(false);
		
		return ret;
	}
 	
 	// -----------------------------------------------------------
 	// usb driver function	:setup
 	// -----------------------------------------------------------
	private boolean setDeviceCommunication(UsbDevice theUsbDev)
 	{
 	    boolean ret = false;
 	    Log.d(TAG,"setDeviceCommunication-In");
 		if (theUsbDev == null) return false;
 		
 		UsbInterface usbIntf = findInterface(theUsbDev);
 		if (usbIntf == null) return false;

 		int epCount =  usbIntf.getEndpointCount();
 		if (epCount != 1) return false;
 		
 		// Get the first and only endpoint
 		UsbEndpoint usbEp = usbIntf.getEndpoint(0);
 		
 		if (usbEp.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) return false;
 		if (usbEp.getDirection() != UsbConstants.USB_DIR_IN && usbEp.getDirection() != UsbConstants.USB_DIR_OUT) return false;

 		NotifyOutHandleSendMessageInt(DEBUG_TRACE, String.format("EdPt:%1$d", usbEp.getMaxPacketSize()));
 		
 		UsbDeviceConnection connObj = mUsbManager.openDevice(theUsbDev);
 		if (connObj == null) {
 			Log.d(TAG,"setDeviceCommunication-out: conn null");
 			return false;
 		}
 		
 		if (connObj.claimInterface(usbIntf, true) == false) {
 			Log.d(TAG,"setDeviceCommunication-out: claimInterface false");
 			return false;
 		}
 		
 		if (this.mUsbDeviceConnection == null) {
 			if ((connObj == null) || (connObj.claimInterface(usbIntf, true) == false)) {
 				this.mUsbDeviceConnection = null;
 				return ret;
 			} else {
 				this.mUsbDeviceConnection = connObj;
 				this.mUsbIntf = usbIntf;
 				this.mUsbEp = usbEp;

 				// Start the thread to receive data
 				this.mThread = new Thread(this);
 				this.mThread.start();
 				this.mStopThread = false;
 			}
 		} 
 		else Toast.makeText(mContext, "musbconnection != null", Toast.LENGTH_LONG).show();
 		ret = true;
 		return ret;
 	}
	
	/**
	 * The method returns the first HID interface with subclass 0 and protocol 0. Under the HID
	 * class codes this skips boot-protocol keyboard and mouse interfaces, which use subclass 1.
	 */
	private UsbInterface findInterface(UsbDevice theUsbDev)
 	{
 		int ifCount = theUsbDev.getInterfaceCount();
 		for (int i = 0; i < ifCount; i++)
 		{
 			UsbInterface theIf = theUsbDev.getInterface(i);
 			if (theIf.getInterfaceClass() == UsbConstants.USB_CLASS_HID)
 			{
 				if (theIf.getInterfaceSubclass() == 0 && theIf.getInterfaceProtocol() == 0)
 				{
 					return theIf;
 				}
 			}
 		}
 		return null;
 	}
	
	// -----------------------------------------------------------
 	// Message Handle:
 	// -----------------------------------------------------------
 	private void NotifyOutHandleSendMessageInt(int msg, Object obj)
 	{
 		if (mHandler != null)
 		{
 			Message msgobj = new Message();
 			msgobj.what = msg;
 			if (obj != null) msgobj.obj = obj;
 			mHandler.sendMessage(msgobj);
 		}
 		else Log.d(TAG,"notify outHandler is empty.");
 	}
 	
 	/**
 	 * The request is cancelled before it is closed, so that a read still queued does not outlive
 	 * it. ByteBuffer.clear only resets position and limit and leaves the bytes in place.
 	 */
 	private void releaseUsbRequestBuffer(UsbRequest request, ByteBuffer buffer) {
    	if( request != null) {
			request.cancel();
			request.close();
		}
		
    	if( buffer != null )
    		buffer.clear();
    }
 	
 	/**
 	 * The reader thread runs this loop. Each pass sleeps briefly, lazily initializes one
 	 * UsbRequest on the stored endpoint and one 1024-byte buffer, queues an 856-byte read and
 	 * blocks in requestWait. The reasons the loop stops are collected in ret and posted as the
 	 * last trace.
 	 */
 	private void receiveMageSafeHID() {
 		StringBuffer ret = new StringBuffer("debug:");
 		ByteBuffer buffer = null;
 		UsbRequest request = new UsbRequest();
 		boolean IsInitial = false;
 		byte[] mRxBuf = new byte[1024];
 		
 		// The thread ends at once if startUsbDev has not yet stored the connection and endpoint.
 		if ( (mUsbDeviceConnection == null) || (mUsbEp == null) ) return;
 		while( !mStopThread ) {
 			// This trace is posted on every pass, so the Handler gets a steady stream of messages
 			// while the reader runs.
 			NotifyOutHandleSendMessageInt(DEBUG_TRACE,"runing");
 			try{
 			Thread.sleep(1); //idle wait
 			}catch(Exception e) {
 				CrashReport.writeToFile(CrashReport.getStackTrace(e));
 			}
 			if( !IsInitial ) {
 				IsInitial = request.initialize(mUsbDeviceConnection, mUsbEp);
 				NotifyOutHandleSendMessageInt(DEBUG_TRACE,"IsInitial");
 			}
 			
 			if( buffer == null ) {
 				buffer = ByteBuffer.allocate(1024);
 				NotifyOutHandleSendMessageInt(DEBUG_TRACE,"allocate(1024)");
 			}
 			else NotifyOutHandleSendMessageInt(DEBUG_TRACE,"buffer!=null");
 			
 			if( (mUsbDeviceConnection == null) || (mUsbDevice == null) ){
 				ret.append("break-mUsbDeviceConnection && mUsbDevice null.\n");
 				break;
 			}
 			
 			if( !IsInitial || (buffer == null) ){
 				ret.append("break-IsInitial or buffer fail!.\n");
 				break;
 			}
 			
 			// If queue refuses the read, nothing is posted and the next pass tries again.
 			if( request.queue(buffer, 856) ){
 				// requestWait returns whichever request finished on this connection, and any
 				// request other than this thread's own ends the loop.
 				if( mUsbDeviceConnection.requestWait() != request ){
 					ret.append("break-RequestWait!=request");
 					break;
 				}
 				
 				// a complete swipe has '%' at offset 508
 				if( buffer.get(508) == 0x25 ) {
 					// rewind moves the position to 0 but keeps the limit, so remaining() counts
 					// from the start of the buffer up to that limit.
 					buffer.rewind(); //rewind
 					int bytesReceived = buffer.remaining();
 					try{
 						byte[] mRxArray = new byte[bytesReceived];
 						buffer.get(mRxArray);
 						System.arraycopy(mRxArray, 0, mRxBuf, 0, bytesReceived);
 						buffer.clear();
 						// Only the first 856 bytes are sent, as 1712 lowercase hex characters with
 						// no separators.
 						NotifyOutHandleSendMessageInt(DEVICE_CARDDATA_UPDATE, BytesArrayToHexString(mRxBuf, 856));
 					}catch(Exception e) {
 						CrashReport.writeToFile(CrashReport.getStackTrace(e));
 						ret.append("\n break-exception:" + e.toString());
 						releaseUsbRequestBuffer(request, buffer);
 						mStopThread = true;
 						break;
 					}
 					
 				}
 				else {
 					NotifyOutHandleSendMessageInt(DEBUG_TRACE,"waiting data pending...");
 				}
 				
 			}
 			
 			// The scratch copy is zeroed on every pass so that bytes from one swipe never show up
 			// in the next post.
 			Arrays.fill(mRxBuf, (byte)0);
	    }
 		releaseUsbRequestBuffer(request, buffer);
 		NotifyOutHandleSendMessageInt(DEBUG_TRACE, ret.toString());
 	}
 	
 	/**
 	 * The previous data and its length are cleared first, so a null or zero-length call leaves
 	 * both empty. Only length bytes go into mCardData, but the whole data array is decoded with
 	 * the default charset for the string and the message. A length larger than either array
 	 * throws, which is caught and traced.
 	 */
 	private void updateCardData(byte[] data, int length) {
 		try{
 			CardDataLength = 0;
 			clearCardData();
 			
 			if (data == null || length == 0) return;
 			if( mCardData == null ) return;
 			
 			System.arraycopy(data, 0, mCardData, 0, length);
 			CardDataLength = length;
 			mStrCardData.append(new String(data));
 			NotifyOutHandleSendMessageInt(DEVICE_CARDDATA_UPDATE,new String(data));
 		}catch(Exception e){
 			CrashReport.writeToFile(CrashReport.getStackTrace(e));
 			NotifyOutHandleSendMessageInt(DEBUG_TRACE, e.toString());
 		}
 	}
	
	// -----------------------------------------------------------
 	// response data for synn send
 	// -----------------------------------------------------------
	private boolean sendControlTransfer_Response(byte[] sendbuffer) {
        synchronized (this) {
        if( sendbuffer == null ) return false;
            if (mUsbDeviceConnection != null)
            {
            	try{
            	Arrays.fill(mSendCmd, (byte)0);
            	System.arraycopy(sendbuffer, 0, mSendCmd, 0, sendbuffer.length);
                // HID SET_REPORT (output report)
                int len = mUsbDeviceConnection.controlTransfer(0x21,
                                                    0x09,
                                                    0x300, 
                                                    0, 
                                                    mSendCmd,
                                                    SEND_BUFFER_SIZE, 
                                                    0);            
                
                if( len <= 0 ) {
                	NotifyOutHandleSendMessageInt(DEBUG_TRACE, "transfer<0");
                	return false;
                }
				Arrays.fill(mResponseData, (byte) 0);
                // HID GET_REPORT
                len = mUsbDeviceConnection.controlTransfer(0xA1,
                                                        0x01,
                                                        0x300,
                                                        0,
                                                        mResponseData,
                                                        RESPONSE_BUFFER_SIZE,
                                                        0);   
                // A reply of zero bytes is accepted here and gives a ResponseLength of 0, unlike
                // the send step, which fails on zero.
                if( len < 0 ) {
                	NotifyOutHandleSendMessageInt(DEBUG_TRACE, "rec-transfer<0");
                	return false;
                }
                ResponseLength = len;
                
                NotifyOutHandleSendMessageInt(DEBUG_TRACE, new String(mResponseData));
            	}catch(Exception e){
            		CrashReport.writeToFile(CrashReport.getStackTrace(e));
            		NotifyOutHandleSendMessageInt(DEBUG_TRACE, "Exception:"+e.toString());
            		return false;
            	}
                
            }
            else {
            	NotifyOutHandleSendMessageInt(DEBUG_TRACE, "usbConnection-null!");
            	return false;
            }
        }     
        
        return true;
    }
	// -----------------------------------------------------------
 	// only response state
 	// -----------------------------------------------------------
	private boolean sendControlTransfer(byte[] data) {
		
		int ret = 0;
        synchronized (this) {
            if (mUsbDeviceConnection != null)
            {
            	// The data is sent as given, with its own length and no padding. With no
            	// connection, ret stays 0 and false is returned.
            	ret = mUsbDeviceConnection.controlTransfer( 0x21, 9, 0x0300, 0, data, data.length, 0);
            }
        }
		
		return (ret>0);
	}
	
	// -----------------------------------------------------------
 	// common function
 	// -----------------------------------------------------------
	public byte[] HexStringConvertBytes(String data, String splits){
		byte[] DoneSend = null;
		if( data.length() > 0 ) {
			String line = data; 
			
			String delims = splits;
			
			String[] tokens = null;
		    tokens = line.split(delims);
		    if( tokens == null ) 
		    {
		    	return new byte[1];
		    }
		    
			int tlen = tokens.length;
			
			if( tlen > 0 )
			{
				DoneSend = new byte[tlen + 1]; 
				Arrays.fill(DoneSend, (byte)0);
				
				int count = 0;
				for( String str : tokens)
				{
					if (str.length() < 1) continue;
					if( tlen <= count) return DoneSend;
			 		byte b = (byte) Integer.parseInt(str, 16);
			 		DoneSend[count] = b;
			 		
			 		count++;
			 	}
			}
		}
		
		return DoneSend;
	}
	
	// -----------------------------------------------------------
 	// getter or setter
 	// -----------------------------------------------------------
	public String getCardDataString() {
		return mStrCardData.toString();
	}

	/**
	 * The method returns a fresh 1025-byte copy in which only the first CardDataLength bytes come
	 * from the device and the rest are zero.
	 */
	public byte[] getCardData() {
		byte[] cmd = new byte[CARDDATA_BUFFER_SIZE+1];
		Arrays.fill(cmd, (byte)0);
		System.arraycopy(mCardData, 0, cmd, 0, CardDataLength);
		return cmd;
	}
	
	/**
	 * The method returns a fresh 61-byte copy holding ResponseLength bytes of the last GET_REPORT
	 * reply.
	 */
	public byte[] getResponseData() {
		byte[] cmd = new byte[RESPONSE_BUFFER_SIZE+1];
		Arrays.fill(cmd, (byte)0);
		System.arraycopy(mResponseData, 0, cmd, 0, ResponseLength);
		return cmd;
	}
	
	private void setIsConnected(boolean value) {
		this.isConnected = value;
	}

	public boolean IsConnected() {
		return isConnected;
	}

	public int getCardDataLength() {
		return CardDataLength;
	}
	
	public int getResponseLength() {
		return ResponseLength;
	}
	
	/**
	 * registPermissionDevice, the terminate methods and the Toasts use whatever context is set at
	 * the time they run.
	 */
	public void setCurrentContext(Context context) {
		mContext = context;
	}
	
	public void setNotifyHandler(Handler handler) {
		mHandler = handler;
	}
}
