/*
 * Connects to an RFID reader over Bluetooth LE GATT and carries bytes both ways between the base
 * Device stream and two characteristics. connect() opens the GATT link, onConnectionStateChange
 * starts service discovery, and onServicesDiscovered picks one of two service layouts and enables
 * notifications. It then moves the state to Connected at once, or after the bond broadcast when
 * the device is not yet bonded. write() goes through sendDataEncoded, which for the first layout
 * escapes reserved bytes and splits data into packets, waiting for each onCharacteristicWrite
 * before the next. Notifications of the first layout pass through getStream, which undoes the
 * escaping and yields one frame per CR LF, before being written to mWriter.
 */
package com.obsanor.lib.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obsanor.lib.ATRfidManager;
import com.obsanor.lib.device.type.ConnectionState;
import com.obsanor.lib.diagnostics.ATLog;
import com.obsanor.lib.rfid.exception.ATRfidReaderException;
import com.obsanor.lib.rfid.type.ResultCode;
import com.obsanor.lib.util.SysUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds one GATT connection at a time; the service, characteristic and descriptor fields below are
 * filled by onServicesDiscovered on each connection.
 */
public class DevBluetoothLe extends Device
{
	private final static boolean HAN_DEBUG = false;
	private final static boolean DEBUG = false;

	/**
	 * mBleType takes one of these values and chooses the encoding in sendDataEncoded and the
	 * decoding in onCharacteristicChanged.
	 */
	private final static int BLE_TYPE_ILOGIC =	0;
	private final static int BLE_TYPE_BT53H  =	1;
	 
	/**
	 * Upper bound on each ILOGIC write; getDataInSmallPackets fills every packet to exactly this
	 * length except the last one.
	 */
	private final static int BLE_DATA_SIZE 		=	20;
	/**
	 * Compared with mRetryCount in onConnectionStateChange to choose between reconnect() and
	 * giving up.
	 */
	private final static int MAX_RETRY_COUNT	= 3;
	/**
	 * Inverted byte owed to the next packet when only its 0xC8 marker fit in the current one.
	 */
	private static byte escape_data;  
	
