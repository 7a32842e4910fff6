/*
 * Exercises the device tab's Config Reader flows and the XPP Tracer against a pseudo-terminal. The
 * app's serial port 13 is pointed at one side of a PtyPair, and the test plays the reader on the
 * other side. Each flow is driven through its dialogs: button presses choose the reader type and
 * source, pickFile answers the file picker, and waitForDialog polls for the result text. Started
 * services are cleared just before the step that reopens the reader, so the next started service
 * checked is the reopened one.
 */
package com.melbevio.keylink.terminal;

import static com.melbevio.keylink.terminal.JobTestSupport.*;
import static com.melbevio.keylink.testutil.Host.idle;
import static com.melbevio.keylink.testutil.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.xpid.XPIDIClassSEService;
import com.melbevio.keylink.services.xpid.XPIDXPressProxService;
import com.melbevio.keylink.testutil.PtyPair;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.ui.activities.XPPTracerActivity;
import com.melbevio.keylink.utils.objects.Device;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Device tab → Config Reader (local XPressProx and iCLASS SE, by running reader or by choice, online XPressProx) and XPP Tracer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabJobsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PtyPair pty;

    @Before
    public void xpidWithReaderOnPort13() throws Exception {
        // Every test starts as model C6, and two of them switch to XPID; the system property names
        // the pty path that the app opens for port 13.
        ShadowBuild.setModel("C6");
        pty = new PtyPair();
        System.setProperty("cn.pda.serialport.port.13", pty.appSide);
    }

    @org.junit.After
    public void closePty() throws Exception {
        // Closes both sides after each test so that no test inherits an open port or leftover
        // bytes.
        pty.close();
    }

    /**
     * Casts to the androidx AlertDialog, so this only works for appcompat dialogs; the online file
     * list is a framework dialog and is clicked directly.
     */
    private static void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        idle();
    }

    private static void pickFile(MainActivity main, File file) {
        // Takes the picker that the fragment launched for result and answers it with RESULT_OK and
        // the file's URI.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void assertReaderReopened(Class<?> service) {
        // The result dialog is still showing when the reader service has already been started
        // again.
        assertTrue(latestDialog().isShowing());
        // Because the started-service list was cleared beforehand, the next started service is the
        // first one started since then.
        assertEquals(service.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void configXPressProxFromLocalFileRetriesAfterFailureThenSucceeds() throws Exception {
        File bix = tmp.newFile("reader.bix");
        Files.write(bix.toPath(), "XPP-IMAGE".getBytes());
        MainActivity main = startOnDeviceTab();
        main.findViewById(R.id.btn_config_reader).performClick();
        press(DialogInterface.BUTTON_POSITIVE); // XPressProx
        press(DialogInterface.BUTTON_NEGATIVE); // Local
        // No XPressProxReader is running yet, so nothing answers on the pty and the app gives up
        // within 15 s.
        pickFile(main, bix); // the reader stays silent
        waitForDialog("Failed! Would you like to try again?|Reader not responding", 15000);
        // Yes opens the picker again, and the second pickFile below answers it.
        press(DialogInterface.BUTTON_POSITIVE); // Yes
        // The reader thread starts before the file is picked so that it can answer the app's "a"
        // probe with "alive".
        try (XPressProxReader reader = new XPressProxReader(pty)) {
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            pickFile(main, bix);
            waitForDialog("Success!", 15000);
            // The file's bytes reach the reader between two "a" characters, as in "aXPP-IMAGEa".
            assertTrue(reader.got.toString().contains("aXPP-IMAGEa"));
        }
        assertReaderReopened(XPIDXPressProxService.class);
    }

    @Test
    public void configIClassSEFromLocalFileEndsInSuccessAndReopensReader() throws Exception {
        MainActivity main = startOnDeviceTab();
        // as the connected iCLASS SE reader service records itself
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("KEY_CURRENT_SERVICE", "KEY_XPID_ICLASSSE_SRV").apply();
        main.findViewById(R.id.btn_config_reader).performClick();
        programIClassSE(main);
    }

    @Test
    public void configIClassSEChosenWithNoReaderRunningProgramsIClassSE() throws Exception {
        // With model XPID and no current-service key, the reader-type dialog appears, and its
        // negative button chooses ICLASSSE.
        ShadowBuild.setModel("XPID");
        MainActivity main = startOnDeviceTab();
        main.findViewById(R.id.btn_config_reader).performClick();
        press(DialogInterface.BUTTON_NEGATIVE); // ICLASSSE
        programIClassSE(main);
    }

    /** Picks a one-command file; the reader on the pty answers it, and the iCLASS SE reader is reopened. */
    private void programIClassSE(MainActivity main) throws Exception {
        File commands = tmp.newFile("iclass.txt");
        // A command line holds the name, the hex to send, the check kind and the expected value:
        // GETVERSION sends 0A0B and needs 9000 in the answer.
        Files.write(commands.toPath(), "GETVERSION,0A0B,hexstr_contains,9000\n".getBytes());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        pickFile(main, commands);
        // Gives the app a second to open the port before anything is written to the pty.
        Thread.sleep(1000);
        pty.send(new byte[]{0}); // what the powered-up reader left in the port
        // Reads the app's bytes for up to 8000 ms; they must be exactly the command's hex, 0A0B.
        assertEquals("0A0B", cn.pda.serialport.Tools.Bytes2HexString(pty.read(8000), 2));
        // The answer 90 00 contains 9000, so the check passes and the flow ends in Success.
        pty.send(new byte[]{(byte) 0x90, 0x00});
        waitForDialog("Success!", 20000);
        assertReaderReopened(XPIDIClassSEService.class);
    }

    @Test
    public void configXPressProxOnlineProgramsChosenServerFile() throws Exception {
        // One build, "3", holds xpp-3.bix with the content XPP-3.
        HttpServer server = otaServer(tmp.newFolder(), "3", "xpp-3.bix", "XPP-3");
        try (XPressProxReader reader = new XPressProxReader(pty)) {
            MainActivity main = startOnDeviceTab();
            // Registers in-memory streams for the MediaStore file URIs, which the download can be
            // written to and read back from.
            mediaStoreFile(main.getContentResolver());
            main.findViewById(R.id.btn_config_reader).performClick();
            press(DialogInterface.BUTTON_POSITIVE); // XPressProx
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            // Cleared just before Online so that only the service reopened after programming is
            // counted.
            press(DialogInterface.BUTTON_POSITIVE); // Online
            waitForDialog("Select a File", 5000);
            // The file chooser is a framework AlertDialog, so its ListView is taken from the
            // shadow.
            ListView files = (ListView) shadowOf((android.app.AlertDialog) latestDialog()).getView();
            assertEquals("xpp-3.bix", files.getItemAtPosition(0).toString());
            // Selects the first file; the negative button that follows is Download & Program.
            files.performItemClick(null, 0, 0);
            ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Download & Program
            waitForDialog("Success!", 20000);
            assertTrue(reader.got.toString().contains("aXPP-3a"));
        } finally {
            server.stop(0);
        }
        assertReaderReopened(XPIDXPressProxService.class);
    }

    @Test
    public void xppTracerStartsAndListsTracedCards() throws Exception {
        MainActivity main = startOnDeviceTab();
        ((Spinner) main.findViewById(R.id.device_spinner)).setSelection(Device.XPID.ordinal());
        idle();
        main.findViewById(R.id.btn_xpp_tracer).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<XPPTracerActivity> controller = Robolectric.buildActivity(XPPTracerActivity.class, intent).setup();
        XPPTracerActivity tracer = controller.get();
        // Plays the reader: if the first text read within 5 s is "k", it answers "tracerstarted".
        // Exceptions are dropped, so a wrong command shows up later as a timeout.
        Thread reader = new Thread(() -> {
            try {
                if (pty.readText(5000).equals("k")) pty.send("tracerstarted\r\n");
            } catch (Exception ignored) {
            }
        });
        reader.start();
        long click = System.currentTimeMillis();
        tracer.findViewById(R.id.btn_button1).performClick();
        // The click must return within a second, which shows that the wait for the reader's reply
        // does not block the UI thread.
        assertTrue("the screen waited for the reader", System.currentTimeMillis() - click < 1000);
        reader.join();
        // The toast appears only once the "tracerstarted" reply has been seen.
        waitFor(5000, () -> "Tracer Initiated".equals(ShadowToast.getTextOfLatestToast()), () -> "tracer not started");
        // A traced line sent after start must appear in the list unchanged.
        pty.send("26 bit: 0x2A1B3C");
        ListView cards = tracer.findViewById(R.id.lv_generic);
        waitFor(5000, () -> cards.getCount() == 1, () -> "timed out");
        assertEquals("26 bit: 0x2A1B3C", cards.getItemAtPosition(0));
        controller.pause().stop().destroy(); // closes the port, which ends the tracer thread
    }
}
