package com.melbevio.keylink.norvodor;

import static com.melbevio.keylink.testutil.Host.idle;
import static com.melbevio.keylink.testutil.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.XPIK100M356SIMPLEPROTOCOLService;
import com.melbevio.keylink.services.XPIRXPPService;
import com.melbevio.keylink.services.XPITXPPService;
import com.melbevio.keylink.services.norvodor.NorvodorAutonomousIClassSEService;
import com.melbevio.keylink.testutil.Host;
import com.melbevio.keylink.testutil.PtyPair;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The Norvodor, XPIR, XPIT and XPIK100 reader jobs, run from the Device tab over a
 * pseudo-terminal whose other end plays the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NorvodorJobsTest.WaitingSleep.class)
public class NorvodorJobsTest {
    /** Outer frame, 0A4400000000 header, BD/A1/80 TLVs; 80 holds 6 pad bits and 2468ACE0. */
    private static final String ICLASS_CARD = "00110A4400000000BD09A1078005062468ACE00000";
    private static final String ICLASS_RESUMED = "00080A4400000000BD000000";

    private final List<PtyPair> lines = new ArrayList<>();
    private MainActivity activity;

    /** SystemClock.sleep waits as on a device (the M356 reader times its replies with it). */
    @Implements(SystemClock.class)
    public static class WaitingSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Before
    public void playableSounds() {
        Host.playableSounds();
    }

