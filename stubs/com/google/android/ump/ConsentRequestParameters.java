/*
 * Stand-in for the consent SDK (com.google.android.ump), which no registry here serves: only the
 * members that UMPManager calls. See README.md.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    final ConsentDebugSettings debugSettings;

    ConsentRequestParameters(ConsentDebugSettings debugSettings) {
        this.debugSettings = debugSettings;
    }

    public static class Builder {
        private ConsentDebugSettings mDebugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            mDebugSettings = debugSettings;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(mDebugSettings);
        }
    }
}
