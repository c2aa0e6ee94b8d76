package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.privenex.taflib.types.WeakArrayList;

/**
 * Base for settings kept in one shared preferences file that several processes may read. Every
 * change of a key, from any writer in this process, is passed to the listeners.
 */
public class BasePrefsHelperMultiProcess {

    public interface PrefsListener {
        void onPrefChanged(String key);
    }

    protected SharedPreferences mPrefs;
    private WeakArrayList<PrefsListener> mListeners = new WeakArrayList<>();

    // SharedPreferences holds its listeners weakly, so this one is kept here.
    private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (key == null)
                        return;
                    for (PrefsListener listener : mListeners) {
                        listener.onPrefChanged(key);
                    }
                }
            };

    @SuppressWarnings("deprecation")
    public BasePrefsHelperMultiProcess(Context context, String prefsName) {
        mPrefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
        mPrefs.registerOnSharedPreferenceChangeListener(mChangeListener);
    }

    public void addPrefsListener(PrefsListener listener) {
        mListeners.addUnique(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mListeners.remove(listener);
    }
}
