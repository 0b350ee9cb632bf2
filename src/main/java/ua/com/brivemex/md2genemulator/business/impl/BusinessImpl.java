/*
 * Decides whether and which ad to show at named app places, then hands loading and showing to one
 * ad controller. Ads are skipped when a purchase token is stored or when the last watched ad is
 * more recent than adsTimeout. Otherwise a per-place mode is parsed from JSON settings, taken from
 * prefs with an assets fallback. executeAdForPlace puts a provider listener in place before
 * showing the ad; that listener fires the caller's callback and records the watch time. adsTimeout
 * is overwritten on each successful parse of the settings. The throttle check runs before that
 * parse, so it uses the interval from the previous call, or one minute before any parse.
 */
package ua.com.brivemex.md2genemulator.business.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import ua.com.brivemex.md2genemulator.business.BusinessController;
import ua.com.brivemex.md2genemulator.business.ads.AdsController;
import ua.com.brivemex.md2genemulator.business.ads.impl.GoogleAdMobController;
import ua.com.brivemex.md2genemulator.business.model.AdsSettings;
import ua.com.brivemex.md2genemulator.common.OnCompleteListener;
import ua.com.brivemex.md2genemulator.data.metadata.RetargetObject;
import ua.com.brivemex.md2genemulator.data.remote.Remote;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

public class BusinessImpl implements BusinessController {
    private static BusinessImpl instance;

    /**
     * Lazily creates the shared instance on first call and returns that same instance afterwards.
     */
    public static BusinessImpl getInstance() {
        if (instance == null) {
            instance = new BusinessImpl();
        }
        return instance;
    }

    /**
     * Default of 60,000 ms. getAdModeForPlace replaces it with timeout_min minutes, so timeout_min
     * 3 gives 180,000 ms.
     */
    private Long adsTimeout = 60 * 1000L;

    private final Prefs prefs = Prefs.getInstance();
    private final AdsController adsController = GoogleAdMobController.getInstance();

    private AdPlaceListener placeListener;

    @Override
    public boolean isSubscribed() {
        // Any non-null stored purchase token counts as subscribed.
        return Prefs.getInstance().getPurchaseToken() != null;
    }

    @Override
    public boolean needToRetarget() {
        // Relies on getRetargetUrl returning "" rather than failing when nothing is stored or the
        // JSON is malformed.
        return !getRetargetUrl().isEmpty();
    }

    @Override
    public String getRetargetUrl() {
        String retargetingJsonString = prefs.getString(Remote.Res.RETARGETING.tag);
        String retargetUrl;
        // An empty stored string is treated as no retargeting, and nothing is parsed.
        if (!retargetingJsonString.isEmpty()) {
            Gson gson = new Gson();
            try {
                retargetUrl = gson.fromJson(retargetingJsonString, RetargetObject.class).getUrl();
            } catch (JsonSyntaxException e) {
                // Malformed JSON is logged and falls back to no URL.
                retargetUrl = "";
                e.printStackTrace();
            }
        } else {
            retargetUrl = "";
        }
        Log.d("Remote_tag", "Retarget url: " + retargetUrl);
        return retargetUrl;
    }

    @Override
    public AdMode getAdModeForPlace(String adSettingsJsonString, AdPlace place) {
        Gson gson = new Gson();
        AdsSettings adsSettings;
        // Malformed settings mean no ad, as missing ones do.
        try {
            adsSettings = gson.fromJson(adSettingsJsonString, AdsSettings.class);
        } catch (JsonSyntaxException e) {
            adsSettings = null;
            e.printStackTrace();
        }
        if (adsSettings != null) {
            // Side effect: it sets the throttle interval used by later isTooOften checks.
            adsTimeout = adsSettings.getTimeout_min() * (60 * 1000L);
            List<AdsSettings.Mode> modes = adsSettings.getAd_map();
            // The first entry whose place and known type both match wins. An entry for this place
            // with an unknown type is skipped, so a later entry can still match. If nothing
            // matches, the mode is NONE.
            for (AdsSettings.Mode mode: modes) {
                if (place.getKey().equals(mode.getPlace())) {
                    if (AdMode.NONE.getValue().equals(mode.getType())) {
                        return AdMode.NONE;
                    } else if (AdMode.INTERSTITIAL.getValue().equals(mode.getType())) {
                        return AdMode.INTERSTITIAL;
                    } else if (AdMode.REWARDED_VIDEO.getValue().equals(mode.getType())) {
                        return AdMode.REWARDED_VIDEO;
                    } else if (AdMode.APP_START.getValue().equals(mode.getType())) {
                        return AdMode.APP_START;
                    }
                }
            }
        }
        return AdMode.NONE;
    }

    @Override
    public void initAdProvider(Context context) {
        adsController.initAdProvider(context);
    }

    @Override
    public void loadVideoAd(Activity activity) {
        adsController.loadVideoAd(activity);
    }

    @Override
    public void loadInterstitialAd(Activity activity) {
        adsController.loadInterstitialAd(activity);
    }

    @Override
    public void loadAppOpenAd(Context context) {
        adsController.loadAppOpenAd(context);
    }

    @Override
    public void showAppOpenAd(Activity activity) {
        adsController.showAppOpenAd(activity);
    }

    @Override
    public void showVideoAd(Activity activity) {
        adsController.showVideoAd(activity);
    }

    @Override
    public void showInterstitialAd(Activity activity) {
        adsController.showInterstitialAd(activity);
    }

    @Override
    public void loadAndShowVideoAd(Activity activity) {
        // Subscribers get no ad and no callback here.
        if (!isSubscribed()) adsController.loadAndShowVideo(activity);
    }

