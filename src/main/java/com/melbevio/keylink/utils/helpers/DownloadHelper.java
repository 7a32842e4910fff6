/*
 * Fetches a JSON list of builds over HTTP, keeps the files whose names end in .bix, and lets the
 * user pick one in a dialog, then either save it to Documents/KeyLink/BixFiles or save it and
 * program it. Network and storage work runs on new worker threads, and toasts and dialogs are
 * posted to the main looper. The path runs from fetchAndDisplayFileListFromJson, which parses the
 * list on a worker thread and posts displayBixFilesDialog, to an item click that opens
 * showDownloadOptionsDialog, which starts downloadFile or downloadAndProgramFile. The static
 * hHandler and dDevice are written by each fetch and read later by programFile, so programming
 * uses whatever the most recent fetch stored, or null if no fetch has run.
 */
package com.melbevio.keylink.utils.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.melbevio.keylink.readerconfig.cReaderConfigAsyncTask;
import com.melbevio.keylink.utils.CrashReport;
import com.melbevio.keylink.utils.objects.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadHelper {

    private static final String TAG = "DownloadHelper";
    /**
     * Written by each call of the token overload of fetchAndDisplayFileListFromJson and passed to
     * the programming task in programFile; it is null until a fetch runs.
     */
    private static Handler hHandler;
    /**
     * Same lifetime as hHandler: replaced on every fetch and read only when a file is programmed.
     */
    static Device dDevice;

    // Holds file info
    public static class FileInfo {
        /**
         * Instances built by extractFileInfo always have a non-empty name and url, because it
         * returns null instead of building one with a blank field.
         */
        public final String name;
        public final String url;

        FileInfo(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    // Represents a .bix file and its build number
    public static class BixFileInfo {
        /**
         * buildNumber holds the raw string from extractBuildNumber and may be empty; it is stored
         * with the file but not displayed.
         */
        public String fileName;
        public String fileUrl;
        public String buildNumber;

        public BixFileInfo(String fileName, String fileUrl) {
            this(fileName, fileUrl, null);
        }

        public BixFileInfo(String fileName, String fileUrl, String buildNumber) {
            this.fileName = fileName;
            this.fileUrl = fileUrl;
            this.buildNumber = buildNumber;
        }

        @Override
        public String toString() {
            // ArrayAdapter renders each row with toString, so the dialog lists bare file names,
            // and a name that occurs in two builds appears twice with nothing to tell the rows
            // apart.
            return fileName;
        }
    }

    /**
     * Fetches and displays the list of .bix files from a JSON endpoint.
     */
    public static void fetchAndDisplayFileListFromJson(
            final Context context,
            final String jsonUrl,
            Handler hHandler,
            Device dDevice) {
        // Use the default token
        String defaultToken = "YOUR_API_TOKEN";
        // Delegates with a fixed non-empty token, so buildJsonRequest always adds an Authorization
        // header on this path.
        fetchAndDisplayFileListFromJson(context, jsonUrl, defaultToken,hHandler, dDevice);
    }

    /**
     * Fetches and displays the list of .bix files from a JSON endpoint, using a provided token.
     */
    public static void fetchAndDisplayFileListFromJson(
            final Context context,
            final String jsonUrl,
            final String token,
            Handler hHandler,
            Device dDevice) {
        // The parameters shadow the static fields, so the class name is needed to store them for
        // the later programFile call.
        DownloadHelper.hHandler = hHandler;
        DownloadHelper.dDevice = dDevice;
        // Android rejects network calls on the main thread, so the request and the parsing run on
        // a new thread and only the UI steps are posted back.
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            Request request = buildJsonRequest(jsonUrl, token);
            // try-with-resources closes the response and its body even when an exception leaves
            // this block.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP error: " + response.code() + " " + response.message());
                }
                // string() reads the whole body into memory before parsing.
                String jsonStr = response.body().string();
                Log.d(TAG, "Received JSON:\n" + jsonStr);
                JSONObject json = new JSONObject(jsonStr);

                JSONArray builds;
                // When both keys are present, "builds" wins and "versions" is ignored.
                if (json.has("builds")) {
                    builds = json.getJSONArray("builds");
                } else if (json.has("versions")) {
                    builds = json.getJSONArray("versions");
                } else {
                    Log.e(TAG, "No 'builds' or 'versions' array in JSON. Full JSON: " + json);
                    postToast(context, "No builds found in JSON!");
                    return;
                }

                List<BixFileInfo> allBixFileInfos = new ArrayList<>();
                List<BixFileInfo> latestBixFileInfos = new ArrayList<>();
                // Starting at -1 lets a build whose number parses to 0, including a missing or
                // non-numeric one, still become the latest. Example: numbers "12", "abc", "15"
                // give 12, 0, 15, so the third build is chosen.
                int maxBuildNumberInt = -1;
                JSONObject latestBuild = null;

                // First pass: find the latest build (by integer value)
                for (int i = 0; i < builds.length(); i++) {
                    JSONObject build = builds.getJSONObject(i);
                    String buildNumberStr = extractBuildNumber(build);
                    int buildNumberInt = parseSafeInt(buildNumberStr);

                    // The comparison is strict, so among builds with equal numbers the first in
                    // the array is kept.
                    if (buildNumberInt > maxBuildNumberInt) {
                        maxBuildNumberInt = buildNumberInt;
                        latestBuild = build;
                    }
                }

                // Second pass: collect all .bix files (keeping build association)
                for (int i = 0; i < builds.length(); i++) {
                    JSONObject build = builds.getJSONObject(i);
                    JSONArray uploads = null;

                    // "uploads" is preferred over "build_files"; a build with neither contributes
                    // no files.
                    if (build.has("uploads")) {
                        uploads = build.getJSONArray("uploads");
                    } else if (build.has("build_files")) {
                        uploads = build.getJSONArray("build_files");
                    } else {
                        continue; // skip builds without files
                    }

                    // Every file of this build shares this string, which is empty when the build
                    // has neither build_number field.
                    String buildNumber = extractBuildNumber(build);

                    for (int j = 0; j < uploads.length(); j++) {
                        JSONObject file = uploads.getJSONObject(j);
                        FileInfo info = extractFileInfo(file);
                        // endsWith is case-sensitive, so a name ending in ".BIX" is not listed.
                        if (info != null && info.name.endsWith(".bix")) {
                            allBixFileInfos.add(new BixFileInfo(info.name, info.url, buildNumber));
                        }
                    }
                }

                // Gather .bix files from the latest build only
                if (latestBuild != null) {
                    // latestBuild is null only when the array is empty. This block applies the
                    // same rules as the second pass to one build, so latestBixFileInfos is a
                    // subset of allBixFileInfos and is empty if that build has no file array or no
                    // .bix files.
                    JSONArray uploads = null;
                    if (latestBuild.has("uploads")) {
                        uploads = latestBuild.getJSONArray("uploads");
                    } else if (latestBuild.has("build_files")) {
                        uploads = latestBuild.getJSONArray("build_files");
                    }
                    if (uploads != null) {
                        String buildNumber = extractBuildNumber(latestBuild);
                        for (int j = 0; j < uploads.length(); j++) {
                            JSONObject file = uploads.getJSONObject(j);
                            FileInfo info = extractFileInfo(file);
                            if (info != null && info.name.endsWith(".bix")) {
                                latestBixFileInfos.add(new BixFileInfo(info.name, info.url, buildNumber));
                            }
                        }
                    }
                }

                // Show files on the main thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    // If files exist but the latest build contributed none, the dialog still
                    // opens, showing an empty list until Show All is pressed.
                    if (allBixFileInfos.isEmpty()) {
                        Toast.makeText(context, "No .bix files found in any build!", Toast.LENGTH_SHORT).show();
                    } else {
                        displayBixFilesDialog(context, allBixFileInfos, latestBixFileInfos);
                    }
                });

            } catch (Exception e) {
                // Any failure in the fetch or the parsing, including a JSON error or a non-2xx
                // status, ends here: it is logged, shown as a toast and appended to the crash
                // report.
                Log.e(TAG, "Error fetching JSON:", e);
                postToast(context, "Failed to fetch files: " + e.getMessage());
                CrashReport.writeToFile(e.toString());
            }
        }).start();
    }

    // Helper for building JSON request with Authorization header if needed
    public static Request buildJsonRequest(String url, String token) {
        // The base address goes through otaUrl first, so the JSON request can point at a different
        // server while keeping its path.
        Request.Builder builder = new Request.Builder()
                .url(otaUrl(url))
                .addHeader("accept", "application/json");
        // A null or empty token sends the request without an Authorization header.
        if (token != null && !token.isEmpty()) {
            builder.addHeader("Authorization", "Bearer " + token);
        }
        return builder.build();
    }

    /**
     * The system property keylink.ota.url (scheme://host[:port]) takes the place of the OTA
     * server's address in url; without it url is kept as it is.
     */
    private static String otaUrl(String url) {
        String sOtaBase = System.getProperty("keylink.ota.url");
        return sOtaBase == null ? url : url.replaceFirst("^https?://[^/]+", sOtaBase);
    }

    // Safely parse integer from string, return 0 if invalid
    public static int parseSafeInt(String str) {
        try {
            // trim lets " 42 " parse to 42.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            // Null input, text such as "12a" and values beyond int range, such as "99999999999",
            // all give 0.
            return 0;
        }
    }

    // Extracts build number as String from JSON object
    public static String extractBuildNumber(JSONObject build) {
        if (build == null) return "";
        // A top-level build_number wins; build_info.build_number is read only when the top-level
        // value is missing or empty, and "" is returned when neither exists.
        String buildNumber = build.optString("build_number", "");
        if (buildNumber.isEmpty()) {
            JSONObject buildInfo = build.optJSONObject("build_info");
            if (buildInfo != null) {
                buildNumber = buildInfo.optString("build_number", "");
            }
        }
        return buildNumber;
    }

    // Show dialog with toggle and only show .bix files
    private static void displayBixFilesDialog(
            final Context context,
            List<BixFileInfo> allBixFileInfos,
            List<BixFileInfo> latestBixFileInfos) {
        // A one-element array lets the click lambda flip the flag, because captured locals must be
        // effectively final.
        final boolean[] showAll = { false };
        // The adapter is backed by this copy, which is refilled in place on toggle, so the lists
        // passed in are never modified.
        final List<BixFileInfo> filesToShow = new ArrayList<>(latestBixFileInfos);

        ListView listView = new ListView(context);
        final ArrayAdapter<BixFileInfo> adapter = new ArrayAdapter<>(
                context, android.R.layout.simple_list_item_1, filesToShow);

        listView.setAdapter(adapter);

        // Show All sits on the negative button and Cancel on the positive one; the null listener
        // given here is replaced after show().
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Select a File")
                .setView(listView)
                .setNegativeButton("Show All", null)
                .setPositiveButton("Cancel", (d, w) -> {})
                .create();

        // getButton only returns the button after show(), so the toggle listener is attached after
        // this call.
        dialog.show();

        listView.setOnItemClickListener((parent, view, pos, id) -> {
            // Reads from filesToShow at click time, so the position maps to whichever list the
            // toggle currently shows.
            BixFileInfo selected = filesToShow.get(pos);
            dialog.dismiss();
            showDownloadOptionsDialog(context, selected.fileUrl, selected.fileName);
        });

        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Setting the button's own OnClickListener replaces the dialog's default handler, so
        // pressing it switches lists without closing the dialog.
        neutralButton.setOnClickListener(v -> {
            showAll[0] = !showAll[0];
            neutralButton.setText(showAll[0] ? "Show Latest" : "Show All");
            filesToShow.clear();
            if (showAll[0]) {
                filesToShow.addAll(allBixFileInfos);
            } else {
                filesToShow.addAll(latestBixFileInfos);
            }
            // The adapter holds a reference to filesToShow, so after it is changed in place this
            // notification is enough to redraw the rows.
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Shows a dialog with options: Download, Download & Program, or Cancel for a file
     * @param context Application context
     * @param fileUrl URL of the file
     * @param fileName Name of the file to download
     */
    private static void showDownloadOptionsDialog(
            final Context context,
            final String fileUrl,
            final String fileName) {

        // Download only saves the file, Download & Program also programs it, and the neutral
        // Cancel just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle("Select an action")
                .setMessage("What would you like to do with " + fileName + "?")
                .setPositiveButton("Download", (dialog, which) -> {
                    downloadFile(context, fileUrl, fileName);
                })
                .setNegativeButton("Download & Program", (dialog, which) -> {
                    downloadAndProgramFile(context, fileUrl, fileName);
                })
                .setNeutralButton("Cancel", null)
                .show();
    }

    // Helper to post toast on main thread
    private static void postToast(final Context context, final String message) {
        // Callable from any thread, because the toast is always shown on the main looper.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        );
    }

    // --- FILE EXTRACTION LOGIC ---

    /**
     * Handles file entries given as filename and download_url (or path),
     * with fallback to name/url and other common fields.
     */
    public static FileInfo extractFileInfo(JSONObject fileObj) {
        // Returns null rather than a partial FileInfo, and callers skip null results.
        if (fileObj == null) return null;
        String name, url;

        // Prefer filename + download_url (or path)
        if (fileObj.has("filename") && (fileObj.has("download_url") || fileObj.has("path"))) {
            name = fileObj.optString("filename", "");
            url = fileObj.optString("download_url", "");
            if (url.isEmpty()) {
                url = fileObj.optString("path", "");
            }
        }
        // Fallback to name + url
        else if (fileObj.has("name") && fileObj.has("url")) {
            name = fileObj.optString("name", "");
            url = fileObj.optString("url", "");
        }
        // Fallback to other common fields
        else {
            // Reached when the keys appear in other combinations, for example "filename" with
            // "url". optString uses its default only when a key is absent, so the nested calls
            // pick filename before name, and download_url, then path, then url.
            name = fileObj.optString("filename", fileObj.optString("name", ""));
            url = fileObj.optString("download_url", fileObj.optString("path", fileObj.optString("url", "")));
        }

        // A blank name or url rejects the entry.
        if (name.isEmpty() || url.isEmpty()) return null;
        return new FileInfo(name, url);
    }

    /**
     * Downloads the selected file and saves it to Documents/KeyLink/BixFiles.
     */
    private static void downloadFile(final Context context, final String fileUrl, final String fileName) {
        // The download and the write both run off the main thread; the outcome is reported only as
        // a toast.
        new Thread(() -> {
            try {
                byte[] fileBytes = downloadFileData(fileUrl);
                saveFileToStorage(context, fileName, fileBytes);
                postToast(context, "File downloaded: " + fileName);
            } catch (Exception e) {
                Log.e(TAG, "File download failed: ", e);
                postToast(context, "Download failed: " + e.getMessage());
                CrashReport.writeToFile(e.toString());
            }
        }).start();
    }

    /**
     * Downloads the selected file, saves it to Documents/KeyLink/BixFiles,
     * and then launches the programming process.
     */
    public static void downloadAndProgramFile(final Context context, final String fileUrl, final String fileName) {
        // Downloads and saves on a worker thread, then hands the saved Uri to the main thread for
        // programming.
        new Thread(() -> {
            try {
                byte[] fileBytes = downloadFileData(fileUrl);
                Uri savedFileUri = saveFileToStorage(context, fileName, fileBytes);

                // Must programFile on UI thread since it may involve UI dialogs
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // An exception raised here is on the main thread: it is shown as a toast
                        // but not written to CrashReport.
                        programFile(context, savedFileUri, fileName);
                    } catch (Exception e) {
                        Log.e(TAG, "Error programming file: ", e);
                        Toast.makeText(context, "Programming failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error downloading file: ", e);
                postToast(context, "Download failed: " + e.getMessage());
                CrashReport.writeToFile(e.toString());
            }
        }).start();
    }

    /**
     * Launches the programming process for the given Uri.
     */
    private static void programFile(Context context, Uri fileUri, String fileName) throws IOException {
        // The programming task needs an Activity; any other Context throws, and the caller's catch
        // turns that into a toast.
        if (context instanceof Activity) {
            // The stream is opened through the ContentResolver, which accepts both the content Uri
            // from MediaStore and the file Uri from the older path; the handler and device come
            // from the static fields set by the last fetch.
            new cReaderConfigAsyncTask.cConfigXPressProxAsyncTask((Activity)context, null, hHandler, dDevice, context.getContentResolver().openInputStream(fileUri)).execute();
        } else {
            // If not an activity context, show error
            throw new IOException("Context must be an Activity to run cReaderConfigAsyncTask");
        }
    }

    /**
     * Downloads a file and returns its content
     * @param fileUrl URL of the file to download
     * @return bytes of the downloaded file
     */
    private static byte[] downloadFileData(String fileUrl) throws IOException {
        // A new client per download; this request has no Authorization header, and the URL is not
        // rewritten by otaUrl.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(fileUrl)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Failed to download file: " + response.message());
            }

            // The whole file is held in memory as one array before it is written to storage.
            return response.body().bytes();
        }
    }

    /**
     * Saves file bytes to storage and returns the Uri
     * @param context Application context
     * @param fileName Name of the file; saved to "KeyLink/BixFiles" under Documents
     * @param fileBytes File content
     * @return Uri of the saved file
     */
    private static Uri saveFileToStorage(Context context, String fileName, byte[] fileBytes) throws IOException {
        Uri resultUri;

        // Android 10 and above write through MediaStore; older versions write directly to the
        // public Documents directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // For Android 10 (API 29) and above, use MediaStore API
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/KeyLink/BixFiles");
            // Removes an entry with the same folder and name first, so the insert below does not
            // sit beside an older copy.
            checkIfFileExistsAndReplace(context, Environment.DIRECTORY_DOCUMENTS + "/KeyLink/BixFiles", fileName);

            Uri contentUri = MediaStore.Files.getContentUri("external");
            // RELATIVE_PATH places the entry under Documents/KeyLink/BixFiles; a null result means
            // the insert failed and ends the save with an exception.
            resultUri = context.getContentResolver().insert(contentUri, values);

            if (resultUri == null) {
                throw new IOException("Failed to create MediaStore entry");
            }

            // A null stream is treated as a failure; the entry created by insert stays in place.
            try (OutputStream os = context.getContentResolver().openOutputStream(resultUri)) {
                if (os == null) {
                    throw new IOException("Failed to open output stream");
                }
                os.write(fileBytes);
            }

        } else {
            // For Android 9 (API 28) and below, use the traditional File API
            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // The subfolders are created below when missing, and a failed mkdirs aborts the save.
            File keyLinkDir = new File(documentsDir, "KeyLink/BixFiles");

            if (!keyLinkDir.exists()) {
                boolean created = keyLinkDir.mkdirs();
                if (!created) {
                    throw new IOException("Failed to create directory");
                }
            }

            File file = new File(keyLinkDir, fileName);
            // An existing file is deleted before writing, and a failed delete throws instead of
            // writing over it.
            if (file.exists()) {
                boolean deleted = file.delete();
                if (!deleted) {
                    throw new IOException("Failed to delete existing file");
                }
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(fileBytes);
            }

            // Returns a file Uri on this path and a content Uri on the MediaStore path;
            // programFile can open either.
            resultUri = Uri.fromFile(file);
        }

        return resultUri;
    }

    private static void checkIfFileExistsAndReplace(Context context, String relativePath, String fileName) {
        try {
            Uri collection = MediaStore.Files.getContentUri("external");
            // Matches on both folder and display name, so files of the same name in other folders
            // are left alone.
            String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + "=? AND " + MediaStore.Files.FileColumns.DISPLAY_NAME + "=?";

            // Make sure relativePath ends with a "/"
            if (!relativePath.endsWith("/")) {
                // MediaStore stores RELATIVE_PATH with a trailing slash, so
                // Documents/KeyLink/BixFiles becomes Documents/KeyLink/BixFiles/ to match.
                relativePath += "/";
            }

            String[] selectionArgs = new String[]{relativePath, fileName};

            try (Cursor cursor = context.getContentResolver().query(collection, null, selection, selectionArgs, null)) {
                // Only the first matching row is deleted; a null cursor or no match changes
                // nothing.
                if (cursor != null && cursor.moveToFirst()) {
                    int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                    long id = cursor.getLong(idColumn);
                    Uri uri = ContentUris.withAppendedId(collection, id);
                    context.getContentResolver().delete(uri, null, null);
                    Log.d(TAG, "Deleted existing file: " + fileName);
                }
            }
        } catch (Exception e) {
            // Errors are logged and recorded but not rethrown, so saving continues even if the old
            // entry could not be removed.
            Log.e(TAG, "checkIfFileExistsAndReplace: ", e);
            CrashReport.writeToFile(e.toString());
        }
    }
}
