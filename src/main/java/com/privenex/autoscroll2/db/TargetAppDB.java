/*
 * Stores per-app scroll values in one SQLite table keyed by package name, through a single lazily
 * created helper on the application context. saveApp writes a TargetAppEntity as a row, replacing
 * any row with the same package, so each package has at most one row. getApp reads that row back,
 * or returns null. The paging mode is stored as its enum name and the infinite-paging flag as 1 or
 * 0.
 */
package com.privenex.autoscroll2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.autoscroll2.App;
import com.privenex.tafscroll.eventor.Eventor;

/**
 * The apps that have their own scroll values, one row each.
 */
public class TargetAppDB extends SQLiteOpenHelper {
    static String DB_NAME = "targetApps.db";
    static String TABLE = "target_apps";

    private static TargetAppDB sInstance;

    private TargetAppDB(Context context) {
        super(context, DB_NAME, null, 1);
    }

    /**
     * Synchronized so that racing first calls create only one helper; it needs App.onCreate to
     * have run, since it takes App.getContext.
     */
    private static synchronized TargetAppDB i() {
        if (sInstance == null)
            sInstance = new TargetAppDB(App.getContext());
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (package TEXT PRIMARY KEY, scroll_speed INTEGER,"
                + " paging_delay INTEGER, paging_mode TEXT, infinite_paging INTEGER, scroll_timeout INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return the app's row, or null when it has none.
     */
    public static TargetAppEntity getApp(String packageName) {
        try (Cursor c = i().getReadableDatabase().query(TABLE, null, "package = ?",
                new String[]{packageName}, null, null, null)) {
            // An empty cursor means the package has no row of its own.
            if (!c.moveToFirst())
                return null;
            // Reverses saveApp's encoding: the stored name goes back through PagingMode.valueOf,
            // and any nonzero infinite_paging value becomes true.
            return new TargetAppEntity(packageName,
                    c.getInt(c.getColumnIndexOrThrow("scroll_speed")),
                    c.getInt(c.getColumnIndexOrThrow("paging_delay")),
                    Eventor.PagingMode.valueOf(c.getString(c.getColumnIndexOrThrow("paging_mode"))),
                    c.getInt(c.getColumnIndexOrThrow("infinite_paging")) != 0,
                    c.getInt(c.getColumnIndexOrThrow("scroll_timeout")));
        }
    }

    public static void saveApp(TargetAppEntity app) {
        ContentValues values = new ContentValues();
        values.put("package", app.getPackage());
        values.put("scroll_speed", app.getScrollSpeed());
        values.put("paging_delay", app.getPagingDelay());
        values.put("paging_mode", app.getPagingMode().name());
        values.put("infinite_paging", app.getInfinitePaging() ? 1 : 0);
        values.put("scroll_timeout", app.getScrollTimeout());
        // CONFLICT_REPLACE deletes the existing row with the same package key before inserting, so
        // saving an app twice leaves one row holding the newer values.
        i().getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
