/*
 * Runs as a foreground Android service that drives an Eventor-based auto-scroll session through a
 * start, activate, pause/resume, deactivate and stop lifecycle. onStartCommand posts each incoming
 * intent to a background HandlerThread. There processAction maps the action string to a
 * synchronized *Action method, which may reply through a ResultReceiver with a Bundle holding a
 * result flag and an error code. Session state lives in the shared ServerFlags object: updateState
 * writes it, the is* queries read it, and every change is also reported to
 * MainAccessibilityService105. Scroll parameters come from per-app settings or global settings and
 * reach the Eventor through updateEventorDynamicPrefs. A screen-state receiver, a shake detector
 * and a running-app listener feed further events into the same action methods.
 */
package com.privenex.autoscroll2.server;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import com.privenex.autoscroll2.App;
import com.privenex.autoscroll2.MainActivity;
import com.privenex.autoscroll2.R;
import com.privenex.autoscroll2.logic.ShakeDetector;
import com.privenex.autoscroll2.logic.ShortcutManager;
import com.privenex.autoscroll2.perapp.PerAppManager;
import com.privenex.autoscroll2.perapp.PerAppSettingsActivity;
import com.privenex.autoscroll2.prefs.SettingsHelper;
import com.privenex.autoscroll2.ui.FragmentWrapperActivity;
import com.privenex.autoscroll2.utils.FeatureUtil;
import com.privenex.autoscroll2.utils.PermissionManager;
import com.privenex.autoscroll2.utils.UiUtil;
import com.privenex.autoscroll2.utils.Util;
import com.privenex.autoscroll2.widget.Widget;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.types.BreakException;
import com.privenex.tafscroll.eventor.AccessibilityEventor;
import com.privenex.tafscroll.eventor.Eventor;

import java.lang.ref.WeakReference;

/**
 * Registered as a PrefsListener in init, so onPrefChanged is called for each settings key change
 * until onDestroy removes it.
 */
public class Server extends Service implements BasePrefsHelperMultiProcess.PrefsListener {
    public static String TAG = "Server";

    public static String EXTRA_ARGS  = "extraArgs";
    /**
     * When this key is present in the extras, processAction closes the notification bar before
     * dispatching, whatever the action is.
     */
    public static String KEY_FROM_NOTIFICATION = "argFromNotification";
    /**
     * Intent extra carrying the ResultReceiver that onStartCommand extracts and passes down to the
     * action methods; a missing extra gives null, and the methods then send no reply.
     */
    public static String KEY_RECEIVER = "dataReceiver";
    //msg keys
    public static String KEY_RESULT = "dataResult";
    /**
     * Together with KEY_RESULT, these are the keys of every Bundle that sendResult builds.
     * KEY_ERROR is 0 unless a caller passes another value to the four-argument overload.
     */
    public static String KEY_ERROR = "keyError";
    public static String KEY_STATE = "dataState";

    //states
    public static int STATE_ERROR = -1;
    /**
     * updateState maps these states in pairs onto ServerFlags: PAUSED/RESUMED set paused,
     * ACTIVATED/DEACTIVATED set activated, STARTED/STOPPED set started, SCROLL_* set scrolling and
     * GLOBAL_ACTIVATION_* set global activation. IDLE and ERROR change no flag.
     */
    public static int STATE_IDLE = 0;

    public static int STATE_STARTED = 2;
    public static int STATE_STOPPED = 3;
    public static int STATE_ACTIVATED = 4;
    public static int STATE_DEACTIVATED = 5;
    public static int STATE_PAUSED = 6;
    public static int STATE_RESUMED = 7;
    public static int STATE_SCROLL_STARTED = 8;
    public static int STATE_SCROLL_STOPPED = 9;
    public static int STATE_GLOBAL_ACTIVATION_STARTED = 10;
    public static int STATE_GLOBAL_ACTIVATION_STOPPED = 11;

    //actions codes
    public static int ACTION_CODE_STATE_CHANGED = 0;

    /**
     * Result codes handed to ResultReceiver.send. Each action method sends its own code, except
     * isStartedAction, isActivatedAction and isPausedAction, which all reply with
     * ACTION_CODE_START.
     */
    public static int ACTION_CODE_START = 1;
    public static int ACTION_CODE_UNLOAD = 2;
    public static int ACTION_CODE_ACTIVATE = 3;
    public static int ACTION_CODE_DEACTIVATE = 4;
    public static int ACTION_CODE_START_FOREGROUND = 5;
    public static int ACTION_CODE_STOP_FOREGROUND = 6;
    public static int ACTION_CODE_FORCE_ACTIVATE = 7;
    public static int ACTION_CODE_RESTART_ACTIVATION = 8;
    public static int ACTION_CODE_START_STICKY_ACTIVATION = 9;
    public static int ACTION_CODE_STOP_STICKY_ACTIVATION = 10;
    public static int ACTION_CODE_PAUSE = 11;
    public static int ACTION_CODE_RESUME = 12;
    public static int ACTION_CODE_IS_STARTED = 13;
    public static int ACTION_CODE_IS_ACTIVATED = 14;
    public static int ACTION_CODE_IS_PAUSED = 15;
    public static int ACTION_CODE_STOP = 16;
    public static int ACTION_CODE_SET_LISTENER = 17;
    public static int ACTION_CODE_PAUSE_SCROLL = 18;
    public static int ACTION_CODE_SCROLL_UP = 19;
    public static int ACTION_CODE_SCROLL_DOWN = 20;
    public static int ACTION_CODE_SCROLL_RIGHT = 21;
    public static int ACTION_CODE_SCROLL_LEFT = 22;
    public static int ACTION_CODE_SCROLLTO_TOP = 23;
    public static int ACTION_CODE_SCROLLTO_BOTTOM = 24;
    public static int ACTION_CODE_SCROLLTO_RIGHTMOST = 25;
    public static int ACTION_CODE_SCROLLTO_LEFTMOST = 26;
    public static int ACTION_CODE_RECOVER = 27;