	public final static UUID UUID_BLASTER_SERVICE =						UUID.fromString("0000FFF0-494C-4F47-4943-544543480000");
	public final static UUID UUID_BLASTER_READ_CHARACTERISTIC =			UUID.fromString("0000FFF1-494C-4F47-4943-544543480000");
	public final static UUID UUID_BLASTER_WRITE_CHARACTERISTIC =		UUID.fromString("0000FFF2-494C-4F47-4943-544543480000");
	public final static UUID UUID_BLASTER_BT53H_SERVICE =				UUID.fromString("26CC3FC0-6241-F5B4-5347-63A3097F6764");
	public final static UUID UUID_BLASTER_READ_BT53H_CHARACTERISTIC =	UUID.fromString("BF8796F1-64F7-70B5-1E41-09BB46D79100");
	public final static UUID UUID_BLASTER_WRITE_BT53H_CHARACTERISTIC =	UUID.fromString("BF8796F1-64F7-70B5-1E41-09BB46D79100");
	public final static UUID UUID_CHAR_EXT_PROP = 			UUID.fromString("00002900-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHAR_DESCRIPTION = 		UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
	/**
	 * Client configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it on the read
	 * characteristic turns notifications on, and its write callback completes the connection.
	 */
	public final static UUID UUID_CHAR_CLIENT_CONFIG = 		UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHAR_SRVR_CONFIG = 		UUID.fromString("00002903-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHAR_PRESENT_FORMAT = 	UUID.fromString("00002904-0000-1000-8000-00805f9b34fb");	
	public final static UUID UUID_CHAR_AGG_FORMAT = 		UUID.fromString("00002905-0000-1000-8000-00805f9b34fb");
  
	/**
	 * Packetizer position kept between getDataInSmallPackets calls: escape_ptr is the next input
	 * index and escape_escape says escape_data is still owed; both are cleared when reset is true.
	 */
	private static boolean escape_escape	= false;
	private static int escape_ptr			= 0;
	
	private BluetoothDevice mDevice;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattService mBluetoothService;
	private BluetoothGattCharacteristic mReadCharacteristic;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	/**
	 * Compared by identity in onDescriptorWrite to recognise the notification-enable write.
	 */
	private BluetoothGattDescriptor mNotifyDescriptor;
	/**
	 * True while a characteristic write is pending; set in sendDataEncoded, cleared by
	 * onCharacteristicWrite or on a link drop.
	 */
	private boolean mDataSending;
	/**
	 * Non-null only while the bond receiver is registered, so unregisterBondStateReceiver
	 * unregisters at most once per registration.
	 */
	private BroadcastReceiver mBondStateReceiver;
	/**
	 * Counts failed connection attempts while Connecting; reset on STATE_CONNECTED.
	 */
	private int mRetryCount;
	private int mBleType;	
	
	public DevBluetoothLe()
	{
		super();
		TAG = "DevBluetoothLe";
		mStateChanged 			= null;		
		mDevice					= null;
		mBluetoothGatt			= null;
		mBluetoothService		= null;
		mReadCharacteristic		= null;
		mWriteCharacteristic	= null;			
		mNotifyDescriptor		= null;
		mDataSending			= false;
		mBondStateReceiver		= null;
		mRetryCount 			= 0;
		mBleType				= BLE_TYPE_ILOGIC;
	}				
	/**
	 * Only starts the connection; Connected is set later from the GATT callbacks. Any failure from
	 * the adapter, connectGatt or createStream tears everything down through disconnect().
	 */
	@SuppressLint("NewApi")
	@Override
	public void connect(String deviceAddr)
	{
    	try
    	{				
    		mDevice = mAdapter.getRemoteDevice(deviceAddr);    				
    		mBluetoothGatt = mDevice.connectGatt(null, false, mCallback);
    	}
    	catch(Exception ex)
    	{
    		ATLog.e(TAG, ex, "ERROR. Failed to connect bluetooth GATT server ([%s])", deviceAddr);    		   	
    		disconnect();    		    		
    		return;
    	}    	
		if(!createStream())
		{
			disconnect();						
    		return;
		}
		// Connecting is the state onConnectionStateChange checks to decide whether a drop is
		// retried.
		setState(ConnectionState.Connecting);    				
	}	
	/**
	 * Polls every 100 ms until mIsConnectComplete is set by onDescriptorWrite for the first layout
	 * or by onServicesDiscovered for the second; there is no timeout.
	 */
	@Override
	public void waitConnection()
	{
		while(!mIsConnectComplete) SysUtil.sleep(100);			
	}
	@Override
	public void flush() {
	}
	@Override
	public void listen() {
	}
	/**
	 * Receiver and stream are always released; the fields and the Disconnected state are only
	 * touched when a GATT object exists, so a repeated call does nothing more.
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized void disconnect()
	{
		unregisterBondStateReceiver();
		destroyStream();
		if(mBluetoothGatt != null)
		{		
			try
			{
				mBluetoothGatt.close();			
			}
			catch(Exception ex)
			{
				ATLog.e(TAG, ex, "ERROR. [%s] Failed to disconnect bluetooth GATT server", toString());
			}
			mDevice					= null;
			mBluetoothGatt 			= null;
			mBluetoothService 		= null;
			mReadCharacteristic 	= null;
			mWriteCharacteristic 	= null;			
			setState(ConnectionState.Disconnected);
		}
	}	
	/**
	 * Same teardown as disconnect() but keeps the Connecting state so a further drop is retried
	 * again. The address is read first because getAddress() returns an empty string once
	 * mBluetoothGatt is null.
	 */
	private void reconnect()
	{
		String address = getAddress();
		unregisterBondStateReceiver();
		destroyStream();
		if(mBluetoothGatt != null)
		{		
			try
			{
				mBluetoothGatt.close();			
			}
			catch(Exception ex)
			{
				ATLog.e(TAG, ex, "ERROR. Failed to disconnect bluetooth GATT server - [%s] ", address);		
			}
			mDevice					= null;
			mBluetoothGatt 			= null;
			mBluetoothService 		= null;
			mReadCharacteristic 	= null;
			mWriteCharacteristic 	= null;			
		}
		// onConnectionStateChange also increments before calling here, so each failed attempt adds
		// two: 1 then 2, 3 then 4, and then 5 exceeds MAX_RETRY_COUNT and the link is dropped.
		mRetryCount++;
		
    	try
    	{			
    		mDevice = mAdapter.getRemoteDevice(address);    				
    		mBluetoothGatt = mDevice.connectGatt(null, false, mCallback);
    	}
    	catch(Exception ex)
    	{
    		ATLog.e(TAG, ex, "ERROR. Failed to reconnect bluetooth GATT server ([%s])", address);
    		disconnect();    		    		
    		return;
    	}    	
		if(!createStream())
		{
			disconnect();						
    		return;
		}
		setState(ConnectionState.Connecting);
	}
	/**
	 * Returns an empty string when there is no GATT object or the device reports no name, and
	 * trims spaces otherwise.
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized String getName()
	{
		if(mBluetoothGatt != null)
		{
			String name = mBluetoothGatt.getDevice().getName();
			return name != null ? name.trim() : "";
		}
		else
		{
			return "";
		}
	}
	@SuppressLint("NewApi")
	@Override
	public synchronized String getAddress()
	{
		if(mBluetoothGatt != null)	return mBluetoothGatt.getDevice().getAddress();						
		else return "";
	}	
	/**
	 * Accepts data only in the Connected state; any failure while sending, including a rejected
	 * characteristic write, is reported as ResultCode.InOperation.
	 */
	@Override
	public synchronized void write(byte[] data) throws ATRfidReaderException
	{		
		if(mState != ConnectionState.Connected)
		{
			throw new ATRfidReaderException(ResultCode.NotConnected);
		}
		try
		{
			sendDataEncoded(data);
		}
		catch(Exception ex)
		{
			throw new ATRfidReaderException(ResultCode.InOperation);
		}
	}	
	@Override
	public String toString() 
	{
		if(mBluetoothGatt != null)
		{
			String name = mBluetoothGatt.getDevice().getName();
			return String.format(Locale.US, "%s,  %s", name != null ? name.trim() : "", mBluetoothGatt.getDevice().getAddress());
		}
		else
		{
			return "";
		}
	}
	/**
	 * Registered only when the device is not yet bonded; the receiver sets Connected once it sees
	 * BOND_BONDED.
	 */
	private void registerBondStateReceiver()
	{
		Context context = ATRfidManager.getContext();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mBondStateReceiver = mReceiver;
		context.registerReceiver(mBondStateReceiver, filter);
		ATLog.i(TAG, "INFO. Register bond state receiver");
	}
	/**
	 * The null check lets both the receiver itself and the teardown paths call this without
	 * unregistering twice.
	 */
	private void unregisterBondStateReceiver()
	{
		if(mBondStateReceiver == null) return;
		ATLog.i(TAG, "INFO. Unregister bond state receiver");
		Context context = ATRfidManager.getContext();	
		try
		{
			context.unregisterReceiver(mBondStateReceiver);	
		}
		catch(Exception ex)
		{
			ATLog.e(TAG, "ERROR. Failed to unregister bond state receiver", ex);
		}
		mBondStateReceiver = null;
	}

    /**
     * BOND_BONDING and BOND_NONE are only logged; BOND_BONDED finishes the connection.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
    	@Override
    	public void onReceive(Context context, Intent intent)
		{
    		String action = intent.getAction();    		      	
    		switch(action)
    		{
    		case BluetoothDevice.ACTION_BOND_STATE_CHANGED:    		        		
    			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);       			       			         
    	        switch (bondState)
    	        {    	            
    	            case BluetoothDevice.BOND_BONDING:
		    			ATLog.i(TAG, "EVENT. ACTION_BOND_STATE_CHANGED [BOND_BONDING]");    	            
	    		        break;

    	            // Unregisters first so the Connected transition happens at most once, then
    	            // waits 500 ms as the bonded path in onServicesDiscovered does.
    	            case BluetoothDevice.BOND_BONDED:    	    			
    	    			ATLog.i(TAG, "EVENT. ACTION_BOND_STATE_CHANGED [BOND_BONDED]");
    	    			unregisterBondStateReceiver();
    	    			SysUtil.sleep(500);
		                setState(ConnectionState.Connected);
		                break;

    	            case BluetoothDevice.BOND_NONE:
		    			ATLog.i(TAG, "EVENT. ACTION_BOND_STATE_CHANGED [BOND_NONE]");    	            
	    			    break;
    			}
    		}
		}			
	};	
	/**
	 * Parse state kept between notifications: crlf_cr means the last kept byte was CR, crlf that a
	 * CR LF closed a frame in this call, escape that the next byte is an escaped one.
	 */
	private boolean crlf_cr = false;
	private boolean crlf = false;
	private boolean escape = false;
	// Decodes escaped data and collects it until a CR LF terminator is seen
	private byte[] getStream(byte[] data)
	{
		int index, jndex, kndex = 0, length;
		// Only bytes before the first 0x00 count; the sender escapes 0x00, so a raw one ends the
		// payload.
		for(length = 0; length < data.length; length++)
		{
			if(data[length] == 0x00) break;
		}
		byte[] outdata = null;
		// Decodes in place: jndex never passes index, so kept bytes overwrite data itself.
		// Example: 41 C8 F2 0D 0A keeps 41, then ~F2 = 0D (an escaped CR does not set crlf_cr),
		// then 0D sets crlf_cr, and 0A closes a chunk 41 0D with the real CR dropped.
		for(index = 0, jndex = 0; index < length; index++)	
		{
			if(crlf_cr)
			{
				if(data[index] == 0x0A)
				{
					crlf_cr = false;
					crlf = true;
					// Drops the CR. If it was the last byte of the previous notification, jndex
					// becomes -1 and the CR is trimmed from the last stored chunk; stored 41 0D
					// followed by a new 0A leaves 41.
					jndex--;
					if(jndex < 0) 
					{
						byte[] _outdata = rxdatas.get(rxdatas.size() - 1);
						jndex += _outdata.length;
						outdata = new byte[jndex];
						System.arraycopy(_outdata, 0, outdata, 0, jndex);
						rxdatas.set(rxdatas.size() - 1, outdata);
					}
					else
					{
						outdata = new byte[jndex];
						System.arraycopy(data, 0, outdata, 0, jndex);
						rxdatas.add(outdata);
					}
					jndex = 0;
					// kndex counts the chunks that belong to the finished frame, used by the join
					// below.
					kndex = rxdatas.size();
					continue;
				}		
			} 
			// A CR not followed by LF stays as ordinary data.
			crlf_cr = false;
			
			if(escape)
			{
				escape = false; 
				data[jndex] = (byte)(~data[index]);
				jndex++;
			}
			else
			{
				if(data[index] == (byte)0xC8)
					escape = true;
				else
				{
					data[jndex++] = data[index];
					if(data[index] == 0x0D) crlf_cr = true;
				}
			}
		}
		// Bytes after the last LF, or a whole notification without one, are stored as a pending
		// chunk.
		if(jndex > 0)
		{    		
			outdata = new byte[jndex];
			System.arraycopy(data, 0, outdata, 0, jndex);
			rxdatas.add(outdata);
		}
		// A frame is complete, so the chunks before the LF are joined into one array without the
		// CR LF and removed, while bytes after it stay for the next frame. Until the LF arrives,
		// null is returned.
		if(crlf)
		{
			crlf = false;
			jndex = kndex;
			for(index = kndex = 0; index < jndex; index++)
				kndex += rxdatas.get(index).length;
			if(kndex > 0)
			{
				outdata = new byte[kndex];
				for(index = kndex = 0; index < jndex; index++)
				{
					data = rxdatas.get(index);
					length = data.length;
					// The clamp keeps each copy inside outdata, which was sized from these same
					// chunks.
					if( (kndex + length) > outdata.length) length = outdata.length - kndex;
					System.arraycopy(data, 0, outdata, kndex, length);
					kndex += length;
				}
				// A trailing CR still waiting for its LF sits in the last chunk, so only that
				// chunk survives.
				if(crlf_cr)
				{
					data = rxdatas.get(rxdatas.size() - 1);
					rxdatas.clear();
					rxdatas.add(data);		        	    		
				}
				else
				{
					// Otherwise only the joined chunks are removed, and chunks after the frame
					// wait for the next terminator.
					rxdatas.subList(0, jndex).clear();
				}      	        	
				return outdata;
			}
			return null;      	    	
		}
		return null;
	}
	/**
	 * Decoded chunks not yet returned as part of a frame, oldest first.
	 */
	private List<byte[]> rxdatas = new ArrayList<byte[]>();
	/**
	 * Sends one characteristic write per packet and waits for that write's callback before
	 * building the next. ILOGIC packets come from getDataInSmallPackets, reset on the first call;
	 * BT53H data goes whole in a single write. Null or empty data sends nothing.
	 */
	private synchronized void sendDataEncoded(byte[] data) throws Exception
	{
		if(data == null || data.length == 0) return;

		byte[] senddatas = null;
		switch(mBleType)
		{
		case BLE_TYPE_ILOGIC:
			senddatas = getDataInSmallPackets(BLE_DATA_SIZE, data, data.length, true);
			break;
			
		case BLE_TYPE_BT53H:
			senddatas = data;
			break;
					
		default:
			return;
		}				
		while(senddatas != null)
		{
			// Set before the write so a callback that arrives early cannot be missed by the wait
			// below.
			mDataSending = true;
			try
			{
				mWriteCharacteristic.setValue(senddatas);
				if(!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic))
				{
					mDataSending = false;
					throw new IOException("Failed to write characteristic");
				}
			}
			catch(Exception ex)
			{
				ATLog.e(TAG, "ERROR. [%s] Failed to send data encoded", toString());				
				throw(ex);
			}			
			// isSent() returns mDataSending, so this spins until onCharacteristicWrite or a link
			// drop clears it.
			while(isSent())
				SysUtil.sleep(0);
			
			switch(mBleType)
			{
			case BLE_TYPE_ILOGIC:
				senddatas = getDataInSmallPackets(BLE_DATA_SIZE, data, data.length, false);
				break;
					
			case BLE_TYPE_BT53H:
				senddatas = null;
				break;
						
			default:
				return;
			}							
		}    		
	}    	
	// Splits data into packets of at most size bytes, escaping reserved bytes
	private byte[] getDataInSmallPackets(int size, byte[] data, int length, boolean reset)
	{
		// sendDataEncoded passes true only for the first packet of a message.
		if(reset)
		{
			escape_escape = false;
			escape_ptr = 0;			
		}		
		// Returns null once every input byte is consumed and no held byte remains, which ends the
		// send loop.
		if(escape_ptr >= length && !escape_escape) return null;
		byte[] outdata = new byte[size];
		int index;
		if(escape_escape)
		{
			escape_escape = false;
			index = 0;
			outdata[index++] = escape_data;
		}	
		else
		{
			index = 0;
		}
		while(escape_ptr < length)
		{
			// Reserved bytes become 0xC8 followed by the inverted byte; 0x0D is sent as C8 F2,
			// which getStream turns back into 0x0D.
			if((data[escape_ptr] == (byte)0x0C8) || (data[escape_ptr] == 0x054) || 
				(data[escape_ptr] == 0x0D) || (data[escape_ptr] == 0x0A) || (data[escape_ptr] == 0x00))
			{
				escape_escape = true;
				escape_data = data[escape_ptr++];
				escape_data = (byte)(~escape_data);
				outdata[index++] = (byte)0x0C8;
				// If the marker filled the packet, escape_escape stays true and the inverted byte
				// opens the next packet; with size 20 and 19 plain bytes before a 0x0D, this
				// packet ends in C8 and the next starts with F2.
				if(index >= size) break;
				escape_escape = false;
				outdata[index++] = escape_data;
			}	
			else
			{
				outdata[index++] = data[escape_ptr++];
			}
			if(index >= size) break;
		}
		// Full packets are returned as they are; the last one is trimmed to index bytes.
		if(index >= size)
		{
			return outdata;
		}
		else
		{
			byte[] _outdata = new byte[index];
			System.arraycopy(outdata, 0, _outdata, 0, index);
			return _outdata;
		}
	}			
    private boolean isSent()
    {
    	return mDataSending;
    }
    @SuppressLint("NewApi")
    private BluetoothGattCallback mCallback = new BluetoothGattCallback()
    {
    	@Override
    	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
    	{
    	}

    	// Releases the wait in sendDataEncoded whatever the status.
    	@Override
    	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
    		if(mDataSending)
    		{
    			mDataSending = false;    			
    		}
    	}
    	
    	// ILOGIC data passes through getStream, which returns null until a frame is complete;
    	// BT53H data is forwarded as received. A failed write to mWriter disconnects.
    	@Override
    	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
    		byte[] outdata 	= characteristic.getValue();    		
    	    if(outdata == null) return;
    	    if(outdata.length <= 0) return;
    	    byte[] rxdata = null;
    	    switch(mBleType)
    	    {
    	    case BLE_TYPE_ILOGIC:    	    	
    	    	rxdata = getStream(outdata);    	    	
    	    	break;
    	    
    	    case BLE_TYPE_BT53H:
    	    	rxdata = outdata; 	    	
    	    	break;    	    
    	    }    	    
    	    if(rxdata == null) return;    	     	        		
    		try
    		{
    			mWriter.write(rxdata);			
    		}
    		catch(IOException ex)
    		{	
    			ATLog.d(TAG, ex, "ERROR. Failed to receive data");
    			disconnect();
    		}
		}
    	
