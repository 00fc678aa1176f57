/*
 * Checks that a click on the settings screen lands in the same preferences file that Startup
 * reads.
 */
package com.blogspot.melvarex.phonecontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void clickingAnEntryWritesTheFileThatStartupReads() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences settings = activity.getSharedPreferences(Settings.SETTINGS_NAME, Context.MODE_PRIVATE);
        // With true as the fallback this passes only if the key is already stored as false once
        // the screen is set up.
        assertFalse(settings.getBoolean(Settings.READ_SETTINGS_ANY, true));

        ListView list = activity.getListView();
        // Position 1 is the second entry; after its click both keys read true against a false
        // fallback.
        list.performItemClick(null, 1, 1);

        assertTrue(settings.getBoolean(Settings.READ_SETTINGS_ANY, false));
        assertTrue(settings.getBoolean(Settings.READ_SETTINGS, false));
    }
}
