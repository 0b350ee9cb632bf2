// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads;

/** An ad request of the ads stand-in; it carries no targeting. */
public final class AdRequest {
    private AdRequest() {
    }

    /** Builds an {@link AdRequest}. */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