    	// Only the client configuration write from onServicesDiscovered completes the connection,
    	// which releases waitConnection().
    	@Override
    	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    	{
    		if(descriptor == mNotifyDescriptor)
    		{
    			ATLog.d(TAG, "@@@@ DEBUG. Writed Notification Descriptor");
    			mIsConnectComplete = true;
    		}
    	}
    	
    	@Override
    	public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
		{
		}

    	// A connect resets the retry count and starts discovery; a drop while Connecting is
    	// retried, any other drop disconnects.
    	@SuppressWarnings("deprecation")
		@Override
    	public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
		{
    	    switch (newState) 
    	    {
    	    case BluetoothProfile.STATE_CONNECTED:
    			ATLog.i(TAG, "EVENT. [%s] onConnectionStateChange(%d, STATE_CONNECTED)", DevBluetoothLe.this.toString(), status);
    	    	mRetryCount = 0;
    	        try
    	        {
    	        	mBluetoothGatt.discoverServices(); 
    	        }
    	        catch(Exception ex)
    	        {
    	        	ATLog.e(TAG, ex, "ERROR. [%s] Failed to discover service", DevBluetoothLe.this.toString());
    	        	disconnect();
    	            setState(ConnectionState.Disconnected);  	        	
    	        	return;
    	        }    
    	        break;
    	        
    	    case BluetoothProfile.STATE_DISCONNECTED:
    			ATLog.i(TAG, "EVENT. [%s] onConnectionStateChange(%d, STATE_DISCONNECTED)", DevBluetoothLe.this.toString(), status);    			
    			mDataSending = false;
    			if(mState == ConnectionState.Connecting)    			
    			{
    				// Up to MAX_RETRY_COUNT, counting the extra increment in reconnect(), further
    				// attempts are made; after that the count is reset and the link is dropped.
    				mRetryCount++;
    				if(mRetryCount > MAX_RETRY_COUNT)
    				{
    					mRetryCount = 0;
        	            disconnect();
    				}
    				else
    				{
    					reconnect();
    				}
    			} 
    			else
    			{
    	            mRetryCount = 0;
    	            disconnect();
    			}    			
    	        break;
    	        
    	    default: 
    	    	break;
    	    }			
		}
    	
