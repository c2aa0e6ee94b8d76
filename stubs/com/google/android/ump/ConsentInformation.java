/*
 * Stand-in for the consent SDK (com.google.android.ump), which no registry here serves: only the
 * members that UMPManager calls. See README.md.
 */
package com.google.android.ump;

import android.app.Activity;

/**
 * UNKNOWN until an update. An update with the debug geography EEA makes consent REQUIRED with a
 * form available; any other update makes it NOT_REQUIRED. It writes no TCF values.
 */
public class ConsentInformation {

    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private int mStatus = ConsentStatus.UNKNOWN;
    private boolean mFormAvailable;

    public synchronized void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                      OnConsentInfoUpdateSuccessListener successListener,
                                                      OnConsentInfoUpdateFailureListener failureListener) {
        boolean eea = params.debugSettings != null
                && params.debugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        if (mStatus != ConsentStatus.OBTAINED)
            mStatus = eea ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        mFormAvailable = eea;
        successListener.onConsentInfoUpdateSuccess();
    }

    public synchronized boolean isConsentFormAvailable() {
        return mFormAvailable;
    }

    public synchronized int getConsentStatus() {
        return mStatus;
    }

    synchronized void setConsentStatus(int status) {
        mStatus = status;
    }

    public synchronized void reset() {
        mStatus = ConsentStatus.UNKNOWN;
        mFormAvailable = false;
    }
}
