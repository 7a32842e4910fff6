/*
 * Edits a list of comma-separated command lines taken from a text document the user picks. Loading
 * opens the document picker with request code 42. onActivityResult reads each line into arrayList
 * and wraps that list in an adapter shown by the ListView. Clicking a row splits it into four edit
 * fields and records its index, and the buttons then add, rewrite or remove rows in arrayList.
 * Saving the file truncates the same document, writes every adapter row followed by a newline, and
 * reads the file back. Adding, saving or removing a row does nothing until a document has been
 * loaded and the adapter exists.
 */
package com.melbevio.keylink;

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

import com.balsikandar.crashreporter.CrashReporter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ConfigReaderFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "ConfigReaderFragment";
    Intent intent = null;
    /**
     * Holds the last picked document and is used again when saving, or by onActivityResult when
     * nothing new was picked.
     */
    Uri uri = null;

    private EditText txtCmdName;
    private EditText txtHexData;
    private EditText txtVerifyType;
    private EditText txtVerifyData;
    private String[] cmdArray;
    private ArrayList<String> arrayList;
    private ArrayAdapter<String> adapter;
    /**
     * Starts at 0 and changes only on a row click. Adding and removing rows leave it as it is.
     */
    private int index;
    private ListView lvCommands;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configreader, container,
                false);

        Button buttonLoadFile = (Button) view.findViewById(R.id.btn_load_file);
        buttonLoadFile.setOnClickListener(this);

        Button buttonSaveFile = (Button) view.findViewById(R.id.btn_save_file);
        buttonSaveFile.setOnClickListener(this);

        Button buttonClear = (Button) view.findViewById(R.id.btn_clear_command);
        buttonClear.setOnClickListener(this);

        Button buttonSave = (Button) view.findViewById(R.id.btn_save_command);
        buttonSave.setOnClickListener(this);

        Button buttonRemoveCommand = (Button) view.findViewById(R.id.btn_remove_command);
        buttonRemoveCommand.setOnClickListener(this);

        Button buttonAddCommand = (Button) view.findViewById(R.id.btn_add_command);
        buttonAddCommand.setOnClickListener(this);

        Button buttonTest = (Button) view.findViewById(R.id.button2);
        buttonTest.setOnClickListener(this);

        txtCmdName = (EditText) view.findViewById(R.id.edit_text_cmd_name);
        txtHexData = (EditText) view.findViewById(R.id.edit_text_hex_data);
        txtVerifyType = (EditText) view.findViewById(R.id.edit_text_verify_type);
        txtVerifyData = (EditText) view.findViewById(R.id.edit_text_verify_data);

        lvCommands = (ListView) view.findViewById(R.id.list_view_command);
        lvCommands.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                String selectedItem = adapter.getItem(position);
                // The limit of -1 keeps trailing empty fields, so "a,b,," yields four parts.
                // Fields after the fourth are not shown.
                cmdArray = selectedItem.split(",", -1);
                // A row with fewer than three commas splits into fewer than four parts, so one of
                // these reads throws ArrayIndexOutOfBoundsException.
                txtCmdName.setText(cmdArray[0]);
                txtHexData.setText(cmdArray[1]);
                txtVerifyType.setText(cmdArray[2]);
                txtVerifyData.setText(cmdArray[3]);
                index = position;
            }
        });

        return view;
    }

	@Override
	public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_add_command:
                // cmdArray is assigned here as well as in the item click handler, and a file must
                // have been loaded before adding. A comma typed into a field adds an extra field to the
                // stored line.
                if (adapter == null) {
                    break;
                }
                cmdArray = new String[4];
                cmdArray[0] = txtCmdName.getText().toString();
                cmdArray[1] = txtHexData.getText().toString();
                cmdArray[2] = txtVerifyType.getText().toString();
                cmdArray[3] = txtVerifyData.getText().toString();
                // For example, the fields "open", "A0", "1" and "" are stored as "open,A0,1,".
                arrayList.add(cmdArray[0]+","+cmdArray[1]+","+cmdArray[2]+","+cmdArray[3]);
                adapter.notifyDataSetChanged();

                break;
            case R.id.btn_clear_command:
                txtCmdName.setText("");
                txtHexData.setText("");
                txtVerifyType.setText("");
                txtVerifyData.setText("");
                break;
            case R.id.btn_load_file:
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                // The value 42 must match the requestCode check in onActivityResult.
                startActivityForResult(intent, 42);
                break;
            case R.id.btn_save_file:
                if (uri != null && adapter != null) {
                    alterDocument(uri);
                }
                break;
            case R.id.btn_save_command:
                // cmdArray stays null until a row is clicked or added. The size check guards
                // against an index left past the end by earlier removals.
                if (adapter == null || cmdArray == null || index >= arrayList.size()) {
                    break;
                }
                cmdArray[0] = txtCmdName.getText().toString();
                cmdArray[1] = txtHexData.getText().toString();
                cmdArray[2] = txtVerifyType.getText().toString();
                cmdArray[3] = txtVerifyData.getText().toString();
                // The row is rebuilt from four fields, so any fifth or later field from the split
                // is dropped.
                arrayList.set(index, cmdArray[0]+","+cmdArray[1]+","+cmdArray[2]+","+cmdArray[3]);
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_remove_command:
                if (adapter == null || index >= arrayList.size()) {
                    break;
                }
                // index is not moved, so the next save or remove targets the row that shifts into
                // this position.
                arrayList.remove(index);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 42) {
            arrayList = new ArrayList<>();
            // resultCode is not checked. A cancelled picker gives null data, so the previous uri
            // is reloaded.
            if (resultData != null) {
                uri = resultData.getData();
                Log.i(TAG, "Uri: " + uri.toString());
            }
            // nothing was picked and no file was loaded before
            if (uri == null) {
                return;
            }
            try {
                // readTextFromUri fills the field itself, so after an IOException arrayList keeps
                // the lines read before the failure.
                arrayList = readTextFromUri(uri);
            } catch (IOException e) {
                CrashReporter.logException(e);
                e.printStackTrace();
            }

            // The file-name view belongs to the hosting activity, so it is looked up through
            // getActivity rather than this fragment's view.
            TextView textView = (TextView) getActivity().findViewById(R.id.edit_text_file);

            textView.setText(getUriFileName(uri));

            // The adapter wraps arrayList directly, so a change to arrayList followed by
            // notifyDataSetChanged updates the ListView.
            adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, arrayList);
            lvCommands.setAdapter(adapter);
        }
    }

    /**
     * Returns one entry per line with the line terminators stripped, and an empty document gives
     * an empty list. The field arrayList is also replaced by the new list.
     */
    private ArrayList<String> readTextFromUri(Uri uri) throws IOException {
        arrayList = new ArrayList<>();
        InputStream inputStream =
                getActivity().getContentResolver().openInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                arrayList.add(line);
            }
        } finally {
            // Closing the reader also closes the underlying input stream.
            reader.close();
        }
        return arrayList;
    }

    /**
     * Uses the last path segment for "file" URIs and queries DISPLAY_NAME for the others. It
     * returns "" when the query yields no row.
     */
    private String getUriFileName(Uri uri) {
        String result = "";
        if (uri.getScheme().equals("file")) {
            result = uri.getLastPathSegment();
        } else {
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(uri, new String[] {
                        OpenableColumns.DISPLAY_NAME
                }, null, null, null);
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

    private void alterDocument(Uri uri) {
        // arrayList is replaced here, but the loop reads through adapter, which still holds the
        // list it was built on.
        arrayList = new ArrayList<>();
        try {
            ParcelFileDescriptor pfd = getActivity().getContentResolver().
                    openFileDescriptor(uri, "wt");
            FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());
            for (int i = 0; i < adapter.getCount(); i++) {
                fileOutputStream.write(adapter.getItem(i).getBytes());
                // Every row ends with '\n', so reading the file back yields the same rows with no
                // extra empty line.
                fileOutputStream.write('\n');
            }

            fileOutputStream.close();
            pfd.close();
            // The file is re-read after both descriptors are closed, so the list shows exactly
            // what was written.
            arrayList = readTextFromUri(uri);
            adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, arrayList);
            lvCommands.setAdapter(adapter);
        } catch (FileNotFoundException e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        } catch (IOException e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        }
    }

}
