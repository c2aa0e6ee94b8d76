package com.privenex.autoscroll2.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the User Messaging Platform consent flow. Also reads the IAB TCF values the flow stores in
 * default shared preferences to decide whether ads may be requested.
 */
public class UMPManager {

    private static String TAG = "UMPManager";


    /**
     * Called once per check on every ending: no form available, form no longer required, form load
     * failure or info update failure. Callers cannot tell these apart.
     */
    public interface ConsentCallback {
        void onConsentCheckCompleted();
    }

    /**
     * Checks if the consent is still needed. If so, it loads and shows the consent form.
     *
     * @param activity        an Activity context.
     * @param callback        a callback to be called when UMP checks are completed.
     */
    public static void checkForConsent(final Activity activity, final ConsentCallback callback){
        checkForConsent(activity, callback, false);
    }

    /**
     * Checks if the consent is still needed. If so, it loads and shows the consent form.
     *
     * @param activity        an Activity context.
     * @param callback        a callback to be called when UMP checks are completed.
     */
    public static void checkForConsentDebug(final Activity activity, final ConsentCallback callback){
        checkForConsent(activity, callback, true);
    }

    /**
     * With debug set, geography is forced to EEA and the listed hashed ids are registered as test
     * devices. A null activity returns at once and the callback is never invoked.
     */
    public static void checkForConsent(final Activity activity, final ConsentCallback callback, boolean debug){
        if ( activity == null )
            return;

        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        // For testing purposes, you can force a DebugGeography of EEA or NOT_EEA.
        ConsentRequestParameters params;
        if ( debug ) {
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId("51516EE8AFE4C70FA006CB9601E9186B")
                    .addTestDeviceHashedId("2BF5C2F7671524FDFD030A891DB988F5")
                    .build();
             params = new ConsentRequestParameters.Builder()
                    .setConsentDebugSettings(debugSettings)
                     .setTagForUnderAgeOfConsent(false)
                    .build();
        }
        else{
            params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
        }

        // Set tag for under age of consent. Here false means users are not under age
        // of consent.


        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    if ( Gtaf.isDebug() )
                      LogHelper.log(TAG, "onConsentInfoUpdateSuccess");

                    // A form is loaded only when one is available; otherwise the check ends here.
                    if (consentInformation.isConsentFormAvailable()) {
                        loadForm(activity, consentInformation, callback);
                    }
                    else{
                        if ( callback != null )
                            callback.onConsentCheckCompleted();
                    }
                },
                formError -> {
                    if ( Gtaf.isDebug() )
                        LogHelper.log(TAG, "onConsentInfoUpdateFailure : " +formError.getErrorCode());
                    // A failure ends the check the same way as success, so callers always
                    // continue.
                    if ( callback != null )
                        callback.onConsentCheckCompleted();
                });
    }


    /**
     * Loads and shows the consent form.
     *
     * @param activity        an Activity context.
     * @param consentInformation instance of the ConsentInformation.
     * @param callback        a callback to be called when the consent check is completed.
     */
    public static void loadForm(final Activity activity, final ConsentInformation consentInformation, final ConsentCallback callback) {

        // While status is REQUIRED, each successful load shows the form, and dismissing it loads
        // the form again and rechecks. The loop ends only when the status is no longer REQUIRED or
        // a load fails. Only then is the callback invoked.
        UserMessagingPlatform.loadConsentForm(
                activity,
                consentForm -> {
                    if ( Gtaf.isDebug() )
                        LogHelper.log(TAG, "onConsentFormLoadSuccess "+consentInformation.getConsentStatus());

                    if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        consentForm.show(
                                activity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(@Nullable FormError formError) {
                                        // Dismissal never calls back directly; the reload reaches
                                        // the else branch once the user has answered.
                                        UMPManager.loadForm(activity, consentInformation, callback);
                                    }
                                });
                    }
                    else {
                        if ( callback != null )
                            callback.onConsentCheckCompleted();
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        if ( Gtaf.isDebug() )
                            LogHelper.log(TAG, "onConsentFormLoadFailure : "+formError.getErrorCode());
                        if ( callback != null )
                            callback.onConsentCheckCompleted();
                    }
                }
        );
    }

    /**
     * Resets the ConsentInformation that is saved on the device.
     * @param context  context.
     */
    public static void reset(Context context){
        // Clears the stored consent state, so the next check can show the form again.
        UserMessagingPlatform.getConsentInformation(context).reset();
    }


    /**
     * IABTCF_TCString contains the encoded string of everything the user consented to
     * IABTCF_CmpSdkId   contains the CMP identifier provided by the IAB
     * <p>
     * IABTCF_VendorConsents contains the user vendor consents as a string of 0 and 1 and they usually appear with their IDs in IAB accessed vendor lists. The ID of the AdMob vendor is 755. This means that the user gave or denied AdMob the consent for accessing/storing/creating user data on their device as well as for managing ads. To read it, you need to check if the 755th character is 1 or 0. If it is 1 then you have the consent, else not.
     * IABTCF_VendorLegitimateInterests contains the user vendor legitimate interests consents and that additionally means that they chose not to opt out of AdMob's data/ads processing
     * IABTCF_PurposeConsents contains the user purposes consents. These usually appear with their IDs in IAB accessed purpose lists. This means that the user gave or denied an entity (like AdMob) the consent for accessing/storing/creating user data on their device as well as for managing ads. For example, consent for storage and access of information on a device has an assigned ID of 1. To read it, you need to check if the 1st character here is 1 or 0. If it is 1 then you have the consent, else not.
     * IABTCF_PurposeLegitimateInterests contains the user purposes legitimate interests consents and that means that they chose not to opt out of AdMob's data/ads processing
     * <p>
     * Based on the Consent Manager Provider and on the user's geopgrahical location, the absence of a particular consent key doesn't necessarily mean that the user did not choose to give that consent. The IABTCF_gdprApplies key is set to 1 if GDPR applies to the user, else it is 0.
     *
     * @param context  context.
     */
    public boolean isGDPR(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing key reads as 0, so GDPR is reported as not applying until the TCF values are
        // written.
        return prefs.getInt("IABTCF_gdprApplies", 0) == 1;
    }

    /**
     * Returns true without reading TCF values when status is neither REQUIRED nor OBTAINED.
     * Otherwise it needs consent for purpose 1 plus vendor consent. Purposes 2, 7, 9 and 10 each
     * need consent or legitimate interest.
     */
    public static boolean canShowAds(Context context) {
        if ( ! isConsentRequiredOrObtained(context))
            return true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Missing keys default to empty, which makes every position test false. An absent string
        // therefore denies ads once consent is required or obtained.
        String PurposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        String VendorConsent = prefs.getString("IABTCF_VendorConsents", "");
        String VendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String PurposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // Vendor 755 is tested as the 755th character of each vendor string.
        boolean adsVendorConsent = hasAttribute(VendorConsent, 755);
        boolean adsVendorLegitimateInterest = hasAttribute(VendorLI, 755);

        // Purposes that require consent
        List<Integer> googlePurposeIds = new ArrayList<>();
        // Store and/or access information on a device
        googlePurposeIds.add(1);

        List<Integer> googleLIPurposeIds = new ArrayList<>();
        // Use limited data to select advertising
        googleLIPurposeIds.add(2);
        // Measure ad performance
        googleLIPurposeIds.add(7);
        // Apply market research to generate audience insights
        googleLIPurposeIds.add(9);
        // Develop and improve products
        googleLIPurposeIds.add(10);


        boolean hasConsentForAllPurposes = hasConsentFor(googlePurposeIds, PurposeConsent, adsVendorConsent);
        boolean hasLegitimateInterestForAllPurposes = hasConsentOrLegitimateInterestFor(googleLIPurposeIds, PurposeConsent, PurposeLI, adsVendorConsent, adsVendorLegitimateInterest);

        return hasConsentForAllPurposes && hasLegitimateInterestForAllPurposes;
    }

    /**
     * Same rules as canShowAds, except that purposes 3 and 4 also need explicit consent;
     * legitimate interest alone does not cover them.
     */
    public static boolean canShowPersonalizedAds(Context context) {
        if ( ! isConsentRequiredOrObtained(context))
            return true;
        else{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String PurposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
            String VendorConsent = prefs.getString("IABTCF_VendorConsents", "");
            String VendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");
            String PurposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

            boolean adsVendorConsent = hasAttribute(VendorConsent, 755);
            boolean adsVendorLegitimateInterest = hasAttribute(VendorLI, 755);

            // Purposes that require consent to show personalized ads
            List<Integer> googlePurposeIds = new ArrayList<Integer>();
            // Store and/or access information on a device
            googlePurposeIds.add(1);
            // Create a personalized ads profile
            googlePurposeIds.add(3);
            // Select personalized ads
            googlePurposeIds.add(4);

            List<Integer> googleLIPurposeIds = new ArrayList<Integer>();
            // Use limited data to select advertising
            googleLIPurposeIds.add(2);
            // Measure ad performance
            googleLIPurposeIds.add(7);
            // Apply market research to generate audience insights
            googleLIPurposeIds.add(9);
            // Develop and improve products
            googleLIPurposeIds.add(10);

            boolean hasConsentForAllPurposes = hasConsentFor(googlePurposeIds, PurposeConsent, adsVendorConsent);
            boolean hasLegitimateInterestForAllPurposes = hasConsentOrLegitimateInterestFor(googleLIPurposeIds, PurposeConsent, PurposeLI, adsVendorConsent, adsVendorLegitimateInterest);

            return hasConsentForAllPurposes && hasLegitimateInterestForAllPurposes;
        }
    }


    /**
     * Every listed purpose must be '1' in the consent string, and the vendor must have consent
     * too. Purposes are checked first so the log names the first missing one. An empty list
     * reduces to the vendor consent flag.
     */
    private static boolean hasConsentFor(List<Integer> purposes, String PurposeConsent, boolean adsVendorConsent) {
        for (Integer purposeId : purposes) {
            if (!hasAttribute(PurposeConsent, purposeId)) {
                LogHelper.log(TAG, "hasConsentFor: denied for purpose #" + purposeId);
                return false;
            }
        }
        return adsVendorConsent;
    }

    /**
     * A purpose passes with purpose and vendor legitimate interest, or with purpose and vendor
     * consent. Purpose legitimate interest paired with vendor consent does not count. An empty
     * list returns true.
     */
    private static boolean hasConsentOrLegitimateInterestFor(List<Integer> purposes, String PurposeConsent, String PurposeLI, boolean adsVendorConsent, boolean adsVendorLegitimateInterest) {
        for (Integer purposeId : purposes) {
            boolean purposeLegitimateInterestFound = hasAttribute(PurposeLI, purposeId);
            boolean purposeConsentFound = hasAttribute(PurposeConsent, purposeId);

            boolean hasLegitimateInterestOrConsentForPurpose = (purposeLegitimateInterestFound && adsVendorLegitimateInterest) || (purposeConsentFound && adsVendorConsent);

            if (!hasLegitimateInterestOrConsentForPurpose) {
                LogHelper.log(TAG, "hasConsentOrLegitimateInterestFor: denied for #" + purposeId);
                return false;
            }
        }
        return true;
    }

    /**
     * Index is 1-based. For "1011", index 3 reads '1' and gives true, while index 5 exceeds the
     * length and gives false. Index 0 passes the length check and then charAt(-1) throws.
     */
    private static boolean hasAttribute(String input, int index) {
        if ( input == null )
            return false;
        return input.length() >= index && input.charAt(index - 1) == '1';
    }

    /**
     * NOT_REQUIRED and UNKNOWN give false, which canShowAds and canShowPersonalizedAds treat as
     * permission to show ads.
     */
    public static boolean isConsentRequiredOrObtained(Context context){
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        return (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED ||
                                    consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED);
    }
}
