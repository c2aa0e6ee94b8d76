/*
 * Stand-in for the consent SDK (com.google.android.ump), which no registry here serves: only the
 * members that UMPManager calls. See README.md.
 */
package com.google.android.ump;

public class FormError {
    private final int mErrorCode;

    public FormError(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
