/*
 * Reads the global settings from the preferences file named after the package plus "_preferences",
 * opened by the base class for access from several processes. Each getter returns a fixed default
 * when its key is missing. Numeric values go through getInt, which parses the stored text. The key
 * constants are the names that listeners receive in onPrefChanged.
 */
package com.privenex.autoscroll2.prefs;

import android.content.Context;
import android.graphics.Point;

import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.tafscroll.eventor.Eventor;

/**
 * The global settings, in the default preferences file that the settings screen writes. Numbers
 * are stored as text, as the screen's text and list entries keep them.
 */
public class SettingsHelper extends BasePrefsHelperMultiProcess {

    public static String KEY_PREF_LANGUAGE = "prefLanguage";
    public static String KEY_PREF_AUTOSTART_ON_BOOT = "prefAutostartOnBoot";
    public static String KEY_PREF_SHAKE_ACTIVATION = "prefShakeActivation";
    public static String KEY_PREF_SHAKE_DEACTIVATION = "prefShakeDeactivation";
    public static String KEY_PREF_SHAKE_SENSITIVITY = "prefShakeSensitivity";
    public static String KEY_PREF_SCROLL_SPEED = "prefScrollSpeed";
    public static String KEY_PREF_PAGING_MODE = "prefPagingMode";
    public static String KEY_PREF_PAGING_DELAY = "prefPagingDelay";
    public static String KEY_PREF_INFINITE_PAGING = "prefInfinitePaging";
    public static String KEY_PREF_SCROLL_TIMEOUT = "prefScrollTimeout";
    public static String KEY_PREF_SCROLL_START_POS_X = "prefScrollStartPosX";
    public static String KEY_PREF_SCROLL_START_POS_Y = "prefScrollStartPosY";
    public static String KEY_PREF_REVERSE_SCROLL_DIRECTION = "prefReverseScrollDirection";

    public SettingsHelper(Context context) {
        // This is the file name Android uses for a package's default shared preferences, the file
        // a preference screen writes to.
        super(context, context.getPackageName() + "_preferences");
    }

    /**
     * A missing key yields the default through its string form, and stored text that does not
     * parse, such as "fast", also yields the default. For example, a stored " 30" gives 30 after
     * trimming.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(mPrefs.getString(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getLanguage() {
        return mPrefs.getString(KEY_PREF_LANGUAGE, "en");
    }

    public boolean getAutostartServerOnBoot() {
        return mPrefs.getBoolean(KEY_PREF_AUTOSTART_ON_BOOT, false);
    }

    public boolean getShakeActivation() {
        return mPrefs.getBoolean(KEY_PREF_SHAKE_ACTIVATION, false);
    }

    public boolean getShakeDeactivation() {
        return mPrefs.getBoolean(KEY_PREF_SHAKE_DEACTIVATION, false);
    }

    /**
     * In percent.
     */
    public int getShakeSensitivity() {
        return getInt(KEY_PREF_SHAKE_SENSITIVITY, 50);
    }

    public int getScrollSpeed() {
        return getInt(KEY_PREF_SCROLL_SPEED, 20);
    }

    public Eventor.PagingMode getPagingMode() {
        // The stored text must be the name of a PagingMode constant; with nothing stored this
        // gives NONE.
        return Eventor.PagingMode.valueOf(mPrefs.getString(KEY_PREF_PAGING_MODE, Eventor.PagingMode.NONE.name()));
    }

    /**
     * In seconds.
     */
    public int getPagingDelay() {
        return getInt(KEY_PREF_PAGING_DELAY, 5);
    }

    public boolean getInfinitePaging() {
        return mPrefs.getBoolean(KEY_PREF_INFINITE_PAGING, false);
    }

    /**
     * In seconds; 0 for none.
     */
    public int getScrollTimeout() {
        return getInt(KEY_PREF_SCROLL_TIMEOUT, 0);
    }

    /**
     * In percent of the screen.
     */
    public Point getScrollStartPos() {
        // The defaults put the start point at the horizontal middle and seven tenths of the way
        // down the screen.
        return new Point(getInt(KEY_PREF_SCROLL_START_POS_X, 50), getInt(KEY_PREF_SCROLL_START_POS_Y, 70));
    }

    public boolean getReverseScrollDirection() {
        return mPrefs.getBoolean(KEY_PREF_REVERSE_SCROLL_DIRECTION, false);
    }
}
