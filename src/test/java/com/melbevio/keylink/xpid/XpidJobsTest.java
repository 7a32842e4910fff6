/*
 * Drives the XPID reader services end to end. Each test picks a reader on the Device tab of a
 * fresh MainActivity and clicks open. run() then builds the service the app asked Android to
 * start, and that service talks over a pseudo-terminal whose other end this test plays as the
 * reader module. A PtyPair is opened for each test, and answer() replies to the app's requests in
 * order on its own thread. Results are read back from the tab's text views, recorded broadcasts,
 * started activities and shared preferences, polling with waitFor because replies come from other
 * threads.
 */
package com.melbevio.keylink.xpid;

import static com.melbevio.keylink.testutil.Host.idle;
import static com.melbevio.keylink.testutil.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.android.ScreenStateReceiverService;
import com.melbevio.keylink.services.android.ShutDownReceiverService;
import com.melbevio.keylink.services.xpid.CustomService;
import com.melbevio.keylink.services.xpid.XPIDFarPointeService;
import com.melbevio.keylink.services.xpid.XPIDIClassSEService;
import com.melbevio.keylink.services.xpid.XPIDOmniKeyService;
import com.melbevio.keylink.services.xpid.XPIDXPressProxService;
import com.melbevio.keylink.testutil.Host;
import com.melbevio.keylink.testutil.PtyPair;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.ui.activities.IClassSequenceActivity;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.objects.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The XPID reader jobs, from the Device tab through the service to a reader on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class XpidJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fresh for each test and closed after it; the app opens its appSide path, and the test writes
     * and reads the other end.
     */
    private PtyPair reader;
    private MainActivity activity;
    /**
     * The controller last built by run(); stopped() and the shutdown test destroy it.
     */
    private ServiceController<? extends Service> service;

    @Before
    public void openLine() throws Exception {
        reader = new PtyPair();
        // Maps serial port 13 to the pseudo-terminal; the XPID reader tests rely on the app
        // opening that port.
        System.setProperty("cn.pda.serialport.port.13", reader.appSide);
        // Global fields are static and outlive a test, so a shutdown flag or a sequence loaded by
        // an earlier test would otherwise carry over.
        Global.g_bShutdownReceived = false;
        Global.g_lstIClassSequenceLines.clear();
        Global.g_sIClassSESequenceFile = "";
        Host.playableSounds(); // the device's sounds
    }

    @After
    public void closeLine() throws Exception {
        reader.close();
    }

    @Test
    public void xpressProxConnectsDecodesACardAndCloses() throws Exception {
        // Position 3 of the reader spinner is the XPressProx reader connected below.
        deviceTab(3);
        click(R.id.chkLength);
        // Each click toggles its option, so the decoded card text below differs from the raw frame
        // that tests without these clicks expect.
        click(R.id.chkReverse);
        ((Spinner) view(R.id.prefix_spinner)).setSelection(5); // "0x"
        connectXPressProx();
        assertEquals(activity.getString(R.string.xpressprox_connected), text(R.id.tv_main_box));

        reader.send("0x1A02A3B4C5\r\n");
        waitText(R.id.tv_last_tag, "0xC5B4A302");
        assertEquals("0xC5B4A302", text(R.id.tv_main_box));

        click(R.id.btn_open_close_rfid);
        // Closing asks Android to stop the service; stopped() checks that request and destroys the
        // instance as the platform would.
        stopped(XPIDXPressProxService.class, service);
        waitText(R.id.tv_output, activity.getString(R.string.xpressprox_closed));
    }

    @Test
    public void eachOtherXpidReaderConnectsDecodesItsFrameAndStops() throws Exception {
        System.setProperty("cn.pda.serialport.port.1", reader.appSide); // Custom reader on "com1"
        Class<?>[] services = {XPIDIClassSEService.class, XPIDOmniKeyService.class, XPIDFarPointeService.class, CustomService.class};
        // Parallel to services: the reader spinner position, the connected and closed texts, the
        // frame the fake reader sends and the text it must decode to.
        int[] positions = {1, 2, 5, 6};
        int[] connected = {R.string.iclassse_connected, R.string.omnikey_connected, R.string.farpointe_connected, R.string.custom_connected};
        // 0 for the custom reader means no closed text is checked after it stops.
        int[] closed = {R.string.iclassse_closed, R.string.omnikey_closed, R.string.farpointe_closed, 0};
        // The iClassSE frame is raw bytes, so bin() turns its hex into line text; the others are
        // sent as typed.
        String[] frames = {bin("80050612345678"), "CSN:0011223344556677-PACS:0612345678", "U 26 12345778\r\n", "AB-12\r\n"};
        String[] decoded = {"1a0048d159", "1a0048d159", "1a0048d15d", "AB-12"};
        // One activity serves all four readers; each turn reselects the reader and must leave its
        // service stopped so the next one can start.
        deviceTab(0);
        for (int i = 0; i < services.length; i++) {
            ((Spinner) view(R.id.rfid_spinner)).setSelection(positions[i]);
            idle();
            // The iClassSE service writes its resume request when it opens, so the answering
            // thread is started before the click and is already waiting.
            if (i == 0) answer(bin(RESUME), bin("0A4400000000BD"));
            click(R.id.btn_open_close_rfid);
            // Takes the start request for this reader's class, skipping any others queued, and
            // runs its create and start steps.
            ServiceController<?> running = run(services[i]);
            if (i == 2) reader.send("alive\r\n"); // sent by the reader when powered on
            waitText(R.id.tv_output, activity.getString(connected[i]));
            reader.send(frames[i]);
            waitText(R.id.tv_last_tag, decoded[i]);
            click(R.id.btn_open_close_rfid);
            stopped(services[i], running);
            if (closed[i] != 0) waitText(R.id.tv_output, activity.getString(closed[i]));
        }
    }

    @Test
    public void aReaderThatNeverAnswersGivesTheFailedText() throws Exception {
        // Position 5 is the FarPointe reader; nothing answers on the line, so the service must
        // show its failed text within the wait.
        deviceTab(5);
        click(R.id.btn_open_close_rfid);
        run(XPIDFarPointeService.class);
        waitText(R.id.tv_output, activity.getString(R.string.farpointe_failed));
    }

    @Test
    public void scanDataGoesOutByTheChosenOutputMode() throws Exception {
        deviceTab(3);
        connectXPressProx();
        Spinner outputMode = view(R.id.output_mode_spinner);
        outputMode.setSelection(1); // keyboard wedge
        idle();
        reader.send("0x1A02A3B4C5\r\n");
        // The broadcast is checked below; it carries the frame without its trailing CR LF.
        waitFor(8000, () -> broadcast("android.rfid.INPUT") != null, () -> "no keyboard wedge input");
        assertEquals("0x1A02A3B4C5", broadcast("android.rfid.INPUT").getStringExtra("data"));

        outputMode.setSelection(2); // custom browser
        idle();
        reader.send("0x1A02A3B4C6\r\n");
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] browser = new Intent[1];
        // Each poll takes one started activity off the queue, so activities started for other
        // reasons are passed over until a VIEW intent comes.
        waitFor(8000, () -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(browser[0].getAction()),
                () -> "no browser opened");
        assertEquals("https://www.google.com/search?q=0x1A02A3B4C6", browser[0].getDataString());

        // Each mode gets a different card, so no check can pass on an earlier scan's output.
        outputMode.setSelection(0); // the default broadcast
        idle();
        reader.send("0x1A02A3B4C7\r\n");
        waitText(R.id.tv_last_tag, "0x1A02A3B4C7");
        assertEquals("0x1A02A3B4C7", text(R.id.tv_main_box));
    }

    @Test
    public void cardTracerStartAndStopLeavesCardReadingOn() throws Exception {
        deviceTab(3);
        connectXPressProx();
        answer("k", "tracer mode on\r\n"); // a v2 tracer
        app.sendBroadcast(new Intent("com.melbevio.keylink.action.start_card_tracer"));
        idle();
        // The app confirms the tracer with its own broadcast; waiting for it keeps the stop from
        // arriving before the start has been handled.
        waitFor(8000, () -> broadcast("com.melbevio.keylink.action.card_tracer_started") != null, () -> "tracer not started");
        app.sendBroadcast(new Intent("com.melbevio.keylink.action.stop_card_tracer"));
        idle();
        reader.send("0x1A02A3B4C5\r\n");
        waitText(R.id.tv_last_tag, "0x1A02A3B4C5");
    }

    @Test
    public void readerInfoShowsTheReadersAnswer() throws Exception {
        deviceTab(3);
        connectXPressProx();
        // Two request and reply pairs in order: the version request first, then the config
        // request.
        answer("v", "XPressProx v3.2\r\n", "c", "19200,8N1\r\n");
        click(R.id.btn_reader_info);
        waitFor(8000, () -> ShadowDialog.getLatestDialog() != null, () -> "no dialog");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog joins both replies under their labels, with the replies' line endings
        // removed.
        assertEquals("Version : XPressProx v3.2\nConfig : 19200,8N1", message.getText().toString());
    }

    @Test
    public void iClassSeRunsTheLoadedSequenceAgainstTheReader() throws Exception {
        File file = File.createTempFile("sequence", ".txt");
        String sequence = "GETDATA,000A4401,hexstr_contains,0A44\nPARSE,00,bits_offset,26_8\n";
        Files.write(file.toPath(), sequence.getBytes());
        IClassSequenceActivity screen = Robolectric.buildActivity(IClassSequenceActivity.class).setup().get();
        // The first button starts an activity for a result; the test returns the file Uri as that
        // result in place of a real picker.
        screen.findViewById(R.id.btn_button1).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        screen.findViewById(R.id.btn_button2).performClick();
        screen.findViewById(R.id.chk_iclassse_use_sequence).performClick();
        // The file is gone before the reader opens, so the run below uses only what the screen
        // already took from it.
        file.delete();

        deviceTab(1);
        // Three pairs in order: the resume exchange the service needs to connect, the GETDATA
        // command from the sequence with the reader's reply, then a second resume exchange.
        answer(bin(RESUME), bin("0A4400000000BD"), bin("000A4401"), bin("0A44FFFFFFFF00"), bin(RESUME), bin("0A4400000000BD"));
        click(R.id.btn_open_close_rfid);
        run(XPIDIClassSEService.class);
        waitText(R.id.tv_output, activity.getString(R.string.iclassse_connected));
        reader.send(bin("80050612345678")); // a card in autonomous mode starts the sequence
        // This differs from the 1a0048d159 the same frame gives without a sequence, so what is
        // shown is the sequence's result.
        waitText(R.id.tv_last_tag, "1a0113ffff");
    }

    @Test
    public void screenOffClosesTheReaderAndScreenOnReopensIt() throws Exception {
        ShadowBuild.setModel("XPID100");
        deviceTab(3);
        // The screen-state service is started first so it is running when the screen broadcasts
        // are sent.
        run(ScreenStateReceiverService.class);
        connectXPressProx();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        stopped(XPIDXPressProxService.class, service);
        waitText(R.id.tv_output, activity.getString(R.string.xpressprox_closed));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Screen on starts a new XPressProx service, which must get its handshake reply again.
        answer("a", "alive\r\n");
        run(XPIDXPressProxService.class);
        waitText(R.id.tv_output, activity.getString(R.string.xpressprox_connected));
    }

    @Test
    public void shutdownClosesTheReaderBootReopensItAndStopStopsIt() throws Exception {
        deviceTab(3);
        run(ShutDownReceiverService.class);
        connectXPressProx();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertEquals("KEY_SERVICE_CLOSED", prefs().getString("KEY_CURRENT_SERVICE", ""));
        reader.send("0x1A02A3B4C5\r\n");
        // Gives the frame time to be read if the line were still open; idle then runs anything it
        // posted, so an empty last tag means the frame was ignored.
        Thread.sleep(1000);
        idle();
        assertEquals("", text(R.id.tv_last_tag)); // the reader is no longer read
        // The old controller is destroyed here, before boot starts a new one.
        service.destroy();

        Global.g_bShutdownReceived = false; // the device has restarted
        answer("a", "alive\r\n");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ServiceController<?> booted = run(XPIDXPressProxService.class);
        waitFor(8000, () -> "KEY_XPID_XPRESSPROX_SRV".equals(prefs().getString("KEY_CURRENT_SERVICE", "")), () -> "service not recorded");
        reader.send("0x1A02A3B4C5\r\n");
        waitText(R.id.tv_last_tag, "0x1A02A3B4C5");

        app.sendBroadcast(new Intent("com.melbevio.keylink.STOP_ACTION"));
        idle();
        stopped(XPIDXPressProxService.class, booted);
        waitText(R.id.tv_output, activity.getString(R.string.xpressprox_closed));
    }

    private void connectXPressProx() throws Exception {
        // The answer thread is started before the click, so it is already waiting when the service
        // writes its request.
        answer("a", "alive\r\n");
        click(R.id.btn_open_close_rfid);
        run(XPIDXPressProxService.class);
        waitText(R.id.tv_output, activity.getString(R.string.xpressprox_connected));
    }

    // --- the user's side: the tab, its controls and what it shows ---

    private void deviceTab(int readerPosition) {
        // A new activity per call, so each test starts from a freshly built screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.navigation_device);
        ((Spinner) view(R.id.device_spinner)).setSelection(Device.XPID.getValue());
        idle();
        ((Spinner) view(R.id.rfid_spinner)).setSelection(readerPosition);
        idle();
    }

    private <T extends android.view.View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void waitText(int id, String expected) throws InterruptedException {
        // Polls for up to 8000 ms; on timeout the message shows what the view holds instead.
        waitFor(8000, () -> expected.equals(text(id)), () -> "shows \"" + text(id) + "\", not \"" + expected + "\"");
        assertEquals(expected, text(id));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private Intent broadcast(String action) {
        // Recorded broadcasts pile up over the test, so this returns the first one with the
        // action, later calls still find it, and null means none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    // --- the host's side: Android starts and stops the services the app asks for ---

    @SuppressWarnings("unchecked")
    private ServiceController<?> run(Class<?> cls) {
        Intent intent;
        do {
            // Robolectric only queues startService intents; each one taken here is removed, and
            // ones for other service classes are passed over.
            intent = shadowOf(app).getNextStartedService();
            assertTrue(cls.getSimpleName() + " was not started", intent != null);
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        // Built with the app's own intent so its extras reach onStartCommand, and kept in service
        // for later steps.
        service = Robolectric.buildService((Class<? extends Service>) cls, intent);
        return service.create().startCommand(0, 1);
    }

    private void stopped(Class<?> cls, ServiceController<?> running) {
        Intent intent = shadowOf(app).getNextStoppedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Robolectric does not destroy a service on a stop request, so the test destroys the
        // instance to run its teardown.
        running.destroy();
        idle();
    }

    // --- the reader module on the other end of the line ---

    private static final String RESUME = "000A440A44000000A0028400599D";

    /** Bytes given in hex, as the line's text. */
    private static String bin(String hex) {
        // ISO-8859-1 maps each byte value 0 to 255 to the one char of the same value, so the hex's
        // bytes pass through as line text unchanged.
        return new String(cConversion.hexStringToByteArray(hex), StandardCharsets.ISO_8859_1);
    }

    /** Answers each request (text the app writes) with its reply, in turn, on its own thread. */
    private void answer(String... requestReply) {
        // Pairs run in turn: text read in 100 ms slices builds up until it holds the request or 8
        // s pass, and the reply is sent either way.
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; i < requestReply.length; i += 2) {
                    String got = "";
                    long end = System.currentTimeMillis() + 8000;
                    while (!got.contains(requestReply[i]) && System.currentTimeMillis() < end) {
                        got += reader.readText(100);
                    }
                    reader.send(requestReply[i + 1]);
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a thread still waiting does not keep the test JVM alive; errors such as the
        // line closing end it silently.
        t.setDaemon(true);
        t.start();
    }
}
