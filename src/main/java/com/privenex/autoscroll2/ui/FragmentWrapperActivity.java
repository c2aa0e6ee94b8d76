/*
 * Hosts a preference fragment chosen by an intent extra; only FRAGMENT_SETTINGS is recognized, and
 * any other or missing value leaves the activity empty. SettingsFragment inflates the settings
 * XML, whose values a PreferenceFragment saves to the default preferences file that SettingsHelper
 * reads.
 */
package com.privenex.autoscroll2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.privenex.autoscroll2.R;

/**
 * Shows the fragment that KEY_FRAGMENT names.
 */
@SuppressWarnings("deprecation")
public class FragmentWrapperActivity extends Activity {
    public static String KEY_FRAGMENT = "keyFragment";
    public static String FRAGMENT_SETTINGS = "fragmentSettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fragment = getIntent().getStringExtra(KEY_FRAGMENT);
        // With a saved state the fragment manager restores the fragment itself, and adding it
        // again would stack a second copy.
        if (savedInstanceState == null && FRAGMENT_SETTINGS.equals(fragment)) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * The global settings, each stored under its SettingsHelper key.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }
}
