// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

/** Receives the result of a rewarded ad load of the ads stand-in. */
public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
