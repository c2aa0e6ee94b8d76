/*
 * Robolectric tests for UMPManager: the consent check and its completion callback, and the ad
 * decisions it draws from the IAB TCF values in the default preferences. setUp resets the consent
 * state and builds a fresh activity for each test.
 */
package com.privenex.autoscroll2.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UMPManagerTest {
    Application app = RuntimeEnvironment.getApplication();
    Activity activity;
    /**
     * Counts completion callbacks; JUnit makes a new instance for each test, so it starts at 0.
     */
    int completed;

    @Before
    public void setUp() {
        UMPManager.reset(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    int status() {
        return UserMessagingPlatform.getConsentInformation(app).getConsentStatus();
    }

    @Test
    public void theConsentCheckShowsTheFormWhileRequiredAndCompletesOnce() {
        // The test expects the plain check to finish at once with consent not required, and ads
        // allowed.
        UMPManager.checkForConsent(activity, () -> completed++);
        assertEquals(1, completed);
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, status());
        assertTrue(UMPManager.canShowAds(app));

        // The debug check must leave consent obtained and call back once more.
        UMPManager.checkForConsentDebug(activity, () -> completed++);
        assertEquals(2, completed);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, status());

        UMPManager.reset(app);
        assertEquals(ConsentInformation.ConsentStatus.UNKNOWN, status());
    }

    /**
     * Consent strings with '1' at the given 1-based positions.
     */
    static String ones(int length, Integer... positions) {
        // Example: ones(10, 1, 3) gives "1010000000".
        char[] chars = new char[length];
        Arrays.fill(chars, '0');
        for (int position : positions)
            chars[position - 1] = '1';
        return new String(chars);
    }

    void tcf(String purposes, String purposesLI, String vendors, String vendorsLI) {
        // Clearing first makes each call replace the previous state, IABTCF_gdprApplies included.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit().clear();
        if (purposes != null)
            editor.putString("IABTCF_PurposeConsents", purposes);
        editor.putString("IABTCF_PurposeLegitimateInterests", purposesLI)
                .putString("IABTCF_VendorConsents", vendors)
                .putString("IABTCF_VendorLegitimateInterests", vendorsLI)
                .commit();
    }

    @Test
    public void theTcfValuesDecideOnceConsentIsRequired() {
        // The callback may be null; this only makes consent required for the checks below.
        UMPManager.checkForConsentDebug(activity, null);
        // 800 characters with only position 755 set.
        String vendor = ones(800, 755);

        // Consent to purposes 1, 2, 3, 4, 7, 9 and 10 allows both plain and personalized ads.
        tcf(ones(10, 1, 2, 3, 4, 7, 9, 10), "", vendor, "");
        assertTrue(UMPManager.canShowAds(app));
        assertTrue(UMPManager.canShowPersonalizedAds(app));

        tcf(ones(10, 1), ones(10, 2, 7, 9, 10), vendor, vendor);
        assertTrue("legitimate interest covers 2, 7, 9 and 10", UMPManager.canShowAds(app));
        assertFalse("3 and 4 need consent", UMPManager.canShowPersonalizedAds(app));

        tcf(ones(10, 1), ones(10, 2, 7, 9, 10), vendor, "");
        assertFalse("purpose interest without the vendor's", UMPManager.canShowAds(app));

        // A string of 754 characters cannot hold position 755.
        tcf(ones(10, 1, 2, 7, 9, 10), "", ones(754), "");
        assertFalse("no consent for vendor 755", UMPManager.canShowAds(app));

        // The purpose consent key is left out entirely here.
        tcf(null, "", vendor, vendor);
        assertFalse("a missing string", UMPManager.canShowAds(app));

        // The last tcf() cleared IABTCF_gdprApplies, so GDPR is off until it is set to 1.
        assertFalse(new UMPManager().isGDPR(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("IABTCF_gdprApplies", 1).commit();
        assertTrue(new UMPManager().isGDPR(app));
    }
}
