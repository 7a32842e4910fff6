/*
 * Drives the Terminal screen end to end under Robolectric, with a socat pseudo-terminal in place
 * of the serial reader so each byte the app writes can be read back and replies can be injected.
 * Each test opens the screen through openTerminal, which points both serial driver routes at the
 * pty's app side before the Device tab launches TerminalActivity. The first test covers connect,
 * send, echo into the ASCII and hex panes, clear, close and export. The other two program a .bix
 * image from a local file or from a local HTTP server, while an XPressProxReader records what
 * reaches the reader side.
 */
package com.melbevio.keylink.terminal;

import static com.melbevio.keylink.terminal.JobTestSupport.*;
import static com.melbevio.keylink.testutil.Host.idle;
import static com.melbevio.keylink.testutil.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.melbevio.keylink.R;
import com.melbevio.keylink.testutil.PtyPair;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.ui.activities.TerminalActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Device tab → Terminal: a port of each kind, send/answer/clear/export, Config and Download. */
@RunWith(RobolectricTestRunner.class)
public class TerminalJobsTest {

    /**
     * Gives each test fresh files for the .bix image and for the download server's folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The 21-character block repeated 30 times makes a 630-byte ASCII image, which the tests later
     * look for whole, framed by 'a' on both sides.
     */
    private static final String IMAGE = "BIX-IMAGE-0123456789-".repeat(30);

    /**
     * Both properties must be set before the activity opens a port: one redirects the device path,
     * the other port 13, so either driver the spinner picks ends up on the same pty.
     */
    private TerminalActivity openTerminal(PtyPair pty) {
        System.setProperty("serial.redirect./dev/ttyHSL1", pty.appSide);
        System.setProperty("cn.pda.serialport.port.13", pty.appSide);
        MainActivity main = startOnDeviceTab();
        main.findViewById(R.id.btn_terminal).performClick();
        // The Terminal button only fires an intent, so the test builds TerminalActivity from that
        // intent to keep whatever extras it carries.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
    }

    /**
     * Sends in whatever mode the hex checkbox is in at that moment.
     */
    private void send(TerminalActivity t, String data) {
        ((EditText) t.findViewById(R.id.et_dataToSend)).setText(data);
        t.findViewById(R.id.btn_sendData).performClick();
    }

    @Test
    public void sessionOnPathAndComPortsAnswersClearsAndExports() throws Exception {
        try (PtyPair pty = new PtyPair()) {
            TerminalActivity t = openTerminal(pty);
            // the default port here is the device path /dev/ttyHSL1 (fr.norvodor SerialPort)
            t.findViewById(R.id.btn_terminalConnect).performClick();
            idle();
            assertEquals("Serial Connected", text(t, R.id.tv_terminalStatus));
            send(t, "ver");
            // With hex mode off the text goes out as its bytes with nothing appended, so the
            // reader side sees exactly "ver".
            assertEquals("ver", pty.readText(2000));
            pty.send("KL1.0");
            // The reply is read on another thread, so the looper is pumped until it shows up.
            waitFor(5000, () -> text(t, R.id.tv_asciiOutput).contains("<<    KL1.0"), () -> "timed out");
            // Sent lines are marked ">>" and received ones "<<"; in hex, "ver" is 76 65 72 and
            // "KL1.0" is 4B 4C 31 2E 30.
            assertTrue(text(t, R.id.tv_hexOutput).contains(">>    766572\n<<    4B4C312E30"));
            t.findViewById(R.id.btn_clear_ascii).performClick();
            // Clearing the ASCII pane empties the hex pane as well.
            assertEquals("", text(t, R.id.tv_asciiOutput) + text(t, R.id.tv_hexOutput));
            // The connect button toggles, so pressing it while connected closes the port.
            t.findViewById(R.id.btn_terminalConnect).performClick();
            idle();
            assertEquals("Serial Closed", text(t, R.id.tv_terminalStatus));

            // com13 goes to the cn.pda driver by port number; hex mode sends raw bytes
            ((Spinner) t.findViewById(R.id.sp_terminalPort)).setSelection(13);
            t.findViewById(R.id.btn_terminalConnect).performClick();
            idle();
            assertEquals("Serial Connected", text(t, R.id.tv_terminalStatus));
            ((CheckBox) t.findViewById(R.id.chk_hex)).setChecked(true);
            // In hex mode the text is parsed as hex pairs: "6B0D" becomes the two bytes 0x6B and
            // 0x0D.
            send(t, "6B0D");
            assertArrayEquals(new byte[]{0x6B, 0x0D}, pty.read(2000));
            pty.send(new byte[]{0x4F, 0x4B});
            waitFor(5000, () -> text(t, R.id.tv_hexOutput).contains("<<    4F4B"), () -> "timed out");

            // Must be in place before the export click so the written file is captured.
            ByteArrayOutputStream exported = mediaStoreFile(RuntimeEnvironment.getApplication().getContentResolver());
            t.findViewById(R.id.btn_export).performClick();
            assertEquals("File exported to Documents/KeyLink", ShadowToast.getTextOfLatestToast());
            // Only what followed the clear is exported: the sent 0x6B 0x0D shows in ASCII as "k"
            // plus a CR, and the reply 0x4F 0x4B as "OK".
            assertEquals("ASCII OUTPUT\n>>    k\r\n<<    OK\n\n\nHEX OUTPUT\n>>    6B0D\n<<    4F4B\n",
                    exported.toString("UTF-8"));
            // Closes the port before the pty pair closes at the end of the try block.
            t.findViewById(R.id.btn_terminalConnect).performClick();
        }
    }

