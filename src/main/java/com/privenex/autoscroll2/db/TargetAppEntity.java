/*
 * Holds one app's scroll values without change after construction, whether built by TargetAppDB
 * from a row or by the settings screen from its form fields. Every field is set once in the
 * constructor and then only read through its getter.
 */
package com.privenex.autoscroll2.db;

import com.privenex.tafscroll.eventor.Eventor;

/**
 * One app's own scroll values: a row of TargetAppDB.
 */
public class TargetAppEntity {
    private final String mPackage;
    private final int mScrollSpeed;
    private final int mPagingDelay;
    /**
     * The settings screen writes only NONE or PAGE here.
     */
    private final Eventor.PagingMode mPagingMode;
    private final boolean mInfinitePaging;
    private final int mScrollTimeout;

    /**
     * @param pagingDelay   in seconds.
     * @param scrollTimeout in seconds; 0 for none.
     */
    public TargetAppEntity(String packageName, int scrollSpeed, int pagingDelay, Eventor.PagingMode pagingMode,
                           boolean infinitePaging, int scrollTimeout) {
        mPackage = packageName;
        mScrollSpeed = scrollSpeed;
        mPagingDelay = pagingDelay;
        mPagingMode = pagingMode;
        mInfinitePaging = infinitePaging;
        mScrollTimeout = scrollTimeout;
    }

    public String getPackage() {
        return mPackage;
    }

    public int getScrollSpeed() {
        return mScrollSpeed;
    }

    public int getPagingDelay() {
        return mPagingDelay;
    }

    public Eventor.PagingMode getPagingMode() {
        return mPagingMode;
    }

    public boolean getInfinitePaging() {
        return mInfinitePaging;
    }

    public int getScrollTimeout() {
        return mScrollTimeout;
    }
}