    	// The ILOGIC service is tried first, and the BT53H service only when it is absent; a
    	// missing service, characteristic or descriptor disconnects.
    	@Override
    	public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
    		ATLog.i(TAG, "EVENT. [%s] onServicesDiscovered(%d)", DevBluetoothLe.this.toString(), status);
	        BluetoothGattService service = gatt.getService(UUID_BLASTER_SERVICE);
	        BluetoothGattService bt53h_service = null;
	        if(service == null) 
	        {
	        	bt53h_service = gatt.getService(UUID_BLASTER_BT53H_SERVICE);
	        	if(bt53h_service == null)
		        {
		        	ATLog.e(TAG, "ERROR. Failed to not found RF Blaster service");
		            disconnect();    		    		
		            setState(ConnectionState.Disconnected);
		            return;
		        }  	            
	        }   
	        ATLog.i(TAG, "INFO. Finded RF Blaster Service");
	        if(service != null)
	        {
	        	mBleType = BLE_TYPE_ILOGIC;
	        	
	        	mBluetoothService 		= service;    	        
		        mWriteCharacteristic 	= mBluetoothService.getCharacteristic(UUID_BLASTER_WRITE_CHARACTERISTIC);    		        
		        if(mWriteCharacteristic == null)
		        {
		        	ATLog.e(TAG, "ERROR. Failed to not found RF Blaster write characteristic [%s]", UUID_BLASTER_WRITE_CHARACTERISTIC.toString());
		            disconnect();
		            setState(ConnectionState.Disconnected);
		            return;
		        }        
		        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		        ATLog.i(TAG, "INFO. Finded RF Blaster write characteristic");
	    		
	    		mReadCharacteristic 	= mBluetoothService.getCharacteristic(UUID_BLASTER_READ_CHARACTERISTIC);	    		
		        if(mReadCharacteristic == null)
		        {
		        	ATLog.e(TAG, "ERROR. Failed to not found RF Blaster read characteristic [%s]", UUID_BLASTER_READ_CHARACTERISTIC.toString());
		            disconnect();
		            setState(ConnectionState.Disconnected);
		            return;
		        }		        
		        ATLog.i(TAG, "INFO. Finded RF Blaster read characteristic");
				
	    		// Cleared before the descriptor write so waitConnection() blocks until
	    		// onDescriptorWrite confirms it.
	    		mIsConnectComplete = false;
	    			        
				mBluetoothGatt.setCharacteristicNotification(mReadCharacteristic, true);	    		
				mNotifyDescriptor	= mReadCharacteristic.getDescriptor(UUID_CHAR_CLIENT_CONFIG);
				if(mNotifyDescriptor == null)
		        {
					ATLog.e(TAG, "ERROR. Failed to not found RF Blaster read characteristic [%s]", UUID_BLASTER_READ_CHARACTERISTIC.toString());
		            disconnect();
		            setState(ConnectionState.Disconnected);
		            return;
		        }		         
		        else
		        {
		            mNotifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		            boolean ret = mBluetoothGatt.writeDescriptor(mNotifyDescriptor);
		    		if(!ret)
		    		{
		            	ATLog.e(TAG, "ERROR. Failed to write descriptor");		    			
		    		}
		        }
		        ATLog.i(TAG, "INFO. Set Read Characteristic Notification");
				
				// Bonded devices become Connected after 500 ms; others wait for BOND_BONDED
				// through the bond receiver.
				int bondState = mDevice.getBondState();
		        ATLog.d(TAG, "+++ DEBUG. BluetoothDevice Bond State [%d]", bondState);
		        
		        switch(bondState)
		        {
		        case BluetoothDevice.BOND_BONDED:		        	
		        	SysUtil.sleep(500);
	                setState(ConnectionState.Connected);
	                break;
	                
	            default:
	            	registerBondStateReceiver();
	            	break;
		        }
	        }
	        else 
	        {
	        	mBleType = BLE_TYPE_BT53H;
	        	mBluetoothService 		= bt53h_service;    	        
		        mWriteCharacteristic 	= mBluetoothService.getCharacteristic(UUID_BLASTER_WRITE_BT53H_CHARACTERISTIC);    		        
		        if(mWriteCharacteristic == null)
		        {
		        	ATLog.e(TAG, "ERROR. Failed to not found RF Blaster write characteristic [%s]", UUID_BLASTER_WRITE_BT53H_CHARACTERISTIC.toString());
		            disconnect();
		            setState(ConnectionState.Disconnected);
		            return;
		        }        
		        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		        ATLog.i(TAG, "INFO. Finded RF Blaster write characteristic");
	    		
	    		mReadCharacteristic 	= mBluetoothService.getCharacteristic(UUID_BLASTER_READ_BT53H_CHARACTERISTIC);	    		
		        if(mReadCharacteristic == null)
		        {
		        	ATLog.e(TAG, "ERROR. Failed to not found RF Blaster read characteristic [%s]", UUID_BLASTER_READ_BT53H_CHARACTERISTIC.toString());
		            disconnect();
		            setState(ConnectionState.Disconnected);
		            return;
		        }		        
		        ATLog.i(TAG, "INFO. Finded RF Blaster read characteristic");	       

		    	// No descriptor is written for this layout, so the connection is marked complete
		    	// at once.
		    	mBluetoothGatt.setCharacteristicNotification(mReadCharacteristic, true);    	    
		        
		    	mIsConnectComplete = true;
		    	
	        	SysUtil.sleep(500);
	            setState(ConnectionState.Connected);
	        }	        		
		}	    	
    };
}
