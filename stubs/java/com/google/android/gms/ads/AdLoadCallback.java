// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads;

/** Receives the result of a full-screen ad load of the ads stand-in. */
public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
