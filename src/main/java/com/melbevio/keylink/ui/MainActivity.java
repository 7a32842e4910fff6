/*
 * Hosts the bottom-navigation screen: it swaps fragments in one container and shows reader state
 * in views that it finds by id. onCreate migrates preferences, adds the first fragment, loads the
 * sequence settings and opens the RFID reader and barcode scanner. onResume then selects the
 * device tab, starts two services and registers two receivers, which onPause removes again. A
 * navigation tap runs changeFragment, which hides the current fragment and shows or adds the
 * target, and then updateStatusBarForFragment, which toggles the output bar and lets the fragment
 * refresh. The static mCurrentFragmentTag ties these together, and the receivers turn action names
 * into texts, colours and enabled states.
 */
package com.melbevio.keylink.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.handheld.uhfr.UHFRManager;
import com.melbevio.keylink.R;
import com.melbevio.keylink.services.android.ScreenStateReceiverService;
import com.melbevio.keylink.services.android.ShutDownReceiverService;
import com.melbevio.keylink.ui.fragments.BarcodeFragment;
import com.melbevio.keylink.ui.fragments.DeviceFragment;
import com.melbevio.keylink.ui.fragments.ExternalDevicesFragment;
import com.melbevio.keylink.ui.fragments.MainFragment;
import com.melbevio.keylink.ui.fragments.SettingsFragment;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.Util;
import com.melbevio.keylink.utils.helpers.DeviceHelper;
import com.melbevio.keylink.utils.helpers.PrefsMigrationHelper;
import com.melbevio.keylink.utils.helpers.cIClassSE;

/***********************************************
 * This activity hosts the main, device, settings, barcode and external devices fragments.
 * It listens for reader broadcasts (connect, failure, close, scan data) and updates the views accordingly.
 ***********************************************/
