/*
 * Runs a background service that keeps a Bluetooth LE link to one saved reader and turns its
 * notifications into app broadcasts. onStartCommand loads the saved device name and address from
 * default shared preferences, registers a receiver for connect and state-query actions, and gets
 * the Bluetooth adapter. ConnectXPressProx opens a GATT connection, and the callback then drives
 * the rest in order: on connect it announces the state and starts service discovery,
 * ValidateServices checks the discovered services, and setNotificationListener enables
 * notifications on the custom characteristic. Each changed value is converted to ASCII and passed
 * on through fireScanDataIntent and a local broadcast. Global.g_BLEXPPServiceRunning makes the
 * setup run only on the first start.
 */
package com.melbevio.keylink.services.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.BaseKeyLinkReaderService;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.helpers.cConversion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BLEXPressProxService extends BaseKeyLinkReaderService {

    private static final String TAG = "BLEXPressProxService";

    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TEST_CONNECT = "test_connect";

    /**
     * Both are read from preferences on every onStartCommand; the address selects the remote
     * device in ConnectXPressProx and both are sent in AlertConnected.
     */
    private String deviceName = "";
    private String deviceAddress = "";
    /**
     * Set true by the connected callback and cleared on disconnect, in DisconnectXPressProx and in
     * onDestroy; it gates ConnectXPressProx and DisconnectXPressProx and picks the reply to a
     * state query.
     */
    private boolean bConnected = false;
    /**
     * Holds whether the last writeDescriptor request could be started, not whether the write
     * succeeded on the device.
     */
    private boolean bDescriptorConnected = false;

    BluetoothManager bleManager;
    BluetoothAdapter bleAdapter;
    BluetoothDevice BleXPPDevice;
    BluetoothGatt bleGatt;
    BluetoothGattDescriptor bleGattDescriptor;


    /**
     * These strings are compared case-insensitively with discovered service UUID strings in
     * ValidateServices; the characteristic and descriptor strings are parsed with UUID.fromString
     * in setNotificationListener.
     */
    public static String GENERIC_ACCESS = "00001800-0000-1000-8000-00805f9b34fb";
    public static String GENERIC_ATTRIBUTE = "00001801-0000-1000-8000-00805f9b34fb";
    public static String XPP_CUSTOM_SERVICE = "5a44c004-4112-4274-880e-cd9b3daedf8e";
    public static String XPP_CUSTOM_CHARACTERISTIC_1 = "43c29edf-2f0a-4c43-aa22-489d169ec752";
    public static String XPP_CUSTOM_CHARACTERISTIC_2 = "a897339f-adf0-4a2b-a2ef-4a57512e6eb6";
    public static String XPP_CUSTOM_CHARACTERISTIC_3 = "71f1ae4d-e1d1-438c-b05d-2c2c16abeaa7";
    public static String XPP_CUSTOM_CHARACTERISTIC_4 = "495f449c-fc60-4048-b53e-bdb3046d4495";
    public static String XPP_CUSTOM_CHARACTERISTIC_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";


    /**
     * ValidateServices appends every characteristic and descriptor UUID it walks over, so repeated
     * discoveries add entries again.
     */
    List<UUID> characteristicUUIDsList = new ArrayList<UUID>();
    List<UUID> descriptorUUIDsList = new ArrayList<UUID>();


    /**
     * A no-op base; onStartCommand subclasses it anonymously with the real action handling.
     */
    private static class cRecvr extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    private cRecvr localRecvr;


    /**
     * Runs on a Bluetooth binder thread; it calls back into the service methods and shares bleGatt
     * and bConnected with them.
     */
    private BluetoothGattCallback bleGattCallBack = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // 2 is BluetoothProfile.STATE_CONNECTED; the connected broadcast goes out before
            // discovery, so listeners hear of the link before notifications are enabled.
            if (newState == 2) //Check its a connected state
            {
                Log.d(TAG, "onConnectionStateChange: CONNECTED");
                bConnected=true;
                AlertConnected();
                DiscoverServices();
            }

            else if (newState == 0) {
                // Reached for 0, BluetoothProfile.STATE_DISCONNECTED; other states, such as
                // connecting, do nothing here.
                Log.d(TAG, "onConnectionStateChange: DISCONNECTED");
                AlertDisconnected();
                // Closing and nulling the GATT object lets ConnectXPressProx build a fresh one;
                // bConnected is only cleared when a GATT object still exists.
                if(bleGatt!=null) {
                    Log.d(TAG, "Closing and destroying BluetoothGatt object");
                    bConnected=false;
                    bleGatt.close();
                    bleGatt=null;
                    bleGattDescriptor=null;
                }

            }
            super.onConnectionStateChange(gatt,status,newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // getServices on bleGatt holds the discovery results only after this callback.
            ValidateServices();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // fireScanDataIntent gets the text even when it is empty; only non-empty text also
            // goes out as a local broadcast.
            String data = cConversion.byteArrayToAscii(characteristic.getValue());
            fireScanDataIntent(data,"BLE-RFID");

            if (!TextUtils.isEmpty(data))
            {
                Intent intent = new Intent("com.melbevio.keylink.action.blexpp_data");
                intent.putExtra("data", data);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

        }


    };



    /**
     * A public no-argument constructor lets the system instantiate the service.
     */
    public BLEXPressProxService() {
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        createMediaPlayers();
        // The saved device is re-read on each start command, so a changed selection is used by the
        // next connect.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        deviceName = prefs.getString("xppble_last_device_name", "");
        deviceAddress = prefs.getString("xppble_last_device_addr", "");
        boolean testConnect = false;

        // The intent is null when the system restarts a START_STICKY service, so no test connect
        // happens then.
        if(intent!=null) {testConnect = intent.getBooleanExtra(EXTRA_TEST_CONNECT, false);}

        // Setup runs once per service life; later start commands only force a reconnect when
        // test_connect is set.
        if(!Global.g_BLEXPPServiceRunning)
        {
            if(localRecvr == null)
            {
                localRecvr = new cRecvr() {

                    @Override
                    public void onReceive(Context context, Intent intent) {

                        // Only these two actions are handled; a state query is answered by
                        // re-sending the connected or disconnected broadcast.
                        if(intent.getAction()!=null) {
                            if(intent.getAction().equals("com.melbevio.xpressentry.action.connect_blexpp"))
                            {
                                Log.d(TAG, "onReceive: " + intent.getAction());
                                ConnectXPressProx();
                            }
                            else if(intent.getAction().equals("com.melbevio.xpressentry.action.blexpp_state"))
                            {
                                if(bConnected){AlertConnected();}
                                else{AlertDisconnected();}


                            }
                        }

                    }
                };
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melbevio.xpressentry.action.connect_blexpp");
            filter.addAction("com.melbevio.xpressentry.action.blexpp_state");
            // Registered with the Context, not the LocalBroadcastManager, so it hears broadcasts
            // sent with sendBroadcast.
            registerReceiver(localRecvr, filter);
            // Any exception while creating the player or getting Bluetooth is written to the crash
            // report and stops the service.
            try {

                mpScan = MediaPlayer.create(getApplicationContext(), R.raw.scan_new);


                if(bleManager==null) {bleManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);}
                if(bleAdapter==null) {bleAdapter = bleManager.getAdapter();}
            }

            catch (Exception e)
            {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                Log.e(TAG, "onStartCommand: ",e );
                stopSelf();
            }

            // Without the extra, the first connection waits for the connect_blexpp broadcast.
            if(testConnect){ConnectXPressProx();}

        }
        else if(testConnect)
        {
            // When already running, the current link is dropped first so the freshly loaded
            // address is used.
            DisconnectXPressProx();
            ConnectXPressProx();
        }

        // Set after both branches, so the next start command skips setup until onDestroy clears
        // it.
        Global.g_BLEXPPServiceRunning=true;
        Log.d(TAG, "onStartCommand: ServiceStarted");
        // START_STICKY asks the system to restart the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // The service cannot be bound; clients talk to it only through broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {

        // Undoes the registration made on the first start command.
        if(localRecvr!=null) {unregisterReceiver(localRecvr); localRecvr = null;}
        // Clearing the global flag makes the next start command run the full setup again.
        if(bleGatt!=null) {bleGatt.disconnect(); bleGatt.close(); bleGatt = null; bConnected = false;}
        Global.g_BLEXPPServiceRunning = false;
        Log.d(TAG, "onDestroy: Service Destroyed");
        super.onDestroy();
    }



    /**
     * Does nothing while connected and stops the service when there is no adapter or saved
     * address. The device object is reused only when its address still matches, any old GATT
     * object is closed, and autoConnect true lets the system finish the connection when the device
     * comes in range.
     */
    private void ConnectXPressProx()
    {
        Log.d(TAG, "ConnectXPressProx: Attempting to connect");
        if(!bConnected)
        {
            if ( bleAdapter== null || TextUtils.isEmpty(deviceAddress))
            {
                stopSelf();
            }
            else
            {
                if (BleXPPDevice == null || !BleXPPDevice.getAddress().equalsIgnoreCase(deviceAddress)) {BleXPPDevice = bleAdapter.getRemoteDevice(deviceAddress);}
                Log.d(TAG,"ConnectXPressProx: Address" + deviceAddress);
                if (bleGatt != null) {bleGatt.close();}
                bleGatt = BleXPPDevice.connectGatt(this,true,bleGattCallBack);
            }
        }

    }

    private void DisconnectXPressProx() {

        Log.d(TAG, "DisconnectXPressProx: Disconnect existing device");

        // When not connected this does nothing, so a pending connection is left open.
        if(bConnected) {

            if ( bleAdapter== null || bleGatt== null)
            {
                stopSelf();
            }

            else{
                Log.d(TAG, "DisconnectXPressProx: Disconnect");
                bleGatt.disconnect();
                bleGatt.close();
                bleGatt = null;
                BleXPPDevice = null;
                bleGattDescriptor = null;
                bConnected = false;
            }
        }
    }

    /**
     * With no adapter or GATT object, sends the blexpp_error local broadcast and stops the
     * service; otherwise discovery results arrive in onServicesDiscovered.
     */
    private void DiscoverServices()
    {

        if (bleAdapter == null || bleGatt == null)
        {
            Intent intent = new Intent("com.melbevio.keylink.action.blexpp_error");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
            return;
        }

        Log.d(TAG, "Discovering GATT services");
        bleGatt.discoverServices();
    }

    /**
     * Notifications are enabled only when all three services are present; for example, a device
     * with only the two generic services is left connected but sends no data.
     */
    private void ValidateServices()
    {
        boolean bGenericAccess = false;
        boolean bGenericAttr = false;
        boolean bCustomCharacteristic = false;

        for(BluetoothGattService gattService : bleGatt.getServices())
        {
            Log.d(TAG, "UUID=" + gattService.getUuid().toString().toUpperCase() + " INSTANCE=" + gattService.getInstanceId());
            for(BluetoothGattCharacteristic characteristic : gattService.getCharacteristics())
            {
                characteristicUUIDsList.add(characteristic.getUuid());

                for(BluetoothGattDescriptor descriptor : characteristic.getDescriptors())
                {
                    descriptorUUIDsList.add(descriptor.getUuid());

                }
            }

            if(gattService.getUuid().toString().equalsIgnoreCase(GENERIC_ACCESS)){bGenericAccess = true;}
            else if(gattService.getUuid().toString().equalsIgnoreCase(GENERIC_ATTRIBUTE)){bGenericAttr = true;}
            else if (gattService.getUuid().toString().equalsIgnoreCase(XPP_CUSTOM_SERVICE)){bCustomCharacteristic = true;}

        }

        if(bGenericAccess && bGenericAttr && bCustomCharacteristic){setNotificationListener();}
    }

    /**
     * Enabling takes two steps: setCharacteristicNotification turns on local delivery, and writing
     * ENABLE_NOTIFICATION_VALUE to the descriptor tells the device to send;
     * onCharacteristicChanged fires only after both.
     */
    private void setNotificationListener() {

        BluetoothGattService gattService = bleGatt.getService(UUID.fromString(XPP_CUSTOM_SERVICE));
        if (gattService == null) {Log.d(TAG, "setNotificationListener: setIndicationsState: gattService null"); return;}

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(UUID.fromString(XPP_CUSTOM_CHARACTERISTIC_1));
        if (gattChar == null) {Log.d(TAG, "setNotificationListener: setIndicationsState: gattChar null"); return;}

        bleGatt.setCharacteristicNotification(gattChar, true);
        bleGattDescriptor = gattChar.getDescriptor(UUID.fromString(XPP_CUSTOM_CHARACTERISTIC_DESCRIPTOR));

        bleGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        // A false return means the write could not be started, which triggers the error broadcast
        // and stops the service; the device's reply arrives later in onDescriptorWrite, which does
        // nothing with it.
        bDescriptorConnected = bleGatt.writeDescriptor(bleGattDescriptor);
        if(!bDescriptorConnected)
        {
            Intent intent = new Intent("com.melbevio.keylink.action.blexpp_error");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopSelf();
        }

    }

    /**
     * Goes out with sendBroadcast, so it reaches other receivers, including the state replies made
     * in this service; the disconnected broadcast carries no extras.
     */
    private void AlertConnected()
    {
        Intent nint = new Intent("com.melbevio.keylink.action.xppble_connected");
        nint.putExtra(EXTRA_NAME, deviceName);
        nint.putExtra("address", deviceAddress);
        sendBroadcast(nint);

    }

    private void AlertDisconnected()
    {
        Intent nint = new Intent("com.melbevio.keylink.action.xppble_disconnected");
        sendBroadcast(nint);
    }
}
