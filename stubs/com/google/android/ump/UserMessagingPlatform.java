/*
 * Stand-in for the consent SDK (com.google.android.ump), which no registry here serves: only the
 * members that UMPManager calls. See README.md.
 */
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {
    static int ERROR_NO_FORM = 1;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final ConsentInformation sInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return sInformation;
    }

    /**
     * Fails when the last update made no form available.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        if (sInformation.isConsentFormAvailable())
            successListener.onConsentFormLoadSuccess(new ConsentForm(sInformation));
        else
            failureListener.onConsentFormLoadFailure(new FormError(ERROR_NO_FORM));
    }
}
