/*
 * Lets the user pick a plain-text command sequence file and shows it one line per row. On Save,
 * the text is stored in preferences, in cIClassSE and in Global.g_sIClassSESequenceFile. Between
 * the load in onActivityResult and the save in onClick, the text is held in sTempSequenceFile.
 * Save therefore writes whatever was last loaded, or the text shown when the screen opened. A
 * checkbox separately stores whether the sequence is to be used, both in preferences and in
 * Global.g_bUseIClassSequence.
 */
package com.melbevio.keylink.config;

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

import com.melbevio.keylink.Global;
import com.melbevio.keylink.R;
import com.melbevio.keylink.cIClassSE;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IClassSequenceActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final int REQUEST_CODE_LOAD_ICLASSSE_SEQUENCE_FILE = 100;
    public static final String TAG = "IClassSequenceFragment";
    private ListView lvCommands;
    private Button btnLoadFile;
    private Button btnSaveFile;

    private String[] cmdArray;
    private int index;
    private CheckBox chkUseSequence;
    private ArrayList<String> listItems;
    private ArrayAdapter<String> adapter;
    SharedPreferences prefs;
    private static final String KEY_ICLASSSE_SEQUENCE_FILE = "iclassse_sequence_file";
    private static final String KEY_USE_ICLASSSE_SEQUENCE = "iclassse_use_sequence";
    /**
     * Each displayed line is parsed into a cIClassSequenceLine and appended here;
     * ProcessIClassSESequenceFile does not reset it, so it grows with every file processed during
     * this activity's life.
     */
    private List<cIClassSequenceLine> lstTempIClassSequenceLines = new ArrayList<>();
    /**
     * Text of the last loaded or restored file; if nothing was loaded or restored it stays empty,
     * and Save then stores an empty string.
     */
    private String sTempSequenceFile = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_listview);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        btnLoadFile = findViewById(R.id.btn_button1);
        btnLoadFile.setText("Load File");
        btnLoadFile.setVisibility(View.VISIBLE);
        btnLoadFile.setOnClickListener(this);

        btnSaveFile = findViewById(R.id.btn_button2);
        btnSaveFile.setText("Save File");
        btnSaveFile.setVisibility(View.VISIBLE);
        btnSaveFile.setOnClickListener(this);

        chkUseSequence = findViewById(R.id.chk_iclassse_use_sequence);
        // The listener is attached before setChecked, so a stored true fires onCheckedChanged and
        // copies it into Global.g_bUseIClassSequence; a stored false leaves the box unchanged and
        // fires nothing.
        chkUseSequence.setOnCheckedChangeListener(this);
        chkUseSequence.setChecked(prefs.getBoolean(KEY_USE_ICLASSSE_SEQUENCE,false));

        lvCommands = (ListView) findViewById(R.id.lv_generic);
        listItems = new ArrayList<>();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listItems);
        lvCommands.setAdapter(adapter);

        //Load previously saved sequence file to screen
        if (Global.g_sIClassSESequenceFile != null && !Global.g_sIClassSESequenceFile.isEmpty()){
            // Seeding sTempSequenceFile from Global means pressing Save without loading a file
            // keeps the current sequence instead of storing an empty one.
            sTempSequenceFile = Global.g_sIClassSESequenceFile;
            ProcessIClassSESequenceFile(Global.g_sIClassSESequenceFile);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_button1:
            // The chosen file comes back to onActivityResult under request code 100.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("text/plain");
                startActivityForResult(
                        Intent.createChooser(intent, "Select Sequence txt File"),
                        REQUEST_CODE_LOAD_ICLASSSE_SEQUENCE_FILE);
                break;

            case R.id.btn_button2:
                // The same text goes to three places: the preference key,
                // cIClassSE.SetIClassSequence, and the Global field that onCreate reads the next
                // time this screen opens.
                prefs.edit().putString(KEY_ICLASSSE_SEQUENCE_FILE, sTempSequenceFile).apply();
                cIClassSE.SetIClassSequence(sTempSequenceFile);
                Global.g_sIClassSESequenceFile = sTempSequenceFile;

                Toast.makeText(this, "Sequence Saved", Toast.LENGTH_SHORT).show();

                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        if (compoundButton.getId() == R.id.chk_iclassse_use_sequence) {
            // Both the preference and the Global flag take the box's current state, so they always
            // agree after a change.
            prefs.edit().putBoolean(KEY_USE_ICLASSSE_SEQUENCE, chkUseSequence.isChecked()).apply();
            Global.g_bUseIClassSequence = chkUseSequence.isChecked();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {

        try {
            super.onActivityResult(requestCode, resultCode, returnIntent);

            // A cancelled pick or any other request code is ignored and the shown list stays as it
            // is.
            if (requestCode == REQUEST_CODE_LOAD_ICLASSSE_SEQUENCE_FILE && resultCode == RESULT_OK) {
                Uri uri = returnIntent.getData();

                // If the chosen URI cannot be opened, FileNotFoundException goes to the outer
                // catch, which only logs it.
                InputStream is = getContentResolver().openInputStream(uri);
                StringBuilder cmdSequence = new StringBuilder();


                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    // readLine strips each line ending and the code re-adds '\n', so a file with
                    // CRLF endings is stored with '\n' only.
                    while ((line = reader.readLine()) != null) {
                        cmdSequence.append(line).append('\n');
                    }

                    sTempSequenceFile = cmdSequence.toString();

                } catch (Exception e) {
                    Log.e(TAG, "onActivityResult: File read failed!", e);
                    Toast.makeText(this, "Sequence file could not be read", Toast.LENGTH_SHORT).show();
                    // On a read error the method returns before the list or sTempSequenceFile
                    // changes; the finally block still closes the stream.
                    return;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignored) {
                        }
                    }

                }

                ProcessIClassSESequenceFile(sTempSequenceFile);


            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "onActivityResult: File select failed!");
            e.printStackTrace();
        }

    }

    private void ProcessIClassSESequenceFile(String sIClassSESequenceFile) {

        //Display the sequence file split per line
        adapter.clear();
        // String.split drops trailing empty strings, so "A\nB\n" gives two rows. Blank lines in
        // the middle are kept as rows, and an empty file gives one empty row because splitting ""
        // yields a single empty string.
        String[] lines = sIClassSESequenceFile.split("\n");
        for (String s : lines) {
            adapter.add(s);

            cIClassSequenceLine objSequenceLine = new cIClassSequenceLine(s);
            lstTempIClassSequenceLines.add(objSequenceLine);


        }


    }



}
