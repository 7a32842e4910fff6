/*
 * Runs the app's UHF RFID jobs under Robolectric, with tags placed in UhfTag.IN_FIELD for the
 * readers to report. Device-tab tests pick a device and reader through spinners and start the
 * service from the intent the app fired. They then press the trigger by broadcast and check the
 * tag list, its counter and the last scan-data broadcast. The other tests call the ThingMagic,
 * InternalUHF and Impinj reader classes directly and read their private state through field().
 * Sounds are made playable before each test, and IN_FIELD is cleared after each one.
 */
package com.melbevio.keylink.uhf;

import static com.melbevio.keylink.testutil.Host.idle;
import static com.melbevio.keylink.testutil.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.handheld.uhfr.UHFRManager;
import com.melbevio.keylink.R;
import com.melbevio.keylink.services.ZEBRAMC3300RService;
import com.melbevio.keylink.services.xpid.XPIDAND10R2000Service;
import com.melbevio.keylink.services.xpid.XPIDUHFR2000Service;
import com.melbevio.keylink.testutil.Host;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.ui.activities.MelbevioInterfaceTestActivity;
import com.melbevio.uhf.UhfReaderInterface;
import com.melbevio.uhf.c5000.Impinj_UHFR2000;
import com.melbevio.uhf.c5000.internalUHF.InternalUHF;
import com.melbevio.uhf.c5000.thingmagic.ThingMagic;
import com.uhf.api.cls.Reader;
import com.zebra.rfid.api3.RFIDReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.uhf.UhfTag;

/** The UHF jobs from the Device tab: connect, trigger, tags out as scan data and into the tag list. */
@RunWith(RobolectricTestRunner.class)
public class UhfJobsTest {
    /**
     * The EPC is 24 hex characters, or 12 bytes.
     */
    static final String EPC = "E2801170000002AB12345678", TID = "E2801105200074C5";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void playableSounds() {
        // Lets the MediaPlayer shadows play the sounds the readers load, such as the find-tag
        // beep.
        Host.playableSounds();
    }

    @After
    public void emptyField() {
        // IN_FIELD is static, so tags left in it would be read in the next test.
        UhfTag.IN_FIELD.clear();
    }