    //actions
    public static String ACTION_START = "autoscroll2.action.start";
    /**
     * Intent actions dispatched by processAction. ACTION_STOP and ACTION_UNLOAD both run
     * unloadAction. ACTION_RECOVER is also substituted when onStartCommand receives a null intent.
     */
    public static String ACTION_UNLOAD = "autoscroll2.action.unload";
    public static String ACTION_ACTIVATE = "autoscroll2.action.activate";
    public static String ACTION_DEACTIVATE = "autoscroll2.action.deactivate";
    public static String ACTION_SETTINGS = "autoscroll2.action.settings";
    public static String ACTION_FORCE_ACTIVATE = "autoscroll2.action.forceActivate";
    public static String ACTION_START_STICKY_ACTIVATION = "autoscroll2.action.startGlobalActivation";
    public static String ACTION_STOP_STICKY_ACTIVATION = "autoscroll2.action.stopGlobalActivationAction";
    public static String ACTION_PAUSE = "autoscroll2.action.pause";
    public static String ACTION_RESUME = "autoscroll2.action.resume";
    public static String ACTION_IS_STARTED = "autoscroll2.action.isStarted";
    public static String ACTION_IS_ACTIVATED = "autoscroll2.action.isActivated";
    public static String ACTION_IS_PAUSED = "autoscroll2.action.isPaused";
    public static String ACTION_STOP = "autoscroll2.action.stop";
    public static String ACTION_PAUSE_SCROLL = "autoscroll2.action.pauseScroll";
    public static String ACTION_SCROLL_UP = "autoscroll2.action.scrollUp";
    public static String ACTION_SCROLL_DOWN = "autoscroll2.action.scrollDown";
    public static String ACTION_SCROLL_RIGHT = "autoscroll2.action.scrollRight";
    public static String ACTION_SCROLL_LEFT = "autoscroll2.action.scrollLeft";
    public static String ACTION_SCROLLTO_TOP = "autoscroll2.action.scrollToEndUp";
    public static String ACTION_SCROLLTO_BOTTOM = "autoscroll2.action.scrollToEndDown";
    public static String ACTION_SCROLLTO_RIGHTMOST = "autoscroll2.action.scrollToEndRight";
    public static String ACTION_SCROLLTO_LEFTMOST = "autoscroll2.action.scrollToEndLeft";
    public static String ACTION_RECOVER = "autoscroll2.action.recover";

    /**
     * Published in onCreate and cleared in onDestroy. The static wrappers below do nothing while
     * it is null.
     */
    static Server sInstance;

    boolean mIsForegroundEnabled;
    Handler mUiHandler = new Handler();
    /**
     * Localized context from App. It is replaced when the language preference changes, so that
     * rebuilt notifications use the new language.
     */
    protected Context mContext;
    /**
     * Written by startBackgroundThread and stopBackgroundThread, and read from the main-thread
     * receiver and onStartCommand, hence volatile.
     */
    protected volatile HandlerThread mThread;

    /**
     * Handler on mThread's looper. All intent actions and screen events run here one at a time,
     * off the main thread. It is also handed to ShortcutManager.setup.
     */
    protected volatile Handler mAsyncHandler;
    /**
     * Last state passed to updateState; the is* queries read ServerFlags instead of this field.
     */
    protected int mState;
    /**
     * Serves both as the registration flag and as the monitor in registerReceiver and stop.
     * loadDefaults must set it before either of them runs, because synchronizing on a null
     * reference throws.
     */
    private Boolean mReceiverRegistered;
    Notification mNotification;
    Intent mIntent;
    /**
     * Created once in init, attached to each new Eventor in start and detached in stop.
     */
    Eventor.Listener mEventorListener;
    /**
     * Created anew by each start and null before the first one. Callers that reach it earlier fail
     * inside their try blocks and only log the exception.
     */
    private Eventor mEventor;
    /**
     * Process-wide ServerFlags instance holding the started, activated, paused, scrolling and
     * global flags, plus the saved copy that recoverAction reads.
     */
    private ServerFlags mFlags;
    private SettingsHelper mSettings;
    private PerAppManager mPerappManager;
    /**
     * Stays null on devices without an accelerometer, so every use of it checks for null first.
     */
    private ShakeDetector mMotionDetector;
    private ShortcutManager mShortcutsManager;
    // Set when screen-off paused the session; screen-on and USER_PRESENT resume only that pause.
    private boolean mPausedByScreenOff;
    /**
     * Rotation angle at the last check, compared in onConfigurationChanged so that only a real
     * angle change, e.g. from 0 to 90, reconfigures the Eventor.
     */
    protected int mCurrentOrientationAngle;
    RunningAppsListener mRunningAppsListener;


