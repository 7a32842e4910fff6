/*
 * Drives a manual test screen for a tag reader held in connectedReader: buttons connect or
 * disconnect it, get and set power, start or stop inventory scans, and read or write data on a tag
 * picked from the list. A local broadcast receiver, registered in onCreate and removed in
 * onDestroy, pushes reader events into the UI by refreshing the scanned-tag list, the scan button
 * label and the result text. Tag maps fetched from the reader are copied by getEPC into a second
 * list whose EPC strings lose their first five characters. The PC-word checkbox chooses which of
 * the two lists backs the ListView.
 */
package com.melbevio.keylink.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.keylink.R;
import com.melbevio.uhf.ListViewAdapter;
import com.melbevio.uhf.c5000.thingmagic.ThingMagic;

import java.util.ArrayList;
import java.util.HashMap;

public class MelbevioInterfaceTestActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Created once in onCreate and unregistered in onDestroy; the null check there keeps an
     * existing instance rather than replacing it.
     */
    private cTagBroadcastReceiver TagBroadcastReceiver;
    Button btn_connect_reader;
    Button btn_get_power;
    Button btn_set_power;
    Button btn_get_rssi;
    Button btn_scan_tags;
    Button btn_get_reader_name;
    Button btn_read_data;
    Button btn_write_data;
    Button btn_clear;
    Button btn_first_tag;
    ListView lv_epc;
    private TextView tv_reader_connected;
    TextView tv_results;
    private EditText et_selected_tag;
    EditText et_power_val;
    private EditText et_length;
    private EditText et_start_addr;
    private EditText et_write_addr;
    private EditText et_write_length;
    private EditText et_write_data;
    CheckBox chkbox_physical_button;
    CheckBox chkbox_pc_word;
    CheckBox chkbox_readcount;
    ThingMagic connectedReader;
    /**
     * Tag maps as returned by getInventoryList, each read for an "epc" and a "readcount" entry;
     * replaced by reference whenever the receiver or the clear button fetches the list again.
     */
    ArrayList<HashMap> scannedTags = new ArrayList<>();
    /**
     * Built by getEPC in the same order as scannedTags, so a row position indexes both lists
     * alike; onItemClick always reads from this list.
     */
    ArrayList<HashMap> scannedTagsNoPC = new ArrayList<>();
    ArrayList tags;
    ArrayList foundTags;
    ArrayAdapter<String> epcAdapter;
    ListViewAdapter lvAdapter;
    /**
     * Only ever set to true, by the read_count broadcast; nothing shown resets it.
     */
    Boolean readCount = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_melbevio_interface_test);

        // The reader object exists before any connect, so every isOpen check below works on it
        // even while nothing is connected.
        connectedReader = new ThingMagic();
        findView();
        setAction();

        if (TagBroadcastReceiver == null)
            TagBroadcastReceiver = new cTagBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melbevio.keylink.action.new_tag_read");
        intentFilter.addAction("com.melbevio.keylink.action.tag_data_read");
        intentFilter.addAction("com.melbevio.keylink.action.get_rssi");
        intentFilter.addAction("com.melbevio.keylink.action.inventory_start");
        intentFilter.addAction("com.melbevio.keylink.action.inventory_end");
        intentFilter.addAction("com.melbevio.keylink.action.first_tag_read");
        intentFilter.addAction("com.melbevio.keylink.action.read_count_needed");
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app reach
        // the receiver, and they arrive on the main thread where touching views is allowed.
        LocalBroadcastManager.getInstance(this).registerReceiver(TagBroadcastReceiver, intentFilter);
    }

    private void findView() {

        // Fresh lists replace the field initialisers, so the adapter created below is bound to
        // this exact scannedTags instance.
        scannedTags = new ArrayList<>();
        scannedTagsNoPC = new ArrayList<>();
        tv_reader_connected = findViewById(R.id.tv_reader_connected);
        et_selected_tag = findViewById(R.id.et_selected_tag);
        btn_get_power = findViewById(R.id.btn_getpower);
        btn_read_data = findViewById(R.id.btn_read_data);
        btn_scan_tags = findViewById(R.id.btn_scan_tags);
        btn_set_power = findViewById(R.id.btn_setpower);
        btn_first_tag = findViewById(R.id.btn_first_tag);
        btn_get_rssi = findViewById(R.id.btn_get_rssi);
        btn_get_reader_name = findViewById(R.id.btn_get_reader_name);
        tv_results = findViewById(R.id.tv_results);
        et_power_val = findViewById(R.id.et_power_val);
        et_length = findViewById(R.id.et_length);
        et_start_addr = findViewById(R.id.et_start_addr);
        btn_connect_reader = findViewById(R.id.btn_connect_reader);
        btn_write_data = findViewById(R.id.btn_write_data);
        btn_clear = findViewById(R.id.btn_clear);
        lv_epc = findViewById(R.id.lv_scanned_tags);
        // The initial adapter shows the full EPC list with the read-count flag off, matching both
        // checkboxes being unchecked at start.
        lvAdapter = new ListViewAdapter(this, scannedTags, false);
        lv_epc.setAdapter(lvAdapter);
        et_write_addr = findViewById(R.id.et_write_addr);
        et_write_length = findViewById(R.id.et_write_length);
        et_write_data = findViewById(R.id.et_write_data);
        chkbox_physical_button = findViewById(R.id.chkbox_physical_button);
        chkbox_pc_word = findViewById(R.id.chkbox_PC_word);
        chkbox_readcount = findViewById(R.id.chkbox_read_count);

        // Hidden until a connect returns 1, because their handlers act on reader settings and list
        // views that have no data before a reader is open.
        chkbox_physical_button.setVisibility(View.GONE);
        chkbox_pc_word.setVisibility(View.GONE);
        chkbox_readcount.setVisibility(View.GONE);

    }

    private void setAction() {
        btn_get_power.setOnClickListener(this);
        btn_read_data.setOnClickListener(this);
        btn_scan_tags.setOnClickListener(this);
        btn_get_rssi.setOnClickListener(this);
        btn_get_reader_name.setOnClickListener(this);
        btn_set_power.setOnClickListener(this);
        lv_epc.setOnItemClickListener(this);
        btn_connect_reader.setOnClickListener(this);
        btn_write_data.setOnClickListener(this);
        btn_clear.setOnClickListener(this);
        btn_first_tag.setOnClickListener(this);
        btn_read_data.setEnabled(true);
        btn_write_data.setEnabled(true);
        chkbox_physical_button.setOnCheckedChangeListener(this);
        chkbox_pc_word.setOnCheckedChangeListener(this);
        chkbox_readcount.setOnCheckedChangeListener(this);
        // Flashes the result box on every text change so that a repeated identical result is still
        // visibly refreshed.
        tv_results.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Animation anim=new AlphaAnimation(0.0f, 1.0f);
                anim.setBackgroundColor(Color.parseColor("#66FF66"));
                anim.setDuration(50);
                anim.setStartOffset(20);
                anim.setRepeatMode(Animation.REVERSE);
                // With REVERSE and a repeat count of 8 the fade runs 9 times, alternating fade-in
                // and fade-out, each run lasting 50 ms.
                anim.setRepeatCount(8);
                tv_results.startAnimation(anim);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_first_tag:
                if(!connectedReader.isOpen())
                {
                    Toast.makeText(this, "No reader connected", Toast.LENGTH_LONG).show();
                    break;
                }
                tv_results.setText("  " + connectedReader.findFirstTag());
                break;
            case R.id.btn_clear:
                // After clearing on the reader, the fresh inventory is passed through getEPC so
                // the adapter is rebuilt, then both local lists are emptied and the adapter is
                // notified so the ListView shows no rows.
                connectedReader.clearTags();
                scannedTags = connectedReader.getInventoryList();
                getEPC(scannedTags);
                scannedTagsNoPC.clear();
                scannedTags.clear();
                ((BaseAdapter) lv_epc.getAdapter()).notifyDataSetChanged();
                break;
            case R.id.btn_scan_tags:
                // The button label itself holds the scan state; the receiver also rewrites it on
                // inventory_start and inventory_end, so scans started elsewhere keep this toggle
                // in step.
                if (btn_scan_tags.getText().toString().contains("Scan Tags")) {
                    // Connection is judged from the status label, which reads "No Reader
                    // Connected" whenever connect or disconnect leaves the reader closed.
                    if (!tv_reader_connected.getText().toString().contains("No")) {
                        connectedReader.startInventoryScan();
                        btn_scan_tags.setText("Stop Scanning");
                    } else {
                        Toast.makeText(this, "No reader connected", Toast.LENGTH_LONG).show();
                    }
                } else {
                    connectedReader.stopInventoryScan();
                    btn_scan_tags.setText("Scan Tags");
                }
                break;
            case R.id.btn_connect_reader:
                if (btn_connect_reader.getText().toString().equals("Connect")) {
                    // A return of 1 is treated as success; any other value leaves the button on
                    // "Connect" and shows the red not-connected label.
                    if (connectedReader.connect(this) == 1) {
                        tv_reader_connected.setText(connectedReader.getReaderName() + " Connected");
                        tv_reader_connected.setTextColor(Color.parseColor("#006400"));

                        btn_connect_reader.setText("Disconnect");
                        chkbox_physical_button.setVisibility(View.VISIBLE);
                        chkbox_pc_word.setVisibility(View.VISIBLE);
                        chkbox_readcount.setVisibility(View.VISIBLE);
                    } else {
                        tv_reader_connected.setTextColor(Color.parseColor("#7F0000"));
                        tv_reader_connected.setText("No Reader Connected");
                    }
                } else {
                    // Only a return of 1 resets the UI; on any other value the button keeps
                    // "Disconnect" and the checkboxes stay visible.
                    if (connectedReader.disconnect() == 1) {
                        btn_connect_reader.setText("Connect");
                        tv_reader_connected.setTextColor(Color.parseColor("#7F0000"));
                        tv_reader_connected.setText("No Reader Connected");
                        chkbox_physical_button.setVisibility(View.GONE);
                        chkbox_pc_word.setVisibility(View.GONE);
                        chkbox_readcount.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.btn_getpower:
                if(!connectedReader.isOpen()) {
                    Toast.makeText(this, "No reader connected", Toast.LENGTH_LONG).show();
                    break;
                }
                tv_results.setText("  " + String.valueOf(connectedReader.getPower()));
                break;
            case R.id.btn_setpower:
                if(!connectedReader.isOpen())
                {
                    Toast.makeText(this, "No reader connected", Toast.LENGTH_LONG).show();
                    break;
                }
                else if (et_power_val.getText().toString().equals("") || Integer.valueOf(et_power_val.getText().toString()) >= 33) {
                    Toast.makeText(this, "Invalid input, power could not be set", Toast.LENGTH_LONG).show();
                    et_power_val.setText("", TextView.BufferType.EDITABLE);
                    break;
                }
                connectedReader.setPower(Integer.valueOf(et_power_val.getText().toString()));
                break;

            case R.id.btn_get_reader_name:
                tv_results.setText(" " + connectedReader.getReaderName(), TextView.BufferType.EDITABLE);
                break;
            case R.id.btn_get_rssi:
                // The RSSI text is shown as returned for whatever EPC is in the selected-tag
                // field; the receiver may later overwrite it when a get_rssi broadcast arrives.
                tv_results.setText(connectedReader.getInstantRssi(et_selected_tag.getText().toString()));
                break;

            case R.id.btn_read_data:

                if(!connectedReader.isOpen())
                {
                    Toast.makeText(this, "No reader connected", Toast.LENGTH_LONG).show();
                    break;
                }
                else if(et_start_addr.getText().toString().equals("") || et_length.getText().toString().equals(""))
                {
                    Toast.makeText(this, "Cannot have empty start address or length values", Toast.LENGTH_LONG).show();
                    break;
                }
                else if(et_selected_tag.getText().toString().equals(""))
                {
                    Toast.makeText(this, "No tag selected, select a tag", Toast.LENGTH_LONG).show();
                    break;
                }
                String result;
                // Start address and length are parsed as decimal integers from the text fields; a
                // null result is reported as a failed read.
                result = connectedReader.readData(et_selected_tag.getText().toString(), Integer.valueOf(et_start_addr.getText().toString()), Integer.valueOf(et_length.getText().toString()));
                if (result != null)
                    tv_results.setText(" " + result);
                else
                    tv_results.setText(" Read Failed");
                break;

            case R.id.btn_write_data:

                if(!connectedReader.isOpen())
                {
                    Toast.makeText(this, "No reader connected", Toast.LENGTH_LONG).show();
                    break;
                }
                else if(et_write_addr.getText().toString().equals("") || et_write_length.getText().toString().equals("") || et_write_data.getText().toString().equals(""))
                {
                    Toast.makeText(this, "Cannot have empty start address, length, or data", Toast.LENGTH_LONG).show();
                    break;
                }
                else if(et_selected_tag.getText().toString().equals(""))
                {
                    Toast.makeText(this, "No tag selected, select a tag", Toast.LENGTH_LONG).show();
                    break;
                }
                else
                {
                    int returnVal;
                    // writeData takes address, length, tag and data in that order, unlike readData
                    // which takes the tag first; 1 means success, 2 means the data did not match
                    // the given length, and anything else is shown as a write failure.
                    if ((returnVal = connectedReader.writeData(Integer.valueOf(et_write_addr.getText().toString()), Integer.valueOf(et_write_length.getText().toString()), et_selected_tag.getText().toString(), et_write_data.getText().toString())) == 1)
                        tv_results.setText(" Write successful");
                    else if (returnVal == 2)
                        Toast.makeText(this, "Data is not the correct length", Toast.LENGTH_LONG).show();
                    else
                        tv_results.setText(" Failure to Write");
                }
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sets the selected tag to the EPC without its first five characters, since the value
        // comes from scannedTagsNoPC even when the full list is on screen.
        et_selected_tag.setText(scannedTagsNoPC.get(position).get("epc").toString());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId())
        {
            case R.id.chkbox_physical_button:
                // Setting the box does nothing when no reader object exists; the reader itself
                // decides what happens when it is not open.
                if(connectedReader != null)
                {
                    connectedReader.usePhysicalButton(isChecked);
                }
                break;

            case R.id.chkbox_PC_word:
                // Swapping the adapter rather than changing the data lets the same ListView show
                // either the full EPC strings or the shortened ones.
                if (chkbox_pc_word.isChecked()) {
                    lvAdapter = new ListViewAdapter(this, scannedTags, chkbox_readcount.isChecked());
                    lv_epc.setAdapter(lvAdapter);
                    lvAdapter.notifyDataSetChanged();
                } else {
                    lvAdapter = new ListViewAdapter(this, scannedTagsNoPC, chkbox_readcount.isChecked());
                    lv_epc.setAdapter(lvAdapter);
                    lvAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.chkbox_read_count:
                // A new adapter is built over whichever list the PC-word box selects, with the
                // read-count flag passed in from this box.
                if (chkbox_pc_word.isChecked()) {
                    lvAdapter = new ListViewAdapter(this, scannedTags, chkbox_readcount.isChecked());
                } else {
                    lvAdapter = new ListViewAdapter(this, scannedTagsNoPC, chkbox_readcount.isChecked());
                }
                lv_epc.setAdapter(lvAdapter);
                lvAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Rebuilds scannedTagsNoPC from the given maps and rebinds the ListView; each map must hold
     * non-null "epc" and "readcount" values, and each EPC string needs at least five characters.
     */
    public void getEPC(ArrayList<HashMap> tags) {
        scannedTagsNoPC.clear();
        for (HashMap tag : tags) {
            HashMap tagNoPC = new HashMap();
            tagNoPC.put("readcount", tag.get("readcount").toString());
            // Drops the first five characters of the EPC text, so "ABCDE1234" becomes "1234"; the
            // read count is stored as its string form.
            tagNoPC.put("epc", tag.get("epc").toString().substring(5, tag.get("epc").toString().length()));
            scannedTagsNoPC.add(tagNoPC);
        }
        // A new adapter is created on every call, so each new_tag_read broadcast rebinds the
        // ListView to the current list and flag.
        if (chkbox_pc_word.isChecked()) {
            lvAdapter = new ListViewAdapter(this, tags, chkbox_readcount.isChecked());
            lv_epc.setAdapter(lvAdapter);
            lvAdapter.notifyDataSetChanged();
        } else {
            lvAdapter = new ListViewAdapter(this, scannedTagsNoPC, chkbox_readcount.isChecked());
            lv_epc.setAdapter(lvAdapter);
            lvAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Makes a ListView exactly tall enough for all its rows by measuring each one; does nothing
     * when the list has no adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // Rows are measured at most as wide as the list and with unbounded height, giving each row
        // its natural wrapped height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, letting the adapter reuse
            // one view for all measurements.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers appear only between rows: three rows of 40 px with a 2 px divider give 120 + 2
        // × 2 = 124 px, and an empty list gives 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate so no broadcast reaches a
        // destroyed activity.
        if (TagBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(TagBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Inner class so it can update this activity's views and lists directly from each broadcast.
     */
    class cTagBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Handle new tag data
            if (intent.getAction() != null) {


                // Actions are matched by substring and checked with separate ifs, so "first_tag"
                // catches the first_tag_read action and a single action may trigger more than one
                // branch.
                if(intent.getAction().contains("first_tag"))
                {
                    tv_results.setText(" " + intent.getStringExtra("first_tag"));
                }

                if (intent.getAction().contains("new_tag_read")) {
                    // Fetches the reader's current inventory and pushes it through getEPC, which
                    // rebuilds the shortened list and the adapter.
                    scannedTags = connectedReader.getInventoryList();
                    getEPC(scannedTags);
                }


                if (intent.getAction().contains("tag_data_read"))
                {
                    tv_results.setText(" " + intent.getStringExtra("dataread"));
                }

                if (intent.getAction().contains("get_rssi"))
                {
                    tv_results.setText(" " + intent.getStringExtra("rssi_value"));
                }

                if(intent.getAction().contains("inventory_start"))
                {
                    btn_scan_tags.setText("Stop Scanning");
                }

                if(intent.getAction().contains("inventory_end"))
                {
                    btn_scan_tags.setText("Scan Tags");
                }


                // Matches the read_count_needed action; the list is refetched here but not redrawn
                // until the next getEPC call.
                if(intent.getAction().contains("read_count"))
                {
                    readCount = true;
                    scannedTags = connectedReader.getInventoryList();
                }
            }
        }
    }
}
