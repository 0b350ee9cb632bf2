// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads;

/** The error an ad load of the ads stand-in fails with. */
public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
