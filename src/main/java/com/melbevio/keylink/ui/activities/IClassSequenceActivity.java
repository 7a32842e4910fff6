/*
 * Lets the user pick a plain-text sequence file, shows each of its lines in a list and, on Save,
 * makes it the active sequence. onCreate wires two buttons and a checkbox, then redisplays any
 * sequence already held in Global. Load opens a system content picker, and onActivityResult reads
 * the chosen file whole into sTempSequenceFile and hands it to ProcessIClassSESequenceFile.
 * Nothing is stored until Save, which writes the held text to preferences, to cIClassSE and to
 * Global from the same string. The checkbox separately stores and publishes the use-sequence flag
 * on each change.
 */
package com.melbevio.keylink.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melbevio.keylink.R;
import com.melbevio.keylink.readerconfig.iclass.cIClassSequenceLine;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.helpers.cIClassSE;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IClassSequenceActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "IClassSequenceFragment";

    private Button btnLoadFile, btnSaveFile;
    private CheckBox chkUseSequence;
    private ListView lvCommands;
    private ArrayList<String> listItems;
    private ArrayAdapter<String> adapter;

    private final static int REQUEST_CODE_LOAD_ICLASSSE_SEQUENCE_FILE = 100;
    private int index;
    private String[] cmdArray;
    /**
     * Gets one parsed entry per displayed line each time ProcessIClassSESequenceFile runs.
     */
    private List<cIClassSequenceLine> lstTempIClassSequenceLines = new ArrayList<>();

    /**
     * Holds the text of the most recently loaded file, or the sequence taken from Global at start,
     * and is the value Save stores.
     */
    private String sTempSequenceFile = "";
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_listview);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Load File
        btnLoadFile = (Button) findViewById(R.id.btn_button1);
        btnLoadFile.setText("Load File");
        btnLoadFile.setVisibility(View.VISIBLE);
        btnLoadFile.setOnClickListener(this);

        // Save Button
        btnSaveFile = (Button) findViewById(R.id.btn_button2);
        btnSaveFile.setText("Save File");
        btnSaveFile.setVisibility(View.VISIBLE);
        btnSaveFile.setOnClickListener(this);

        // Checkbox
        chkUseSequence = (CheckBox) findViewById(R.id.chk_iclassse_use_sequence);
        chkUseSequence.setOnCheckedChangeListener(this);
        // When the stored value is true this call changes the box state and so fires
        // onCheckedChanged, because the listener is already set; that writes the same value back
        // to preferences and copies it to Global.
        chkUseSequence.setChecked(prefs.getBoolean("iclassse_use_sequence", false));

        lvCommands = (ListView) findViewById(R.id.lv_generic);
        listItems = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);
        lvCommands.setAdapter(adapter);

        // Only a non-empty sequence in Global is shown, and copying it into sTempSequenceFile
        // means pressing Save without loading a file keeps that sequence.
        if (Global.g_sIClassSESequenceFile != null && !Global.g_sIClassSESequenceFile.isEmpty()){
            sTempSequenceFile = Global.g_sIClassSESequenceFile;
            ProcessIClassSESequenceFile(Global.g_sIClassSESequenceFile);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_button1:
                Intent iClassSESequenceScriptFile = new Intent(Intent.ACTION_GET_CONTENT);
                iClassSESequenceScriptFile.setType("text/plain");
                // The picked file comes back in onActivityResult, matched by this request code.
                startActivityForResult(Intent.createChooser(iClassSESequenceScriptFile, "Select Sequence txt File"), REQUEST_CODE_LOAD_ICLASSSE_SEQUENCE_FILE);
                break;
            case R.id.btn_button2:
                // All three stores take the same string, so preferences, cIClassSE and Global
                // agree after Save.
                prefs.edit().putString("iclassse_sequence_file", sTempSequenceFile).apply();
                cIClassSE.SetIClassSequence(sTempSequenceFile);
                Global.g_sIClassSESequenceFile = sTempSequenceFile;
                Toast.makeText(this, "Sequence Saved", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.chk_iclassse_use_sequence){
            // Stored under the same key onCreate reads, so the choice is restored on the next
            // start; Global gets the same value for code that reads it at runtime.
            prefs.edit().putBoolean("iclassse_use_sequence", chkUseSequence.isChecked()).apply();
            Global.g_bUseIClassSequence = chkUseSequence.isChecked();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            super.onActivityResult(requestCode, resultCode, data);
            // Cancelled picks and other request codes pass through with nothing changed.
            if (requestCode == REQUEST_CODE_LOAD_ICLASSSE_SEQUENCE_FILE && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // openInputStream throws FileNotFoundException when the URI cannot be opened; the
                // outer catch below only logs it.
                final InputStream in = getContentResolver().openInputStream(uri);

                StringBuilder total = new StringBuilder();
                String line;
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));

                    while ((line = r.readLine()) != null) {
                        // readLine strips line terminators, so each line gets a single '\n' back:
                        // a CRLF file comes out with plain LF, and a last line without a newline
                        // gains one.
                        total.append(line).append('\n');
                    }

                    sTempSequenceFile = total.toString();

                } catch (Exception ex) {
                    Log.e(TAG, "onActivityResult: File read failed!", ex);
                    Toast.makeText(this, "Sequence file could not be read", Toast.LENGTH_SHORT).show();
                    // Because the assignment to sTempSequenceFile is the last step of the read, a
                    // failure leaves both it and the list unchanged.
                    return;
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception ignored) {
                    }
                }

                // Runs only when the whole file was read.
                ProcessIClassSESequenceFile(sTempSequenceFile);
            }
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "onActivityResult: File select failed!");
            fnfe.printStackTrace();
        }
    }

    /**
     * Rebuilds the visible list from the text. split drops trailing empty strings, so "A\nB\n"
     * gives two rows, A and B, while a blank line in the middle stays as an empty row. Each row is
     * also parsed into a cIClassSequenceLine.
     */
    private void ProcessIClassSESequenceFile(String strFile){
        adapter.clear();
        String[] splitTaglines = strFile.split("\n");
        for (String strTagline : splitTaglines) {
            adapter.add(strTagline);
            lstTempIClassSequenceLines.add(new cIClassSequenceLine(strTagline));
        }
    }
}
