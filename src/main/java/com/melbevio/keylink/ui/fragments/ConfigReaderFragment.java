/*
 * Edits a plain-text list of commands picked through the system document picker, where each line
 * holds four comma-separated fields shown as name, hex data, verify type and verify data. Load
 * opens the picker, and onActivityResult reads the chosen document line by line into arrayList,
 * shows its file name and puts the list in an ArrayAdapter on the ListView. Tapping a row fills
 * the four edit fields and records its position. Add, Save and Remove then change arrayList and
 * notify the adapter, and Save file writes every row back to the same document and reloads it. The
 * handlers share arrayList, adapter, uri, cmdArray and index, so Add, Save and Remove do nothing
 * until a document has been loaded.
 */
package com.melbevio.keylink.ui.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevio.keylink.R;
import com.melbevio.keylink.utils.CrashReport;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class ConfigReaderFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "ConfigReaderFragment";
    private ListView lvCommands;
    private EditText txtCmdName;
    private EditText txtHexData;
    private EditText txtVerifyType;
    private EditText txtVerifyData;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> arrayList;
    /**
     * Position of the last tapped row. It is 0 before any tap and is not moved when rows are
     * removed or the list is reloaded, so Save and Remove check it against the list size before
     * using it.
     */
    private int index;
    /**
     * The four fields of the last tapped row, split from its text. Add and Save reuse the same
     * array as scratch space.
     */
    private String[] cmdArray;
    Intent intent = null;
    /**
     * The document picked most recently. Save file writes to it, and it keeps its value when a
     * later pick is cancelled.
     */
    Uri uri = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment manager adds the
        // returned view to the container.
        View view = inflater.inflate(R.layout.fragment_configreader, container, false);

        Button btnLoad = (Button) view.findViewById(R.id.btn_load_file);
        btnLoad.setOnClickListener(this);

        Button btnSave = (Button) view.findViewById(R.id.btn_save_file);
        btnSave.setOnClickListener(this);

        Button btnClearCommand = (Button) view.findViewById(R.id.btn_clear_command);
        btnClearCommand.setOnClickListener(this);

        Button btnSaveCommand = (Button) view.findViewById(R.id.btn_save_command);
        btnSaveCommand.setOnClickListener(this);

        Button btnRemoveCommand = (Button) view.findViewById(R.id.btn_remove_command);
        btnRemoveCommand.setOnClickListener(this);

        Button btnAddCommand = (Button) view.findViewById(R.id.btn_add_command);
        btnAddCommand.setOnClickListener(this);

        Button btnLike = (Button) view.findViewById(R.id.button2);
        btnLike.setOnClickListener(this);

        txtCmdName = (EditText) view.findViewById(R.id.edit_text_cmd_name);
        txtHexData = (EditText) view.findViewById(R.id.edit_text_hex_data);
        txtVerifyType = (EditText) view.findViewById(R.id.edit_text_verify_type);
        txtVerifyData = (EditText) view.findViewById(R.id.edit_text_verify_data);


        lvCommands = (ListView) view.findViewById(R.id.list_view_command);
        lvCommands.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            // Runs on a row tap. For example, the row "Open,AA01" splits into two parts, and
            // copyOf pads them to four with two nulls, which setText shows as empty text. The row
            // "Open,AA01,," splits straight into four parts, the last two being empty strings.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Split the selected line into its four fields and show them for editing
                cmdArray = Arrays.copyOf(adapter.getItem(position).split(",", -1), 4);
                // Trailing empty fields are kept and missing fields are left empty, so every
                // line gives four fields. A comma inside a field shifts the rest.
                txtCmdName.setText(cmdArray[0]);
                txtHexData.setText(cmdArray[1]);
                txtVerifyType.setText(cmdArray[2]);
                txtVerifyData.setText(cmdArray[3]);
                // cmdArray and index stay set after the tap. Save and Remove act on them, so
                // a line must be selected first.
                index = position;
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. An id with no case falls through the switch
        // and does nothing.
        switch (v.getId()) {
            case R.id.btn_load_file:
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                // The picker result arrives later in onActivityResult, which only acts on this
                // request code, 42.
                startActivityForResult(intent, 42);
                break;
            case R.id.btn_save_file:
                // There is nothing to write to until a document has been picked.
                if (uri != null) {
                    alterDocument(uri);
                }
                break;
            case R.id.btn_clear_command:
                txtCmdName.setText("");
                txtHexData.setText("");
                txtVerifyType.setText("");
                txtVerifyData.setText("");
                break;
            case R.id.btn_add_command:
                // With no adapter, no list has been loaded, so there is nothing to append to.
                if (adapter == null) {
                    break;
                }
                // Before any row tap there is no array, so a fresh one holds the fields. After a
                // tap, the tapped row's array is overwritten, which leaves that row's text
                // unchanged because rows are stored as joined strings.
                if (cmdArray == null) {
                    cmdArray = new String[4];
                }
                cmdArray[0] = txtCmdName.getText().toString();
                cmdArray[1] = txtHexData.getText().toString();
                cmdArray[2] = txtVerifyType.getText().toString();
                cmdArray[3] = txtVerifyData.getText().toString();
                // The new row is appended at the end. The adapter was built on this same list, so
                // notifying it is enough to redraw.
                arrayList.add(cmdArray[0] + "," + cmdArray[1] + "," + cmdArray[2] + "," + cmdArray[3]);
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_save_command:
                // Needs a loaded list and a tapped row. The size check keeps set() from throwing
                // when index points past the end, for example index 5 after the list has shrunk to
                // 5 rows.
                if (adapter == null || cmdArray == null || index >= arrayList.size()) {
                    break;
                }
                cmdArray[0] = txtCmdName.getText().toString();
                cmdArray[1] = txtHexData.getText().toString();
                cmdArray[2] = txtVerifyType.getText().toString();
                cmdArray[3] = txtVerifyData.getText().toString();
                // Replaces the tapped row in place, keeping its position in the list.
                arrayList.set(index, cmdArray[0] + "," + cmdArray[1] + "," + cmdArray[2] + "," + cmdArray[3]);
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_remove_command:
                // Because index is not moved after a removal, a second Remove deletes the row that
                // slid into the same position. With rows A, B, C and index 1, the first Remove
                // deletes B and the second deletes C.
                if (adapter != null && index < arrayList.size()) {
                    arrayList.remove(index);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only the picker request started from Load is handled here.
        if (requestCode == 42) {
            // The list is reset before the result is checked. A cancelled pick leaves the earlier
            // uri in place, so that earlier document is read again. If no document was ever
            // picked, the method returns and the old adapter stays on screen.
            arrayList = new ArrayList<String>();
            if (resultData != null) {
                uri = resultData.getData();
                Log.i(TAG, "Uri: " + uri.toString());
            }
            if (uri == null) {
                return;
            }

            // If reading fails part way, the assignment below does not happen, but readTextFromUri
            // has already replaced the field. The list then shows the lines read before the
            // failure, or nothing if the stream could not be opened.
            try {
                arrayList = readTextFromUri(uri);
            } catch (IOException e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();
            }
            ((TextView) getActivity().findViewById(R.id.edit_text_file)).setText(getUriFileName(uri));
            // A new adapter is built on the freshly read list, so later Add, Save and Remove calls
            // change the list that is on screen.
            adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                    android.R.layout.simple_spinner_item, arrayList);
            lvCommands.setAdapter(adapter);
        }
    }

    /**
     * Returns one entry per line with the line endings removed, and also stores the list in the
     * field arrayList. An empty document gives an empty list. The reader uses the platform default
     * charset and is closed in finally, even when a read fails.
     */
    private ArrayList<String> readTextFromUri(Uri uri) throws IOException {
        arrayList = new ArrayList<String>();
        BufferedReader br;
        InputStream inputStream =
                getActivity().getContentResolver().openInputStream(uri);
        br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
                arrayList.add(line);
            }
        } finally {
            br.close();
        }
        return arrayList;
    }

    /**
     * Returns the name to show for a document. A file uri gives its last path segment, and any
     * other scheme is queried for OpenableColumns.DISPLAY_NAME. The result is "" when the query
     * returns no cursor or no rows.
     */
    private String getUriFileName(Uri uri) {
        String result = "";
        if (uri.getScheme().equals("file")) {
            result = uri.getLastPathSegment();
        } else {
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver()
                        .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

                // moveToFirst is false on an empty cursor, which leaves result as "".
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Writes every adapter row to the document, each followed by '\n', then reads the file back so
     * the list shows exactly what was stored.
     */
    private void alterDocument(Uri uri) {
        ParcelFileDescriptor pfd = null;
        // The list on screen is kept so that it can be restored if the write or reread fails.
        ArrayList<String> shownList = arrayList;
        arrayList = new ArrayList<String>();
        try {
            pfd = getActivity().getContentResolver().
                    openFileDescriptor(uri, "wt");
            FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());

            for (int i = 0; i < adapter.getCount(); i++) {
                // Rows are encoded with the platform default charset, the same one readTextFromUri
                // uses to decode them.
                fileOutputStream.write(adapter.getItem(i).getBytes());
                fileOutputStream.write('\n');
            }
            fileOutputStream.close();
            pfd.close();
            // Reading back replaces arrayList, and a new adapter is built on it.
            arrayList = readTextFromUri(uri);
            adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                    android.R.layout.simple_spinner_item, arrayList);
            lvCommands.setAdapter(adapter);
        } catch (FileNotFoundException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
            // On failure the list that was shown is put back in the field.
            arrayList = shownList;
            Toast.makeText(getActivity(), "Could not save file", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
            arrayList = shownList;
            Toast.makeText(getActivity(), "Could not save file", Toast.LENGTH_SHORT).show();
        } finally {
            // Closes the descriptor when an exception left it open before the close in the try
            // block.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
    }

}
