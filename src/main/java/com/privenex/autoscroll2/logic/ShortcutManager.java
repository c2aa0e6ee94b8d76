/*
 * Turns a shake into starting or stopping the server's global activation. When the server is
 * started, onShake first pauses this manager, then starts activation if shake activation is
 * enabled and it is not active, or stops it if shake deactivation is enabled and it is active,
 * vibrating before the call and toasting when the call returns true. Shakes are ignored until
 * resume or reset runs again; reset also clears pending main-thread callbacks and is called from
 * the constructor, setup and release.
 */
package com.privenex.autoscroll2.logic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privenex.autoscroll2.R;
import com.privenex.autoscroll2.server.Server;
import com.privenex.autoscroll2.utils.FeedbackUtil;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;

public class ShortcutManager {

    public static String TAG = "ShortcutManager";

    private Context mContext;
    private Handler mUiHandler;
    private Server mServer;
    private boolean mRunning;

    public ShortcutManager(Context context, Server server) {
        mContext = context;
        mUiHandler = new Handler(Looper.getMainLooper());
        mServer = server;
        reset();
    }



    public void reset(){
        mRunning = true;
        mUiHandler.removeCallbacksAndMessages(null);
    }

    public synchronized void pause(){
        mRunning = false;
    }

    public synchronized void resume() {
        mRunning = true;
    }

    public void setup( Handler asyncHandler){
        reset();
    }


    public void release(){
        reset();
    }


    public synchronized void onShake(){
        LogHelper.log(TAG, "onShake running = " + mRunning);
        // While paused, shakes are ignored entirely.
        if (!mRunning) return;

        if(mServer.isStarted()){
            // The pause happens whenever the server is started, even if neither branch below runs,
            // so every such shake disables later ones until resume or reset.
            pause();
            LogHelper.log(TAG, "getShakeActivation " + mServer.settings().getShakeActivation());
            // Activation is checked first; the deactivation branch is reached only when this
            // condition fails.
            if( mServer.settings().getShakeActivation() && !mServer.isActivated()){
                LogHelper.log(TAG, "startStickyActivationAsync");
                FeedbackUtil.vibrate(mContext);

                // The confirmation toast appears only when the action reports success; the
                // vibration happens regardless.
                if (mServer.startGlobalActivationAction(null)) {
                    MsgHelper.toastFast(mContext, R.string.msg_info_scrollActivated);
                }
            }
            else if(mServer.settings().getShakeDeactivation() && mServer.isActivated()){
                LogHelper.log(TAG, "stopStickyActivation");
                FeedbackUtil.vibrate(mContext);

                if(mServer.stopGlobalActivationAction(null)){
                    MsgHelper.toastFast(mContext, R.string.msg_info_scrollDeactivated);
                }

            }

        }
    }

}
