/*
 * Runs as an AsyncTask: onPreExecute shows a toast on the UI thread, doInBackground reads the
 * builds list and downloads the chosen .apk on a worker thread, and onPostExecute then either
 * shows the text kept in sError or starts the installer for the file. Every failure path in
 * doInBackground returns null, and null is the only signal onPostExecute checks.
 */
package com.melbevio.keylink.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melbevio.keylink.utils.helpers.DownloadHelper;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Self-update: finds the .apk of the newest build on the OTA server (the builds JSON that
 * DownloadHelper reads), downloads it to the app's Download folder on external storage and hands
 * it to the package installer.
 */
public class UpdateApplication extends AsyncTask<Void, Void, File> {

    private static final String TAG = "UpdateApplication";
    private static final String BUILDS_URL = "https://ota.vendor.example/api/v1/downloads/builds?productId=YOUR_PRODUCT_ID&visibility=public&includeDeleted=false&includeDisabled=false&includeExpired=false&includeUploads=true";

    private final Activity mActivity;
    /**
     * Written by doInBackground and read by onPostExecute after it; stays empty when nothing
     * failed.
     */
    private String sError = "";

    public UpdateApplication(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(mActivity, "Checking for update...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected File doInBackground(Void... voids) {
        // One client serves both the list request and the file download.
        OkHttpClient client = new OkHttpClient();
        try {
            DownloadHelper.FileInfo apk = null;
            try (Response response = client.newCall(DownloadHelper.buildJsonRequest(BUILDS_URL, "YOUR_API_TOKEN")).execute()) {
                if (!response.isSuccessful()) {
                    sError = "HTTP error: " + response.code();
                    return null;
                }
                JSONObject json = new JSONObject(response.body().string());
                // The list is taken from "builds" or else "versions"; when neither key exists,
                // getJSONArray throws and the catch below reports it.
                JSONArray builds = json.has("builds") ? json.getJSONArray("builds") : json.getJSONArray("versions");
                // newest build first: the highest build number that holds an .apk
                int iNewest = -1;
                for (int i = 0; i < builds.length(); i++) {
                    JSONObject build = builds.getJSONObject(i);
                    // Uploads come from "uploads" or else "build_files"; optJSONArray gives null
                    // when that key is missing, and the inner loop then skips the build.
                    JSONArray uploads = build.has("uploads") ? build.getJSONArray("uploads") : build.optJSONArray("build_files");
                    int iBuild = DownloadHelper.parseSafeInt(DownloadHelper.extractBuildNumber(build));
                    for (int j = 0; uploads != null && j < uploads.length(); j++) {
                        DownloadHelper.FileInfo info = DownloadHelper.extractFileInfo(uploads.getJSONObject(j));
                        // The strict > keeps the first .apk seen for a build number: builds 12 and
                        // 15, each with an .apk, pick 15 in either order, and a second .apk inside
                        // build 15 does not replace the first.
                        if (info != null && info.name.endsWith(".apk") && iBuild > iNewest) {
                            iNewest = iBuild;
                            apk = info;
                        }
                    }
                }
            }
            // Also reached when no .apk belongs to a build whose number is above -1, since iNewest
            // starts at -1.
            if (apk == null) {
                sError = "No app package found";
                return null;
            }

            // The file takes the upload's own name, and FileOutputStream overwrites any earlier
            // file of that name.
            File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(dir, apk.name);
            try (Response response = client.newCall(new Request.Builder().url(apk.url).build()).execute()) {
                if (!response.isSuccessful()) {
                    sError = "HTTP error: " + response.code();
                    return null;
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // The whole body is read into memory before it is written.
                    fos.write(response.body().bytes());
                }
            }
            return file;
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: ", e);
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            sError = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            Toast.makeText(mActivity, "Update failed: " + sError, Toast.LENGTH_LONG).show();
            return;
        }
        // The installer gets a content URI from the FileProvider instead of a file path, and the
        // read grant flag lets it open that URI.
        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(intent);
    }
}
