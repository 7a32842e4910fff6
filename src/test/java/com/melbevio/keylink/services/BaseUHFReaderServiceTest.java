/*
 * Builds XPIDAND10R2000Service only to reach the tag handling in BaseUHFReaderService, then points
 * its prefs at the default shared preferences. It checks what ProcessTag and CreateAndAddTag
 * broadcast. Results are read back from the broadcasts Robolectric recorded, filtered by action
 * and one string extra, in the order they were sent.
 */
package com.melbevio.keylink.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melbevio.keylink.services.xpid.XPIDAND10R2000Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules every UHF reader service's tags go through: output formatting and the re-report window. */
@RunWith(RobolectricTestRunner.class)
public class BaseUHFReaderServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    BaseUHFReaderService service;

    @Before
    public void service() {
        service = Robolectric.buildService(XPIDAND10R2000Service.class).create().get();
        // Assigned directly so that the edits each test makes below reach the very preferences the
        // service reads.
        service.prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void formattingOptionsApplyInOrder() {
        service.prefs.edit().putString("uhfparsing", "Ascii").commit();
        // Under Ascii the expected output is "KL": 0x4B is K and 0x4C is L, and neither the zero
        // byte nor the CR LF between them reaches the output.
        service.ProcessTag("4B00\r\n4C", "E200", "", "uhf_tag_found");
        service.prefs.edit().putString("uhfparsing", "Hex").putBoolean("chk_buhftrimleadzeros", true)
                .putBoolean("chk_buhftrimtrailzeros", true).putBoolean("chk_buhfrev", true).putBoolean("key_chk_buhflen", true)
                .putString("uhfprefix", "<").putString("uhfpostfix", ">").commit();
        // Worked through: 00A1B2C300 trimmed of leading and trailing zeros is A1B2C3, reversed by
        // byte it is C3B2A1, its 24 bits give the length 0x18 in front, 18C3B2A1, and then the
        // prefix and postfix wrap it.
        service.ProcessTag("00A1B2C300", "E200", "1234", "uhf_tag_found");
        assertEquals("[KL, <18C3B2A1>]", sent("com.melbevio.keylink.action.uhf_tag_found", "data").toString());
        assertEquals("[KL, <18C3B2A1>]", sent("com.melbevio.keylink.action.keylink_scan_data", "output").toString());
        // The EPC passes through unchanged; the TID is empty for the first call because it was
        // given "".
        assertEquals("[E200, E200]", sent("com.melbevio.keylink.action.keylink_scan_data", "epc").toString());
        assertEquals("[, 1234]", sent("com.melbevio.keylink.action.keylink_scan_data", "tid").toString());
    }

    @Test
    public void sameTagIsReportedAgainOnlyAfterThreeSecondsUnlessContinuousModeIsOff() {
        // Trace: A1 is sent, the second A1 is held back, B2 is sent, A1 is sent again at 3000 ms,
        // held back 1 ms later, and sent once chk_buhfcontinuous is false, giving [A1, B2, A1,
        // A1].
        service.CreateAndAddTag("A1", "A1", "", "uhf_tag_found");
        service.CreateAndAddTag("A1", "A1", "", "uhf_tag_found");
        service.CreateAndAddTag("B2", "B2", "", "uhf_tag_found");
        // Advances the main looper's clock by exactly 3000 ms without a real sleep; the A1 that
        // follows is reported, so the window counts as over at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        service.CreateAndAddTag("A1", "A1", "", "uhf_tag_found");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        service.CreateAndAddTag("A1", "A1", "", "uhf_tag_found");
        service.prefs.edit().putBoolean("chk_buhfcontinuous", false).commit();
        service.CreateAndAddTag("A1", "A1", "", "uhf_tag_found");
        assertEquals("[A1, B2, A1, A1]", sent("com.melbevio.keylink.action.uhf_tag_found", "data").toString());
    }

    List<String> sent(String action, String extra) {
        // A broadcast with the action but without the extra adds null, so the list length equals
        // the number of such broadcasts.
        List<String> values = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                values.add(i.getStringExtra(extra));
        return values;
    }
}