    /**
     * Receives screen broadcasts on the main thread and reposts them to mAsyncHandler, so the
     * synchronized actions run on the worker thread. Events that arrive after stopBackgroundThread
     * has nulled the handler are dropped.
     */
    private  BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent == null)
                return;

            if (mAsyncHandler != null){
                mAsyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processScreenEvent(intent);
                    }
                });
            }
        }

        // Runs on the worker thread. Screen-off pauses an active session, while screen-on and
        // USER_PRESENT resume only a session that this code paused.
        void processScreenEvent(Intent intent){
            String action = intent.getAction();
            LogHelper.log(TAG, "onReceive " + action);

            // Keyguard state is read once, before branching. It matters only for the screen-on
            // branch.
            boolean isLocked = isScreenLocked();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // The sensor is stopped while the screen is off; toggleShake restarts it on
                // screen-on if a shake preference is enabled.
                if (mMotionDetector != null)
                    mMotionDetector.stop();

                if (isActivated() && !isPaused()){
                    // The flag takes pauseAction's result. A failed pause (for example, the
                    // session was not resumed) leaves it false, so screen-on will not resume a
                    // session it did not pause.
                    mPausedByScreenOff = pauseAction(null);
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                LogHelper.log(TAG, "locked " + isLocked);
                // Shortcut state and the shake sensor are re-armed on every screen-on. Scrolling
                // that screen-off paused resumes only if no keyguard is showing; otherwise it
                // waits for USER_PRESENT.
                if (isStarted()) {
                    // Shortcut state is reset and the shake sensor re-evaluated on every screen-on
                    // while the session is started, even when nothing was paused.
                    mShortcutsManager.reset();
                    toggleShake();
                    if ( !isLocked  && isActivated() && mPausedByScreenOff){
                        resumeAction(null);
                    }
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // Fires once the keyguard is dismissed, covering the case where screen-on found
                // the device locked and held back the resume.
                if (isStarted()  && isActivated() && mPausedByScreenOff){
                    resumeAction(null);
                }
            }
        }
    };


    /**
     * Forwards every detected shake to ShortcutManager through onShake; the gForce value is only
     * logged.
     */
    ShakeDetector.MotionListener mMotionListener =new ShakeDetector.MotionListener(){
        @Override
        public void onMotionDetected(float gForce) {
            LogHelper.log(TAG, "onMotionDetected " + gForce);
            onShake();
        }
    };

    /**
     * Pushes the current preferences to the Eventor. It uses mEventor without a null check, so it
     * needs a prior successful start.
     */
    public void updatePrefs(){
        updateEventorDynamicPrefs();
    }
    /**
     * Language and shake keys are handled only while the session is started. Scroll-related keys
     * re-push Eventor parameters only while it is activated, so changes made before activation are
     * picked up by activateAction instead.
     */
    @Override
    public void onPrefChanged(String key) {

        LogHelper.log(TAG, " key : " + key);

        if (isStarted()) {
            if (key.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
                // The context is swapped first so that the rebuilt notification reads its strings
                // from the new locale.
                mContext = App.getLocalizedContext();
                mNotification = NotificationUtil.buildNotification(mContext);
                NotificationUtil.updateNotification(mContext, mNotification);
            }

            if (mMotionDetector != null) {
                if (key.equals(SettingsHelper.KEY_PREF_SHAKE_SENSITIVITY)) {
                    // The preference is stored as a percentage. For example, 75 becomes 0.75f
                    // before it reaches the detector.
                    float sensitivity = mSettings.getShakeSensitivity() / 100f;
                    mMotionDetector.setSensitivity(sensitivity);
                }

                if (key.equals(SettingsHelper.KEY_PREF_SHAKE_ACTIVATION)
                        || key.equals(SettingsHelper.KEY_PREF_SHAKE_DEACTIVATION)) {
                    // Either toggle can switch the sensor on or off, depending on whether any
                    // shake preference remains enabled.
                    toggleShake();
                }
            }

        }
        if (isActivated() &&
                (
                        key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)
                                || key.equals(SettingsHelper.KEY_PREF_SCROLL_SPEED)
                                || key.equals(SettingsHelper.KEY_PREF_PAGING_MODE)
                                || key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)
                                || key.equals(SettingsHelper.KEY_PREF_INFINITE_PAGING)
                                || key.equals(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT)
                                || key.equals(SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION)
                )
        ) {
            updateEventorDynamicPrefs();
        }
    }
    /**
     * Re-pushes preferences so that applyParams runs again after rotation. It is skipped when the
     * session is not started, since mEventor may not exist yet.
     */
    public void onOrientationChanged(){
        LogHelper.log(TAG, "onOrientationChanged");

        if (isStarted()) {
            updateEventorDynamicPrefs();
        }
    }

    /**
     * onConfigurationChanged fires for many kinds of configuration change. Comparing the rotation
     * angle limits the reconfiguration to actual rotations.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentAngle = DisplayHelper.getScreenOrientationAngle(mContext);
        if (currentAngle != mCurrentOrientationAngle){
            mCurrentOrientationAngle = currentAngle;
            onOrientationChanged();
        }
    }

    /**
     * The service cannot be bound. Clients drive it only through start intents and get replies
     * through the ResultReceiver extra.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }



    /**
     * sInstance is published and the service is moved into the foreground before init, so that
     * static callers and the system both see it from the start.
     */
    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");
        super.onCreate();

        sInstance = this;

        mContext = App.getLocalizedContext();
        mNotification = NotificationUtil.buildNotification(mContext);
        startForeground(NotificationUtil.NOTIFICATION_ID, mNotification);

        init();
    }

    /**
     * loadDefaults runs first because registerReceiver and stop synchronize on the field it sets.
     * The worker thread exists before any intent can be posted to it from onStartCommand.
     */
    private void init() {
        loadDefaults();

        mFlags = ServerFlags.i();
        mFlags.resetRemoteFlags();

        mSettings = App.settings();
        // Balanced by removePrefsListener in onDestroy.
        mSettings.addPrefsListener(this);

        startBackgroundThread();
        mPerappManager = new PerAppManager(mContext, this);
        mShortcutsManager = new ShortcutManager(mContext, this);

        if (FeatureUtil.hasAccelerometerSensor(mContext)) {
            mMotionDetector =  new ShakeDetector(mContext);
            mMotionDetector.addListener(mMotionListener);
        }

        mCurrentOrientationAngle = DisplayHelper.getScreenOrientationAngle(mContext);
        mRunningAppsListener = new RunningAppsListener(this);
        mEventorListener = new EventorListener();
    }

    /**
     * Factory called by each start. The Eventor is bound to the current
     * MainAccessibilityService105 instance, and subclasses can supply a different Eventor.
     */
    protected Eventor createEventor(){
        return new AccessibilityEventor(mContext, MainAccessibilityService105.i());
    }

    /**
     * Resets the foreground and receiver flags before init builds anything else.
     */
    void loadDefaults(){
        mIsForegroundEnabled = false;
        mReceiverRegistered = false;
    }
    /**
     * An active session is torn down through stopAction on the calling thread before the worker
     * thread quits, then the preference listener and sInstance are cleared.
     */
    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");

        super.onDestroy();

        if (mFlags.started()){
            stopAction(null);
        }
        stopBackgroundThread();
        mSettings.removePrefsListener(this);
        sInstance = null;
    }

    /**
     * A null intent, which the system delivers when it restarts a START_STICKY service, becomes
     * ACTION_RECOVER. The action is posted rather than run, so onStartCommand returns quickly on
     * the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground call is repeated with the current notification on every start command.
        startForeground(NotificationUtil.NOTIFICATION_ID, mNotification);

        String action = ACTION_RECOVER;
        Bundle extras = null;
        ResultReceiver receiver = null;

        if (intent == null){
            LogHelper.log(TAG,"onStartCommand   intent is null");
        } else {
            LogHelper.log(TAG,"onStartCommand   action : "+intent.getAction());

            mIntent = intent;
            action = intent.getAction();
            receiver = intent.getParcelableExtra(KEY_RECEIVER);
            extras = intent.getExtras();
        }

        try {
            // An intent without an action is logged and dropped, and its receiver gets no reply.
            // If the handler is missing, the post throws and is only logged as well.
            if (action == null)
                throw new Exception("Action is null");

            mAsyncHandler.post(new ProcessActionTask(this, action, extras, receiver));
        } catch (Exception e) {
            LogHelper.logx(e);
        }

        // Asks the system to recreate the service after it is killed; the recreated service then
        // goes down the recover path.
        return START_STICKY;
    }

    public SettingsHelper settings(){
        return mSettings;
    }

    public ServerFlags flags(){
        return mFlags;
    }

    //------------------------ actions  ------------------------------------

    public void updateNotification() {
        // Rebuilt only while started, so that the notification reflects the flags changed by the
        // action that just ran.
        if ( isStarted()) {
            mNotification = NotificationUtil.buildNotification(mContext);
            NotificationUtil.updateNotification(mContext, mNotification);
        }
    }

    /**
     * Convenience overload that always reports error 0.
     */
    protected void sendResult(ResultReceiver receiver, int code, boolean result) {
        sendResult(receiver, code,result ,0);
    }


    /**
     * Requires a non-null receiver; every caller in this class checks for null before calling.
     */
    protected void sendResult(ResultReceiver receiver, int code, boolean result, int error) {
        Bundle data = new Bundle();
        data.putBoolean(KEY_RESULT, result);
        data.putInt(KEY_ERROR, error);
        receiver.send(code, data);
    }
    /**
     * Reports the activated flag under ACTION_CODE_START and also returns it to direct callers.
     */
    public boolean isActivatedAction(ResultReceiver receiver) {
        boolean res = isActivated();
        if (receiver != null)
            sendResult(receiver, ACTION_CODE_START, res);

        return res;
    }

    public boolean isStartedAction(ResultReceiver receiver) {
        boolean res = isStarted();
        if (receiver != null)
            sendResult(receiver, ACTION_CODE_START, res);

        return res;
    }

    public boolean isPausedAction(ResultReceiver receiver) {
        boolean res = isPaused();
        if (receiver != null)
            sendResult(receiver, ACTION_CODE_START, res);

        return res;
    }

    /**
     * Rebuilds the session after a restart, using the flags saved from the previous run. If that
     * run was started, the session starts again and drops any global activation it had. Otherwise
     * unloadAction stops the service. When the service is already started, nothing happens and the
     * result is true. Only an unexpected exception yields false.
     */
    public synchronized boolean recoverAction(ResultReceiver receiver){
        boolean result = false;
        try {
            if (!isStarted()){
                if (mFlags.savedFlags().started) {
                    startAction(null);

                    // stopGlobalActivationAction also calls deactivateAction, so the recovered
                    // session comes back started but not activated.
                    if (mFlags.savedFlags().globalActivation){
                        stopGlobalActivationAction(null);
                    }


                } else {
                    // No session to restore, so the service shuts itself down via stopSelf.
                    unloadAction(null);
                }
            }
            result = true;

        } catch (BreakException eb) {
            result = true;
            LogHelper.logx(eb);
        }catch (Exception e) {
            LogHelper.logx(e);
        }finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_RECOVER, result, 0);
        }

        return result;
    }
    /**
     * A BreakException (already started, or start conditions unmet) still reports true and leaves
     * the service running. For example, a second ACTION_START replies true without restarting. Any
     * other exception leaves the result false, and the finally block unloads the service.
     */
    public synchronized boolean startAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            if (isStarted())
                throw new BreakException("Server already started");

            if (! FeatureUtil.hasStartConditions())
                throw new BreakException("Server start conditions not satisfied");

            start();
            result = true;

            // The started flag is set only after start() succeeds, so a failed start leaves
            // isStarted false.
            updateState(STATE_STARTED);
            // onCreate built the notification from the previous session's flags.
            updateNotification();
        } catch (BreakException eb) {
            result = true;
            LogHelper.logx(eb);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_START, result, 0);

            if ( !result )
                unloadAction(null);

        }
        return result;

    }

    /**
     * The listener is attached before mEventor.start so that state changes during startup are
     * seen. If the Eventor fails to start, the exception aborts the method before the shake
     * sensor, shortcuts and screen receiver are set up.
     */
    private void start() throws Exception{
        mEventor = createEventor();

        mEventor.addListener(mEventorListener);

        // A fresh session begins without global activation, whatever the flags held before.
        mFlags.setGlobalActivation(false);
        RunningAppsManager.i().addListener(mRunningAppsListener);
        RunningAppsManager.i().start();
        RunningAppsManager.i().reset();

        if (!mEventor.start()) {
            throw new Exception("Failed to start eventor");
        }



        if (mMotionDetector != null) {
            float sensitivity = mSettings.getShakeSensitivity() / 100f;
            mMotionDetector.setSensitivity(sensitivity);
            toggleShake();
        }

        // Shortcut handling is bound to the worker thread's handler.
        mShortcutsManager.setup(mAsyncHandler);
        registerReceiver();
    }
    /**
     * Reports false when the session was not started, because that case throws a plain Exception
     * rather than a BreakException. Global activation is stopped first, so the Eventor is
     * deactivated before it is torn down.
     */
    public synchronized boolean stopAction(ResultReceiver receiver) {
        LogHelper.log("start stopAction ");

        boolean result = true;
        try {
            if (!isStarted())
                throw new Exception("Server not started");

            if (isGlobalActivation())
                stopGlobalActivationAction(null);

            stop();

            updateState(STATE_STOPPED);
        } catch (BreakException eb) {
            LogHelper.logx(eb);
        } catch (Exception e) {
            result = false;
            LogHelper.logx(e);

        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_STOP, result);
        }

        LogHelper.log("end stopAction ");
        return result;
    }

    /**
     * Releases what start() set up. The receiver is unregistered only when it is flagged as
     * registered, because unregisterReceiver throws IllegalArgumentException for a receiver that
     * was never registered.
     */
    private void stop(){
        if (mEventor != null) {
            mEventor.removeListener(mEventorListener);
            mEventor.stop();
        }
        mPerappManager.release();

        if (mMotionDetector != null)
            mMotionDetector.stop();

        mShortcutsManager.release();
        RunningAppsManager.i().removeListener(mRunningAppsListener);
        RunningAppsManager.i().stop();

        synchronized (mReceiverRegistered) {
            if (mReceiverRegistered) {
                unregisterReceiver(mReceiver);
                mReceiverRegistered = false;
            }
        }

    }

    /**
     * Deactivates, stops and then calls stopSelf, skipping the steps that do not apply. The same
     * receiver is passed to both steps, so a caller can get two replies: the deactivate code and
     * then the stop code.
     */
    public void unloadAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "unloadAction start");
        if (isActivated())
            deactivateAction(receiver);

        if (isStarted())
            stopAction(receiver);

        stopSelf();
        LogHelper.log(TAG, "unloadAction end");
    }

    /**
     * Needs a started session; an existing activation is cleared first so that activation restarts
     * from scratch. It returns false when start conditions fail, after unloading the service. A
     * screen that is off ends the call through a BreakException, which reports true even though
     * nothing was activated.
     */
    public synchronized boolean activateAction(ResultReceiver receiver) {
        LogHelper.doLog("activateAction");

        boolean result = true;
        try {
            if (!isStarted())
                throw new Exception("Server not started");

            if (isActivated())
                deactivateAction(null);


            if (!FeatureUtil.hasStartConditions()) {
                // Points the user to the missing permissions before the service unloads itself.
                alertStartConstraints();

                // unload so that the user has to redo the start actions
                unloadAction(null);
                result = false;
                return result;
            }


            if (!DisplayHelper.isScreenOn(mContext))
                throw new BreakException("Screen off");

            // Parameters are pushed before activate, so the Eventor starts with the current
            // per-app or global values.
            updateEventorDynamicPrefs();
            mEventor.activate();

            // Resumes on the worker thread's own call. If the session is already resumed,
            // resumeAction only logs and returns false, and activation still completes.
            resumeAction(null);

            if (!Widget.i().isShowing())
                Widget.i().show();

            updateState(STATE_ACTIVATED);
        } catch (BreakException eb) {
            LogHelper.logx(eb);
        } catch (Exception e) {
            result = false;
            LogHelper.logx(e);
            // On failure, a half-activated Eventor is rolled back and the user is shown an error
            // toast.
            if (mEventor != null && mEventor.isActivated())
                mEventor.deactivate();

            MsgHelper.toastSlow(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_ACTIVATE, result);

            // The notification is refreshed after every outcome, including the early return on
            // failed start conditions.
            updateNotification();
        }
        return result;
    }

    /**
     * Starts the session when needed, then enters global activation. It fails without side effects
     * when global activation is already on. If startAction unloads, activateAction finds the
     * session not started and the result is false.
     */
    public synchronized boolean forceActivateAction(ResultReceiver receiver) {
        LogHelper.doLog("forceActivateAction");

        boolean result = false;
        try {

            if (isGlobalActivation())
                throw new Exception("Server already activated");

            if (!isStarted())
                startAction(null);

            result = startGlobalActivationAction(null);

        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_FORCE_ACTIVATE, result);
        }
        return result;
    }

    /**
     * The global flag is cleared first, so the state listener sees global activation off before
     * the deactivated state. The result is true only when every step completes.
     */
    public synchronized void deactivateAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "deactivateAction");

        boolean result = false;
        try {

            if (!isStarted())
                throw new Exception("Server not started");

            if (isGlobalActivation())
                updateState(STATE_GLOBAL_ACTIVATION_STOPPED);

            mEventor.deactivate();
            if (Widget.i().isShowing())
                Widget.i().hide();

            RunningAppsManager.i().reset();

            LogHelper.log("end deactivateAction ");
            result = true;
            updateState(STATE_DEACTIVATED);
        }  catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_DEACTIVATE, result);

            updateNotification();
        }
    }


    /**
     * Requires the resumed flag. It hides the widget, and updateState then sets the paused flag
     * that isPaused and the screen handlers read.
     */
    public synchronized boolean pauseAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "pauseAction");

        boolean result = false;
        try {
            if ( !isResumed())
                throw new Exception("Server not resumed");

            mEventor.pause();

            if (Widget.i().isShowing())
                Widget.i().hide();

            result = true;
            updateState(STATE_PAUSED);
        } catch (BreakException eb) {
            result = true;
            LogHelper.logx(eb);
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_PAUSE, result);

            updateNotification();
        }
        return result;
    }

    /**
     * Fails when the session is already resumed. Preferences are pushed again before resuming, so
     * the current per-app or global values apply. Any successful resume clears mPausedByScreenOff,
     * so a manual resume also cancels a pending automatic resume.
     */
    public synchronized boolean resumeAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "resumeAction");

        boolean result = false;
        try {

            if (isResumed())
                throw new Exception("Server already resumed");

            updateEventorDynamicPrefs();
            mEventor.resume();

            if (!Widget.i().isShowing())
                Widget.i().show();

            result = true;
            updateState(STATE_RESUMED);
            mPausedByScreenOff = false;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_RESUME, result);

            updateNotification();
        }
        return result;
    }
    /**
     * Activates a session that is not activated, or resumes one that is. For example, an activated
     * but paused session goes through resumeAction. The global flag is set only when that step
     * succeeds.
     */
    public synchronized boolean startGlobalActivationAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "startGlobalActivationAction");

        boolean result = false;
        try {

            if ( !isActivated())
                result = activateAction(null);
            else
                result = resumeAction(null);

            if (result)
                updateState(STATE_GLOBAL_ACTIVATION_STARTED);

        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {

            if (receiver != null)
                sendResult(receiver, ACTION_CODE_START_STICKY_ACTIVATION, result);

        }
        return result;
    }

    /**
     * Static entry point for code without a Server reference; it does nothing while no instance
     * exists.
     */
    public static void stopGlobalActivationAction(){
        if ( sInstance != null) {
            sInstance.stopGlobalActivationAction(null);
        }
    }

    /**
     * The global flag is cleared before deactivation. The reported result is true in every case,
     * because deactivateAction catches and logs its own errors.
     */
    public synchronized boolean stopGlobalActivationAction(ResultReceiver receiver) {
        boolean result = true;
        try {
            updateState(STATE_GLOBAL_ACTIVATION_STOPPED);

            deactivateAction(null);

        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_STOP_STICKY_ACTIVATION, result);

        }

        return result;
    }


    /**
     * Opens per-app settings for the app the PerAppManager is tracking, or the global settings
     * fragment otherwise. NEW_TASK is required when starting an activity from a service context,
     * and combined with CLEAR_TASK it replaces any existing task.
     */
    public synchronized void showSettingsAction() {
        try {
            Intent i = null;
            if (mPerappManager.isAppContext()) {
                i = new Intent(mContext, PerAppSettingsActivity.class);
                i.putExtra(PerAppSettingsActivity.KEY_TARGET_APP, mPerappManager.getApp().getPackage());
            } else {
                i = new Intent(this, FragmentWrapperActivity.class);
                i.putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_SETTINGS);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }
    /**
     * Static scroll wrappers send no reply and do nothing while no instance exists.
     */
    public static void scrollUpAction() {
        if (sInstance != null)
            sInstance.scrollUpAction(null);
    }
    /**
     * Returns the Eventor's result. Before the first start, mEventor is null, so the exception is
     * caught and false is reported.
     */
    public synchronized boolean scrollUpAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            result = mEventor.scrollUp();
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null) {
                sendResult(receiver, ACTION_CODE_SCROLL_UP, result);
            }
        }
        return result;
    }
    public static void scrollDownAction() {
        if (sInstance != null)
            sInstance.scrollDownAction(null);
    }
    public synchronized boolean scrollDownAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            result = mEventor.scrollDown();
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_SCROLL_DOWN, result);
        }
        return result;
    }
    public static void scrollRightAction() {
        if (sInstance != null)
            sInstance.scrollRightAction(null);
    }
    /**
     * Follows the same pattern as scrollUpAction, replying with ACTION_CODE_SCROLL_RIGHT.
     */
    public synchronized boolean scrollRightAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            result = mEventor.scrollRight();
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_SCROLL_RIGHT, result);
        }
        return result;
    }
    public static void scrollLeftAction() {
        if (sInstance != null)
            sInstance.scrollLeftAction(null);
    }
    public synchronized boolean scrollLeftAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            result = mEventor.scrollLeft();
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_SCROLL_LEFT, result);
        }
        return result;
    }
    public static void scrollToTopAction() {
        if (sInstance != null)
            sInstance.scrollToTopAction(null);
    }
    /**
     * The four scroll-to-edge methods mirror the step methods, each forwarding to its Eventor call
     * and replying with its own code.
     */
    public synchronized boolean scrollToTopAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            result = mEventor.scrollToTop();
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_SCROLLTO_TOP, result);
        }
        return result;
    }
    public static void scrollToBottomAction() {
        if (sInstance != null)
            sInstance.scrollToBottomAction(null);
    }
    public synchronized boolean scrollToBottomAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            result = mEventor.scrollToBottom();
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_SCROLLTO_BOTTOM, result);
        }
        return result;
    }
    public static void scrollToRightmostAction() {
        if (sInstance != null)
            sInstance.scrollToRightmostAction(null);
    }
    public synchronized boolean scrollToRightmostAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            result = mEventor.scrollToRightmost();
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_SCROLLTO_RIGHTMOST, result);
        }
        return result;
    }
    public static void scrollToLeftmostAction() {
        if (sInstance != null)
            sInstance.scrollToLeftmostAction(null);
    }
    public synchronized boolean scrollToLeftmostAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            result = mEventor.scrollToLeftmost();
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null)
                sendResult(receiver, ACTION_CODE_SCROLLTO_LEFTMOST, result);
        }
        return result;
    }

    /**
     * App changes are ignored until the session is started. PerAppManager then decides whether a
     * per-app context applies, which changes what updateEventorDynamicPrefs reads next.
     */
    protected void onRunningAppChanged(String pkg){
        try{
            if (!mFlags.started())
                return;
            mPerappManager.onRunningAppChanged(pkg);
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }
    /**
     * Forwards new window bounds to the Eventor. Failures, such as a call before any start, are
     * only logged.
     */
    protected void onWindowBoundsChanged(Rect bounds){
        try {
            mEventor.setWindowBounds(bounds);
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }
    /**
     * All shake handling is delegated to ShortcutManager.
     */
    protected void onShake(){
        mShortcutsManager.onShake();
    }

    /**
     * The sensor runs only while shake activation or shake deactivation is enabled. The isRunning
     * checks keep repeated calls from starting or stopping it twice.
     */
    private void toggleShake(){

        if ( mMotionDetector != null ) {
            boolean activation = mSettings.getShakeActivation();
            boolean deactivation = mSettings.getShakeDeactivation();

            if ( activation || deactivation) {

                if ( !mMotionDetector.isRunning()) {
                    mMotionDetector.start();
                }
            } else {
                if ( mMotionDetector.isRunning() ) {
                    mMotionDetector.stop();
                }
            }
        }
    }
    /**
     * The HandlerThread has to be started before getLooper, which blocks until the thread's looper
     * is ready.
     */
    private void startBackgroundThread() {

        try {
            //  Create a background thread and a Handler on it.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }

    /**
     * quitSafely, available from API 18, lets messages already due finish; older devices fall back
     * to quit, which drops pending messages. Both fields are nulled so that later broadcasts skip
     * posting.
     */
    private void stopBackgroundThread() {
        try {


            if ( mThread != null ) {

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }
                mThread = null;
            }

            if ( mAsyncHandler != null ) {
                mAsyncHandler = null;
            }

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }
    /**
     * Screen on/off broadcasts can only be received by a receiver registered at runtime, so
     * registration happens here during start rather than in the manifest.
     */
    private void registerReceiver() {
        LogHelper.log("registerReceiver");

        synchronized (mReceiverRegistered) {
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(mReceiver, screenStateFilter);
            mReceiverRegistered = true;

        }
    }

    /**
     * Per-app values win over global settings whenever PerAppManager has an app context. Start
     * position and reverse direction always come from the global settings. applyParams runs last
     * so that all the setters take effect together.
     */
    private void updateEventorDynamicPrefs(){
        LogHelper.log(TAG," updateEventorDynamicPrefs : ");
        //prefs
        int scrollSpeed;
        int pagingDelay;
        Eventor.PagingMode pagingMode;
        boolean infinitePaging;
        int timeout;
        Eventor.ScrollOrientation orientation = Eventor.ScrollOrientation.ALL;

        if (mPerappManager.isAppContext()) {
            scrollSpeed = mPerappManager.getApp().getScrollSpeed();
            // The delay is stored in seconds and converted to milliseconds; for example, 3 becomes
            // 3000.
            pagingDelay = mPerappManager.getApp().getPagingDelay() * 1000;
            pagingMode = mPerappManager.getApp().getPagingMode();
            infinitePaging = mPerappManager.getApp().getInfinitePaging();
            timeout = mPerappManager.getApp().getScrollTimeout();
        } else {

            scrollSpeed = mSettings.getScrollSpeed();
            pagingDelay = mSettings.getPagingDelay() * 1000;
            pagingMode = mSettings.getPagingMode();
            infinitePaging = mSettings.getInfinitePaging();
            timeout = mSettings.getScrollTimeout();
        }

        Point startPos = mSettings.getScrollStartPos();


        // Any paging mode overrides the configured speed. For example, a speed of 25 with paging
        // enabled is sent as 60.
        if ( pagingMode != Eventor.PagingMode.NONE)
            scrollSpeed = 60;


        Eventor.ScrollType scrollType;
        // SMOOTH scrolling is chosen when Util.isFromKitkat is true, RECYCLED otherwise.
        if (Util.isFromKitkat())
            scrollType = Eventor.ScrollType.SMOOTH;
        else
            scrollType = Eventor.ScrollType.RECYCLED;

        mEventor.setScrollType(scrollType);
        mEventor.setScrollStartPosition(startPos);
        mEventor.setScrollSpeed(scrollSpeed);
        mEventor.setScrollOrientation(orientation);
        mEventor.setPagingParams(pagingMode, pagingDelay, infinitePaging);
        mEventor.setScrollTimeout(timeout);
        mEventor.toggleScrollDirectionReverse(mSettings.getReverseScrollDirection());

        mEventor.applyParams();
    }

    protected Context getContext(){
        return mContext;
    }

    /**
     * Returns false only for an unknown action. A known action returns true whatever its own
     * outcome, because the outcome reaches the caller through the receiver.
     */
    protected boolean processAction(String action, Bundle argsBundle, ResultReceiver receiver){
        boolean handeled = false;

        if (argsBundle != null && argsBundle.containsKey(KEY_FROM_NOTIFICATION)) {
            UiUtil.closeNotificationBar(mContext);
        }

        if (action.equals(Server.ACTION_RECOVER)) {
            recoverAction(receiver);
        }else if (action.equals(Server.ACTION_SCROLL_UP)) {
            scrollUpAction(receiver);
        } else if (action.equals(Server.ACTION_SCROLL_DOWN)) {
            scrollDownAction(receiver);
        } else if (action.equals(Server.ACTION_SCROLL_RIGHT)) {
            scrollRightAction(receiver);
        } else if (action.equals(Server.ACTION_SCROLL_LEFT)) {
            scrollLeftAction(receiver);
        } else if (action.equals(Server.ACTION_SCROLLTO_TOP)) {
            scrollToTopAction(receiver);
        } else if (action.equals(Server.ACTION_SCROLLTO_BOTTOM)) {
            scrollToBottomAction(receiver);
        } else if (action.equals(Server.ACTION_SCROLLTO_RIGHTMOST)) {
            scrollToRightmostAction(receiver);
        } else if (action.equals(Server.ACTION_SCROLLTO_LEFTMOST)) {
            scrollToLeftmostAction(receiver);
        } else if (action.equals(Server.ACTION_FORCE_ACTIVATE)) {
            forceActivateAction(receiver);
        } else if (action.equals(Server.ACTION_STOP)) {
            unloadAction(receiver);
        } else if (action.equals(Server.ACTION_IS_STARTED)) {
            isStartedAction(receiver);
        } else if (action.equals(Server.ACTION_IS_ACTIVATED)) {
            isActivatedAction(receiver);
        } else if (action.equals(Server.ACTION_IS_PAUSED)) {
            isPausedAction(receiver);
        }  else if (action.equals(Server.ACTION_PAUSE)) {
            pauseAction(receiver);
        }  else if (action.equals(Server.ACTION_RESUME)) {
            resumeAction(receiver);
        }  else if (action.equals(Server.ACTION_START_STICKY_ACTIVATION)) {
            startGlobalActivationAction(receiver);
        }  else if (action.equals(Server.ACTION_STOP_STICKY_ACTIVATION)) {
            stopGlobalActivationAction(receiver);
        } else if (action.equals(Server.ACTION_SETTINGS)) {
            showSettingsAction();
        } else if (action.equals(Server.ACTION_START)) {
            startAction(receiver);
        } else if (action.equals(Server.ACTION_ACTIVATE)) {
            activateAction(receiver);
        } else if (action.equals(Server.ACTION_DEACTIVATE)) {
            deactivateAction(receiver);
        }else if (action.equals(Server.ACTION_UNLOAD)) {
            unloadAction(receiver);
        }else {
            return handeled;
        }

        return true;
    }
    /**
     * Updates the matching ServerFlags pair, then notifies MainAccessibilityService105 on every
     * call, including states that change no flag.
     */
    private synchronized void updateState(int state){
        mState = state;
        LogHelper.log(TAG,"updateState "+state);

        if ( mState == STATE_PAUSED ||  mState == STATE_RESUMED) {
            mFlags.setPaused(mState == STATE_PAUSED);
        } else if (mState == STATE_ACTIVATED ||  mState == STATE_DEACTIVATED) {
            mFlags.setActivated(mState == STATE_ACTIVATED);
        }else if ( mState == STATE_STARTED|| mState == STATE_STOPPED ){
            // STARTED sets the started flag true and STOPPED sets it false.
            mFlags.setStarted(mState != STATE_STOPPED);
        }else if ( mState == STATE_SCROLL_STARTED || mState == STATE_SCROLL_STOPPED  ){
            mFlags.setScrolling(mState ==STATE_SCROLL_STARTED);
        } else if ( mState == STATE_GLOBAL_ACTIVATION_STARTED || mState == STATE_GLOBAL_ACTIVATION_STOPPED  ){
            mFlags.setGlobalActivation(mState ==STATE_GLOBAL_ACTIVATION_STARTED);
        }

        MainAccessibilityService105.onServerStateChanged();

    }

    public synchronized boolean isStarted(){
        return mFlags.started();
    }

    public synchronized boolean isActivated(){
        return mFlags.activated();
    }

    /**
     * Global activation counts only while the session is also activated, so a stale global flag on
     * a deactivated session reads as false.
     */
    public synchronized boolean isGlobalActivation(){
        return isActivated() && mFlags.globalActivation();
    }

    public synchronized boolean isPaused(){
        return mFlags.paused();
    }

    public synchronized boolean isResumed(){
        return mFlags.resumed();
    }

    /**
     * Reports false below API 16, where isKeyguardLocked is not available.
     */
    public boolean isScreenLocked(){
        boolean screenLockedFlag = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            KeyguardManager km=(KeyguardManager)getApplicationContext().getSystemService(KEYGUARD_SERVICE);
            screenLockedFlag = km.isKeyguardLocked();
        }
        return screenLockedFlag;
    }

    /**
     * A static class holding a weak reference, so that the RunningAppsManager singleton does not
     * keep a destroyed service alive; callbacks are dropped once the service is collected.
     */
    private static class RunningAppsListener implements RunningAppsManager.RunningAppsListener {
        WeakReference<Server> outerPtr;

        public RunningAppsListener(Server outerService) {

            outerPtr = new WeakReference<Server>(outerService);
        }

        @Override
        public void onRunningAppChanged(String packageName) {
            Server outerService = outerPtr.get();
            if (outerService == null)
                return;

            outerService.onRunningAppChanged(packageName);
        }
    }

    /**
     * Inner class that reads mEventor and the flags of the enclosing service. Its synchronized
     * blocks lock the same monitor as the synchronized action methods.
     */
    private class EventorListener implements  Eventor.Listener{
        @Override
        public void onEventorStateChanged(Eventor.State eventorState) {
            LogHelper.log(TAG, "onEventorStateChanged "+eventorState);
            // The Eventor reporting DEACTIVATED while the session is still activated and not
            // paused is treated as an outside drop, and global activation is stopped, which also
            // deactivates. A deactivation that the server started itself clears the activated flag
            // only afterwards, so this check still passes in that case.
            if (eventorState == Eventor.State.DEACTIVATED) {
                // The eventor went down while active: stop the global activation
                synchronized (Server.this) {
                    if (!isPaused() && isActivated()) {
                        stopGlobalActivationAction(null);
                    }
                }
                return;
            }

            // Scroll start and stop are mirrored into the flags only when paging mode is NONE;
            // paging sessions leave the scrolling flag untouched.
            if (mEventor.getParams().pagingMode == Eventor.PagingMode.NONE
                    || (mEventor.getParams().pagingMode == Eventor.PagingMode.NONE
                    && mEventor.getParams().enableInfinitePaging)) {
                if (eventorState == Eventor.State.SCROLL_STARTED) {
                    synchronized (Server.this) {
                        mFlags.setScrolling(true);
                        updateState(STATE_SCROLL_STARTED);
                    }
                } else if (eventorState == Eventor.State.SCROLL_STOPPED) {
                    synchronized (Server.this) {
                        mFlags.setScrolling(false);
                        updateState(STATE_SCROLL_STOPPED);
                    }
                }
            }
        }
    }

    /**
     * Below Android Q, it opens MainActivity's permission check screen. From Q on, it shows up to
     * two toasts, one for each missing permission: overlay and accessibility.
     */
    public void alertStartConstraints(){

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setAction(MainActivity.ACTION_CHECK_PERMISSIONS);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            mContext.startActivity(intent);
        }else {
            if ( !PermissionManager.hasOverlayPermission()){
                MsgHelper.toastSlow(mContext, R.string.perm_msg_enableOverlayPermission);
            }
            if ( !ServerManager.isAccessibilityServiceEnabled()) {
                MsgHelper.toastSlow(mContext, R.string.perm_msg_enableAccessibility);
            }
        }
    }

    /**
     * A static class with a weak reference, so that a queued task does not keep a destroyed
     * service alive. It runs on the worker thread and hands the action to processAction.
     */
    protected static class ProcessActionTask implements Runnable {
        WeakReference<Server> outerPtr;
        String action;
        Bundle extras;
        ResultReceiver receiver;
        public ProcessActionTask(Server outer, String action, Bundle extras, ResultReceiver receiver){
            outerPtr = new WeakReference<Server>(outer);
            this.action = action;
            this.receiver = receiver;
            this.extras = extras;
        }
        @Override
        public void run() {
            Server outer = outerPtr.get();
            if ( outer == null)
                return;

            outer.processAction(action, extras, receiver);
        }
    }

}
