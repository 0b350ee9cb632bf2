/*
 * Defines an ad provider that loads and shows banner, rewarded video, interstitial and app-open
 * ads, and reports progress to a single AdsProviderListener. Status says how a shown ad ended, and
 * Error says why an ad could not run. Every listener method has an empty default, so callers
 * override only the events they need.
 */
package ua.com.brivemex.md2genemulator.business.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public interface AdsController {

    enum Status {
        REWARDED, SKIPPED, CLOSED, ERROR
    }

    enum Error {
        CANCELED_BY_USER, NO_MORE_VIDEOS, NETWORK_ERROR, IS_NOT_READY
    }

    interface AdsProviderListener {
        default void onStartShowing(){}
        default void onComplete(Status status){}
        default void onError(String msg){}
        default void onError(Error error){}
        default void onReady(){}
    }

    void initAdProvider(Context context);
    void setAdsListener(AdsProviderListener listener);
    void setAdContainerAndLoadAd(FrameLayout container, Activity activity);
    void loadVideoAd(Activity activity);
    void showVideoAd(Activity activity);
    void loadAndShowVideo(Activity activity);
    void showInterstitialAd(Activity activity);
    void loadAndShowInterstitialAd(Activity activity);
    void loadInterstitialAd(Activity activity);
    void loadAppOpenAd(Context context);
    void showAppOpenAd(Activity activity);
    void destroy();
}
