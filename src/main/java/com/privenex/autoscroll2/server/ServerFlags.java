/*
 * Keeps each server flag as a boolean in a shared preferences file opened in multi-process mode.
 * Every read goes to the preferences, and every write is committed synchronously. resetRemoteFlags
 * copies started and globalActivation into an in-memory Flags object before clearing the file, and
 * after that the copy is the only place the previous values remain.
 */
package com.privenex.autoscroll2.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.privenex.autoscroll2.App;

/**
 * The server's state, kept in shared preferences so that the accessibility service can read it
 * and a restarted server can recover its session.
 */
public class ServerFlags {
    static String PREFS_NAME = "serverFlags";
    static String KEY_STARTED = "started";
    static String KEY_ACTIVATED = "activated";
    static String KEY_PAUSED = "paused";
    static String KEY_SCROLLING = "scrolling";
    static String KEY_GLOBAL_ACTIVATION = "globalActivation";

    public static class Flags {
        public boolean started;
        public boolean globalActivation;
    }

    private static ServerFlags sInstance;
    private final SharedPreferences mPrefs;
    /**
     * Holds the values copied by the latest resetRemoteFlags, with both fields false before any
     * reset. It is returned by reference, so a later reset also changes what earlier callers hold.
     */
    private final Flags mSavedFlags = new Flags();

    @SuppressWarnings("deprecation")
    private ServerFlags(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Lazily creates one instance on the application context; synchronized so that racing first
     * calls share it.
     */
    public static synchronized ServerFlags i() {
        if (sInstance == null)
            sInstance = new ServerFlags(App.getContext());
        return sInstance;
    }

    public boolean started() {
        return mPrefs.getBoolean(KEY_STARTED, false);
    }

    public boolean activated() {
        return mPrefs.getBoolean(KEY_ACTIVATED, false);
    }

    public boolean paused() {
        return mPrefs.getBoolean(KEY_PAUSED, false);
    }

    /**
     * An activated session that is not paused.
     */
    public boolean resumed() {
        return activated() && !paused();
    }

    public boolean globalActivation() {
        return mPrefs.getBoolean(KEY_GLOBAL_ACTIVATION, false);
    }

    public void setStarted(boolean started) {
        // commit writes to disk before it returns, unlike apply, so the value is stored once the
        // call ends.
        mPrefs.edit().putBoolean(KEY_STARTED, started).commit();
    }

    public void setActivated(boolean activated) {
        mPrefs.edit().putBoolean(KEY_ACTIVATED, activated).commit();
    }

    public void setPaused(boolean paused) {
        mPrefs.edit().putBoolean(KEY_PAUSED, paused).commit();
    }

    public void setScrolling(boolean scrolling) {
        mPrefs.edit().putBoolean(KEY_SCROLLING, scrolling).commit();
    }

    public void setGlobalActivation(boolean globalActivation) {
        mPrefs.edit().putBoolean(KEY_GLOBAL_ACTIVATION, globalActivation).commit();
    }

    /**
     * Keeps the last session's flags as savedFlags() and clears them all.
     */
    public synchronized void resetRemoteFlags() {
        mSavedFlags.started = started();
        mSavedFlags.globalActivation = globalActivation();
        // clear removes every key, including paused, activated and scrolling, which are not
        // copied, so every flag reads false afterwards.
        mPrefs.edit().clear().commit();
    }

    public synchronized Flags savedFlags() {
        return mSavedFlags;
    }
}
