/*
 * Checks in Robolectric that clicking each bottom-navigation tab, in menu order, brings up its
 * fragment and sets the shared output text line as expected. The five arrays are parallel and
 * indexed by tab position, so a new tab needs an entry in each of them and a matching menu count.
 */
package com.melbevio.keylink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melbevio.keylink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsShowTheirFragmentAndStatusBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        int[] tabs = {R.id.navigation_main, R.id.navigation_device, R.id.navigation_settings,
                R.id.navigation_barcode, R.id.navigation_external_device};
        // Fails early if the menu gains or loses a tab, before the per-index checks below could
        // run past the end of an array.
        assertEquals(tabs.length, menu.size());
        String[] tags = {"MainFragment", "DeviceFragment", "SettingsFragment", "BarcodeFragment", "ExternalDevicesFragment"};
        // Main hides the status bar; Settings leaves it as the tab before it left it.
        int[] visibility = {View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE};
        // Null marks a tab whose text is not compared, here Main, where the line is hidden.
        String[] status = {null, activity.getString(R.string.reader_not_connected), activity.getString(R.string.reader_not_connected),
                activity.getString(R.string.barcode_disabled), "No Devices Connected"};
        TextView tvOutput = activity.findViewById(R.id.tv_output);
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], menu.getItem(i).getItemId());
            activity.findViewById(tabs[i]).performClick();
            // Runs the work the click posted to the main looper, such as the fragment switch,
            // before anything is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tags[i], activity.getFragmentManager().findFragmentByTag(tags[i]).isVisible());
            assertEquals(tags[i], visibility[i], tvOutput.getVisibility());
            if (status[i] != null) {
                assertEquals(tags[i], status[i], tvOutput.getText().toString());
            }
        }
    }
}
