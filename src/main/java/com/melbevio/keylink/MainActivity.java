/*
 * Hosts a screen with a bottom navigation bar that swaps fragments inside one container, and shows
 * reader and scan events in the views those fragments hold. onCreate builds the navigation bar,
 * adds the first fragment only on a fresh start, loads the stored iClassSE sequence settings into
 * Global, and opens the RFID and barcode devices. onResume selects the device tab, starts two
 * services and registers two receivers. onPause unregisters both receivers and sets them to null,
 * so each resume creates and registers new ones. The static list, adapter and current fragment tag
 * are shared by every instance of the activity.
 */
package com.melbevio.keylink;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.melbevio.keylink.externaldevices.ExternalDevicesFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    /**
     * Extra key that the scan-data receiver reads to get the text it shows in the tag and status
     * views.
     */
    public static final String OUTPUT_STRING = "output";
    /**
     * Shared adapter that the tag broadcasts clear, fill and refresh; it is used without a null
     * check, so it must be set before a no-tags or UHF-tag broadcast arrives.
     */
    static ArrayAdapter<String> arrayAdapter;
    static ListView scanList;
    /**
     * Tag strings gathered across UHF tag broadcasts; the receiver adds a string only if it is not
     * already present, so entries stay unique.
     */
    static List<String> epcList = new ArrayList<>();
    BottomNavigationView navigation;
    /**
     * Tag of the fragment now shown, which changeFragment hides before showing the next one. It is
     * static, so it keeps its value when the activity is recreated; onCreate resets it only on a
     * fresh start, when it adds MainFragment.
     */
    private static String mCurrentFragmentTag = "";
    private SharedPreferences prefs;
    /**
     * Preference keys read once in onCreate and copied into Global; the defaults are false and an
     * empty file name.
     */
    private static final String KEY_USE_ICLASSSE_SEQUENCE = "iclassse_use_sequence";
    private static final String KEY_ICLASSSE_SEQUENCE_FILE = "iclassse_sequence_file";
    private String TAG = "KeyReceiver";
    /**
     * Request code passed with the fine-location permission request.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 2;
    


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the navigation view would not be found.
        setContentView(R.layout.activity_main);
        //create the footer
        navigation = findViewById(R.id.navigation);
        // Labels are forced visible before the listener is attached, so the listener is in place
        // before any item is selected.
        disableShiftMode(navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Only on a fresh start: after recreation the fragment manager restores the fragments it
        // already held, so adding MainFragment again would stack a second copy in the container.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().add(R.id.fragmentContainer, new MainFragment(), "MainFragment").commit();
            mCurrentFragmentTag = "MainFragment";
        }
        Util.initSoundPool(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Global.g_bUseIClassSequence = prefs.getBoolean(KEY_USE_ICLASSSE_SEQUENCE, false);
        Global.g_sIClassSESequenceFile = prefs.getString(KEY_ICLASSSE_SEQUENCE_FILE,"");
        // The stored sequence file is applied only when a name was saved; with the default empty
        // name, cIClassSE is not touched.
        if(!Global.g_sIClassSESequenceFile.isEmpty())
        {
            cIClassSE.SetIClassSequence(Global.g_sIClassSESequenceFile);
        }

        // openBarcode reads prefs without a null check, so both calls must come after prefs is
        // assigned above.
        openRFID();
        openBarcode();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    //  request location permission, or explain why it is needed
    private void CheckEnableBluetooth()
    {
        // Runtime permission requests exist only from API 23; on older versions this method does
        // nothing, because permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // shouldShowRequestPermissionRationale returns false on the first request and after
            // the user chose not to be asked again, so both of those cases go straight to the
            // request. The dialog shows only after an earlier plain denial.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Functionality limited");
                builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons.  Please go to Settings -> Applications -> Permissions and grant location access to this app.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {

                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                    }

                });
                builder.show();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // When Global says the app came back from another activity, the current tab is kept.
        // Otherwise the device tab is selected, which fires the navigation listener and so calls
        // changeFragment(1). The flag is cleared straight after, so it affects only this one
        // resume.
        if(!Global.g_bReturnFromActivity)
        {
            navigation.setSelectedItemId(R.id.navigation_device);
        }
        Global.g_bReturnFromActivity = false;
        // Start the ShutDownReceiver service
        Intent intent = new Intent(this, ShutDownReceiverService.class);
        // From API 26 a service that may run in the background has to be started with
        // startForegroundService, and the service must then promote itself with startForeground.
        // Older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(intent);
        }
        else
        {
            startService(intent);
        }
        // Start the ScreenStateReceiver service
        intent = new Intent(this, ScreenStateReceiverService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(intent);
        }
        else
        {
            startService(intent);
        }
        
        // Set to null in onPause, so after the first resume this builds a new receiver on every
        // resume.
        if(localBroadcastReceiver == null)
        {
            localBroadcastReceiver = new cLocalBroadcastReceiver();
        }
        // These actions go through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach the receiver. The button and tag actions are matched by exact name;
        // the reader actions are routed by the substrings success, failure and close.
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.melbevio.keylink.action.iclassse_success");
        localFilter.addAction("com.melbevio.keylink.action.iclassse_failure");
        localFilter.addAction("com.melbevio.keylink.action.iclassse_close");
        localFilter.addAction("com.melbevio.keylink.action.xpressprox_success");
        localFilter.addAction("com.melbevio.keylink.action.xpressprox_failure");
        localFilter.addAction("com.melbevio.keylink.action.xpressprox_close");
        localFilter.addAction("com.melbevio.keylink.action.uhfr2000_success");
        localFilter.addAction("com.melbevio.keylink.action.uhfr2000_failure");
        localFilter.addAction("com.melbevio.keylink.action.uhfr2000_close");
        localFilter.addAction("com.melbevio.keylink.action.set_button_open");
        localFilter.addAction("com.melbevio.keylink.action.set_button_stop");
        localFilter.addAction("com.melbevio.keylink.action.no_tags_found");
        localFilter.addAction("com.melbevio.keylink.action.uhf_tag_found");
        localFilter.addAction("com.melbevio.keylink.action.barcode_input");
        localFilter.addAction("com.melbevio.keylink.action.custom_success");
        localFilter.addAction("com.melbevio.keylink.action.custom_failure");
        localFilter.addAction("com.melbevio.keylink.action.cpciclassse_success");
        localFilter.addAction("com.melbevio.keylink.action.cpciclassse_close");
        localFilter.addAction("com.melbevio.keylink.action.cpciclassse_failure");
        localFilter.addAction("com.melbevio.keylink.action.omnikey_success");
        localFilter.addAction("com.melbevio.keylink.action.omnikey_close");
        localFilter.addAction("com.melbevio.keylink.action.omnikey_failure");
        localFilter.addAction("com.melbevio.keylink.action.pritanex_success");
        localFilter.addAction("com.melbevio.keylink.action.pritanex_close");
        localFilter.addAction("com.melbevio.keylink.action.pritanex_failure");
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, localFilter);
        
        if (broadcastReceiver == null)
        {
            broadcastReceiver = new cBroadcastReceiver();
        }
        // These two actions are registered with the system rather than the local manager, so the
        // broadcasts may come from outside this process.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevio.keylink.action.keylink_scan_data");
        filter.addAction("com.melbevio.keylink.action.health_device_data");
        registerReceiver(broadcastReceiver, filter);
    }

    //****************************************************************************************** connection
    private cLocalBroadcastReceiver localBroadcastReceiver;
    /**
     * Both receivers are created in onResume and released in onPause. The null checks in onPause
     * avoid unregistering a receiver that was never registered.
     */
    private cBroadcastReceiver broadcastReceiver;

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregistering in onPause pairs with registering in onResume, so no receiver stays
        // attached while the activity is not in the foreground.
        if (localBroadcastReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
            localBroadcastReceiver = null;
        }
        if (broadcastReceiver != null)
        {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Forces every item of the bottom bar to show its label at all times. It assumes the bar's
     * first child is the library's internal menu view, which is why the restricted-API lint
     * warning is suppressed. setChecked re-applies each item's current checked state so the item
     * is drawn again in the new label mode.
     */
    @SuppressLint("RestrictedApi")
    private void disableShiftMode(BottomNavigationView view)
    {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);

        for (int i = 0; i < menuView.getChildCount(); i++)
        {
            BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
            item.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            item.setChecked(item.getItemData().isChecked());
        }
    }

    /**
     * Maps menu ids to the fragment positions 0, 1, 2, 4 and 5; position 3 has no menu item.
     * Returning true marks the tapped item as selected. An unknown id returns false and leaves the
     * selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener()
    {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.navigation_main:
                    changeFragment(0);
                    return true;
                case R.id.navigation_device:
                    changeFragment(1);
                    return true;
                case R.id.navigation_settings:
                    changeFragment(2);
                    return true;
                case R.id.navigation_barcode:
                    changeFragment(4);
                    return true;
                case R.id.navigation_external_device:
                    changeFragment(5);
                    return true;
            }
            return false;
        }

    };

    /**
     * Switches the visible fragment by hiding the one under mCurrentFragmentTag. It then shows the
     * target if a fragment with that tag was already added, or adds a new instance under the tag
     * on first use. Fragments are kept rather than replaced, so their views and state survive tab
     * changes. For example, going from the device tab to settings for the first time hides
     * DeviceFragment and adds SettingsFragment; later visits only show it again. Any other
     * position commits nothing and leaves the tag unchanged.
     */
    private void changeFragment(int position)
    {
        FragmentTransaction fragmentTransaction = (FragmentTransaction) getFragmentManager().beginTransaction();
        Fragment fragment = getFragmentManager().findFragmentByTag(mCurrentFragmentTag);
        if (position == 0)
        {
            if (getFragmentManager().findFragmentByTag("MainFragment") != null)
            {
                fragmentTransaction.hide(fragment).show(getFragmentManager().findFragmentByTag("MainFragment")).commit();
            }
            else
            {
                fragmentTransaction.hide(fragment).add(R.id.fragmentContainer, new MainFragment(), "MainFragment").commit();
            }
            mCurrentFragmentTag = "MainFragment";
        }
        else if (position == 1)
        {
            if (getFragmentManager().findFragmentByTag("DeviceFragment") != null)
            {
                fragmentTransaction.hide(fragment).show(getFragmentManager().findFragmentByTag("DeviceFragment")).commit();
            }
            else
            {
                fragmentTransaction.hide(fragment).add(R.id.fragmentContainer, new DeviceFragment(), "DeviceFragment").commit();
            }
            mCurrentFragmentTag = "DeviceFragment";
        }
        else if (position == 2)
        {
            if (getFragmentManager().findFragmentByTag("SettingsFragment") != null)
            {
                fragmentTransaction.hide(fragment).show(getFragmentManager().findFragmentByTag("SettingsFragment")).commit();
            }
            else
            {
                fragmentTransaction.hide(fragment).add(R.id.fragmentContainer, new SettingsFragment(), "SettingsFragment").commit();
            }
            mCurrentFragmentTag = "SettingsFragment";
        } else if (position == 4)
        {
            if (getFragmentManager().findFragmentByTag("BarcodeFragment") != null)
            {
                fragmentTransaction.hide(fragment).show(getFragmentManager().findFragmentByTag("BarcodeFragment")).commit();
            }
            else
            {
                fragmentTransaction.hide(fragment).add(R.id.fragmentContainer, new BarcodeFragment(), "BarcodeFragment").commit();
            }
            mCurrentFragmentTag = "BarcodeFragment";
        } else if (position == 5)
        {
            if (getFragmentManager().findFragmentByTag("ExternalDevicesFragment") != null)
            {
                fragmentTransaction.hide(fragment).show(getFragmentManager().findFragmentByTag("ExternalDevicesFragment")).commit();
            }
            else
            {
                fragmentTransaction.hide(fragment).add(R.id.fragmentContainer, new ExternalDevicesFragment(), "ExternalDevicesFragment").commit();
            }
            mCurrentFragmentTag = "ExternalDevicesFragment";
        }
    }

    /**
     * prefs is fetched on demand because this public method could run before onCreate assigns it.
     * openBarcode and openExternalDevices have no such check and depend on onCreate having set
     * prefs.
     */
    public void openRFID()
    {
        if (prefs == null)
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        DeviceHelper.openRFID(prefs, getApplicationContext());
    }

    public void openBarcode()
    {
        // The barcode device is opened only when the barcodeInit preference is true; with the
        // default of false, nothing is opened.
        if(prefs.getBoolean("barcodeInit",false)){
            DeviceHelper.openBarcode(prefs, getApplicationContext());
        }
    }

    public void openExternalDevices()
    {
        DeviceHelper.openExternalDevices(prefs, getApplicationContext());
    }

    /**
     * Compares the fully qualified class name against every service that the activity manager
     * reports as running. From API 26 that list holds only the caller's own services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Inner class, so findViewById looks up views in the activity's current view hierarchy,
     * including views of added fragments. setText is called without null checks, so tv_main_box,
     * and for scan data also tv_last_tag, must exist when the broadcast arrives.
     */
    class cBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("com.melbevio.keylink.action.keylink_scan_data"))
                {
                    String output = intent.getStringExtra(MainActivity.OUTPUT_STRING);
                    TextView barcodeOutput = (TextView) findViewById(R.id.tv_last_tag);
                    TextView statusTv = (TextView) findViewById(R.id.tv_main_box);
                    statusTv.setText(output);
                    barcodeOutput.setText(output);
                }
                else if (action.equals("com.melbevio.keylink.action.health_device_data"))
                {
                    String temperature = intent.getStringExtra("temperature");
                    String units = intent.getStringExtra("units");
                    TextView statusTv = (TextView) findViewById(R.id.tv_main_box);
                    // String concatenation, so a temperature of "36.6" with units "C" shows
                    // "36.6C"; a missing extra appears as the text "null".
                    statusTv.setText(temperature + units);
                }
            }
        }
    }

    /**
     * Branches are checked in order: the two exact button actions first, then the substrings
     * success, failure and close, then the exact tag and barcode actions. None of the substrings
     * occurs in the shared action prefix, so only the suffix decides the branch.
     */
    class cLocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("com.melbevio.keylink.action.set_button_stop")) //Set close button
                {
                    Button btn = (Button) findViewById(R.id.btn_open_close_rfid);
                    btn.setText("Close");
                }
                else if (action.equals("com.melbevio.keylink.action.set_button_open")) //Set open button
                {
                    Button btn = (Button) findViewById(R.id.btn_open_close_rfid);
                    btn.setText("Open");
                }
                else if (action.contains("success"))   //All device success
                {
                    Button btn = (Button) findViewById(R.id.btn_config_reader);
                    TextView output = (TextView) findViewById(R.id.tv_output);
                    TextView statusTv = (TextView) findViewById(R.id.tv_main_box);
                    Spinner deviceSpinner = (Spinner) findViewById(R.id.device_spinner);
                    Spinner rfidSpinner = (Spinner) findViewById(R.id.rfid_spinner);
                    deviceSpinner.setEnabled(false);
                    rfidSpinner.setEnabled(false);
                    Button openCloseBtn = (Button) findViewById(R.id.btn_open_close_rfid);
                    openCloseBtn.setText("Close");
                    openCloseBtn.setEnabled(true);

                    // The "action." prefix keeps this apart from the Norvodor reader. For example,
                    // com.melbevio.keylink.action.cpciclassse_success contains iclassse but not
                    // action.iclassse, so it falls through to the cpciclassse branch.
                    if (action.contains("action.iclassse"))
                    {
                        output.setText("iClassSE Reader Connected");
                        statusTv.setText("iClassSE Reader Connected");
                    }
                    else if (action.contains("xpressprox"))
                    {
                        output.setText("XPressProx Reader Connected");
                        statusTv.setText("XPressProx Reader Connected");
                    }
                    else if (action.contains("uhfr2000_success"))
                    {
                        output.setText("UHF Reader Connected");
                        statusTv.setText("UHF Reader Connected");
                    }
                    else if (action.contains("custom"))
                    {
                        output.setText("Custom Reader Connected");
                        statusTv.setText("Custom Reader Connected");
                    }
                    else if (action.contains("cpciclassse"))
                    {
                        output.setText("Norvodor iClassSE Connected");
                        statusTv.setText("Norvodor iClassSE Connected");
                    }
                    else if (action.contains("omnikey"))
                    {
                        output.setText("OmniKey Reader Connected");
                        statusTv.setText("OmniKey Reader Connected");
                    }
                    else if (action.contains("pritanex"))
                    {
                        output.setText("Pritanex Connected");
                        statusTv.setText("Pritanex Connected");
                    }
                    btn.setEnabled(true);
                }
                else if (action.contains("failure")) //All device failure
                {
                    TextView output = (TextView) findViewById(R.id.tv_output);
                    TextView statusTv = (TextView) findViewById(R.id.tv_main_box);
                    Spinner deviceSpinner = (Spinner) findViewById(R.id.device_spinner);
                    Spinner rfidSpinner = (Spinner) findViewById(R.id.rfid_spinner);
                    deviceSpinner.setEnabled(true);
                    rfidSpinner.setEnabled(true);
                    Button openCloseBtn = (Button) findViewById(R.id.btn_open_close_rfid);
                    openCloseBtn.setText("Open");
                    openCloseBtn.setEnabled(true);

                    if (action.contains("action.iclassse"))
                    {
                        statusTv.setText("iClassSE Reader Open Failed");
                        output.setText("iClassSE Reader Open Failed");
                    }
                    else if (action.contains("xpressprox"))
                    {
                        statusTv.setText("XPressProx Reader Open Failed");
                        output.setText("XPressProx Reader Open Failed");
                    }
                    else if (action.contains("uhfr2000"))
                    {
                        statusTv.setText("UHF Reader Open Failed");
                        output.setText("UHF Open Failed");
                    }
                    else if (action.contains("custom"))
                    {
                        statusTv.setText("Custom Reader Open Failed");
                        output.setText("Custom Reader Failed");
                    }
                    else if (action.contains("cpciclassse"))
                    {
                        output.setText("Norvodor iClassSE Open Failed");
                        statusTv.setText("Norvodor iClassSE Open Failed");
                    }
                    else if (action.contains("omnikey"))
                    {
                        output.setText("OmniKey Reader Open Failed");
                        statusTv.setText("OmniKey Reader Open Failed");
                    }
                    else if (action.contains("pritanex"))
                    {
                        output.setText("Pritanex Open Failed");
                        statusTv.setText("Pritanex Open Failed");
                    }
                }
                else if (action.contains("close")) //Device close action
                {
                    TextView output = (TextView) findViewById(R.id.tv_output);
                    TextView statusTv = (TextView) findViewById(R.id.tv_main_box);
                    Spinner deviceSpinner = (Spinner) findViewById(R.id.device_spinner);
                    Spinner rfidSpinner = (Spinner) findViewById(R.id.rfid_spinner);
                    deviceSpinner.setEnabled(true);
                    rfidSpinner.setEnabled(true);
                    Button openCloseBtn = (Button) findViewById(R.id.btn_open_close_rfid);
                    openCloseBtn.setText("Open");
                    openCloseBtn.setEnabled(true);

                    if (action.contains("action.iclassse"))
                    {
                        output.setText("iClassSE Closed");
                        statusTv.setText("iClassSE Closed");
                    }
                    else if (action.contains("xpressprox"))
                    {
                        output.setText("XPressProx Closed");
                        statusTv.setText("XPressProx Closed");
                    }
                    else if (action.contains("uhfr2000"))
                    {
                        output.setText("UHF Closed");
                        statusTv.setText("UHF Closed");
                    }
                    else if (action.contains("cpciclassse"))
                    {
                        output.setText("Norvodor iClassSE Closed");
                        statusTv.setText("Norvodor iClassSE Closed");
                    }
                    else if (action.contains("omnikey"))
                    {
                        output.setText("OmniKey Closed");
                        statusTv.setText("OmniKey Closed");
                    }
                    else if (action.contains("pritanex"))
                    {
                        output.setText("Pritanex Closed");
                        statusTv.setText("Pritanex Closed");
                    }
                }
                else if (action.equals("com.melbevio.keylink.action.no_tags_found"))
                {
                    // Replaces the adapter's contents with one placeholder line instead of leaving
                    // an empty list.
                    arrayAdapter.clear();
                    arrayAdapter.add("No Tags Found");
                    arrayAdapter.notifyDataSetChanged();
                }
                else if (action.equals("com.melbevio.keylink.action.uhf_tag_found"))
                {
                    // With modeOn off, the adapter is emptied on every tag event; with modeOn on,
                    // earlier entries stay.
                    if (!prefs.getBoolean("modeOn", false))
                    {
                        arrayAdapter.clear();
                    }
                    String tagString = intent.getStringExtra("data");
                    if (tagString != null)
                    {

                        // The size is compared before and after the add, so the adapter is
                        // refreshed only when the tag is new. For example, with [A] stored,
                        // receiving A keeps size 1 and skips the refresh, while receiving B makes
                        // size 2 and triggers it.
                        int beforeSize = epcList.size();
                        if (!epcList.contains(tagString))
                        {
                            epcList.add(tagString);
                        }
                        if (epcList.size() > beforeSize)
                        {
                            arrayAdapter.notifyDataSetChanged();
                        }
                    }
                }
                else if (action.equals("com.melbevio.keylink.action.barcode_input"))
                {
                    // Unlike the other branches, a missing scanned_tag view is tolerated here, and
                    // the data is then dropped.
                    TextView textView = (TextView) findViewById(R.id.scanned_tag);
                    if (textView != null)
                        textView.setText(intent.getStringExtra("data"));
                }
            }
        }
    }

}
