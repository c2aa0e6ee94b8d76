/*
 * Keeps one overlay window of buttons, added by show and removed by hide. Both methods set the
 * volatile mShowing flag at once and post the view work to the main thread, where the flag is
 * checked again. Only the latest request takes effect when calls interleave; for example, show
 * followed by hide before the posted work runs leaves no view. mView is touched only on the main
 * thread and is non-null while the overlay is attached.
 */
package com.privenex.autoscroll2.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.privenex.autoscroll2.App;
import com.privenex.autoscroll2.R;
import com.privenex.autoscroll2.server.Server;
import com.privenex.taflib.helpers.LogHelper;

/**
 * The overlay shown while scrolling is active: a button for each of the server's one-shot scroll
 * commands, and one that ends the activation. It may be shown or hidden from any thread; the view
 * work runs on the main thread.
 */
public class Widget {
    private static Widget sInstance;

    /**
     * Every add and remove runs through this handler, so all work on mView happens on the main
     * thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mShowing;
    private View mView;

    public static synchronized Widget i() {
        if (sInstance == null)
            sInstance = new Widget();
        return sInstance;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        mShowing = true;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checking again covers a hide that came after this post, and the null check stops
                // a second show from adding another window.
                if (mShowing && mView == null)
                    addView(App.getLocalizedContext());
            }
        });
    }

    public void hide() {
        mShowing = false;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The same check as in show, so a show that arrives later cancels this removal.
                if (!mShowing && mView != null) {
                    windowManager().removeView(mView);
                    mView = null;
                }
            }
        });
    }

    private WindowManager windowManager() {
        // Adding and removing both use the application context's window manager, so the removal
        // goes to the manager that holds the view.
        return (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private void addView(Context context) {
        // labels and actions are parallel arrays: entry n of one belongs to entry n of the other,
        // so both must keep the same order and length.
        int[] labels = {R.string.widget_scroll_up, R.string.widget_scroll_down, R.string.widget_scroll_left,
                R.string.widget_scroll_right, R.string.widget_scroll_top, R.string.widget_scroll_bottom,
                R.string.widget_scroll_leftmost, R.string.widget_scroll_rightmost, R.string.widget_close};
        Runnable[] actions = {Server::scrollUpAction, Server::scrollDownAction, Server::scrollLeftAction,
                Server::scrollRightAction, Server::scrollToTopAction, Server::scrollToBottomAction,
                Server::scrollToLeftmostAction, Server::scrollToRightmostAction, Server::stopGlobalActivationAction};

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(context.getColor(R.color.widget_background));
        for (int n = 0; n < labels.length; n++) {
            final Runnable action = actions[n];
            Button button = new Button(context);
            button.setText(labels[n]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run();
                }
            });
            layout.addView(button);
        }

        // TYPE_APPLICATION_OVERLAY requires the overlay permission, and FLAG_NOT_FOCUSABLE leaves
        // key input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // If adding throws, for example without the overlay permission, the error is logged and
        // mView stays null, so a later show may try again.
        try {
            windowManager().addView(layout, params);
            mView = layout;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }
}
