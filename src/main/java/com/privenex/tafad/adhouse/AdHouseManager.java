/*
 * Keeps two rotating lists of house ads, regular and book, which a subclass's loadAds fills during
 * construction, and hands them out round robin through requestAd and requestBookAd. A click marks
 * the id as visited in private preferences, removes it from its list and opens the store page, a
 * web page or the books page. The same preferences file holds a displayed flag. Once the app is
 * over ten days old, hasPriority flips that flag on each call, so house ads win every other
 * request.
 */
package com.privenex.tafad.adhouse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MarketHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.types.IndexedHashMap;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public abstract class AdHouseManager {
    public static String SHARED_PREFERENCES_NAME = "adHousePrefs";
    /**
     * Shared by all instances and seeded once per process from nanoTime.
     */
    protected static Random sRandomGenerator = new Random(System.nanoTime());


    public static String KEY_DISPLAYED = "prefDisplayed";
    public static String KEY_AD_VISITED = "prefAdVisited";
    protected SharedPreferences mSharedPrefs;
    protected SharedPreferences.Editor mPrefsEditor;
    public static String TAG = "AdHouseManager";

    protected Context mContext;
    protected IndexedHashMap<String,AdInfo>  mAds;
    protected IndexedHashMap<String,AdInfo>  mBookAds;
    protected int mCurrentAdIndex;
    protected int mCurrentBookAdIndex;

    public AdHouseManager(Context context){
        mContext = context;
        mAds = new IndexedHashMap<>();
        mBookAds = new IndexedHashMap<>();
        mSharedPrefs = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        mPrefsEditor = mSharedPrefs.edit();
        // loadAds runs inside the constructor, before any subclass field initializers, so an
        // implementation must fill mAds and mBookAds without relying on its own fields.
        load();
    }

    private void load() {
        loadAds();
        mCurrentAdIndex = 0;
        mCurrentBookAdIndex = 0;
    }

    protected abstract void loadAds();

    private void openBookUrl(String url){
        try{
            // The book id is appended unencoded as the id query parameter.
            String strUrl = "https://play.google.com/store/books/details?id="+url;
            IntentHelper.openURL(mContext, strUrl);
        }
        catch(Exception e){
            LogHelper.logx(e);
        }
    }

    private void openWebsiteUrl(String url){
        try{
            Intent i = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because mContext need not be an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));
            mContext.startActivity(i);
        }
        catch(Exception e){
            LogHelper.logx(e);
        }
    }

    public static int randomInt(int maxExcluded) {
        // maxExcluded must be positive, since Random.nextInt throws otherwise.
        return sRandomGenerator.nextInt(maxExcluded);
    }

    public boolean areAdsAvailable(){
        return (mAds.size() > 0);
    }

    public boolean areBookAdsAvailable(){
        return (mBookAds.size() > 0);
    }

    public boolean getAdVisited(String id) {
        return mSharedPrefs.getBoolean(KEY_AD_VISITED+":"+id, false);
    }

    public int getCount(){
        return mAds.size();
    }

    public boolean getDisplayed() {
        return mSharedPrefs.getBoolean(KEY_DISPLAYED, false);
    }

    public boolean hasPriority(){
        if ( ! areAdsAvailable() )
            return false;

        long firstInstallTime = PackageHelper.getAppFirstInstallTime(mContext, mContext.getPackageName());
        long currentTime = System.currentTimeMillis();
        long difference = currentTime - firstInstallTime;
        // toDays truncates, so this needs at least eleven whole days since install; before then
        // the displayed flag is left untouched.
        if (TimeUnit.MILLISECONDS.toDays(difference) > 10) {
            // Alternates priority between calls
            boolean priority = ! getDisplayed();
            setDisplayed(priority);
            return priority;
        }
        return false;
    }

    public void onAdClicked(String id){
        setAdVisited(id, true);
        mAds.remove(id);

        // The list has shrunk by one, so the cursor steps back, clamped so it never goes negative
        // (0 stays 0).
        mCurrentAdIndex --;
        if ( mCurrentAdIndex < 0 )
            mCurrentAdIndex = 0;

        // Ids containing a scheme are website urls, others are store product ids
        if ( id.contains("://") ){
            openWebsiteUrl(id);
        }else {
            MarketHelper.showProductPage(mContext, id);
        }
    }

    public void onBookAdClicked(String id){
        setAdVisited(id, true);
        mBookAds.remove(id);

        mCurrentBookAdIndex --;
        if ( mCurrentBookAdIndex < 0 )
            mCurrentBookAdIndex = 0;

        openBookUrl(id);
    }

    /**
     *
     * @return the next ad in rotation. Null if no ads are available.
     */
    public AdInfo requestAd(){
        if ( mAds.size() == 0 )
            return  null;

        // Returns the entry at the cursor and advances the cursor with wraparound; with three ads,
        // successive calls give positions 0, 1, 2, 0.
        AdInfo ad = mAds.get(mCurrentAdIndex);
        mCurrentAdIndex++;
        if ( mCurrentAdIndex >= mAds.size() )
            mCurrentAdIndex = 0;
        return ad;
    }

    public AdInfo requestBookAd(){
        if ( mBookAds.size() == 0 )
            return  null;

        AdInfo ad = mBookAds.get(mCurrentBookAdIndex);
        mCurrentBookAdIndex++;
        if ( mCurrentBookAdIndex >= mBookAds.size() )
            mCurrentBookAdIndex = 0;

        // Marks the ad so the viewer's click handler routes it to onBookAdClicked.
        ad.setBookAd();
        return ad;
    }

    public void setAdVisited(String id, boolean visited) {
        // Each id has its own key, e.g. prefAdVisited:abc; commit writes synchronously on the
        // calling thread.
        mPrefsEditor.putBoolean(KEY_AD_VISITED+":"+id, visited);
        mPrefsEditor.commit();
    }

    public void setDisplayed(boolean displayed) {
        mPrefsEditor.putBoolean(KEY_DISPLAYED, displayed);
        mPrefsEditor.commit();
    }


}
