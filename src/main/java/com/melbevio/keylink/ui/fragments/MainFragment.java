/*
 * Main screen with a text box, a Clear button and an Update button. Tapping Update checks
 * WRITE_EXTERNAL_STORAGE and either runs UpdateApplication on the activity or requests the
 * permission with code 200. When that permission is granted, the fragment goes on to open the
 * system page for drawing over other apps. A long press on Update, on a device whose model string
 * contains "C6" and where Util reports permission to write system settings, asks for confirmation
 * and then applies fixed audio and display settings.
 */
package com.melbevio.keylink.ui.fragments;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melbevio.keylink.R;
import com.melbevio.keylink.utils.UpdateApplication;
import com.melbevio.keylink.utils.Util;

public class MainFragment extends Fragment implements View.OnClickListener{

    TextView tv_main_box;
    Button btn_clear, btn_update;

    public static final String TAG = "MainFragment";
    /**
     * Request code for the overlay-permission settings page, matched in onActivityResult.
     */
    public static final int DRAW_OVERLAY_REQUEST_CODE = 5;

    /**
     * Empty public constructor, which the framework uses to re-create the fragment.
     */
    public MainFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        btn_clear = (Button) view.findViewById(R.id.btn_clear);
        btn_update = (Button) view.findViewById(R.id.btn_update);
        tv_main_box = (TextView) view.findViewById(R.id.tv_main_box);

        btn_clear.setOnClickListener(this);
        btn_update.setOnClickListener(this);

        btn_update.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Both the model check and the write-settings check must pass. Otherwise the long
                // press shows no dialog.
                if (Build.MODEL.contains("C6") && Util.checkSystemWritePermission(getActivity())) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    SetMelbevioXPID200Defaults();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Set XPID default System Settings").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
                // Returning false leaves the long press unhandled, so lifting the finger also
                // delivers the normal click and runs the update path.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear:
                tv_main_box.setText("");
                break;
            case R.id.btn_update:
                updateAppAfterDownload();
                break;
            default:
                break;
        }
    }

    /**
     * Without storage permission this call only requests it and does not start the update. The
     * user has to tap again after granting.
     */
    public void updateAppAfterDownload() {
        if (!checkStoragePermission()) {
            requestStoragePermission();
        } else {
            new UpdateApplication(getActivity()).execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 200 is the one used by requestStoragePermission and by the repeated request below.
        if (requestCode == 200) {
            // An interrupted request returns empty results, and then nothing is done.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!checkDrawOverlayPermission()) {
                        requestDrawOverlayPermission();
                    }
                } else {
                    // After a denial, the request is repeated only while the system says a
                    // rationale should be shown. Once the user has chosen not to be asked again
                    // this returns false, so the requests do not loop.
                    if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                                200);
                    }
                }
            }
        }
    }

    private boolean checkStoragePermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 200);
    }

    public boolean checkDrawOverlayPermission() {
        // check if we already have permission to draw over other apps
        return Settings.canDrawOverlays(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DRAW_OVERLAY_REQUEST_CODE) {
            checkDrawOverlayPermission();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestDrawOverlayPermission() {
        // Opens the overlay-permission page for this package, addressed by a "package:" uri. The
        // result comes back under DRAW_OVERLAY_REQUEST_CODE.
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())), DRAW_OVERLAY_REQUEST_CODE);
    }

    /**
     * Sets music, ring, notification and alarm volume to index 12. It then sets brightness mode 0,
     * the manual mode, followed by brightness 75 on the 0 to 255 scale, a screen-off timeout of
     * 1800000 ms and auto-rotation off. Manual mode is set first because in automatic mode the
     * stored brightness is not used directly.
     */
    void SetMelbevioXPID200Defaults() {
        try {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 12, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 12, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 12, 0);
            android.provider.Settings.System.putInt(getActivity().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    0);
            android.provider.Settings.System.putInt(getActivity().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 75);
            android.provider.Settings.System.putInt(getActivity().getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, 1800000);
            android.provider.Settings.System.putInt(getActivity().getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0);

            float fontScale = Settings.System.getFloat(getActivity().getContentResolver(), Settings.System.FONT_SCALE);
            // The stored scale is compared with a small tolerance because a float read back may
            // differ slightly. The app is closed only when the scale actually changes, so running
            // this again with 1.15 already set keeps the app open.
            if (Math.abs(fontScale - 1.15f) > 0.000001f) {
                Settings.System.putFloat(getActivity().getContentResolver(), Settings.System.FONT_SCALE, 1.15f);
                // Close the app for the settings to reload
                getActivity().finishAffinity();
            }
        } catch (Exception e) {
            // getFloat throws when FONT_SCALE is not stored, and writes fail without
            // write-settings permission. Either way the error is logged, and any settings already
            // written stay in effect.
            e.printStackTrace();
            Log.e(TAG, "SetMelbevioXPID200Defaults: ", e);
        }
    }
}
