/*
 * Implements the ads contract on the Google Mobile Ads SDK, and getInstance returns one shared
 * instance. Fields hold at most one loaded interstitial, rewarded and app-open ad each. Load
 * methods fill a field from the SDK callback, and show methods attach a full-screen callback, show
 * the ad, then clear the field on dismissal or failure so the next load fetches a fresh ad. All
 * outcomes go to one listener field, which is never null. An app-open ad requested before it has
 * loaded is shown later through a temporary waiting listener.
 */
package ua.com.brivemex.md2genemulator.business.ads.impl;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;

import ua.com.brivemex.build.BuildHelper;
import ua.com.brivemex.md2genemulator.business.ads.AdsController;

public class GoogleAdMobController implements AdsController {

    /**
     * Created on the first getInstance call. The public constructor still allows other instances,
     * each with its own ad fields and listener.
     */
    private static GoogleAdMobController instance;
    private static final String TAG = "AdMob";
    private static final String AOA_TAG = "AdMob";

    private final String TEST_REWARDED_AD = "ca-app-pub-3940256099942544/5224354917";
    private final String TEST_BANNER_AD = "ca-app-pub-3940256099942544/6300978111";
    private final String TEST_INTERSTITIAL_AD = "ca-app-pub-3940256099942544/8691691433";
    private final String TEST_APPOPEN_AD = "ca-app-pub-3940256099942544/9257395921";

    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    private AppOpenAd appOpenAd;
    private AdView adView;
    /**
     * Starts as a listener whose methods are all the empty defaults, so callbacks can call it
     * without null checks before setAdsListener runs.
     */
    private AdsProviderListener listener = new AdsProviderListener() {
    };
    /**
     * Reused by the app-open, rewarded and interstitial loads; loadBanner builds a request of its
     * own.
     */
    private AdRequest adRequest = new AdRequest.Builder().build();
    /**
     * True from the start of an app-open load until its load callback fires. showAppOpenAd reads
     * it so that a waiting show does not start a second load.
     */
    private boolean isOpenAppAdLoading;

    public GoogleAdMobController(){}

    public static GoogleAdMobController getInstance() {
        if (instance == null){
            instance = new GoogleAdMobController();
        }
        return instance;
    }

    private ConsentInformation consentInformation;

    @Override
    public void initAdProvider(Context context) {
        // The request configuration is set only inside the initialization callback, so requests
        // made before that callback runs do not carry these settings.
        MobileAds.initialize(context, initializationStatus -> {
            Log.d(TAG, "Initialized");

            // Left empty, so no device is registered as a test device.
            List<String> tds = new ArrayList<>();
            // Marks every request as child-directed and caps ad content at the G rating, starting
            // from the current configuration so its other settings are kept.
            RequestConfiguration configuration = MobileAds.getRequestConfiguration()
                    .toBuilder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                    .setTestDeviceIds(tds)
                    .build();
            MobileAds.setRequestConfiguration(configuration);
        });
    }

    @Override
    public void setAdContainerAndLoadAd(FrameLayout container, Activity activity) {
        // The field keeps only the newest AdView. loadBanner relies on this field, so this line
        // must run before it.
        adView = new AdView(activity);
        adView.setAdUnitId(getBannerId());
        container.addView(adView);
        loadBanner(activity);
    }

    private void loadBanner(Activity activity){
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize(activity);
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * Gives the width in density-independent pixels. For example, 1080 pixels at density 2.75
     * gives 392 after truncation to int. The SDK then picks an anchored adaptive banner height for
     * that width in the current orientation.
     */
    private AdSize getAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    @Override
    public void setAdsListener(AdsProviderListener listener) {
        // A null argument installs a fresh all-default listener, so later callbacks never hit a
        // null field.
        if(listener != null){
            this.listener = listener;
        } else {
            this.listener = new AdsProviderListener() {};
        }
    }

    @Override
    public void loadAppOpenAd(Context context){
        // An ad that is already held is kept, and no request is sent.
        if (appOpenAd != null) {
            return;
        }

        AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                Log.d(AOA_TAG, "Ad was loaded.");
                // The field is set and the flag cleared before onReady, so a waiting showAppOpenAd
                // finds the ad on its re-entry and shows it directly.
                appOpenAd = ad;
                isOpenAppAdLoading = false;
                listener.onReady();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d(AOA_TAG, loadAdError.getMessage());
                appOpenAd = null;
                listener.onError(loadAdError.getMessage());
                isOpenAppAdLoading = false;
            }
        };

