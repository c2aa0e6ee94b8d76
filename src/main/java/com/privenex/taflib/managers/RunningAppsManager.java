package com.privenex.taflib.managers;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

/**
 * Keeps the package of the foreground app, as reported by an accessibility service. While
 * started, each change of package is told once to every listener.
 */
public class RunningAppsManager {
    public static String TAG = "RunningAppsManager";

    public interface RunningAppsListener {
        void onRunningAppChanged(String packageName);
    }

    private static RunningAppsManager sInstance;

    private final WeakArrayList<RunningAppsListener> mListeners = new WeakArrayList<>();
    private boolean mStarted;
    private String mCurrentPackage;

    public static synchronized RunningAppsManager i() {
        if (sInstance == null)
            sInstance = new RunningAppsManager();
        return sInstance;
    }

    public synchronized void addListener(RunningAppsListener listener) {
        mListeners.addUnique(listener);
    }

    public synchronized void removeListener(RunningAppsListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void start() {
        mStarted = true;
    }

    public synchronized void stop() {
        mStarted = false;
        reset();
    }

    /**
     * Forgets the current app, so the next report counts as a change.
     */
    public synchronized void reset() {
        mCurrentPackage = null;
    }

    public void updateCurrentRunningApp(String packageName, String className) {
        synchronized (this) {
            if (!mStarted || packageName.equals(mCurrentPackage))
                return;
            mCurrentPackage = packageName;
        }
        LogHelper.log(TAG, "running app " + packageName + " " + className);
        for (RunningAppsListener listener : mListeners) {
            listener.onRunningAppChanged(packageName);
        }
    }
}
