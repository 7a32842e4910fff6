/*
 * Runs MainActivity on the main or the settings tab, or ConfigReaderFragment alone in a plain
 * Activity, and checks each tab's jobs end to end. These are Clear, Update from a local OTA
 * server, the storage-permission path, the C6 long-press system defaults, the settings check boxes
 * and spinners, and loading, editing and saving a command file. Results are read back from
 * Robolectric's records of started activities, from Settings.System and from SharedPreferences.
 */
package com.melbevio.keylink.terminal;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.melbevio.keylink.terminal.JobTestSupport.*;
import static com.melbevio.keylink.testutil.Host.idle;
import static com.melbevio.keylink.testutil.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melbevio.keylink.R;
import com.melbevio.keylink.ui.MainActivity;
import com.melbevio.keylink.ui.fragments.ConfigReaderFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Main tab (Clear, Update, C6 defaults), Settings tab, and the command-file editor. */
@RunWith(RobolectricTestRunner.class)
public class TabJobsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clicks the bottom navigation item and then idles so the tab's fragment is attached before
     * the test looks up views.
     */
    private static MainActivity startOnTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        idle();
        return main;
    }

    @Test
    public void mainTabClearsAndUpdateHandsNewestPackageToInstaller() throws Exception {
        // Build 11 holds OLD and build 12 holds NEW plus r.bix, so the installer must receive the
        // apk of the highest build, with content "NEW".
        HttpServer server = otaServer(tmp.newFolder(), "11", "keylink-11.apk", "OLD", "12", "keylink-12.apk", "NEW", "12", "r.bix", "B");
        // Granted up front so that Update skips the permission request, which the next test
        // covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        try {
            MainActivity main = startOnTab(R.id.navigation_main);
            TextView box = main.findViewById(R.id.tv_main_box);
            box.setText("1234");
            main.findViewById(R.id.btn_clear).performClick();
            assertEquals("", box.getText().toString());
            main.findViewById(R.id.btn_update).performClick();
            Intent[] install = new Intent[1];
            // Drains started activities until an INSTALL_PACKAGE intent appears; the one-element
            // array lets the lambda keep it.
            waitFor(10000, () -> {
                Intent started = shadowOf(main).getNextStartedActivity();
                if (started != null && Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction())) install[0] = started;
                return install[0] != null;
            }, () -> "timed out");
            // Reads the installer's URI back through the content resolver, which is how the
            // installer itself would get at the package.
            try (InputStream apk = main.getContentResolver().openInputStream(install[0].getData())) {
                assertEquals("NEW", new String(apk.readAllBytes(), StandardCharsets.US_ASCII));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void mainTabUpdateAsksStoragePermissionAndHandlesTheAnswerItself() {
        MainActivity main = startOnTab(R.id.navigation_main);
        main.findViewById(R.id.btn_update).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The permission request is recorded as an activity started for result with request code
        // 200, and the reply below carries the framework's permission-result extras.
        assertEquals(200, request.requestCode);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        // MainFragment's own handler runs: it goes on to ask for the overlay permission
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void mainTabLongPressUpdateOnC6SetsXpidSystemDefaults() {
        ShadowBuild.setModel("C6");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        // Font scale starts at 1.0 so that the 1.15 checked later can only come from the defaults.
        Settings.System.putFloat(settings, Settings.System.FONT_SCALE, 1.0f);
        MainActivity main = startOnTab(R.id.navigation_main);
        // On model C6 a long press on Update asks to set the XPID defaults, and the positive
        // button applies them.
        main.findViewById(R.id.btn_update).performLongClick();
        idle();
        assertEquals("|Set XPID default System Settings", dialogText(latestDialog()));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Expected defaults: brightness 75 in manual mode 0, a 1800000 ms (30 minute) screen
        // timeout, auto-rotate off, font scale 1.15 and music volume 12.
        assertEquals(75, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(0, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(1800000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertEquals(0, Settings.System.getInt(settings, Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(1.15f, Settings.System.getFloat(settings, Settings.System.FONT_SCALE, 0f), 0.0001f);
        assertEquals(12, main.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        // Applying the defaults ends by finishing the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsTabWritesTheReadersPrefsAndShowsVersion() {
        MainActivity main = startOnTab(R.id.navigation_settings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        String[] keys = {"chk_beep", "chk_length", "chk_reverse", "chk_format", "chk_screen_onoff", "chk_faster_enabled"};
        int[] boxes = {R.id.chkBeep, R.id.chkLength, R.id.chkReverse, R.id.chkFormat, R.id.chkScreenOnOff, R.id.chkTryFasterReader};
        // The settings fragment is a framework fragment, found by its tag.
        View settings = main.getFragmentManager().findFragmentByTag("SettingsFragment").getView();
        for (int i = 0; i < keys.length; i++) {
            android.widget.CheckBox box = settings.findViewById(boxes[i]);
            box.performClick();
            // The default is the opposite of the box's state, so a key that was never written
            // fails the check.
            assertEquals(keys[i], box.isChecked(), prefs.getBoolean(keys[i], !box.isChecked()));
        }
        ((Spinner) settings.findViewById(R.id.prefix_spinner)).setSelection(2); // CrLf
        ((Spinner) settings.findViewById(R.id.postfix_spinner)).setSelection(4); // Tab
        // Prefix position 2 stores CR LF and postfix position 4 stores a tab; iPrefix keeps the
        // chosen position itself.
        idle();
        assertEquals("\r\n", prefs.getString("sPrefix", null));
        assertEquals("\t", prefs.getString("sPostfix", null));
        assertEquals(2, prefs.getInt("iPrefix", -1));
        assertEquals("1.1.242(110242)", ((TextView) settings.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void commandFileLoadsEditsAndSavesBack() throws Exception {
        File commands = tmp.newFile("commands.txt");
        Files.write(commands.toPath(), "A,01,hexstr_contains,90\nB,02,hexstr_contains,91\n".getBytes());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The fragment is hosted alone, and commitNow attaches it at once so that its views exist
        // for the clicks below.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new ConfigReaderFragment()).commitNow();
        host.findViewById(R.id.btn_load_file).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(commands)));
        // After loading, the field shows the file's name, not its path.
        assertEquals("commands.txt", text(host, R.id.edit_text_file));
        ListView list = host.findViewById(R.id.list_view_command);
        // Position 1 is the second line, B, whose hex field 02 fills the editor.
        list.performItemClick(null, 1, 1);
        assertEquals("02", text(host, R.id.edit_text_hex_data));
        ((EditText) host.findViewById(R.id.edit_text_hex_data)).setText("03");
        // Saving writes 03 into line B. Adding then creates line C from the editor's current
        // fields, 03, hexstr_contains and 91, and line A at position 0 is removed.
        host.findViewById(R.id.btn_save_command).performClick();
        ((EditText) host.findViewById(R.id.edit_text_cmd_name)).setText("C");
        host.findViewById(R.id.btn_add_command).performClick();
        list.performItemClick(null, 0, 0);
        host.findViewById(R.id.btn_remove_command).performClick();
        host.findViewById(R.id.btn_save_file).performClick();
        assertEquals("B,03,hexstr_contains,91\nC,03,hexstr_contains,91\n", new String(Files.readAllBytes(commands.toPath())));
        // The list shows the same two lines that were written to the file.
        assertEquals(2, list.getCount());
    }

    @Test
    public void commandEditsTakeShortLinesAStaleLineAndNoFile() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new ConfigReaderFragment()).commitNow();
        // With no file loaded, add and remove must neither throw nor create anything.
        host.findViewById(R.id.btn_add_command).performClick();     // no file loaded yet
        host.findViewById(R.id.btn_remove_command).performClick();
        File commands = tmp.newFile("commands.txt");
        // The second line ends in two empty fields; selecting it must still fill the editor,
        // giving "" for the verify data.
        Files.write(commands.toPath(), "B,02,hexstr_contains,91\nA,01,,\n".getBytes());
        host.findViewById(R.id.btn_load_file).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(commands)));
        ListView list = host.findViewById(R.id.list_view_command);
        list.performItemClick(null, 1, 1);                           // trailing empty fields
        assertEquals("01", text(host, R.id.edit_text_hex_data));
        assertEquals("", text(host, R.id.edit_text_verify_data));
        host.findViewById(R.id.btn_remove_command).performClick();  // the last line; its index stays
        // The selected index now points past the end, and this save must write nothing, so only
        // line B reaches the file.
        host.findViewById(R.id.btn_save_command).performClick();
        host.findViewById(R.id.btn_save_file).performClick();
        assertEquals("B,02,hexstr_contains,91\n", new String(Files.readAllBytes(commands.toPath())));
    }
}