        // Set before load so that a show made while the request is in flight sees it and waits
        // instead of loading again.
        isOpenAppAdLoading = true;
        Log.d(AOA_TAG, "loadAppOpenAd method");
        AppOpenAd.load(context, getAppOpenAdId(), adRequest, loadCallback);
    }

    @Override
    public void showAppOpenAd(Activity activity) {
        Log.d(AOA_TAG, "showAppOpenAd method");
        // An app-open ad is shown once. Both dismissal and show failure clear the field, so the
        // next show must load again.
        if(appOpenAd != null){
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("TAG", "The ad was dismissed.");
                    appOpenAd = null;
                    listener.onComplete(Status.CLOSED);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    Log.d("TAG", "The ad failed to show.");
                    appOpenAd = null;
                    listener.onError(adError.getMessage());
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("TAG", "The ad was shown.");
                    // Showing reports REWARDED, and dismissal later reports CLOSED, so the
                    // listener gets two onComplete calls for one ad.
                    listener.onComplete(Status.REWARDED);
                }
            });
            appOpenAd.show(activity);
            Log.d(AOA_TAG, "showing..");
        } else {
            // Show the ad as soon as it finishes loading
            final AdsProviderListener appListener = listener;
            listener = new AdsProviderListener() {
                // This waiting listener stands in for the one setAdsListener installed. Every
                // callback gives that listener back and passes the event on to it.
                @Override
                public void onReady() {
                    Log.d(AOA_TAG, "onReady");
                    // The ad is now loaded, so this call shows it directly, and the show's
                    // completion callbacks reach the app's listener.
                    resetListener(appListener);
                    showAppOpenAd(activity);
                }

                @Override
                public void onComplete(Status status) {
                    Log.d(AOA_TAG, "onComplete");
                    resetListener(appListener);
                    appListener.onComplete(status);
                }

                @Override
                public void onError(Error error) {
                    Log.d(AOA_TAG, "onError_error: " + error.toString());
                    resetListener(appListener);
                    appListener.onError(error);
                }

                @Override
                public void onError(String msg) {
                    Log.d(AOA_TAG, "onError_msg:" + msg);
                    resetListener(appListener);
                    appListener.onError(msg);
                }
            };
            Log.d(AOA_TAG, "isLoadingAOA: " + isOpenAppAdLoading);
            // If a load is already running, its callback reaches the waiting listener just
            // installed. Otherwise a load is started here with the activity as the context.
            if(!isOpenAppAdLoading) {
                loadAppOpenAd(activity);
            }
        }
    }

    /**
     * Puts back the listener that was active before the waiting one, so the show's callbacks go to
     * the app and not to the waiting wrapper.
     */
    private void resetListener(AdsProviderListener previous) {
        listener = previous;
    }

    @Override
    public void loadAndShowVideo(Activity activity) {
        // Always sends a new request, without checking rewardedAd, and replaces any held ad once
        // the load finishes. The ad is shown with the activity captured here.
        RewardedAd.load(activity, getVideoId(),
        adRequest, new RewardedAdLoadCallback(){
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        super.onAdLoaded(ad);
                        rewardedAd = ad;
                        showRewardedAd(activity);
                        Log.d(TAG, "onRewardedAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.d(TAG, "onRewardedAdFailedToLoad");
                        listener.onError(loadAdError.getMessage());
                    }
                });
    }

    @Override
    public void loadVideoAd(Activity context) {
        // A held ad is kept, and no request is sent. A successful load here does not call onReady,
        // so the listener hears only about failures.
        if (rewardedAd != null) {
            return;
        }

        RewardedAd.load(context, getVideoId(),
                adRequest, new RewardedAdLoadCallback(){
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        super.onAdLoaded(ad);
                        rewardedAd = ad;
                        Log.d(TAG, "onRewardedAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.d(TAG, "onRewardedAdFailedToLoad");
                        rewardedAd = null;
                        listener.onError(loadAdError.getMessage());
                    }
                });
    }

    @Override
    public void showInterstitialAd(Activity activity) {
        // Without a loaded ad, the listener gets the enum error IS_NOT_READY and not a message
        // string.
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(
            new FullScreenContentCallback(){
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d("TAG", "The ad was dismissed.");
                            interstitialAd = null;
                            listener.onComplete(Status.CLOSED);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.d("TAG", "The ad failed to show.");
                            interstitialAd = null;
                            listener.onError(adError.getMessage());
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d("TAG", "The ad was shown.");
                            listener.onComplete(Status.REWARDED);
                        }
                    });
            // With a null activity, the callback is attached but nothing is shown and the listener
            // is not called. The ad stays in the field for a later show.
            if (activity != null) {
                listener.onStartShowing();
                interstitialAd.show(activity);
            }
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
            listener.onError(Error.IS_NOT_READY);
        }
    }

    @Override
    public void showVideoAd(Activity activity) {
        showRewardedAd(activity);
    }

    private void showRewardedAd(Activity activity) {
        // Needs both a loaded ad and an activity. Otherwise the listener gets onError with an
        // empty message, and there is no enum error here.
        if (rewardedAd != null && activity != null) {
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    rewardedAd = null;
                    listener.onComplete(Status.CLOSED);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    rewardedAd = null;
                    // A show failure reports onComplete with ERROR and then onError with the SDK
                    // message, in that order.
                    listener.onComplete(Status.ERROR);
                    listener.onError(adError.getMessage());
                }
            });
            listener.onStartShowing();
            // The reward callback reports REWARDED when the user earns the reward, and dismissal
            // then reports CLOSED. If no reward is earned, only CLOSED arrives.
            rewardedAd.show(activity, rewardItem -> listener.onComplete(Status.REWARDED));
        } else {
            listener.onError("");
        }
    }

    @Override
    public void loadAndShowInterstitialAd(Activity activity) {
        // Always loads a new ad and shows it as soon as it loads. A failed load reports only the
        // SDK message.
        InterstitialAd.load(activity,
                getInterstitialAdId(),
                adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd newInterstitialAd) {
                interstitialAd = newInterstitialAd;
                Log.i(TAG, "onAdLoaded");
                showInterstitialAd(activity);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i(TAG, loadAdError.getMessage());
                interstitialAd = null;
                listener.onError(loadAdError.getMessage());
            }
        });
    }

    @Override
    public void loadInterstitialAd(Activity context) {
        // A held ad is kept, and no request is sent. Success is only logged, so the listener is
        // not told the ad is ready.
        if (interstitialAd != null) {
            return;
        }

        InterstitialAd.load(context,
                getInterstitialAdId(),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd newInterstitialAd) {
                        interstitialAd = newInterstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        interstitialAd = null;
                        listener.onError(loadAdError.getMessage());
                    }
                });
    }

    @Override
    public void destroy() {

    }

    /**
     * Requests a consent status update from the User Messaging Platform with the under-age flag
     * off, and keeps the ConsentInformation in a field.
     */
    public void checkGDPR(Activity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                    }
                }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(@NonNull FormError formError) {

                    }
                });
    }

    /**
     * Ad unit IDs are read from BuildHelper constants.
     */
    private String getInterstitialAdId(){
        return BuildHelper.INTERSTITIAL_AD;
    }

    private String getBannerId(){
        return BuildHelper.BANNER_AD;
    }

    private String getVideoId(){
        return BuildHelper.REWARDED_AD;
    }

    private String getAppOpenAdId(){
        return "YOUR_APP_OPEN_AD_UNIT_ID";
    }
}
