/*
 * Binds one house ad at a time into views the caller supplies. The caller registers container,
 * content, ad, icon, title and action views; showAd then fills in the icon and title, wires the
 * action click back to AdHouseManager and places the ad view inside the content group. mCurrentAd
 * marks the viewer as busy, so recycle must clear it before another ad can be shown. recycle also
 * detaches listeners and forgets the holder views, which must be set again before the next showAd.
 * release additionally hides and forgets the container, content and attached views.
 */
package com.privenex.tafad.adhouse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.tafad.client.AdViewer;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

public class AdHouseViewer implements AdViewer {

    public static String TAG = "AdHouseViewer";


    private Context mContext;
    AdHouseManager mAdHouse;
    ViewGroup mAdContainer;
    ViewGroup mAdContent;
    boolean mInitialized = false;
    Boolean mEnabled = true;


    private AdInfo mCurrentAd;
    AdViewHolder mHolder;
    View mAttachedView;


    /**
     * Holds the views for the ad being bound; recycle and release null every field.
     */
    public static class AdViewHolder{
        public View adView;
        public ImageView iconView;
        public TextView headlineView;
        public View callToActionView;
    }


    public AdHouseViewer(Context context, AdHouseManager adHouseManager){
        mAdHouse = adHouseManager;
        mContext = context;
        mHolder = new AdViewHolder();
    }

    public ViewGroup getAdContainer() {
        return mAdContainer;
    }

    public ViewGroup getAdContent() {
        return mAdContent;
    }



    public boolean getEnabled() {
        return mEnabled;
    }

    public AdViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void hide() {
        // The attached view, if set, is hidden and shown together with the container.
        if ( mAdContainer != null )
            mAdContainer.setVisibility(View.GONE);
        if ( mAttachedView != null )
            mAttachedView.setVisibility(View.GONE);
    }

    public boolean isSetup(){
        // Either view is enough, because setAdContainer also fills the content slot when it is
        // empty.
        return  (mAdContainer != null ||
                mAdContent != null);
    }

    @Override
    public boolean isShowing(){
        return (mCurrentAd != null);
    }

    @Override
    public synchronized void recycle() {
        try {
            // Nothing is bound, so there are no views or listeners to clear.
            if (! isShowing())
                return;

            if (mHolder.iconView != null)
                mHolder.iconView.setImageDrawable(null);

            if (mHolder.adView != null) {
                mHolder.adView.setVisibility(View.GONE);
                mHolder.adView.setOnClickListener(null);
            }

            if (mHolder.callToActionView != null)
                mHolder.callToActionView.setOnClickListener(null);

            mHolder.adView = null;
            mHolder.iconView = null;
            mHolder.callToActionView = null;
            mHolder.headlineView = null;

            // Cleared last, so showAd accepts a new ad only after the old views are detached.
            mCurrentAd = null;
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
    }

    @Override
    public synchronized void release() {
        // Hides the views before their references are dropped; recycle runs only when an ad is
        // bound.
        hide();
        if ( isShowing() )
            recycle();

        mAttachedView = null;
        mAdContainer = null;
        mAdContent = null;
        mHolder.adView = null;
        mHolder.iconView = null;
        mHolder.callToActionView = null;
        mHolder.headlineView = null;
    }

    /**
     * Set the action button view
     */
    @Override
    public void setActionButton(View view){
        mHolder.callToActionView = view;
    }

    /**
     * set the container view as the ad parent.
     * use it for binding the native ad or for ad background.
     */
    @Override
    public void setAdContainer(ViewGroup adContainer) {
        mAdContainer = adContainer;

        // Falls back to the container as the inflation target; a later setAdContent overrides
        // this, but one made earlier is kept.
        if ( mAdContent == null )
            mAdContent = mAdContainer;
    }



    /**
     * The view used for inflating the ad is named content
     */
    @Override
    public void setAdContent(ViewGroup adContent) {
        mAdContent = adContent;
    }

    /**
     * Set the ad view
     */
    @Override
    public void setAdView(View view) {
        mHolder.adView = view;
    }

    @Override
    public void setAttachedView(View view) {
        mAttachedView = view;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Set the icon  view
     */
    @Override
    public void setIconView(ImageView view) {
        mHolder.iconView = view;
    }

    /**
     * Set the title text view
     */
    @Override
    public void setTitleView(TextView view) {
        mHolder.headlineView = view;
    }

    /**
     * Display the ad view
     */
    @Override
    public void show() {
        if ( mAdContainer != null )
            mAdContainer.setVisibility(View.VISIBLE);

        if ( mAttachedView != null )
            mAttachedView.setVisibility(View.VISIBLE);
    }


    public synchronized void showAd(final AdInfo ad) {
        try{
            // A second showAd while an ad is bound is ignored, not queued.
            if ( mCurrentAd != null ){
                if ( Gtaf.isDebug() )
                    LogHelper.log(TAG,  "The ad view is being used" );
                return;
            }

            mCurrentAd = ad;
            if ( mHolder.iconView != null && ad != null)
                mHolder.iconView.setImageDrawable(ad.getIcon());
            if ( mHolder.headlineView != null )
                mHolder.headlineView.setText(ad.getTitle());
            if ( mHolder.callToActionView != null )
                mHolder.callToActionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flag is set by requestBookAd, so book ads open the books page and
                        // other ads open the store or a website.
                        if ( ad.isBook()){
                            mAdHouse.onBookAdClicked(ad.getId());
                        }
                        else{
                            mAdHouse.onAdClicked(ad.getId());
                        }
                    }
                });

            // Clears the content group first so that repeated shows do not stack ad views.
            mAdContent.removeAllViews();
            // recycle hid the view it released.
            mHolder.adView.setVisibility(View.VISIBLE);
            mAdContent.addView(mHolder.adView);
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
    }

}
