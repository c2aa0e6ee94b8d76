/*
 * Declares an ad display: the caller hands in the container, content and individual views through
 * the setters, then shows, hides or queries it, and recycles or releases it.
 */
package com.privenex.tafad.client;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows ads in views that the caller hands in.
 */
public interface AdViewer {
    void hide();

    boolean isShowing();

    void recycle();

    void release();

    void setActionButton(View view);

    void setAdContainer(ViewGroup adContainer);

    void setAdContent(ViewGroup adContent);

    void setAdView(View view);

    void setAttachedView(View view);

    void setIconView(ImageView view);

    void setTitleView(TextView view);

    void show();
}
