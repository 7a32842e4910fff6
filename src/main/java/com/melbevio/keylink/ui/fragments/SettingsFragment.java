/*
 * Settings screen that mirrors six check boxes and two spinners into the default
 * SharedPreferences. onCreateView loads each stored value, or its default, into the widgets before
 * attaching listeners. Check box changes write booleans. Spinner selections store both the
 * position, used to restore the spinner, and the characters the chosen label stands for, under
 * separate prefix and postfix keys. The version label is filled from a fixed string.
 */
package com.melbevio.keylink.ui.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbevio.keylink.R;

public class SettingsFragment extends Fragment implements CheckBox.OnCheckedChangeListener, Spinner.OnItemSelectedListener {

    /**
     * Set in onCreateView, so the listeners below rely on the view having been created first.
     */
    SharedPreferences prefs;
    public static final String TAG = "SettingsFragment";

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        boolean chk;
        CheckBox chkBeep, chkLength, chkReverse, chkFormat, chkScreenOnOff, chkTryFasterReader;
        Spinner spPrefix, spPostfix;
        TextView tvVersion;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        chkBeep = (CheckBox) view.findViewById(R.id.chkBeep);
        chkLength = (CheckBox) view.findViewById(R.id.chkLength);
        chkReverse = (CheckBox) view.findViewById(R.id.chkReverse);
        chkFormat = (CheckBox) view.findViewById(R.id.chkFormat);
        chkScreenOnOff = (CheckBox) view.findViewById(R.id.chkScreenOnOff);
        chkTryFasterReader = (CheckBox) view.findViewById(R.id.chkTryFasterReader);
        spPrefix = (Spinner) view.findViewById(R.id.prefix_spinner);
        spPostfix = (Spinner) view.findViewById(R.id.postfix_spinner);

        // Each default applies only while its key has never been stored. The same key is written
        // in onCheckedChanged.
        chk = prefs.getBoolean("chk_beep", true);
        chkBeep.setChecked(chk);

        chk = prefs.getBoolean("chk_length", true);
        chkLength.setChecked(chk);

        chk = prefs.getBoolean("chk_reverse", false);
        chkReverse.setChecked(chk);

        chk = prefs.getBoolean("chk_format", false);
        chkFormat.setChecked(chk);

        chk = prefs.getBoolean("chk_screen_onoff", true);
        chkScreenOnOff.setChecked(chk);

        chk = prefs.getBoolean("chk_faster_enabled", false);
        chkTryFasterReader.setChecked(chk);

        // Positions, not labels, are restored. If the spinner entries change order, a stored
        // position selects a different entry.
        spPrefix.setSelection(prefs.getInt("iPrefix", 0));
        spPostfix.setSelection(prefs.getInt("iPostfix", 0));

        // Listeners are attached after restoring, so the setChecked calls above do not write the
        // same values back.
        chkBeep.setOnCheckedChangeListener(this);
        chkLength.setOnCheckedChangeListener(this);
        chkReverse.setOnCheckedChangeListener(this);
        chkFormat.setOnCheckedChangeListener(this);
        chkScreenOnOff.setOnCheckedChangeListener(this);
        chkTryFasterReader.setOnCheckedChangeListener(this);

        spPrefix.setOnItemSelectedListener(this);
        spPostfix.setOnItemSelectedListener(this);

        tvVersion = (TextView) view.findViewById(R.id.tvVersion);
        setVersion(tvVersion);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Maps each check box id to the key read for it in onCreateView. The change is stored with
        // apply, which writes in the background.
        switch (compoundButton.getId()) {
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
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String string;
        switch (parent.getId()) {
            case R.id.prefix_spinner:
                string = "";
                // The label at the selected position decides the stored text. For example "CrLf"
                // stores "\r\n" as sPrefix and its position as iPrefix. A label not listed here
                // leaves string as "", the same as "None".
                switch (parent.getItemAtPosition(parent.getSelectedItemPosition()).toString()) {
                    case "Cr":
                        string = "\r";
                        break;
                    case "CrLf":
                        string = "\r\n";
                        break;
                    case "Lf":
                        string = "\n";
                        break;
                    case "None":
                        string = "";
                        break;
                    case "Tab":
                        string = "\t";
                        break;
                    case "0x":
                        string = "0x";
                        break;
                }
                // The text and the position are saved by two separate edits, each applied on its
                // own.
                prefs.edit().putString("sPrefix", string).apply();
                prefs.edit().putInt("iPrefix", parent.getSelectedItemPosition()).apply();
                break;
            case R.id.postfix_spinner:
                string = "";
                // Uses the same label-to-text mapping as the prefix spinner, stored under sPostfix
                // and iPostfix instead.
                switch (parent.getItemAtPosition(parent.getSelectedItemPosition()).toString()) {
                    case "Cr":
                        string = "\r";
                        break;
                    case "CrLf":
                        string = "\r\n";
                        break;
                    case "Lf":
                        string = "\n";
                        break;
                    case "None":
                        string = "";
                        break;
                    case "Tab":
                        string = "\t";
                        break;
                    case "0x":
                        string = "0x";
                        break;
                }
                prefs.edit().putString("sPostfix", string).apply();
                prefs.edit().putInt("iPostfix", parent.getSelectedItemPosition()).apply();
                break;
        }
    }

    /**
     * When the selection is cleared, the previously stored prefix and postfix stay as they were.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void setVersion(TextView view) {
        view.setText("1.1.242(110242)");
    }

}