    @After
    public void closeLines() throws Exception {
        for (PtyPair line : lines) line.close();
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("serial.redirect.")).forEach(System::clearProperty);
    }

    @Test
    public void norvodorIClassSESwitchesFasterReadsCardAndCloses() throws Exception {
        PtyPair line = line("/dev/ttyHSL1");
        InputStream fromApp = new FileInputStream(line.readerSide);
        AtomicInteger answered = new AtomicInteger();
        Thread reader = answer(() -> {
            take(fromApp, 14);      // resume autonomous mode at 9600
            line.send(cConversion.hexStringToByteArray(ICLASS_RESUMED));
            take(fromApp, 31);      // switch to 115200
            line.send(cConversion.hexStringToByteArray("000C014400000000BD82000282006D4C"));
            take(fromApp, 14);      // resume again at 115200
            line.send(cConversion.hexStringToByteArray(ICLASS_RESUMED));
            answered.set(3);
        });
        start();
        ((CheckBox) activity.findViewById(R.id.chkTryFasterReader)).setChecked(true);
        ServiceController<NorvodorAutonomousIClassSEService> service = Robolectric.buildService(
                NorvodorAutonomousIClassSEService.class, connect(Device.NORVODOR, Reader.ICLASSSE)).create().startCommand(0, 1);
        await(() -> status().equals(activity.getString(R.string.cpc_iclassse_connected)));
        reader.join(1000);
        assertEquals(3, answered.get());

        line.send(cConversion.hexStringToByteArray(ICLASS_CARD));
        await(() -> lastTag().equals("1a0091a2b3"));

        activity.findViewById(R.id.btn_open_close_rfid).performClick();
        service.destroy();
        await(() -> status().equals(activity.getString(R.string.cpc_iclassse_closed)));
    }

    @Test
    public void xpirTriesItsPortsInTurnAndReadsCard() throws Exception {
        line("/dev/ttyS3");  // a port where no reader answers
        PtyPair line = line("/dev/ttyS1");
        answerAlive(line);
        start();
        run(XPIRXPPService.class, connect(Device.XPIR, Reader.XPRESSPROX));
        await(() -> status().equals(activity.getString(R.string.xpirxpp_connected)));
        line.send("1A2B3C4D\r\n");
        await(() -> lastTag().equals("201A2B3C4D"));
    }

    @Test
    public void xpirStoppedWhileProbingConnectsNothingLater() throws Exception {
        line("/dev/ttyS3");  // no reader answers here
        answerAlive(line("/dev/ttyS1"));
        start();
        ServiceController<XPIRXPPService> service = run(XPIRXPPService.class, connect(Device.XPIR, Reader.XPRESSPROX));
        Thread.sleep(1000);  // /dev/ttyS3 is still being probed
        service.destroy();
        Thread.sleep(5000);  // past that probe
        idle();
        assertEquals(activity.getString(R.string.xpirxpp_closed), status());
    }

    @Test
    public void xpitConnectsAndReadsCard() throws Exception {
        PtyPair line = line("/dev/ttyS1");
        answerAlive(line);
        start();
        run(XPITXPPService.class, connect(Device.XPIT, Reader.XPRESSPROX));
        await(() -> status().equals(activity.getString(R.string.xpit_connected)));
        line.send("0x1A0091A2B3\r\n");
        await(() -> lastTag().equals("0x1A0091A2B3"));
    }

    @Test
    public void xpik100M356DecodesByCardTypeAndTakesTagTypes() throws Exception {
        PtyPair line = line("/dev/ttyHSL2");
        InputStream fromApp = new FileInputStream(line.readerSide);
        AtomicInteger commands = new AtomicInteger();
        answer(() -> {
            while (take(fromApp, 1).length == 1) {  // each command ends with CR: acknowledge it
                commands.incrementAndGet();
                line.send("00\r");
            }
        });
        start();
        ServiceController<XPIK100M356SIMPLEPROTOCOLService> service = Robolectric.buildService(
                XPIK100M356SIMPLEPROTOCOLService.class, connect(Device.XPIK100, Reader.M356SIMPLEPROTOCOL)).create();
        await(() -> status().equals(activity.getString(R.string.xpik100_m356simpleprotocol_connected)));
        View tagTypes = activity.findViewById(R.id.btn_tagtypes);
        assertEquals(View.VISIBLE, tagTypes.getVisibility());

        String em4102 = "0001402805123456789A\r";  // EM4102, 40 bits, 5 bytes: CASI-converted
        line.send(em4102);
        await(() -> lastTag().equals("0x28123455746C"));

        int before = commands.get();
        tagTypes.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getAdapter().getView(7, null, choices), 7, 7);  // CASI (NO CONVERT)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("SUCCESS - Tag types updated", ShadowToast.getTextOfLatestToast());
        assertTrue(commands.get() > before);
        assertEquals(Arrays.asList("CASI (NO CONVERT)"), new ArrayList<>(PreferenceManager.getDefaultSharedPreferences(activity)
                .getStringSet("KEY_XPIK100_M356_TAG_TYPES", null)));

        line.send(em4102);
        await(() -> lastTag().equals("0x28123456789A"));
        activity.findViewById(R.id.btn_open_close_rfid).performClick();
        service.destroy();
    }

    @Test
    public void noAnswerShowsFailedAndStoresServiceFailed() throws Exception {
        line("/dev/ttyHSL1");
        line("/dev/ttyS3");
        for (String absent : new String[]{"/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS4", "/dev/ttyHSL2"}) {
            System.setProperty("serial.redirect." + absent, "target/no-such-port");
        }
        start();
        Object[][] jobs = {
                {Device.NORVODOR, Reader.ICLASSSE, NorvodorAutonomousIClassSEService.class, activity.getString(R.string.cpc_iclassse_failed)},
                {Device.XPIR, Reader.XPRESSPROX, XPIRXPPService.class, activity.getString(R.string.xpirxpp_failed)},
                {Device.XPIT, Reader.XPRESSPROX, XPITXPPService.class, activity.getString(R.string.xpit_failed)},
                {Device.XPIK100, Reader.M356SIMPLEPROTOCOL, XPIK100M356SIMPLEPROTOCOLService.class, "Failed Connecting XPIK100 M356 SimpleProtocol"},
        };
        for (Object[] job : jobs) {
            if (job[0] == Device.XPIT) line("/dev/ttyS1");  // XPIR found nothing on it either
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> service = run((Class<? extends Service>) job[2], connect((Device) job[0], (Reader) job[1]));
            await(() -> status().equals(job[3]) && "KEY_SERVICE_FAILED".equals(
                    PreferenceManager.getDefaultSharedPreferences(activity).getString("KEY_CURRENT_SERVICE", "")));
            if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
                service.destroy();  // as Android does after stopSelf
                idle();
                assertEquals(job[3], status());
            }
        }
    }

    @Test
    public void xpik100M356TagTypesChangeAfterFailedOpenIsHarmless() throws Exception {
        System.setProperty("serial.redirect./dev/ttyHSL2", "target/no-such-port");
        start();
        run(XPIK100M356SIMPLEPROTOCOLService.class, connect(Device.XPIK100, Reader.M356SIMPLEPROTOCOL));
        await(() -> status().equals("Failed Connecting XPIK100 M356 SimpleProtocol"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putStringSet("KEY_XPIK100_M356_TAG_TYPES", new java.util.HashSet<>(Arrays.asList("X"))).apply();
        idle();  // the reader never opened: the change is not sent, and nothing throws
    }

    private interface Reply {
        void run() throws Exception;
    }

    private PtyPair line(String devicePath) throws Exception {
        PtyPair line = new PtyPair();
        lines.add(line);
        System.setProperty("serial.redirect." + devicePath, line.appSide);
        return line;
    }

    private static Thread answer(Reply reply) {
        Thread thread = new Thread(() -> {
            try {
                reply.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void answerAlive(PtyPair line) throws Exception {
        InputStream fromApp = new FileInputStream(line.readerSide);
        answer(() -> {
            while (true) {
                if (Arrays.equals(take(fromApp, 1), new byte[]{'a'})) {
                    line.send("alive\r\n");
                    return;
                }
            }
        });
    }

    /** Up to n bytes the app wrote, within 30 s. */
    private static byte[] take(InputStream fromApp, int n) throws Exception {
        byte[] got = new byte[n];
        int count = 0;
        for (long end = System.currentTimeMillis() + 30000; count < n && System.currentTimeMillis() < end; Thread.sleep(2)) {
            int available = fromApp.available();
            if (available > 0) count += fromApp.read(got, count, Math.min(available, n - count));
        }
        return Arrays.copyOf(got, count);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_device).performClick();
        idle();
    }

    /** Picks device and reader on the Device tab, taps Connect; returns the service it starts. */
    private Intent connect(Device device, Reader reader) {
        ((Spinner) activity.findViewById(R.id.device_spinner)).setSelection(device.ordinal());
        idle();
        Spinner readers = activity.findViewById(R.id.rfid_spinner);
        for (int i = 0; i < readers.getCount(); i++) {
            if (readers.getItemAtPosition(i) == reader) readers.setSelection(i);
        }
        idle();
        activity.findViewById(R.id.btn_open_close_rfid).performClick();
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static <T extends Service> ServiceController<T> run(Class<T> cls, Intent intent) {
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        waitFor(10000, condition, () -> "status \"" + status() + "\", last tag \"" + lastTag() + "\"");
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tv_output)).getText().toString();
    }

    private String lastTag() {
        return ((TextView) activity.findViewById(R.id.tv_last_tag)).getText().toString();
    }
}
