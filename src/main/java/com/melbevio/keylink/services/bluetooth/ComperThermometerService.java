/*
 * Runs as a started Android service that connects over Bluetooth LE to one thermometer, whose name
 * and address come from default shared preferences, and relays its readings as broadcasts limited
 * to this app. A connection starts from onStartCommand or from a registered receiver action, then
 * moves through the GATT callback: connecting triggers service discovery, discovery triggers a
 * check for three required services, and that check turns on notifications for one characteristic.
 * Each notification is decoded into a temperature string, converted to Fahrenheit when that unit
 * is set, and broadcast with its unit. The shared flag Global.g_comperServiceRunning decides
 * whether a start does full setup or only reconnects.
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
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.keylink.services.BaseKeyLinkService;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.helpers.cConversion;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ComperThermometerService extends BaseKeyLinkService
{
    private static final String TAG = "ComperThermometerService";

    private static Handler HandleAutoClose = new Handler();

    BluetoothManager bleManager;
    BluetoothAdapter bleAdapter;
    /**
     * The single GATT client in use. It is closed and replaced on each connect and set to null on
     * disconnect, so every user checks it for null first.
     */
    BluetoothGatt bleGatt;
    SharedPreferences prefs;

    /**
     * Preference key for the display unit. Any value other than the Fahrenheit sign leaves
     * readings in the decoded scale.
     */
    private static final String COMPERUNITS = "comper_temp_units"; //prefs

    private String deviceName = "";
    private String deviceAddress = "";
    /**
     * Set by the GATT connection callback and cleared on disconnect. ConnectComper does nothing
     * while it is true, and the state-query action reports it.
     */
    private boolean bConnected = false;
    private boolean bDescriptorConnected = false;

    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TEST_CONNECT = "test_connect";

    /**
     * Standard Generic Access and Generic Attribute service UUIDs. ValidateServices requires both
     * of them plus the custom service.
     */
    public static String GENERIC_ACCESS = "00001800-0000-1000-8000-00805f9b34fb";
    public static String GENERIC_ATTRIBUTE = "00001801-0000-1000-8000-00805f9b34fb";
    public static String COMPER_CUSTOM_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String COMPER_CUSTOM_CHARACTERISTIC  = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Standard Client Characteristic Configuration descriptor. Writing the enable value to it
     * makes the peripheral send notifications.
     */
    public static String COMPER_CUSTOM_CHARACTERISTIC_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    BluetoothDevice ComperDevice;
    BluetoothGattDescriptor bleGattDescriptor;

    public static final int GATT_CONNECTED = 1;
    public static final int GATT_DISCONNECT = 2;
    public static final int GATT_SERVICES_DISCOVERED = 3;
    public static final int GATT_CHARACTERISTIC_READ = 4;
    public static final int GATT_CHARACTERISTIC_WRITTEN = 5;
    public static final int GATT_REMOTE_RSSI = 6;
    public static final int MESSAGE = 7;
    public static final int NOTIFICATION_OR_INDICATION_RECEIVED = 8;

    private cRecvr localRecvr;

    private Runnable AutoCloseGatt = new Runnable()
    {
        @Override
        public void run()
        {
            if(bleGatt != null)
            {
                bleGatt.close();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Preferences are read again on every start, so a newly saved device takes effect on the
        // next start command.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        deviceName = prefs.getString("comper_last_device_name", "");
        deviceAddress = prefs.getString("comper_last_device_addr", "");

        boolean TestConnex = false;
        // A START_STICKY restart can deliver a null intent, which is treated as no test connect.
        if(intent != null)
        {
            TestConnex = intent.getBooleanExtra(ComperThermometerService.EXTRA_TEST_CONNECT, false);
        }


        // On the first start only, register the receiver and fetch the adapter. Later starts skip
        // this, so the receiver is never registered twice.
        if(!Global.g_comperServiceRunning)
        {
            if(localRecvr == null)
            {
                // This anonymous subclass holds the real handling; the onReceive of cRecvr itself
                // is empty.
                localRecvr = new cRecvr()
                {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if(intent.getAction() != null)
                        {
                            if(intent.getAction().equals("com.melbevio.xpressentry.action.connect_ble_health_devices"))
                            {
                                Log.d(TAG, "onReceive: " + intent.getAction());
                                ConnectComper();
                            }
                            else if(intent.getAction().equals("com.melbevio.xpressentry.action.ble_health_state"))
                            {
                                // A state query is answered with the connected or disconnected
                                // broadcast, chosen from the current flag.
                                if(bConnected)
                                {
                                    AlertConnected();
                                }
                                else
                                {
                                    AlertDisconnected();
                                }
                            }
                        }
                    }
                };
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melbevio.xpressentry.action.connect_ble_health_devices");
            filter.addAction("com.melbevio.xpressentry.action.ble_health_state");
            this.registerReceiver(localRecvr, filter);

            try
            {

                if(bleManager == null)
                {
                    bleManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                }

                if(bleAdapter == null)
                {
                    bleAdapter = bleManager.getAdapter();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                Log.e(TAG, "onStartCommand: ", ex);
                // The service asks to be stopped, but the method still continues and returns
                // START_STICKY.
                stopService(new Intent(this, ComperThermometerService.class));
            }


            if(TestConnex)
            {
                ConnectComper();
            }
        }
        else
        {
            // When the service is already running, a test connect first drops any live link.
            // ConnectComper ignores calls while connected, so this lets it open a fresh one.
            if(TestConnex)
            {
                DisconnectComper();
                ConnectComper();
            }
        }


        // The flag is set after both branches, so every later start takes the reconnect-only
        // branch until onDestroy clears it.
        Global.g_comperServiceRunning = true;

        Log.d(TAG, "onStartCommand: ServiceStarted");
        return START_STICKY;
    }

    private void ConnectComper()
    {
        /*
         You must always connect Android to the device using connectGatt().
         The first thing the app does is to identify the services and characteristics associated
         with the connected peripheral. Connection callbacks trigger the discovery of services.
         */
        Log.d(TAG, "ConnectComper: Attempting to connect");
        if(!bConnected)
        {
            // Without an adapter or a saved address nothing can connect, so the service stops
            // itself.
            if(bleAdapter == null || deviceAddress == null || deviceAddress.isEmpty())
            {
                stopService(new Intent(this, ComperThermometerService.class));
            }
            else
            {
                // The device object is fetched again only when it is missing or its address
                // differs from the saved one, compared without regard to case.
                if(ComperDevice == null || !ComperDevice.getAddress().equalsIgnoreCase(deviceAddress))
                {
                    // The device object is cached and rebuilt when the saved address changes.
                    ComperDevice = bleAdapter.getRemoteDevice(deviceAddress);
                }

                Log.d(TAG, "ConnectComper: Address" + deviceAddress);
                if(bleGatt != null)
                {
                    // Any earlier client is closed before a new one is made, so only one GATT
                    // object is held.
                    bleGatt.close();
                }
                // With autoConnect set to true, Android connects when the device becomes available
                // instead of failing quickly. Results arrive in bleGattCallBack.
                bleGatt = ComperDevice.connectGatt(this, true, bleGattCallBack);
            }
        }
    }

    private void DisconnectComper()
    {
        Log.d(TAG, "DisconnectComper: Disconnect existing device");
        // This only acts on a live connection. Otherwise it does nothing and leaves the cached
        // objects in place.
        if(bConnected)
        {
            if(bleAdapter == null || bleGatt == null)
            {
                stopService(new Intent(this, ComperThermometerService.class));
            }
            else
            {
                Log.d(TAG, "DisconnectComper: Disconnect");
                bleGatt.disconnect();
                bleGatt.close();
                bleGatt = null;
                // Clearing the device makes the next ConnectComper fetch it again from the
                // adapter.
                ComperDevice = null;
                bleGattDescriptor = null;
                bConnected = false;
            }
        }
    }

    private BluetoothGattCallback bleGattCallBack = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // On connect, the code sets the flag, announces the connection, then starts discovery,
            // which continues in onServicesDiscovered.
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.d(TAG, "onConnectionStateChange: CONNECTED");
                bConnected = true;
                AlertConnected();
                DiscoverServices();
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.d(TAG, "onConnectionStateChange: DISCONNECTED");
                AlertDisconnected();

                //Kill BLE
                if(bleGatt!= null)
                {
                    Log.d(TAG, "Closing and destroying BluetoothGatt object");
                    bConnected = false;
                    bleGatt.close();
                    bleGatt = null;
                    bleGattDescriptor = null;
                }
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            // Validation runs whatever the discovery status is.
            ValidateServices();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            //Data Filter
            String vals = cConversion.byteArrayToHexString(characteristic.getValue());
            // Takes the four hex characters at offsets 16 to 19 of the hex string. The string must
            // be at least 20 characters long or substring throws.
            String czVal = cConversion.hex2dec(vals.substring(16, 20));
            // The first two decimal digits form the whole part. For example, "3675" becomes
            // "36.75" and "985" becomes "98.5".
            String cTemp = czVal.substring(0, 2) + "." + czVal.substring(2);
            // When the preference is unset, the unit defaults to the Fahrenheit sign.
            String unit = prefs.getString(COMPERUNITS, "℉");

            // Conditional Unit translate
            if(unit.equals("℉"))
            {
                double var = cConversion.Celsius2Fahrenheit(Double.parseDouble(cTemp));
                // The pattern "#.##" keeps at most two decimals and drops trailing zeros, so 98.60
                // prints as "98.6".
                cTemp = new DecimalFormat("#.##").format(var);
            }

            // Send temperature back as a broadcast
            Intent temperatureIntent = new Intent("com.melbevio.keylink.action.health_device_data");
            temperatureIntent.putExtra("temperature", cTemp);
            temperatureIntent.putExtra("units", unit);

            // Readings and connect/disconnect alerts are system broadcasts kept to this app, while
            // errors go through LocalBroadcastManager, so listeners must register with both.
            temperatureIntent.setPackage(getPackageName());
            sendBroadcast(temperatureIntent);

            //DEBUG INFO
            Log.d(TAG, "onCharacteristicChanged: Received temp data: " + cTemp + unit);
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    private void DiscoverServices()
    {
        // Without an adapter or client, discovery cannot start, so an error goes out on the local
        // broadcast channel and the service stops itself.
        if(bleAdapter == null || bleGatt == null)
        {
            Intent intent = new Intent("com.melbevio.keylink.action.comper_error");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            this.stopService(new Intent(this, ComperThermometerService.class));
            return;
        }
        Log.d(TAG, "Discovering GATT services");
        // The result arrives asynchronously in onServicesDiscovered.
        bleGatt.discoverServices();
    }

    /*
            You can identify the services, characteristics, and descriptors that are available on a
            BLE device by iterating through the lists returned in onServicesDiscovered.
            In this method, you will need to validate the fields in each list based on GATT definitions
             */
    List<UUID> characteristicUUIDsList = new ArrayList<>();
    /**
     * Both lists are fields filled on each discovery pass and are not cleared here, so entries
     * from earlier connections remain.
     */
    List<UUID> descriptorUUIDsList = new ArrayList<>();
    private void ValidateServices()
    {
        boolean bGENERIC_ACESS = false;
        boolean bGENERIC_ATTRIBUTE = false;
        boolean bCOMPER_SERVICE = false;
        // getServices returns what the most recent discovery found.
        List<BluetoothGattService> gattServices = bleGatt.getServices();

        for (BluetoothGattService gattService : gattServices)
        {
            Log.d(TAG, "UUID=" + gattService.getUuid().toString().toUpperCase() +
                    " INSTANCE=" + gattService.getInstanceId());
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattChar : gattCharacteristics)
            {
                characteristicUUIDsList.add(gattChar.getUuid());
                List<BluetoothGattDescriptor> gattDescriptors = gattChar.getDescriptors();
                for(BluetoothGattDescriptor desc: gattDescriptors)
                {
                    descriptorUUIDsList.add(desc.getUuid());
                }
            }

            //Validate Service
            if(gattService.getUuid().toString().equalsIgnoreCase(GENERIC_ACCESS))
            {
                bGENERIC_ACESS = true;
            }
            else if(gattService.getUuid().toString().equalsIgnoreCase(GENERIC_ATTRIBUTE))
            {
                bGENERIC_ATTRIBUTE = true;
            }
            else if(gattService.getUuid().toString().equalsIgnoreCase(COMPER_CUSTOM_SERVICE))
            {
                bCOMPER_SERVICE = true;
            }
        }

        // Notifications are turned on only when all three services are present. Otherwise the
        // method returns with no broadcast, leaving the link connected but silent.
        if(bGENERIC_ACESS && bGENERIC_ATTRIBUTE && bCOMPER_SERVICE)
        {
            setNotificationListener();
        }
    }

    /*
     * To get the Comper thermometer data to the application,
     * you must set up a notification or indication on the following
     * characteristic and configure the necessary descriptor
     */
    private void setNotificationListener()
    {
        boolean SUCCESS = false;

        // getService returns null when the device lacks the service. In that case setup ends with
        // only a log line.
        BluetoothGattService gattService = bleGatt.getService( UUID.fromString(COMPER_CUSTOM_SERVICE));

        if(gattService == null)
        {
            Log.d(TAG, "setNotificationListener: setIndicationsState: gattService null");
            return;
        }

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(UUID.fromString(COMPER_CUSTOM_CHARACTERISTIC));
        if(gattChar == null)
        {
            Log.d(TAG, "setNotificationListener: setIndicationsState: gattChar null");
            return;
        }

        //allow incoming reads
        bleGatt.setCharacteristicNotification(gattChar, true);
        //Tell the device to forward the data
        bleGattDescriptor = gattChar.getDescriptor(UUID.fromString(COMPER_CUSTOM_CHARACTERISTIC_DESCRIPTOR));
        // ENABLE_NOTIFICATION_VALUE asks for notifications rather than indications. These are
        // delivered to onCharacteristicChanged.
        bleGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // writeDescriptor returns false when the write cannot be started, for example while
        // another GATT operation is pending. Completion of a started write is reported to
        // onDescriptorWrite.
        SUCCESS = bleGatt.writeDescriptor(bleGattDescriptor);

        //Attempt to write the descriptor and approve the connection
        bDescriptorConnected = SUCCESS;
        if(!SUCCESS)
        {
            // A failed descriptor write sends the same local error broadcast as a failed discovery
            // and stops the service.
            Intent intent = new Intent("com.melbevio.keylink.action.comper_error");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            this.stopService(new Intent(this, ComperThermometerService.class));
        }
    }

    private void AlertConnected()
    {
        // Name and address come from the values loaded from preferences in onStartCommand, not
        // from the connected device.
        Intent intent = new Intent("com.melbevio.keylink.action.comper_connected");
        intent.putExtra("name", deviceName);
        intent.putExtra("address", deviceAddress);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void AlertDisconnected()
    {
        sendBroadcast(new Intent("com.melbevio.keylink.action.comper_disconnected").setPackage(getPackageName()));
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered only if it was registered, and it is nulled so a later
        // start creates it again.
        if(localRecvr != null)
        {
            this.unregisterReceiver(localRecvr);
            localRecvr = null;
        }
        // Closes any live client so the connection does not outlast the service.
        if(bleGatt != null)
        {
            bleGatt.disconnect();
            bleGatt.close();
            bleGatt = null;
        }
        // Clearing the flag makes the next onStartCommand do full setup again.
        Global.g_comperServiceRunning = false;
        Log.d(TAG, "onDestroy: Service Destroyed");
        super.onDestroy();
    }

    /**
     * Base receiver type with an empty onReceive. The handling lives in the anonymous subclass
     * built in onStartCommand.
     */
    private static class cRecvr extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

}
