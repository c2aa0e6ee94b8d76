/*
 * Holds the process-wide application instance and one SettingsHelper, both set in onCreate, so
 * static callers can reach a context and the settings; both are null until onCreate has run.
 * getLocalizedContext derives a context whose locale is the stored language.
 */
package com.privenex.autoscroll2;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.privenex.autoscroll2.prefs.SettingsHelper;

import java.util.Locale;

public class App extends Application {
    private static App sInstance;
    private static SettingsHelper sSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sSettings = new SettingsHelper(this);
    }

    public static Context getContext() {
        return sInstance;
    }

    public static SettingsHelper settings() {
        return sSettings;
    }

    /**
     * The application context in the language chosen in the settings.
     */
    public static Context getLocalizedContext() {
        // The configuration is copied so that only the copy gets the new locale and the
        // application's own resources keep theirs.
        Configuration config = new Configuration(sInstance.getResources().getConfiguration());
        config.setLocale(new Locale(sSettings.getLanguage()));
        return sInstance.createConfigurationContext(config);
    }
}