    @Override
    public void loadAndShowInterstitialAd(Activity activity) {
        if (!isSubscribed()) adsController.loadAndShowInterstitialAd(activity);
    }

    @Override
    public void prepareAds(Activity activity, FrameLayout adContainer) {
        // A null container is ignored.
        if (adContainer != null) {
            adsController.setAdContainerAndLoadAd(adContainer, activity);
        }
    }

    @Override
    public void executeAdForPlace(AdPlace place, Activity activity) {
        // No completion callback, so the caller gets no notice when the ad ends.
        executeAdForPlace(place, activity, null);
    }

    @Override
    public void addAdPlaceListener(Context context, AdPlaceListener listener) {
        // A null context or listener is silently ignored. A second call replaces the one held
        // listener.
        if (context != null && listener != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AdPlace.BEFORE_START_GAME.getAction());
            intentFilter.addAction(AdPlace.AFTER_START_GAME.getAction());
            intentFilter.addAction(AdPlace.AFTER_PLAY_GAME.getAction());
            intentFilter.addAction(AdPlace.BEFORE_SAVE.getAction());
            intentFilter.addAction(AdPlace.BEFORE_LOAD.getAction());
            intentFilter.addAction(AdPlace.BEFORE_DOWNLOAD_GAME.getAction());
            intentFilter.addAction(AdPlace.AFTER_DOWNLOAD_GAME.getAction());
            this.placeListener = listener;
            try {
                // The listener is already stored even if registration throws, and the exception is
                // only logged.
                context.registerReceiver(adPlaceReceiver, intentFilter);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void removeAdPlaceListener(Context context) {
        // The listener is cleared first so the receiver forwards nothing, even when unregistering
        // throws because the receiver was never registered.
        placeListener = null;
        try {
            context.unregisterReceiver(adPlaceReceiver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void executeAdForPlace(AdPlace place, Activity activity, OnCompleteListener onAdCompleteListener) {
        // Subscribers get an immediate callback so the caller's flow continues without an ad.
        if (isSubscribed()) {
            if (onAdCompleteListener != null) onAdCompleteListener.onComplete();
            return;
        }

        // Throttled calls also complete at once, with no ad and no new watch time recorded.
        if (isTooOften()) {
            if (onAdCompleteListener != null) onAdCompleteListener.onComplete();
            return;
        }

        String adSettingsJsonString = prefs.getString(Remote.Res.ADS.tag);
        // Empty remote settings fall back to the settings bundled in assets.
        if (adSettingsJsonString.isEmpty()) {
            adSettingsJsonString = Repository.getAdSettingsJsonStringFromAssets(activity.getApplicationContext());
        }
        AdMode adMode = getAdModeForPlace(adSettingsJsonString, place);

        // For NONE no listener is set and nothing is shown; the caller's flow goes on at once.
        if (adMode == AdMode.NONE) {
            if (onAdCompleteListener != null) onAdCompleteListener.onComplete();
        } else {
            // The listener is set before show is called so the provider's callbacks for this ad
            // reach it.
            setAdsListener(new AdsController.AdsProviderListener() {
                @Override
                public void onComplete(AdsController.Status status) {
                    // A REWARDED status only records the watch time. The caller's callback and
                    // listener removal wait for a later completion with any other status. Every
                    // onComplete, whatever its status, restarts the throttle interval.
                    if (status != AdsController.Status.REWARDED) {
                        completeAds();
                    }
                    confirmAdWatching();
                }

                @Override
                public void onError(AdsController.Error error) {
                    // Errors complete the caller's flow without recording a watch time, so a
                    // failed ad does not start the throttle.
                    completeAds();
                }

                @Override
                public void onError(String message) {
                    completeAds();
                }

                private void completeAds() {
                    if (onAdCompleteListener != null) onAdCompleteListener.onComplete();
                    // Cleared after completion so later provider callbacks do not reach this
                    // caller's callback.
                    setAdsListener(null);
                }
            });
        }

        // NONE matches no branch here, so nothing is shown.
        if (adMode == AdMode.INTERSTITIAL) {
            showInterstitialAd(activity);
        } else if (adMode == AdMode.REWARDED_VIDEO) {
            showVideoAd(activity);
        } else if (adMode == AdMode.APP_START) {
            showAppOpenAd(activity);
        }
    }

    private void confirmAdWatching() {
        // Stores the current epoch milliseconds that isTooOften compares against.
        prefs.saveLong(System.currentTimeMillis(), Prefs.LAST_AD_TIME_TAG);
    }

    private boolean isTooOften() {
        // Example: last ad at 1,000,000, now 1,030,000 and adsTimeout 60,000 give 30,000 < 60,000,
        // so the call is too often.
        return (System.currentTimeMillis() - prefs.getLong(Prefs.LAST_AD_TIME_TAG)) < adsTimeout;
    }

    @Override
    public void setAdsListener(AdsController.AdsProviderListener adsListener) {
        // For subscribers the controller's listener is left unchanged, including when null is
        // passed.
        if (!isSubscribed()) {
            adsController.setAdsListener(adsListener);
        }
    }

    @Override
    public void destroy() {
        if (adsController != null) adsController.destroy();
    }

    /**
     * Maps each broadcast action back to an AdPlace and forwards it to the currently held
     * listener. A null action or an absent listener drops the broadcast.
     */
    private final BroadcastReceiver adPlaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && placeListener != null) {
                placeListener.onPlace(AdPlace.fromAction(intent.getAction()));
            }
        }
    };
}
