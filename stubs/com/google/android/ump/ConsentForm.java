/*
 * Stand-in for the consent SDK (com.google.android.ump), which no registry here serves: only the
 * members that UMPManager calls. See README.md.
 */
package com.google.android.ump;

import android.app.Activity;

import androidx.annotation.Nullable;

/**
 * The stand-in form has no screen: showing it counts as the user answering and dismissing it.
 */
public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(@Nullable FormError formError);
    }

    private final ConsentInformation mInformation;

    ConsentForm(ConsentInformation information) {
        mInformation = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        mInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        listener.onConsentFormDismissed(null);
    }
}