public class MainActivity extends AppCompatActivity implements DeviceFragment.TvOutputProvider {
    /**
     * Extra key under which keylink_scan_data broadcasts carry their text; cBroadcastReceiver
     * reads the scan text with it.
     */
    public static final String OUTPUT_STRING = "output";
    /**
     * Request codes for runtime permission prompts. onRequestPermissionsResult acts only on
     * REQUEST_CODE_POST_NOTIFICATIONS, so results for the location codes reach only the
     * superclass.
     */
    private final static int PERMISSION_REQUEST_BACKGROUND_LOCATION = 2;
    private final static int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 101;
    /**
     * Static list adapter assigned outside this class. The no_tags_found branch of
     * cLocalBroadcastReceiver writes into it, so it must be assigned before that broadcast
     * arrives.
     */
    public static ArrayAdapter<String> arrayAdapter;
    /**
     * Tag of the fragment now shown in the container. changeFragment looks up the fragment to hide
     * by this tag, so it must name a fragment already added. Being static, it is shared across
     * activity instances; it is also saved in onSaveInstanceState and restored in onCreate.
     */
    private static String mCurrentFragmentTag = "";
    private static UHFRManager mUHFRManager;
    private String TAG = "MainActivity";
    private SharedPreferences prefs;
    private cBroadcastReceiver broadcastReceiver;
    private cLocalBroadcastReceiver localBroadcastReceiver;
    BottomNavigationView navigation;
    /**
     * Maps each menu item to a changeFragment id. Returning true marks the item as selected, and
     * returning false for any other id leaves the selection unchanged. The status bar update runs
     * after the switch, so the target fragment already exists when it is looked up by tag.
     * Settings does no update, so the output bar keeps the visibility the previous tab gave it.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_main:
                    changeFragment(0);
                    updateStatusBarForFragment("MainFragment");
                    return true;
                case R.id.navigation_device:
                    changeFragment(1);
                    updateStatusBarForFragment("DeviceFragment");
                    return true;
                case R.id.navigation_settings:
                    changeFragment(2);
                    // Settings fragment doesn't use status bar currently
                    return true;
                case R.id.navigation_barcode:
                    changeFragment(4);
                    updateStatusBarForFragment("BarcodeFragment");
                    return true;
                case R.id.navigation_external_device:
                    changeFragment(5);
                    updateStatusBarForFragment("ExternalDevicesFragment");
                    return true;
            }
            return false;
        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded and migrated before any key below is read, so every read sees
        // migrated keys.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PrefsMigrationHelper.migratePreferences(this, prefs);
        setContentView(R.layout.activity_main);
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        // disableShiftMode walks the item views of the navigation bar, so it needs the layout that
        // setContentView has just inflated.
        disableShiftMode(navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // On first creation MainFragment is added with commitNow, so it exists at once and
        // changeFragment can find it by mCurrentFragmentTag when onResume selects the device tab.
        // After recreation the fragment manager restores the fragments itself, and only the tag is
        // read back, defaulting to MainFragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fragmentContainer, new MainFragment(), "MainFragment").commitNow();
            mCurrentFragmentTag = "MainFragment";
        } else {
            mCurrentFragmentTag = savedInstanceState.getString("currentFragmentTag", "MainFragment");
        }
        // Initialize SoundPool
        Util.initSoundPool(getApplicationContext());
        // IClassSE sequence file settings
        Global.g_bUseIClassSequence = prefs.getBoolean("iclassse_use_sequence", false);
        // The flag and path are copied into Global fields. SetIClassSequence is called only when
        // the stored path is non-empty, so an empty path is never passed to it.
        Global.g_sIClassSESequenceFile = prefs.getString("iclassse_sequence_file", "");
        if (!Global.g_sIClassSESequenceFile.isEmpty()) {
            cIClassSE.SetIClassSequence(Global.g_sIClassSESequenceFile);
        }
        
        // Open the RFID reader unless its service is already running
        String currentServiceName = prefs.getString("KEY_CURRENT_SERVICE", "");
        // When the service named by KEY_CURRENT_SERVICE is already running, the open is skipped,
        // so the reader is not opened a second time on each creation, for example after a
        // rotation.
        if (!Util.isMyServiceRunning(currentServiceName, this)) {
            ForceOpenRFID();
        }
        // Open the barcode scanner if it is enabled
        openBarcode();
        // On API 33 and above this may show the notification permission prompt; the answer arrives
        // in onRequestPermissionsResult.
        checkEnableNotifications();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) {
            // The platform can deliver an empty grantResults array when the request is
            // interrupted; the length check counts that case as denied instead of reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Notifications allowed.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Notifications permission denied.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void checkEnableNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that,
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATIONS);
            }
        }
    }
    // Request Location access and Permission for Bluetooth
    @TargetApi(23)
    private void CheckEnableBluetooth() {
        // shouldShowRequestPermissionRationale is false before the first request and also after
        // the user chose not to be asked again, so both cases go to requestPermissions. When it is
        // true, a dialog explains the limitation instead, and no request is made.
        if (!this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_FINE_LOCATION);
        } else {
            // The dialog only informs: its OK button has no handler and the dismiss listener is
            // empty, so nothing follows it.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Functionality limited");
            builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons.  Please go to Settings -> Applications -> Permissions and grant location access to this app.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }

            });
            builder.show();
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    /*****************************************************************************************
     * onResume()
     * we register receivers here for reader specific broadcasts and get notified when any card is scanned
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Select the device fragment, unless we're returning from a child activity
        if (!Global.g_bReturnFromActivity) {
            // setSelectedItemId fires mOnNavigationItemSelectedListener, which runs
            // changeFragment(1) and updates the status bar for DeviceFragment.
            navigation.setSelectedItemId(R.id.navigation_device);
        }
        Global.g_bReturnFromActivity = false;
        // Start shutdown receiver service
        Intent intent = new Intent(this, ShutDownReceiverService.class);
        // On API 26 and above, startForegroundService is required, and the started service must
        // then call startForeground soon after; below that, plain startService is used. Both
        // services are started on every resume, and an already running service just receives
        // another start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // Start screen on/off receiver
        Intent scrn_intent = new Intent(this, ScreenStateReceiverService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(scrn_intent);
        } else {
            startService(scrn_intent);
        }
        // onPause sets the receivers to null, so each resume creates and registers fresh
        // instances.
        if(localBroadcastReceiver == null) {
            localBroadcastReceiver = new cLocalBroadcastReceiver();
        }
        IntentFilter filter;
        // Local filter covering each reader's success, failure and close actions, the two
        // button-label actions, no_tags_found and barcode_input. LocalBroadcastManager delivers
        // these only in-process, so only senders inside the app reach this receiver.
        filter = new IntentFilter();
        filter.addAction("com.melbevio.keylink.action.iclassse_success");
        filter.addAction("com.melbevio.keylink.action.iclassse_failure");
        filter.addAction("com.melbevio.keylink.action.iclassse_close");
        filter.addAction("com.melbevio.keylink.action.xpressprox_success");
        filter.addAction("com.melbevio.keylink.action.xpressprox_failure");
        filter.addAction("com.melbevio.keylink.action.xpressprox_close");
        filter.addAction("com.melbevio.keylink.action.uhfr2000_success");
        filter.addAction("com.melbevio.keylink.action.uhfr2000_failure");
        filter.addAction("com.melbevio.keylink.action.uhfr2000_close");
        filter.addAction("com.melbevio.keylink.action.zebrauhf_success");
        filter.addAction("com.melbevio.keylink.action.zebrauhf_failure");
        filter.addAction("com.melbevio.keylink.action.zebrauhf_close");
        filter.addAction("com.melbevio.keylink.action.set_button_open");
        filter.addAction("com.melbevio.keylink.action.set_button_stop");
        filter.addAction("com.melbevio.keylink.action.no_tags_found");
        filter.addAction("com.melbevio.keylink.action.barcode_input");
        filter.addAction("com.melbevio.keylink.action.custom_success");
        filter.addAction("com.melbevio.keylink.action.custom_failure");
        filter.addAction("com.melbevio.keylink.action.cpciclassse_success");
        filter.addAction("com.melbevio.keylink.action.cpciclassse_close");
        filter.addAction("com.melbevio.keylink.action.cpciclassse_failure");
        filter.addAction("com.melbevio.keylink.action.omnikey_success");
        filter.addAction("com.melbevio.keylink.action.omnikey_close");
        filter.addAction("com.melbevio.keylink.action.omnikey_failure");
        filter.addAction("com.melbevio.keylink.action.xpid_farpointe_success");
        filter.addAction("com.melbevio.keylink.action.xpid_farpointe_close");
        filter.addAction("com.melbevio.keylink.action.xpid_farpointe_failure");
        filter.addAction("com.melbevio.keylink.action.pritanex_success");
        filter.addAction("com.melbevio.keylink.action.pritanex_close");
        filter.addAction("com.melbevio.keylink.action.pritanex_failure");
        filter.addAction("com.melbevio.keylink.action.xpirxpp_success");
        filter.addAction("com.melbevio.keylink.action.xpirxpp_failure");
        filter.addAction("com.melbevio.keylink.action.xpirxpp_close");
        filter.addAction("com.melbevio.keylink.action.xpit_xpp_success");
        filter.addAction("com.melbevio.keylink.action.xpit_xpp_failure");
        filter.addAction("com.melbevio.keylink.action.xpit_xpp_close");
        filter.addAction("com.melbevio.keylink.action.xpik_m356simpleprotocol_success");
        filter.addAction("com.melbevio.keylink.action.xpik_m356simpleprotocol_failure");
        filter.addAction("com.melbevio.keylink.action.xpik_m356simpleprotocol_close");
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(localBroadcastReceiver, filter);

        if (broadcastReceiver == null) {
            broadcastReceiver = new cBroadcastReceiver();
        }
        IntentFilter filter2;
        // Scan data, health device readings and the Bluetooth enable request come as regular
        // broadcasts. RECEIVER_NOT_EXPORTED stops other apps from delivering them to this
        // receiver.
        filter2 = new IntentFilter();
        filter2.addAction("com.melbevio.keylink.action.keylink_scan_data");
        filter2.addAction("com.melbevio.keylink.action.health_device_data");
        filter2.addAction("com.melbevio.keylink.action.please_enable_bluetooth");
        ContextCompat.registerReceiver(this, broadcastReceiver, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d(TAG, "onResume: Receivers registered");
    }
    /*****************************************************************************************
     * onPause()
     * Unregister the broadcasts that are reader specific
     */
    protected void onPause() {
        // Both receivers are unregistered in step with onResume, so broadcast-driven UI updates
        // happen only while the activity is in the foreground. Nulling them, together with the
        // null checks, keeps unregister from running on a receiver that is not registered, which
        // would throw IllegalArgumentException.
        super.onPause();
        if(localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(localBroadcastReceiver);
            localBroadcastReceiver = null;
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore which fragment is showing; the static field alone is
        // lost when the process is restarted.
        outState.putString("currentFragmentTag", mCurrentFragmentTag);
    }

    /*****************************************************************************************
     * disableShiftMode(BottomNavigationView view)
     * always show the labels of the bottom nav view items
     */
    @SuppressLint("RestrictedApi")
    private void disableShiftMode(BottomNavigationView view) {
        // The first child of BottomNavigationView is its menu view, and each child of that is one
        // item view, so the loop reaches every item. setLabelVisibilityMode is restricted library
        // API, hence the suppressions; LABELED shows text on every item.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
            //noinspection RestrictedApi
            item.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            // Re-applies each item's own checked state after its label mode has changed.
            item.setChecked(item.getItemData().isChecked());
        }
    }

