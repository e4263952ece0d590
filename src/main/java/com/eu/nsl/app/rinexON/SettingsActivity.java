package com.eu.nsl.app.rinexON;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences that LoggerFragment reads when logging starts.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
