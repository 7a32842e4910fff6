/*
 * Static helpers for the terminal tab tests. They start MainActivity on the device tab, read text
 * views, and find or wait on the newest dialog of either dialog class. They also keep MediaStore
 * file writes in memory, run a local OTA server with a given folder layout, and play an XPressProx
 * reader on a pty. The dialog helpers build on ShadowDialog.getLatestDialog, so they always look
 * at the newest dialog only.
 */
package com.melbevio.keylink.terminal;

import static com.melbevio.keylink.testutil.Host.idle;
import static com.melbevio.keylink.testutil.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.widget.TextView;

import com.melbevio.keylink.R;
import com.melbevio.keylink.stubs.OtaServer;
import com.melbevio.keylink.testutil.PtyPair;
import com.melbevio.keylink.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** What the tab tests share: waiting for dialogs, the reader module and the OTA server. */
class JobTestSupport {

    static MainActivity startOnDeviceTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_device).performClick();
        idle();
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Title and message of the newest dialog, framework or appcompat. */
    static String dialogText(Dialog d) {
        // Framework dialogs are read through ShadowAlertDialog; appcompat dialogs are read by
        // finding their title and message views, and a missing view gives "".
        if (d instanceof android.app.AlertDialog) {
            ShadowAlertDialog s = shadowOf((android.app.AlertDialog) d);
            // Text comes back as "title|message"; the matching appcompat path gives "|Set XPID
            // default System Settings" for a dialog with no title view.
            return s.getTitle() + "|" + s.getMessage();
        }
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = d.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + "|" + (message == null ? "" : message.getText());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void waitForDialog(String text, long timeoutMs) throws InterruptedException {
        // The text is matched as a substring of "title|message", so "Success!" matches either
        // part; the dialog must also be showing.
        waitFor(timeoutMs, () -> latestDialog() != null && latestDialog().isShowing() && dialogText(latestDialog()).contains(text), () -> "timed out");
    }

    /**
     * The host's MediaStore: each file inserted through this resolver replaces the one kept in
     * memory, which can be read back as the media provider would.
     */
    static ByteArrayOutputStream mediaStoreFile(ContentResolver resolver) {
        ShadowContentResolver shadow = shadowOf(resolver);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Ids 1 to 9 all share one buffer, so whichever id an insert returns, reading any of them
        // gives the last write.
        for (int id = 1; id < 10; id++) {
            Uri uri = Uri.parse("content://media/external/file/" + id);
            shadow.registerOutputStreamSupplier(uri, () -> {
                // The buffer is reset each time a stream is opened for writing, so a new file
                // replaces the old one instead of being appended to it.
                file.reset();
                return file;
            });
            shadow.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file.toByteArray()));
        }
        return file;
    }

    /** Serves builds (folder name = build number) holding the given files; the app points at it. */
    static HttpServer otaServer(File folder, String... buildAndFileAndContent) throws IOException {
        // Arguments come in triples of build folder, file name and content; a build can repeat to
        // place several files in one folder.
        for (int i = 0; i < buildAndFileAndContent.length; i += 3) {
            File build = new File(folder, buildAndFileAndContent[i]);
            build.mkdirs();
            Files.write(new File(build, buildAndFileAndContent[i + 1]).toPath(), buildAndFileAndContent[i + 2].getBytes());
        }
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        HttpServer server = OtaServer.start(folder, 0);
        System.setProperty("keylink.ota.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** An XPressProx reader on the pty: answers "a" with "alive" and keeps what it was sent. */
    static class XPressProxReader extends Thread implements AutoCloseable {
        final PtyPair pty;
        /**
         * A StringBuffer, because the test thread reads it while this thread appends to it.
         */
        final StringBuffer got = new StringBuffer();
        /**
         * Volatile so that the loop sees the write that close() makes.
         */
        private volatile boolean running = true;

        XPressProxReader(PtyPair pty) {
            this.pty = pty;
            // The thread starts in the constructor, so a try-with-resources block both starts and
            // stops it.
            start();
        }

        @Override
        public void run() {
            try {
                while (running) {
                    // Reads with a 300 ms limit; any exception, including one raised when the pty
                    // closes, ends the thread.
                    String s = pty.readText(300);
                    got.append(s);
                    // Any chunk ending in "a" gets "alive", including one that closes a programmed
                    // image such as aXPP-IMAGEa.
                    if (s.endsWith("a")) pty.send("alive");
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void close() throws InterruptedException {
            // Clears the flag and then joins, so close returns only after the current read has
            // finished and the loop has exited.
            running = false;
            join();
        }
    }
}
