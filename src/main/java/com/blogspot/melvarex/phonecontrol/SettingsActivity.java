/*
 * Preference screen whose entries are inflated from R.xml.preferences, once super.onCreate has set
 * up the activity and its preference manager.
 */
package com.blogspot.melvarex.phonecontrol;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the check boxes write Settings.SETTINGS_NAME, the default preferences file that Startup reads
        addPreferencesFromResource(R.xml.preferences);
    }
}