    /**
     * Runs after changeFragment has committed, so the tag's fragment can be found. The tv_output
     * bar is hidden only for MainFragment and shown for any other tag. Then the matching fragment
     * type refreshes its own status; MainFragment and any other type get no refresh call.
     */
    private void updateStatusBarForFragment(String fragmentTag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
        if (fragmentTag.equals("MainFragment")) {
            hideStatusBar();
        } else {
            showStatusBar();
        }
        if (fragment instanceof BarcodeFragment) {
            ((BarcodeFragment) fragment).checkAndUpdateRunningBarcodeStatus();
        } else if (fragment instanceof DeviceFragment) {
            ((DeviceFragment) fragment).initStatusBar();
        } else if (fragment instanceof ExternalDevicesFragment) {
            ((ExternalDevicesFragment) fragment).updateStatusForExternal();
        }
    }

    /**
     * Fragments are hidden and shown rather than replaced, so each keeps its views and state once
     * it has been added. For the target tag, an existing fragment is shown; otherwise a new
     * instance is added under that tag. The current fragment is hidden in the same synchronous
     * commitNow.
     */
    private void changeFragment(int fragmentID) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment cFrag = getFragmentManager().findFragmentByTag(mCurrentFragmentTag);
        // Example: with MainFragment showing, the first device tap hides MainFragment and adds
        // DeviceFragment, and a later tap just shows the existing one. Id 3, or any id not listed,
        // matches no case, so the transaction is never committed and the tag stays as it was.
        switch (fragmentID) {
            case 0:
                if(getFragmentManager().findFragmentByTag("MainFragment") != null)
                    transaction.hide(cFrag).show(getFragmentManager().findFragmentByTag("MainFragment")).commitNow();
                else
                    transaction.hide(cFrag).add(R.id.fragmentContainer,new MainFragment(),"MainFragment").commitNow();
                // The tag is updated after the commit, so the next call hides the fragment just
                // shown.
                mCurrentFragmentTag = "MainFragment";
                break;
            case 1:
                if(getFragmentManager().findFragmentByTag("DeviceFragment") != null)
                    transaction.hide(cFrag).show(getFragmentManager().findFragmentByTag("DeviceFragment")).commitNow();
                else
                    transaction.hide(cFrag).add(R.id.fragmentContainer,new DeviceFragment(),"DeviceFragment").commitNow();
                mCurrentFragmentTag = "DeviceFragment";
                break;
            case 2:
                if(getFragmentManager().findFragmentByTag("SettingsFragment") != null)
                    transaction.hide(cFrag).show(getFragmentManager().findFragmentByTag("SettingsFragment")).commitNow();
                else
                    transaction.hide(cFrag).add(R.id.fragmentContainer,new SettingsFragment(),"SettingsFragment").commitNow();
                mCurrentFragmentTag = "SettingsFragment";
                break;
            case 4:
                if(getFragmentManager().findFragmentByTag("BarcodeFragment") != null)
                    transaction.hide(cFrag).show(getFragmentManager().findFragmentByTag("BarcodeFragment")).commitNow();
                else
                    transaction.hide(cFrag).add(R.id.fragmentContainer,new BarcodeFragment(),"BarcodeFragment").commitNow();
                mCurrentFragmentTag = "BarcodeFragment";
                break;
            case 5:
                if(getFragmentManager().findFragmentByTag("ExternalDevicesFragment") != null)
                    transaction.hide(cFrag).show(getFragmentManager().findFragmentByTag("ExternalDevicesFragment")).commitNow();
                else
                    transaction.hide(cFrag).add(R.id.fragmentContainer,new ExternalDevicesFragment(),"ExternalDevicesFragment").commitNow();
                mCurrentFragmentTag = "ExternalDevicesFragment";
                break;
        }
    }

    /**
     * ForceOpenRFID()
     * <p>
     * Opens the configured RFID reader through DeviceHelper.
     */
    public void ForceOpenRFID() {
        // ForceOpenRFID is public, so it loads prefs here when they have not been assigned yet,
        // rather than depending on onCreate having run.
        if (prefs == null) {
            // Prefs not initialized yet
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        DeviceHelper.ForceOpenRFID(prefs, getApplicationContext());
    }

    public void openBarcode() {
        // The scanner is opened only when barcodeInit is true (default false). Unlike
        // ForceOpenRFID, this reads prefs without a null check, so onCreate must have assigned
        // prefs first.
        if (prefs.getBoolean("barcodeInit", false))
            DeviceHelper.openBarcode(prefs, getApplicationContext());
    }

    public void openExternalDevices() {
        // Opens external devices with no preference flag check; like openBarcode, it needs prefs
        // assigned by onCreate.
        DeviceHelper.openExternalDevices(prefs, getApplicationContext());
    }

    @Override
    public TextView getTvOutput() {
        // Implements DeviceFragment.TvOutputProvider by looking the view up on each call, so it
        // returns null when the current layout has no tv_output.
        return findViewById(R.id.tv_output);
    }

    public void updateTvOutput(String message, int backgroundColorResId, int position) {
        // The third argument, though named position, is used as the text colour: the receivers
        // pass Color.BLACK with a green background and Color.WHITE with a red one.
        // backgroundColorResId is a colour resource id resolved through ContextCompat.getColor,
        // not a colour value. Nothing happens when tv_output is absent.
        TextView tvOutput = findViewById(R.id.tv_output);
        if (tvOutput != null) {
            tvOutput.setText(message);
            tvOutput.setBackgroundColor(ContextCompat.getColor(this, backgroundColorResId));
            tvOutput.setTextColor(position);
        }
    }

    private void hideStatusBar() {
        TextView tvOutput = findViewById(R.id.tv_output);
        if (tvOutput != null) {
            Log.d(TAG, "hideStatusBar: ");
            // GONE removes the bar from the layout, so the main screen gets its space;
            // showStatusBar restores it with VISIBLE.
            tvOutput.setVisibility(View.GONE);
        }
    }

    private void showStatusBar() {
        TextView tvOutput = findViewById(R.id.tv_output);
        if (tvOutput != null) {
            Log.d(TAG, "showStatusBar: ");
            tvOutput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles in-process reader broadcasts. The two button actions are matched by exact name
     * first; the rest are matched by substring in the order success, failure, close. So any action
     * containing success counts as a connect, whatever its reader. no_tags_found and barcode_input
     * contain none of those words and reach their exact-match branches last.
     */
    class cLocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if(intent.getAction() != null) {
                Log.d(TAG, "onReceive: cLocalBroadcastReiver " + intent.getAction());
                // set_button_stop puts the disconnect label on the open/close button and
                // set_button_open the connect label, the same labels that the success and
                // failure/close branches set.
                if(intent.getAction().equals("com.melbevio.keylink.action.set_button_stop")) {
                    ((Button) findViewById(R.id.btn_open_close_rfid)).setText(R.string.disconnect);
                } else if(intent.getAction().equals("com.melbevio.keylink.action.set_button_open")) {
                    ((Button) findViewById(R.id.btn_open_close_rfid)).setText(R.string.connect);
                } else if(intent.getAction().contains("success")){
                    // On any success both spinners are disabled, so the device and reader cannot
                    // be changed while connected, and the open/close button becomes an enabled
                    // disconnect button. The reader is then picked by substring tests in a fixed
                    // order. Each branch writes the same text to the main box and to the green
                    // output bar.
                    Button btnReaderConfig = (Button)findViewById(R.id.btn_config_reader);
                    Button btnReaderInfo = (Button)findViewById(R.id.btn_reader_info);
                    Button btnTagTypes = (Button)findViewById(R.id.btn_tagtypes);
                    TextView tvMainTextView = (TextView) findViewById(R.id.tv_main_box);
                    Spinner Devices = (Spinner) findViewById(R.id.device_spinner);
                    Spinner Readers = (Spinner) findViewById(R.id.rfid_spinner);
                    Devices.setEnabled(false);
                    Readers.setEnabled(false);
                    Button iconButton = ((Button) findViewById(R.id.btn_open_close_rfid));
                    iconButton.setText(R.string.disconnect);
                    iconButton.setEnabled(true);
                    // One reader's token is also contained in another reader's longer token, so
                    // this test excludes the longer one. Without that, the longer reader's actions
                    // would show this reader's message. The failure and close chains repeat the
                    // same exclusion.
                    if(intent.getAction().contains("iclassse") && !intent.getAction().contains("cpciclassse")) {
                        tvMainTextView.setText(R.string.iclassse_connected);
                        updateTvOutput(getString(R.string.iclassse_connected),R.color.green,Color.BLACK);
                        // This receiver sets btnReaderConfig per reader and only ever makes
                        // btnReaderInfo and btnTagTypes visible. It does not reset them on failure
                        // or close, so they keep their state until something else changes them.
                        btnReaderConfig.setEnabled(true);
                    } else if(intent.getAction().contains("xpressprox")) {
                        tvMainTextView.setText(R.string.xpressprox_connected);
                        updateTvOutput(getString(R.string.xpressprox_connected),R.color.green,Color.BLACK);
                        btnReaderInfo.setVisibility(View.VISIBLE);
                        btnReaderConfig.setEnabled(true);
                        iconButton.setText(R.string.disconnect);
                    }else if (intent.getAction().contains("uhfr2000_success")) {
                        tvMainTextView.setText(R.string.uhfreader_connected);
                        updateTvOutput(getString(R.string.uhfreader_connected),R.color.green,Color.BLACK);
                        btnReaderConfig.setEnabled(false);
                    } else if (intent.getAction().contains("zebrauhf_success")) {
                        tvMainTextView.setText(R.string.zebra_uhf_connected);
                        updateTvOutput(getString(R.string.zebra_uhf_connected),R.color.green,Color.BLACK);
                        btnReaderConfig.setEnabled(false);
                    } else if (intent.getAction().contains("custom")) {
                        tvMainTextView.setText(R.string.custom_connected);
                        updateTvOutput(getString(R.string.custom_connected),R.color.green,Color.BLACK);
                        btnReaderConfig.setEnabled(false);
                    } else if (intent.getAction().contains("cpciclassse")) {
                        tvMainTextView.setText(R.string.cpc_iclassse_connected);
                        updateTvOutput(getString(R.string.cpc_iclassse_connected),R.color.green,Color.BLACK);
                        btnReaderConfig.setEnabled(true);
                    } else if (intent.getAction().contains("omnikey")) {
                        tvMainTextView.setText(R.string.omnikey_connected);
                        updateTvOutput(getString(R.string.omnikey_connected),R.color.green,Color.BLACK);
                        btnReaderConfig.setEnabled(false);
                    } else if (intent.getAction().contains("farpointe")) {
                        tvMainTextView.setText(R.string.farpointe_connected);
                        updateTvOutput(getString(R.string.farpointe_connected),R.color.green,Color.BLACK);
                        btnReaderConfig.setEnabled(false);
                    } else if (intent.getAction().contains("pritanex")) {
                        tvMainTextView.setText(R.string.pritanex_connected);
                        updateTvOutput(getString(R.string.pritanex_connected),R.color.green,Color.BLACK);
                        btnReaderConfig.setEnabled(false);
                    } else if (intent.getAction().contains("xpirxpp")) {
                        tvMainTextView.setText(R.string.xpirxpp_connected);
                        updateTvOutput(getString(R.string.xpirxpp_connected),R.color.green,Color.BLACK);
                        btnReaderConfig.setEnabled(true);
                    } else if (intent.getAction().contains("xpit")) {
                        tvMainTextView.setText(R.string.xpit_connected);
                        updateTvOutput(getString(R.string.xpit_connected),R.color.green,Color.BLACK);
                        btnReaderConfig.setEnabled(true);
                    } else if (intent.getAction().contains("xpik_m356simpleprotocol")) {
                        tvMainTextView.setText(R.string.xpik100_m356simpleprotocol_connected);
                        updateTvOutput(getString(R.string.xpik100_m356simpleprotocol_connected),R.color.green,Color.BLACK);
                        btnReaderConfig.setEnabled(true);
                        btnTagTypes.setVisibility(View.VISIBLE);
                    } else {
                        // An action that contains success but no known token hides the config
                        // button instead of leaving it as it was.
                        btnReaderConfig.setVisibility(View.GONE);
                    }
                } else if(intent.getAction().contains("failure")){
                    // The generic red Failed to Connect text is written first and stays only when
                    // no reader branch below matches; otherwise the reader's own message replaces
                    // it. The spinners are re-enabled and the button returns to connect, so
                    // another device or reader can be chosen and the connection retried.
                    updateTvOutput("Failed to Connect",R.color.red,Color.WHITE);
                    TextView tvMainTextView = (TextView) findViewById(R.id.tv_main_box);
                    Spinner Devices = (Spinner) findViewById(R.id.device_spinner);
                    Spinner Readers = (Spinner) findViewById(R.id.rfid_spinner);
                    Devices.setEnabled(true);
                    Readers.setEnabled(true);
                    Button iconButton = ((Button) findViewById(R.id.btn_open_close_rfid));
                    iconButton.setText(R.string.connect);
                    iconButton.setEnabled(true);
                    if(intent.getAction().contains("iclassse") && !intent.getAction().contains("cpciclassse")) {
                        tvMainTextView.setText(R.string.iclassse_failed);
                        updateTvOutput(getString(R.string.iclassse_failed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("xpressprox")) {
                        tvMainTextView.setText(R.string.xpressprox_failed);
                        updateTvOutput(getString(R.string.xpressprox_failed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("uhfr2000")) {
                        tvMainTextView.setText(R.string.uhf_failed);
                        updateTvOutput(getString(R.string.uhf_failed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("zebrauhf")) {
                        tvMainTextView.setText(R.string.zebra_uhf_failed);
                        updateTvOutput(getString(R.string.zebra_uhf_failed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("xpirxpp")) {
                        tvMainTextView.setText(R.string.xpirxpp_failed);
                        updateTvOutput(getString(R.string.xpirxpp_failed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("xpit")) {
                        tvMainTextView.setText(R.string.xpit_failed);
                        updateTvOutput(getString(R.string.xpit_failed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("custom")) {
                        tvMainTextView.setText(R.string.custom_failed);
                        updateTvOutput(getString(R.string.custom_failed),R.color.red,Color.WHITE);
                    }else if(intent.getAction().contains("cpciclassse")) {
                        tvMainTextView.setText(R.string.cpc_iclassse_failed);
                        updateTvOutput(getString(R.string.cpc_iclassse_failed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("pritanex")) {
                        tvMainTextView.setText(R.string.pritanex_failed);
                        updateTvOutput(getString(R.string.pritanex_failed),R.color.red,Color.WHITE);
                    }
                    else if(intent.getAction().contains("omnikey")) {
                        tvMainTextView.setText(R.string.omnikey_failed);
                        updateTvOutput(getString(R.string.omnikey_failed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("farpointe")) {
                        tvMainTextView.setText(R.string.farpointe_failed);
                        updateTvOutput(getString(R.string.farpointe_failed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("xpik_m356simpleprotocol")) {
                        tvMainTextView.setText("Failed Connecting XPIK100 M356 SimpleProtocol");
                        updateTvOutput("Failed Connecting XPIK100 M356 SimpleProtocol",R.color.red,Color.WHITE);
                    }
                } else if(intent.getAction().contains("close")){
                    // Close resets the same controls as failure but writes no generic fallback
                    // text: a close action matching no branch leaves tv_main_box and the output
                    // bar unchanged. Closed states use the same red background with white text as
                    // failures.
                    TextView tvMainTextView = (TextView) findViewById(R.id.tv_main_box);
                    Spinner Devices = (Spinner) findViewById(R.id.device_spinner);
                    Spinner Readers = (Spinner) findViewById(R.id.rfid_spinner);
                    Devices.setEnabled(true);
                    Readers.setEnabled(true);
                    Button iconButton = ((Button) findViewById(R.id.btn_open_close_rfid));
                    iconButton.setText(R.string.connect);
                    iconButton.setEnabled(true);
                    if(intent.getAction().contains("iclassse") && !intent.getAction().contains("cpciclassse")) {
                        tvMainTextView.setText(R.string.iclassse_closed);
                        updateTvOutput(getString(R.string.iclassse_closed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("xpressprox")) {
                        tvMainTextView.setText(R.string.xpressprox_closed);
                        updateTvOutput(getString(R.string.xpressprox_closed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("uhfr2000")) {
                        tvMainTextView.setText(R.string.uhf_closed);
                        updateTvOutput(getString(R.string.uhf_closed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("zebrauhf")) {
                        tvMainTextView.setText(R.string.zebra_uhf_closed);
                        updateTvOutput(getString(R.string.zebra_uhf_closed),R.color.red,Color.WHITE);
                    }  else if(intent.getAction().contains("cpciclassse")) {
                        tvMainTextView.setText(R.string.cpc_iclassse_closed);
                        updateTvOutput(getString(R.string.cpc_iclassse_closed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("omnikey")) {
                        tvMainTextView.setText(R.string.omnikey_closed);
                        updateTvOutput(getString(R.string.omnikey_closed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("farpointe")) {
                        tvMainTextView.setText(R.string.farpointe_closed);
                        updateTvOutput(getString(R.string.farpointe_closed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("xpirxpp")) {
                        tvMainTextView.setText(R.string.xpirxpp_closed);
                        updateTvOutput(getString(R.string.xpirxpp_closed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("xpit")) {
                        tvMainTextView.setText(R.string.xpit_closed);
                        updateTvOutput(getString(R.string.xpit_closed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("pritanex")) {
                        tvMainTextView.setText(R.string.pritanex_closed);
                        updateTvOutput(getString(R.string.pritanex_closed),R.color.red,Color.WHITE);
                    } else if(intent.getAction().contains("xpik_m356simpleprotocol")) {
                        tvMainTextView.setText("XPIK100 M356 SimpleProtocol Closed");
                        updateTvOutput("XPIK100 M356 SimpleProtocol Closed",R.color.red,Color.WHITE);
                    }
                } else if (intent.getAction().equals("com.melbevio.keylink.action.no_tags_found")) {
                    // Replaces the whole list with a single No Tags Found entry and then notifies
                    // the views bound to the adapter.
                    arrayAdapter.clear();
                    arrayAdapter.add("No Tags Found");
                    arrayAdapter.notifyDataSetChanged();
                } else if(intent.getAction().equals("com.melbevio.keylink.action.barcode_input")) {
                    // scanned_tag is looked up in the current layout and skipped when absent. A
                    // missing data extra gives null, which TextView shows as empty text.
                    TextView textView = (TextView)findViewById(R.id.scanned_tag);
                    if(textView != null)
                        textView.setText(intent.getStringExtra("data"));
                }
            }
        }
    }
    /**
     * Handles the system-wide broadcasts registered in onResume; every branch matches an exact
     * action name.
     */
    class cBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if(intent.getAction() != null) {
                Log.d(TAG, "onReceive: cBroadcastReceiver " + intent.getAction());
                if (intent.getAction().equals("com.melbevio.keylink.action.keylink_scan_data")) {
                    // The scan text is written to both the main box and the last-tag view, so both
                    // show the latest scan; both views must exist in the current layout.
                    String data = intent.getStringExtra(OUTPUT_STRING);
                    TextView textView = (TextView) findViewById(R.id.tv_last_tag);
                    TextView tvMainTextView = (TextView) findViewById(R.id.tv_main_box);
                    tvMainTextView.setText(data);
                    textView.setText(data);
                } else if (intent.getAction().equals("com.melbevio.keylink.action.health_device_data")) {
                    // Reading and unit are joined without a separator: temperature 36.6 with units
                    // °C shows as 36.6°C. A missing extra appears as the text null, because Java
                    // string concatenation turns null into that text.
                    String temperature = intent.getStringExtra("temperature");
                    String unit = intent.getStringExtra("units");
                    TextView tvMainTextView = (TextView) findViewById(R.id.tv_main_box);
                    tvMainTextView.setText(temperature + unit);
                } else if (intent.getAction().equals("com.melbevio.keylink.action.please_enable_bluetooth")) {
                    // The enable prompt appears only when Bluetooth is off, so repeated broadcasts
                    // do nothing while it is on. The system dialog's answer comes back as an
                    // activity result with request code 1.
                    if(!(BluetoothAdapter.getDefaultAdapter().isEnabled()))
                    {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.
                                ACTION_REQUEST_ENABLE);

                        startActivityForResult(enableBtIntent, 1);
                    }
                }
            }
        }
    }
}