    @Test
    public void xpidR2000TriggerReadsTagsWithTheTabSettings() throws Exception {
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", -60));
        MainActivity a = deviceTab(1, 4); // XPID, R2000UHF
        select(a, R.id.uhf_mem_bank_spinner, 2); // EPC+TID
        select(a, R.id.prefix_spinner, 5); // 0x
        connect(a, XPIDAND10R2000Service.class);
        waitFor(5000, () -> text(a, R.id.tv_output).equals("UHF Reader Connected"), () -> "connected");
        UHFRManager reader = UHFRManager.getInstance();
        // The tab's settings must reach the reader on connect: read power 16 and the RG_NA region.
        assertEquals(16, field(reader, "readPower"));
        assertEquals(Reader.Region_Conf.RG_NA, field(reader, "region"));

        funKey(true);
        waitFor(5000, () -> tagList(a).size() == 1, () -> "tag listed");
        funKey(false);
        // Scan data is the prefix, then the EPC, then the first 8 TID hex characters: "0x" + EPC +
        // "E2801105".
        assertEquals("0x" + EPC + "E2801105", lastScanData());

        // The bank change must apply to the next trigger without reconnecting.
        select(a, R.id.uhf_mem_bank_spinner, 1); // TID, while connected
        funKey(true);
        waitFor(5000, () -> tagList(a).size() == 2, () -> "TID listed");
        funKey(false);
        // The newer TID-only read is listed first, ahead of the earlier EPC+TID entry.
        assertEquals("[0xE2801105, 0x" + EPC + "E2801105]", tagList(a).toString());
        assertEquals("Received Tag: 2", text(a, R.id.tv_UHF_Tag_Count));

        SeekBar power = a.findViewById(R.id.seekbar_uhf_power);
        power.setProgress(20);
        // setProgress alone does not notify the listener; onStopTrackingTouch is what sends the
        // power, here expected to reach the reader as 25.
        shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power);
        waitFor(5000, () -> field(reader, "readPower").equals(25), () -> "power set");
    }

    @Test
    public void zebraTriggerReadsTagsAndDisconnectCloses() throws Exception {
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", -50));
        MainActivity a = deviceTab(3, 1); // Zebra UHF, ZebraUHF
        select(a, R.id.uhf_mem_bank_spinner, 2); // EPC+TID
        ServiceController<ZEBRAMC3300RService> service = connect(a, ZEBRAMC3300RService.class);
        waitFor(5000, () -> text(a, R.id.tv_output).equals("Zebra UHF Connected"), () -> "connected");

        // The Zebra reader is triggered through the library's static pressTrigger, not through the
        // FUN_KEY broadcast.
        RFIDReader.pressTrigger(true);
        waitFor(5000, () -> tagList(a).size() == 1, () -> "tag listed");
        RFIDReader.pressTrigger(false);
        // No prefix was chosen, so the data is just EPC plus the first 8 TID hex characters.
        assertEquals(EPC + "E2801105", lastScanData());

        // The same button toggles: here it stops the service, and only destroying it through the
        // controller produces "Zebra UHF Closed".
        a.findViewById(R.id.btn_open_close_rfid).performClick();
        idle();
        assertEquals(ZEBRAMC3300RService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        waitFor(5000, () -> text(a, R.id.tv_output).equals("Zebra UHF Closed"), () -> "closed");
    }

    @Test
    public void xpidUhfR2000ServiceReadsTagsOnTheKey() throws Exception {
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", 0x3C));
        MainActivity a = deviceTab(1, 4);
        select(a, R.id.uhf_mem_bank_spinner, 2); // EPC+TID
        // Started directly rather than through the tab's button.
        Robolectric.buildService(XPIDUHFR2000Service.class, new Intent(app, XPIDUHFR2000Service.class)).create().startCommand(0, 1);
        waitFor(5000, () -> text(a, R.id.tv_output).equals("UHF Reader Connected"), () -> "connected");

        funKey(true);
        waitFor(5000, () -> tagList(a).size() == 1, () -> "tag listed");
        funKey(false);
        assertEquals(EPC + "E2801105", lastScanData());
    }

    @Test
    public void tagListExportsAndClears() throws Exception {
        MainActivity a = deviceTab(1, 4);
        // AA01 is sent twice but must be listed once.
        for (String tag : new String[]{"AA01", "BB02", "AA01"})
            app.sendBroadcast(new Intent("com.melbevio.keylink.action.uhf_tag_found").putExtra("data", tag));
        idle();
        assertEquals("[AA01, BB02]", tagList(a).toString());

        // The export writes to external storage, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.btn_export_uhf_tags).performClick();
        File[] files = new File(Environment.getExternalStorageDirectory(), "KeyLink").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("uhf-tag-list-[-0-9]+\\.csv"));
        // The header line ends in CR LF, but each tag line ends in LF only.
        assertEquals("tag_list\r\nAA01\nBB02\n", new String(Files.readAllBytes(files[0].toPath())));
        assertEquals("File Exported!", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btn_clear_UHF_tags).performClick();
        assertEquals(0, tagList(a).size());
        assertEquals("Received Tag: 0", text(a, R.id.tv_UHF_Tag_Count));
    }

    @Test
    public void interfaceTestScreenRunsTheThingMagicReader() throws Exception {
        String other = "300833B2DDD9014000000000";
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", -60));
        Activity a = Robolectric.buildActivity(MelbevioInterfaceTestActivity.class).setup().get();
        a.findViewById(R.id.btn_connect_reader).performClick();
        assertEquals("ThingMagic Connected", text(a, R.id.tv_reader_connected));
        a.findViewById(R.id.btn_first_tag).performClick();
        // The first tag is shown as "3000" and its EPC after three spaces.
        assertEquals("   3000 " + EPC, text(a, R.id.tv_results));

        UhfTag.IN_FIELD.add(new UhfTag(other, TID, "", -40));
        a.findViewById(R.id.chkbox_read_count).performClick();
        a.findViewById(R.id.btn_scan_tags).performClick();
        // Scanning for 300 ms lets the second tag be read more than once.
        Thread.sleep(300);
        a.findViewById(R.id.btn_scan_tags).performClick();
        // Gives the scan's last posts time to land before the looper is idled.
        Thread.sleep(50);
        idle();
        ListView list = a.findViewById(R.id.lv_scanned_tags);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(other, ((TextView) row.findViewById(R.id.tv_epc)).getText().toString());
        assertTrue(Integer.parseInt(((TextView) row.findViewById(R.id.tv_read_count)).getText().toString()) > 1);

        // Clicking row 0 picks that tag for the read and the write below.
        list.performItemClick(null, 0, 0);
        setText(a, R.id.et_start_addr, "2");
        setText(a, R.id.et_length, "6");
        a.findViewById(R.id.btn_read_data).performClick();
        // Reading 6 from address 2 returns the whole EPC.
        assertEquals(" " + EPC, text(a, R.id.tv_results));
        setText(a, R.id.et_write_addr, "7");
        setText(a, R.id.et_write_length, "1");
        setText(a, R.id.et_write_data, "BEEF");
        a.findViewById(R.id.btn_write_data).performClick();
        assertEquals(" Write successful", text(a, R.id.tv_results));
        // The write changed the tag itself: the last 2 of its 12 EPC bytes are now BEEF, while the
        // first 20 hex characters stay.
        assertEquals(EPC.substring(0, 20) + "BEEF", UhfTag.bytesToHex(UhfTag.IN_FIELD.get(0).epc(), 0, 12));

        setText(a, R.id.et_power_val, "20");
        a.findViewById(R.id.btn_setpower).performClick();
        a.findViewById(R.id.btn_getpower).performClick();
        assertEquals("  20", text(a, R.id.tv_results));
        // The tag is named as the first-tag result shows it: "3000 " plus the EPC.
        setText(a, R.id.et_selected_tag, "3000 " + other);
        a.findViewById(R.id.btn_get_rssi).performClick();
        assertEquals(" 73", text(a, R.id.tv_results)); // -40 + 113
        a.findViewById(R.id.btn_get_reader_name).performClick();
        assertEquals(" ThingMagic", text(a, R.id.tv_results));

        Thread.sleep(50);
        idle();
        a.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void impinjFindTagBeepsWhileTheTagIsNear() throws Exception {
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", 0x60));
        // Points port 13 at an empty temp file so the driver can open a port; the property is
        // removed once connect has returned 1.
        System.setProperty("cn.pda.serialport.port.13", File.createTempFile("ttyS", "13").getPath());
        Impinj_UHFR2000 reader = Impinj_UHFR2000.getInstance();
        assertEquals(1, reader.connect(app));
        System.clearProperty("cn.pda.serialport.port.13");
        reader.startFindTag(EPC);
        try {
            // The beep player lives in the private field mp, and the test passes once it is
            // playing.
            waitFor(5000, () -> field(reader, "mp") != null && ((MediaPlayer) field(reader, "mp")).isPlaying(), () -> "beep");
        } finally {
            // Releases the reader even when the wait times out.
            reader.disconnect();
        }
    }

    @Test
    public void thingMagicFindTagMovesOnToTheNextTag() throws Exception {
        String other = "300833B2DDD9014000000000";
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", -60));
        UhfTag.IN_FIELD.add(new UhfTag(other, TID, "", -40));
        ThingMagic reader = new ThingMagic();
        assertEquals(1, reader.connect(app));
        reader.startFindTag(EPC);
        // The first tag is searched for 100 ms before the switch.
        Thread.sleep(100);
        reader.endFindTag();
        reader.startFindTag(other);
        try {
            // The second target's read count must climb, which shows the new search really reads
            // it.
            waitFor(5000, () -> Integer.parseInt(reader.getReadCount(other)) > 0, () -> "the next tag was not searched");
        } finally {
            reader.endFindTag();
        }
    }

    @Test
    public void thingMagicTagListStaysWholeWhileTheScanRuns() throws Exception {
        ThingMagic reader = new ThingMagic();
        // clearTags comes as a method reference so the shared check can run on any reader type.
        tagListStaysWholeWhileTheScanRuns(reader, reader::clearTags);
    }

    /**
     * Shared check: the list must survive being emptied over and over while another loop walks it,
     * and with the scan still running both tags must come back.
     */
    void tagListStaysWholeWhileTheScanRuns(UhfReaderInterface reader, Runnable clearTags) throws Exception {
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", -60));
        UhfTag.IN_FIELD.add(new UhfTag("300833B2DDD9014000000000", TID, "", -40));
        assertEquals(1, reader.connect(app));
        reader.startInventoryScan();
        try {
            // For 300 ms, each pass reads every entry's epc and then clearTags runs as the loop
            // update; any exception from walking a list that is being emptied fails the test.
            for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; clearTags.run())
                for (HashMap tag : reader.getInventoryList())
                    tag.get("epc");
            waitFor(5000, () -> reader.getInventoryList().size() == 2, () -> "listed again");
        } finally {
            reader.stopInventoryScan();
        }
    }

    @Test
    public void thingMagicDisconnectShutsTheSpeechEngineDown() throws Exception {
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", -60));
        ThingMagic reader = new ThingMagic();
        assertEquals(1, reader.connect(app));
        reader.setAudioMode(true);
        reader.startFindTag(EPC);
        // tts stays null until the first spoken read with audio mode on.
        waitFor(5000, () -> field(reader, "tts") != null, () -> "spoken");
        reader.endFindTag();
        assertEquals(1, reader.disconnect());
        // Disconnect must shut down the TextToSpeech that the find created.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void thingMagicDisconnectEndsTheScan() throws Exception {
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", -60));
        ThingMagic reader = new ThingMagic();
        assertEquals(1, reader.connect(app));
        reader.startInventoryScan();
        Thread.sleep(50);
        assertEquals(1, reader.disconnect());
        // Waits long enough for a scan that is still running to add tags, then empties the list.
        Thread.sleep(200);
        reader.clearTags();
        assertEquals(1, reader.connect(app));
        Thread.sleep(100);
        reader.stopInventoryScan();
        // The list is still empty after reconnecting, so the scan started before disconnect did
        // not carry on.
        assertEquals(0, reader.getInventoryList().size());
    }

    @Test
    public void thingMagicScanListsATagWhoseEpcEndsAnotherOne() throws Exception {
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", -60));
        ThingMagic reader = new ThingMagic();
        assertEquals(1, reader.connect(app));
        reader.startInventoryScan();
        try {
            waitFor(5000, () -> reader.getInventoryList().size() == 1, () -> "listed");
            // This EPC ends in 12345678, like the first tag's EPC, yet it must be listed as its
            // own entry.
            UhfTag.IN_FIELD.add(new UhfTag("000000000000000012345678", TID, "", -40));
            waitFor(2000, () -> reader.getInventoryList().size() == 2, () -> "the second tag was not listed");
        } finally {
            reader.stopInventoryScan();
        }
    }

    @Test
    public void thingMagicFindTagSpeaksOnlyForTheTargetsReads() throws Exception {
        UhfTag.IN_FIELD.add(new UhfTag("300833B2DDD9014000000000", TID, "", -40));
        ThingMagic reader = new ThingMagic();
        assertEquals(1, reader.connect(app));
        HashMap<String, String> target = new HashMap<>();
        target.put("epc", EPC);
        target.put("readcount", "20");
        target.put("rssi", "0");
        ((List<HashMap>) field(reader, "inventoryList")).add(target);
        reader.setAudioMode(true);
        reader.startFindTag(EPC);
        try {
            // wrongCard counts reads of tags other than the target, and after more than 5 of them
            // no speech engine may exist yet.
            waitFor(5000, () -> (int) field(reader, "wrongCard") > 5, () -> "other tags read");
            assertEquals(null, field(reader, "tts"));
        } finally {
            reader.endFindTag();
            reader.disconnect();
        }
    }

    @Test
    public void internalUhfTagListStaysWholeWhileTheScanRuns() throws Exception {
        InternalUHF reader = new InternalUHF();
        tagListStaysWholeWhileTheScanRuns(reader, reader::clearTags);
    }

    @Test
    public void internalUhfFindTagStopsCountingTheOldTag() throws Exception {
        String other = "300833B2DDD9014000000000";
        UhfTag.IN_FIELD.add(new UhfTag(EPC, TID, "", -60));
        UhfTag.IN_FIELD.add(new UhfTag(other, TID, "", -40));
        InternalUHF reader = new InternalUHF();
        assertEquals(1, reader.connect(app));
        reader.startInventoryScan();
        waitFor(5000, () -> reader.getInventoryList().size() == 2, () -> "listed");
        reader.stopInventoryScan();
        Thread.sleep(100);
        reader.startFindTag(EPC);
        Thread.sleep(100);
        reader.endFindTag();
        reader.startFindTag(other);
        try {
            Thread.sleep(100);
            // Entry 0's read count is sampled 100 ms into the search for the other tag and must be
            // unchanged 200 ms later.
            Object count = reader.getInventoryList().get(0).get("readcount");
            Thread.sleep(200);
            assertEquals(count, reader.getInventoryList().get(0).get("readcount"));
        } finally {
            reader.endFindTag();
        }
    }

    /**
     * Opens the Device tab and idles so the spinners exist before the selections.
     */
    static MainActivity deviceTab(int device, int reader) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.navigation_device).performClick();
        idle();
        select(a, R.id.device_spinner, device);
        select(a, R.id.rfid_spinner, reader);
        return a;
    }

    <T extends Service> ServiceController<T> connect(Activity a, Class<T> cls) {
        a.findViewById(R.id.btn_open_close_rfid).performClick();
        idle();
        Intent intent;
        // Started services are drained in order until the requested class turns up; the ones
        // before it are skipped.
        do intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(cls.getName()));
        // Robolectric does not run a service on startService, so the test creates and starts one
        // from the app's own intent.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    void funKey(boolean down) {
        // Presses or releases the function key as a broadcast, then idles so the app's receiver
        // runs.
        app.sendBroadcast(new Intent("android.rfid.FUN_KEY").putExtra("keyCode", 293).putExtra("keydown", down));
        idle();
    }

    /**
     * Keeps the output of the last scan-data broadcast, or returns null if none was sent.
     */
    String lastScanData() {
        String data = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("com.melbevio.keylink.action.keylink_scan_data".equals(i.getAction()))
                data = i.getStringExtra("output");
        return data;
    }

    static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // Idles so the spinner's selection listener runs before the next step.
        idle();
    }

    static List<String> tagList(Activity a) {
        Adapter adapter = ((ListView) a.findViewById(R.id.UHF_tag_list)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).toString());
        return items;
    }

    static void setText(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * is not found; any reflection error becomes a test failure.
     */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
