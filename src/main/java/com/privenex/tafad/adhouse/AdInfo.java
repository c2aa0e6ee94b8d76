/*
 * Holds one house ad's title, icon and id, where the id is a store product id, a website URL or a
 * book id.
 */
package com.privenex.tafad.adhouse;

import android.graphics.drawable.Drawable;

public class AdInfo {
    private boolean isBook;
    private String mTitle;
    private Drawable mIcon;
    private String mId;

    public AdInfo(String title, Drawable icon, String id){
        mTitle = title;
        mIcon = icon;
        mId = id;
        isBook = false;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * One-way switch; nothing resets it to false.
     */
    public void setBookAd(){
        isBook = true;
    }

    public boolean isBook() {
        return isBook;
    }
}