    @Test
    public void configProgramsLocalBixFileAndReopensPort() throws Exception {
        File bix = tmp.newFile("reader.bix");
        Files.write(bix.toPath(), IMAGE.getBytes(StandardCharsets.US_ASCII));
        try (PtyPair pty = new PtyPair(); XPressProxReader reader = new XPressProxReader(pty)) {
            TerminalActivity t = openTerminal(pty);
            ((Spinner) t.findViewById(R.id.sp_terminalPort)).setSelection(13);
            // Config opens a chooser; the result delivered below hands it the local .bix file as a
            // file Uri.
            t.findViewById(R.id.btn_config).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(t).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
            shadowOf(t).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bix)));
            // Programming runs off the main thread, hence the long wait.
            waitFor(20000, () -> text(t, R.id.tv_asciiOutput).startsWith("Firmware and App Successfully Programmed!"), () -> "timed out");
            assertTrue(reader.got.toString().contains("a" + IMAGE + "a"));
            // After programming, the screen reopens the port by itself.
            waitFor(5000, () -> text(t, R.id.tv_terminalStatus).equals("Serial Connected"), () -> "timed out");
            t.findViewById(R.id.btn_terminalConnect).performClick();
        }
    }

    @Test
    public void downloadListsNewestBixFilesThenDownloadsAndPrograms() throws Exception {
        // Three files are served, yet the list checked below must hold reader.bix alone.
        HttpServer server = otaServer(tmp.newFolder(), "7", "old.bix", "OLD", "12", "reader.bix", IMAGE, "12", "notes.txt", "x");
        try (PtyPair pty = new PtyPair(); XPressProxReader reader = new XPressProxReader(pty)) {
            TerminalActivity t = openTerminal(pty);
            ByteArrayOutputStream saved = mediaStoreFile(t.getContentResolver());
            // The first pass uses the positive button and only saves the file; the second uses the
            // negative one, which downloads and then programs.
            for (String action : new String[]{"Download", "Download & Program"}) {
                t.findViewById(R.id.btn_download).performClick();
                waitForDialog("Select a File", 5000);
                AlertDialog list = (AlertDialog) latestDialog();
                ListView files = (ListView) shadowOf(list).getView();
                assertEquals(1, files.getCount());
                assertEquals("reader.bix", files.getItemAtPosition(0).toString());
                files.performItemClick(null, 0, 0);
                AlertDialog options = (AlertDialog) latestDialog();
                options.getButton(action.equals("Download") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                if (action.equals("Download")) {
                    waitFor(5000, () -> "File downloaded: reader.bix".equals(ShadowToast.getTextOfLatestToast()), () -> "timed out");
                    assertEquals(IMAGE, saved.toString("US-ASCII"));
                }
            }
            // Only the second pass programs the reader, and it ends with "Successful" in the ASCII
            // pane.
            waitFor(20000, () -> text(t, R.id.tv_asciiOutput).equals("Successful"), () -> "timed out");
            assertTrue(reader.got.toString().contains("a" + IMAGE + "a"));
        } finally {
            server.stop(0);
        }
    }
}
