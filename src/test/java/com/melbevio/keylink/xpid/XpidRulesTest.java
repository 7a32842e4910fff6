/*
 * Checks the XPID readers' decoding rules without the UI. The XPressProx and iClassSE helpers are
 * called directly, and the FarPointe and OmniKey services' private methods by reflection. The
 * iClassSE and Custom services are started in Robolectric to check their failure broadcasts and
 * the service state they record. Several tests run once with default preferences and again after
 * options() writes the tab's option keys into the default SharedPreferences the decoders read.
 */
package com.melbevio.keylink.xpid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.keylink.readerconfig.iclass.cIClassSequenceLine;
import com.melbevio.keylink.services.BaseKeyLinkReaderService;
import com.melbevio.keylink.services.xpid.CustomService;
import com.melbevio.keylink.services.xpid.XPIDFarPointeService;
import com.melbevio.keylink.services.xpid.XPIDIClassSEService;
import com.melbevio.keylink.services.xpid.XPIDOmniKeyService;
import com.melbevio.keylink.testutil.Host;
import com.melbevio.keylink.testutil.PtyPair;
import com.melbevio.keylink.utils.helpers.cConversion;
import com.melbevio.keylink.utils.helpers.cIClassSE;
import com.melbevio.keylink.utils.helpers.cXPressProxHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The XPID readers' decoding: each reader's decoder with and without the tab's options, failed handshakes. */
@RunWith(RobolectricTestRunner.class)
public class XpidRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, the store the decoders are given or read, so options() changes
     * their output.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The tab's options: no length, reversed bytes, prefix "<" and postfix ">". */
    private void options() {
        // apply() updates the in-memory values at once, so the next decode sees them without
        // waiting for the disk write.
        prefs.edit().putBoolean("chk_length", false).putBoolean("chk_reverse", true)
                .putString("sPrefix", "<").putString("sPostfix", ">").apply();
    }

    @Test
    public void xpressProxDecoder() {
        assertEquals("18ABCDEF", xpp("ABCDEF\r\n").processedData);
        assertEquals("0x1A02A3B4C5", xpp("0x1A02A3B4C5").processedData);
        // Frames that are not cards are judged by the action returned, not by the text.
        assertEquals(cXPressProxHelper.XPPAction.RESTART_REQUIRED, xpp("APPSCREAM").action);
        assertEquals(cXPressProxHelper.XPPAction.INVALID, xpp("hello").action);
        options();
        assertEquals("<C5B4A302>", xpp("0x1A02A3B4C5").processedData);
        assertEquals("<EFCDAB>", xpp("ABCDEF").processedData);
    }

    @Test
    public void iClassSeDecoder() {
        byte[] card = cConversion.hexStringToByteArray("80050612345678");
        assertEquals("1a0048d159", cIClassSE.ProcessBytesIClassSE(card, true, false, "", ""));
        // The flags and strings mirror options(): length off, reverse on, then prefix and postfix,
        // which gives the same text the OmniKey test expects with options on.
        assertEquals("<59d14800>", cIClassSE.ProcessBytesIClassSE(card, false, true, "<", ">"));
        // The same card inside a longer reply decodes to the same value.
        byte[] wrapped = cConversion.hexStringToByteArray("BD110A4400000000A009A107810506123456780000");
        assertEquals("1a0048d159", cIClassSE.ProcessBytesIClassSE(wrapped, true, false, "", ""));
    }

    @Test
    public void farPointeDecoder() throws Exception {
        // get() without create(): only the decoding method is used, and it is handed the
        // preferences directly.
        XPIDFarPointeService farPointe = Robolectric.buildService(XPIDFarPointeService.class).get();
        Method decode = XPIDFarPointeService.class.getDeclaredMethod("ProcessFarpointeBytes", byte[].class, SharedPreferences.class);
        decode.setAccessible(true);
        assertEquals("1a0048d159", decode.invoke(farPointe, "U 26 12345678\r\n".getBytes(), prefs));
        assertEquals("", decode.invoke(farPointe, "X 26 12345678".getBytes(), prefs));
        options(); // bytes are reversed before the zero padding to the bit length
        assertEquals("<0059d148>", decode.invoke(farPointe, "U 26 12345678".getBytes(), prefs));
    }

    @Test
    public void omniKeyDecoder() throws Exception {
        // create() runs first; the base class's prefs field is then set by reflection so the
        // options written below reach this instance.
        XPIDOmniKeyService omniKey = Robolectric.buildService(XPIDOmniKeyService.class).create().get();
        Field prefsField = BaseKeyLinkReaderService.class.getDeclaredField("prefs");
        prefsField.setAccessible(true);
        prefsField.set(omniKey, prefs);
        Method received = XPIDOmniKeyService.class.getDeclaredMethod("onDataReceived", byte[].class, int.class);
        received.setAccessible(true);
        String[] frames = {"iCLASS CSN:0011223344556677-PACS:0612345678", "MIFARE CSN:01020304"};
        for (String frame : frames) received.invoke(omniKey, frame.getBytes(), frame.length());
        options();
        received.invoke(omniKey, frames[0].getBytes(), frames[0].length());
        List<String> sent = new ArrayList<>();
        // The decoded text is taken from the output extra of every broadcast sent, in order: two
        // frames with defaults, then the first frame with options.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) sent.add(intent.getStringExtra("output"));
        assertEquals(List.of("1a0048d159", "2001020304", "<59d14800>"), sent);
    }

    @Test
    public void aSequenceStepAcceptsAReplyThatEndsInTheExpectedBytes() {
        cIClassSequenceLine step = new cIClassSequenceLine("GETDATA,000A4401");
        step.setBaResponse(cConversion.hexStringToByteArray("0A4400000000BD"));
        assertTrue(step.isValidResponse());
        step.setBaResponse(cConversion.hexStringToByteArray("0A4400000001BD"));
        // Changing one byte of the reply makes the same step reject it.
        assertFalse(step.isValidResponse());
    }

    @Test
    public void iClassSeReaderWithTheWrongAnswerFails() throws Exception {
        Host.playableSounds();
        // Registered before the service starts, so neither result broadcast is missed.
        List<String> heard = listen("com.melbevio.keylink.action.iclassse_success", "com.melbevio.keylink.action.iclassse_failure");
        try (PtyPair reader = new PtyPair()) {
            System.setProperty("cn.pda.serialport.port.13", reader.appSide);
            new Thread(() -> {
                try {
                    // The single reply is shorter than the one the connect tests give, and the
                    // service must treat it as a failure.
                    reader.read(5000); // the resume command
                    reader.send(cConversion.hexStringToByteArray("0A44FFFF"));
                } catch (Exception ignored) {
                }
            }).start();
            // Started on the test thread; idle then delivers the local broadcasts it queued.
            Robolectric.buildService(XPIDIClassSEService.class).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("com.melbevio.keylink.action.iclassse_failure"), heard);
        assertEquals("KEY_SERVICE_FAILED", prefs.getString("KEY_CURRENT_SERVICE", ""));
    }

    @Test
    public void customReaderWhosePortWillNotOpenReportsCustomFailure() {
        List<String> heard = listen("com.melbevio.keylink.action.custom_failure");
        Intent start = new Intent().putExtra("port", 99).putExtra("baudRate", 9600);
        // Port 99 is mapped to a path that does not exist, so opening it fails.
        System.setProperty("cn.pda.serialport.port.99", "/nonexistent/tty99");
        // Created, started and destroyed in one chain, so both failure reports are queued before
        // idle delivers them.
        Robolectric.buildService(CustomService.class, start).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size()); // when the port fails, and again when the service is destroyed
        assertEquals("KEY_SERVICE_FAILED", prefs.getString("KEY_CURRENT_SERVICE", ""));
    }

    private cXPressProxHelper.XPPProcessResult xpp(String frame) {
        return cXPressProxHelper.ProcessXPPBytes(frame.getBytes(), prefs);
    }

    private List<String> listen(String... actions) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // LocalBroadcastManager delivers through the main looper, so the list fills only when the
        // test idles it, with actions kept in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        return heard;
    }
}
