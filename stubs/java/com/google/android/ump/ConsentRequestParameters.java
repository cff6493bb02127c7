package com.google.android.ump;

/** Stand-in for Google's User Messaging Platform (not rebuilt here): what a consent request asks. */
public class ConsentRequestParameters {
    final ConsentDebugSettings debugSettings;
    /**
     * Both fields are readable only inside this package here, while Google's class also offers a
     * public isTagForUnderAgeOfConsent.
     */
    final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(Builder builder) {
        debugSettings = builder.debugSettings;
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }

    public static class Builder {
        private ConsentDebugSettings debugSettings;
        private boolean tagForUnderAgeOfConsent;

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            this.tagForUnderAgeOfConsent = underAge;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(this);
        }
    }
}
