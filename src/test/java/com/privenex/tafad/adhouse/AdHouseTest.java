/*
 * Checks the house-ad flow end to end: a subclass fills the ad tables with two app or web ads and
 * one book ad, the viewer binds each requested ad to fixed views, and a click on the action button
 * opens a view intent and marks that ad visited. A second test checks how the priority answer
 * depends on the install time.
 */
package com.privenex.tafad.adhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdHouseTest {
    /**
     * Fixed ads replace whatever the manager would load; a package name, a web address and a book
     * id give three link kinds.
     */
    static class HouseAds extends AdHouseManager {
        HouseAds(Context context) {
            super(context);
        }

        @Override
        protected void loadAds() {
            mAds.put("com.example.game", new AdInfo("Game", null, "com.example.game"));
            mAds.put("https://example.com", new AdInfo("Site", null, "https://example.com"));
            mBookAds.put("BOOK1", new AdInfo("Book", null, "BOOK1"));
        }
    }

    /**
     * JUnit builds a fresh instance for each test, so every test gets new views and a new manager.
     */
    Application app = RuntimeEnvironment.getApplication();
    HouseAds ads = new HouseAds(app);
    AdHouseViewer viewer = new AdHouseViewer(app, ads);
    FrameLayout container = new FrameLayout(app);
    View adView = new View(app);
    TextView title = new TextView(app);
    Button action = new Button(app);

    /**
     * Recycles the viewer first so views from an earlier ad are released before the next one is
     * bound.
     */
    void bind(AdInfo ad) {
        viewer.recycle();
        viewer.setAdContainer(container);
        viewer.setAdView(adView);
        viewer.setIconView(new ImageView(app));
        viewer.setTitleView(title);
        viewer.setActionButton(action);
        viewer.showAd(ad);
    }

    /**
     * Reads the intent the click started, checks it is a view intent and returns its address.
     */
    String clickAndGetUrl() {
        action.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Test
    public void adsRotateAndAClickOpensTheirPageAndMarksThemVisited() {
        bind(ads.requestAd());
        assertEquals("Game", title.getText().toString());
        assertSame(adView, container.getChildAt(0));
        // A package name is opened as a store details link.
        assertEquals("market://details?id=com.example.game", clickAndGetUrl());
        assertTrue(ads.getAdVisited("com.example.game"));

        AdInfo site = ads.requestAd();
        // Until it is clicked, the same ad is returned again on the next request.
        assertSame(site, ads.requestAd());
        bind(site);
        assertEquals("recycle hid the view", View.VISIBLE, adView.getVisibility());
        assertEquals("https://example.com", clickAndGetUrl());

        bind(ads.requestBookAd());
        assertEquals("https://play.google.com/store/books/details?id=BOOK1", clickAndGetUrl());
        assertTrue(ads.getAdVisited("BOOK1"));
        // After all three ads are visited, none of either kind is left.
        assertFalse(ads.areAdsAvailable() || ads.areBookAdsAvailable());
    }

    @Test
    public void priorityAlternatesOnlyTenDaysAfterInstall() {
        // Installed just now, so inside ten days and no priority.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        assertFalse(ads.hasPriority());

        // An install time of 0 lies far past ten days; from then on the answer alternates,
        // starting with true.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 0;
        assertTrue(ads.hasPriority());
        assertFalse(ads.hasPriority());
        assertTrue(ads.hasPriority());
    }
}
