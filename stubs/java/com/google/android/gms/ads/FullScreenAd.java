// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Shared behaviour of the full-screen ads of the ads stand-in. A load succeeds on the main looper
 * unless the ad unit id is empty. An ad shows once: it reports shown, the optional reward, then
 * dismissed; a second show reports a failure.
 */
public abstract class FullScreenAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    protected static <T extends FullScreenAd> void load(String adUnitId, T ad, AdLoadCallback<T> loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError("Invalid ad unit ID."));
            } else {
                loadCallback.onAdLoaded(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void present(Runnable onReward) {
        FullScreenContentCallback target = callback;
        boolean alreadyShown = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (alreadyShown) {
                if (target != null) {
                    target.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown."));
                }
                return;
            }
            if (target != null) {
                target.onAdShowedFullScreenContent();
            }
            if (onReward != null) {
                onReward.run();
            }
            if (target != null) {
                target.onAdDismissedFullScreenContent();
            }
        });
    }
}
