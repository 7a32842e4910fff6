/*
 * Shows the settings screen and keeps each control in step with the default SharedPreferences.
 * onCreateView loads the stored values into six check boxes and two spinners. It then attaches
 * this fragment as their listener, so every later change is written straight back with apply().
 * Each check box maps to one boolean key. Each spinner stores both the separator string its item
 * stands for and the item position, which is what restores the spinner next time.
 * ScreenStateReceiverService reads chk_screen_onoff from the same store.
 */
package com.melbevio.keylink;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener {

    public static final String TAG = "SettingsFragment";

    /**
     * Assigned in onCreateView before any listener is attached, so the callbacks below can always
     * use it.
     */
    SharedPreferences prefs;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        CheckBox chkBeep = (CheckBox) view.findViewById(R.id.chkBeep);
        CheckBox chkLength = (CheckBox) view.findViewById(R.id.chkLength);
        CheckBox chkReverse = (CheckBox) view.findViewById(R.id.chkReverse);
        CheckBox chkFormat = (CheckBox) view.findViewById(R.id.chkFormat);
        CheckBox chkScreenOnOff = (CheckBox) view.findViewById(R.id.chkScreenOnOff);
        CheckBox chkFasterReader = (CheckBox) view.findViewById(R.id.chkTryFasterReader);
        Spinner spnrPrefix = (Spinner) view.findViewById(R.id.prefix_spinner);
        Spinner spnrPostfix = (Spinner) view.findViewById(R.id.postfix_spinner);
        Button btnInterfaceTest = (Button) view.findViewById(R.id.btn_interface_test);

        // Each default applies only while the key has never been written; chk_screen_onoff uses
        // true both here and in ScreenStateReceiverService, so the box matches what the receiver
        // does.
        chkBeep.setChecked(prefs.getBoolean( "chk_beep", true ));

        chkLength.setChecked(prefs.getBoolean( "chk_length", true ));

        /* 'Reverse Output' option */
        chkReverse.setChecked(prefs.getBoolean( "chk_reverse", false ));

        /* 'formatting' option */
        chkFormat.setChecked(prefs.getBoolean("chk_format", false ));

        /* 'Screen On/Off' option */
        chkScreenOnOff.setChecked(prefs.getBoolean( "chk_screen_onoff", true ));

        /* 'Try Faster' option */
        chkFasterReader.setChecked(prefs.getBoolean( "chk_faster_enabled", false ));

        /* use selected Prefix value */
        spnrPrefix.setSelection(prefs.getInt("iPrefix", 0));

        /* use selected postfix value */
        spnrPostfix.setSelection(prefs.getInt("iPostfix", 0));

        /* interface test (hidden) */
        btnInterfaceTest.setOnClickListener(this);
        // Hidden from the user; a click would open the interface test activity through onClick.
        btnInterfaceTest.setVisibility(View.GONE);

        // Listeners are attached only after every control has been seeded from preferences, so the
        // setChecked calls above do not fire onCheckedChanged and write the same values back.
        chkBeep.setOnCheckedChangeListener(this);
        chkLength.setOnCheckedChangeListener(this);
        chkReverse.setOnCheckedChangeListener(this);
        chkFormat.setOnCheckedChangeListener(this);
        chkScreenOnOff.setOnCheckedChangeListener(this);
        chkFasterReader.setOnCheckedChangeListener(this);
        spnrPrefix.setOnItemSelectedListener(this);
        spnrPostfix.setOnItemSelectedListener(this);

        setVersion((TextView) view.findViewById(R.id.tvVersion));

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One key per check box, chosen by view id; an id not listed is ignored. apply() updates
        // the in-memory preferences at once and writes them to disk in the background.
        switch( buttonView.getId() ){
            case R.id.chkBeep:
                prefs.edit().putBoolean("chk_beep", isChecked).apply();
                break;
            case R.id.chkLength:
                prefs.edit().putBoolean("chk_length", isChecked).apply();
                break;
            case R.id.chkReverse:
                prefs.edit().putBoolean("chk_reverse", isChecked).apply();
                break;
            case R.id.chkFormat:
                prefs.edit().putBoolean("chk_format", isChecked).apply();
                break;
            case R.id.chkScreenOnOff:
                prefs.edit().putBoolean("chk_screen_onoff", isChecked).apply();
                break;
            case R.id.chkTryFasterReader:
                prefs.edit().putBoolean("chk_faster_enabled", isChecked).apply();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Stores the selected prefix or postfix.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Both spinners share this callback and are told apart by view id.
        switch (parent.getId())
        {
            case R.id.prefix_spinner: {
                String szPrefix = "";
                int iIndex = parent.getSelectedItemPosition();

                // The mapping uses the item text, not its position; for example, choosing CrLf
                // stores a carriage return plus line feed. None, or any label missing from these
                // cases, leaves the empty string.
                switch( parent.getSelectedItem().toString() ) {
                    case "None":  /* none */
                        break;
                    case "Tab":   /* tab */
                        szPrefix = "\t";
                        break;
                    case "Cr":     /* (carriage return) */
                        szPrefix = "\r";
                        break;
                    case "Lf":     /* (line feed) */
                        szPrefix = "\n";
                        break;
                    case "CrLf":  /* (carriage return & line feed) */
                        szPrefix = "\r\n";
                        break;
                    case "0x":
                        szPrefix = "0x";
                        break;
                }
                prefs.edit().putString("prefix", szPrefix).apply();
                // The position is stored apart from the string because onCreateView restores the
                // spinner by index, while prefix holds the text itself.
                prefs.edit().putInt("iPrefix", parent.getSelectedItemPosition()).apply();
                break;
            }
            case R.id.postfix_spinner:
            {
                String szPostfix = "";

                // Same label-to-string mapping as the prefix spinner, so a renamed label has to be
                // changed in both places.
                switch( parent.getSelectedItem().toString() ) {
                    case "None":  /* none */
                        break;
                    case "Tab":   /* tab */
                        szPostfix = "\t";
                        break;
                    case "Cr":     /* (carriage return) */
                        szPostfix = "\r";
                        break;
                    case "Lf":     /* (line feed) */
                        szPostfix = "\n";
                        break;
                    case "CrLf":  /* (carriage return & line feed) */
                        szPostfix = "\r\n";
                        break;
                    case "0x":
                        szPostfix = "0x";
                        break;
                }
                prefs.edit().putString("postfix", szPostfix).apply();
                prefs.edit().putInt("iPostfix", parent.getSelectedItemPosition()).apply();
                break;
            }
        }
    }

    /**
     * Shows whatever literals are written here, not a value read from the installed package.
     */
    private void setVersion(TextView versionView) {
        String version = "1.1.124" + "(" + 110124 + ")";
        versionView.setText(version);
    }

    @Override
    public void onClick(View view) {
        // Only the interface test button is handled; it starts MelbevioInterfaceTestActivity from
        // the host activity.
        switch (view.getId()) {
            case R.id.btn_interface_test:
                Intent intent = new Intent( getActivity(), MelbevioInterfaceTestActivity.class );
                startActivity(intent);
                break;
        }
    }
}
