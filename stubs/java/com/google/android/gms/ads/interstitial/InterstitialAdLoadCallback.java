// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

/** Receives the result of an interstitial ad load of the ads stand-in. */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
