/*
 * Fills a form from the target app's row or, when it has none, from the global SettingsHelper
 * values, and on save writes the form back as that app's row and closes. The paging checkbox maps
 * to PAGE when checked and NONE when not, so any other mode read from a row shows as checked and
 * is saved as PAGE.
 */
package com.privenex.autoscroll2.perapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.privenex.autoscroll2.App;
import com.privenex.autoscroll2.R;
import com.privenex.autoscroll2.db.TargetAppDB;
import com.privenex.autoscroll2.db.TargetAppEntity;
import com.privenex.autoscroll2.prefs.SettingsHelper;
import com.privenex.tafscroll.eventor.Eventor;

/**
 * Edits the scroll values of the app named by KEY_TARGET_APP. An app without a row starts from the
 * global values; saving gives it its row.
 */
public class PerAppSettingsActivity extends Activity {
    public static String KEY_TARGET_APP = "keyTargetApp";

    private String mPackage;
    private EditText mScrollSpeed;
    private EditText mPagingDelay;
    private CheckBox mPagingMode;
    private CheckBox mInfinitePaging;
    private EditText mScrollTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app_settings);
        // This value is both the screen title and the key used to load and save the row.
        mPackage = getIntent().getStringExtra(KEY_TARGET_APP);
        setTitle(mPackage);
        mScrollSpeed = findViewById(R.id.scroll_speed);
        mPagingDelay = findViewById(R.id.paging_delay);
        mPagingMode = findViewById(R.id.paging_mode);
        mInfinitePaging = findViewById(R.id.infinite_paging);
        mScrollTimeout = findViewById(R.id.scroll_timeout);

        TargetAppEntity app = TargetAppDB.getApp(mPackage);
        if (app == null) {
            SettingsHelper settings = App.settings();
            app = new TargetAppEntity(mPackage, settings.getScrollSpeed(), settings.getPagingDelay(),
                    settings.getPagingMode(), settings.getInfinitePaging(), settings.getScrollTimeout());
        }
        mScrollSpeed.setText(String.valueOf(app.getScrollSpeed()));
        mPagingDelay.setText(String.valueOf(app.getPagingDelay()));
        mPagingMode.setChecked(app.getPagingMode() != Eventor.PagingMode.NONE);
        mInfinitePaging.setChecked(app.getInfinitePaging());
        mScrollTimeout.setText(String.valueOf(app.getScrollTimeout()));

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Parses the trimmed field text; blank text, non-numeric text or a number beyond int range
     * gives 0. For example " 15 " gives 15 and "abc" gives 0, so an emptied timeout field saves as
     * no timeout.
     */
    private static int number(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Saving replaces any existing row, so the app keeps its own values from then on, even when
     * they equal the global ones.
     */
    private void save() {
        TargetAppDB.saveApp(new TargetAppEntity(mPackage, number(mScrollSpeed), number(mPagingDelay),
                mPagingMode.isChecked() ? Eventor.PagingMode.PAGE : Eventor.PagingMode.NONE,
                mInfinitePaging.isChecked(), number(mScrollTimeout)));
        finish();
    }
}
