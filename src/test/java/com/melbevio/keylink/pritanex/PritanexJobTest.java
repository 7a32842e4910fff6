/*
 * Drives MainActivity's device tab to pick the Custom device and the Pritanex RFID entry, then
 * builds PritanexService from the intent that the Connect click queued. It checks the status text,
 * the scan-data broadcasts and the decoded last-tag field. PritanexRemote's driver flag and card
 * are static, so they are reset before each test. The static PritanexService.pritanex is closed
 * after each test so that the next one can take the reader. Cards and button presses go through
 * PritanexRemote, and scans are counted from the broadcasts Robolectric recorded.
 */
package com.melbevio.keylink.pritanex;

import static com.melbevio.keylink.testutil.Host.idle;
import static com.melbevio.keylink.testutil.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.pritanex.PritanexService;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.utils.objects.Device;
import com.pritanex.PritanexNoExclusiveAccessException;
import com.pritanex.PritanexProxcard;
import com.pritanex.PritanexRemote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Device tab, Custom + Pritanex, through PritanexService and the Pritanex driver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PritanexJobTest {
    // An iCLASS SE PACS answer: A0 { 80 { 6 padding bits, 26-bit 12345678 } }.
    private static final byte[] CARD = {(byte) 0xA0, 7, (byte) 0x80, 5, 6, 0x12, 0x34, 0x56, 0x78};
    private MainActivity activity;
    private ServiceController<PritanexService> service;

    @Before
    public void resetDriver() {
        // The driver flag outlives a single test, and missingDriverShowsFailed sets it false, so
        // every test restores it and clears any card left in the field.
        PritanexRemote.driverInstalled = true;
        PritanexRemote.removeCard();
    }

    @After
    public void closeReader() {
        // The field is static, so it may still hold an earlier reader or be null; releasing it
        // here lets the next test open the reader exclusively.
        if (PritanexService.pritanex != null) PritanexService.pritanex.close();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tv_output)).getText().toString();
    }

    /** Device tab: Custom + Pritanex, optionally the continuous-scan box, then Connect. */
    private void connect(boolean continuous) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_device).performClick();
        idle();
        ((Spinner) activity.findViewById(R.id.device_spinner)).setSelection(Device.CUSTOM.getValue());
        idle();
        ((Spinner) activity.findViewById(R.id.rfid_spinner)).setSelection(1);
        idle();
        if (continuous) activity.findViewById(R.id.chkPritanexContinuousScan).performClick();
        activity.findViewById(R.id.btn_open_close_rfid).performClick();
        // Robolectric does not run services on its own, so the intent the Connect click asked for
        // is taken and the service is built from it, extras included.
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs create() and then onStartCommand with flags 0 and start id 1, as the system would.
        service = Robolectric.buildService(PritanexService.class, started).create().startCommand(0, 1);
        idle();
    }

    /** Scan data broadcasts sent so far. */
    private static int scans() {
        int seen = 0;
        for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts by action only, so every scan broadcast since the test began is included, not
            // just those after the last check.
            if ("com.melbevio.keylink.action.keylink_scan_data".equals(intent.getAction())) seen++;
        }
        return seen;
    }

    /** Waits up to 5 s for the tab's last-tag field to have been set count times. */
    private void awaitScans(int count) throws InterruptedException {
        TextView lastTag = activity.findViewById(R.id.tv_last_tag);
        // Polls for up to 5000 ms; on timeout the message reports the count reached, for example
        // "1 scans".
        waitFor(5000, () -> scans() >= count, () -> scans() + " scans");
        idle();
        // The wait accepts at least count, and this equality then rejects any extra read.
        assertEquals(count, scans());
        // 0x1A is 26, the data bit count, followed by the right-aligned data bits 0048D159, as the
        // decode rules give for CARD.
        assertEquals("0x1A0048D159", lastTag.getText().toString());
    }

    @Test
    public void connectShowsConnected() {
        connect(false);
        assertEquals(activity.getString(R.string.pritanex_connected), status());
    }

    @Test
    public void presentedCardComesOutDecoded() throws Exception {
        connect(false);
        // Here the trigger is pressed first and the card enters the field afterwards.
        PritanexRemote.pressButton(true);
        PritanexRemote.presentCard(CARD, PritanexProxcard.TYPE.ICLASS);
        awaitScans(1);
    }

    @Test
    public void continuousScanReadsUntilSwitchedOff() throws Exception {
        connect(true);
        // In continuous mode the order is reversed: the card is already present when the single
        // press arrives.
        PritanexRemote.presentCard(CARD, PritanexProxcard.TYPE.ICLASS);
        PritanexRemote.pressButton(true);
        // One press; the reader re-triggers after each read while the card stays in the field.
        awaitScans(2);
        // This broadcast switches continuous scanning off while the card stays in the field.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.melbevio.keylink.continuous_pritanex_scan_off"));
        idle();
        Thread.sleep(2500); // a re-trigger already under way (1.5 s after a read) still reads once
        // After 2.5 s, any re-trigger already under way has produced its read, so this count is
        // final; it must not grow over the next 2 s.
        int stopped = scans();
        Thread.sleep(2000);
        assertEquals(stopped, scans());
    }

    @Test
    public void disconnectClosesReader() throws Exception {
        connect(false);
        // A second click on the same button closes the reader.
        activity.findViewById(R.id.btn_open_close_rfid).performClick();
        // Consumes the stop request, and destroy() then runs onDestroy as the system would for a
        // stopped service.
        shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStoppedService();
        service.destroy();
        idle();
        assertEquals(activity.getString(R.string.pritanex_closed), status());
        try {
            // trigger only throws PritanexNoExclusiveAccessException once exclusive access has
            // been given up; a normal return means the reader is still held.
            PritanexProxcard.getInstance().trigger(true);
            fail("the reader is still held");
        } catch (PritanexNoExclusiveAccessException released) {
        }
    }

    @Test
    public void missingDriverShowsFailed() {
        // Set after the @Before reset, so only this test sees the driver missing.
        PritanexRemote.driverInstalled = false;
        connect(false);
        assertEquals(activity.getString(R.string.pritanex_failed), status());
    }
}
