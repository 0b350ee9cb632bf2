/*
 * Declares the business layer's ad contract: a timeout constant, tag strings for points in the app
 * flow where an ad may run, the kinds of ad a point can use, and methods that load, show and
 * choose ads per point. AdPlace pairs each tag with an intent action string. sendAdAction
 * broadcasts that action through a Context, and fromAction turns a received action back into its
 * place, so listeners added with addAdPlaceListener can learn which point was reached. The ad mode
 * for a place is picked from an ad settings JSON string.
 */
package ua.com.brivemex.md2genemulator.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import ua.com.brivemex.md2genemulator.business.ads.AdsController;
import ua.com.brivemex.md2genemulator.common.OnCompleteListener;

public interface BusinessController {

    long UNLIMIT_TIMEOUT_MIN = 3L;
    /**
     * Worked value: 3 minutes times 60 times 1000 gives 180000 milliseconds. The minute constant
     * is a long, so the product is computed in long arithmetic.
     */
    long UNLIMIT_TIMEOUT_MS = UNLIMIT_TIMEOUT_MIN * 60 * 1000;

    //ads place tags
    String TAG_AFTER_START_APP ="after_start_app";
    /**
     * Each tag is the key of exactly one AdPlace below, and getKey returns it.
     */
    String TAG_BEFORE_START_GAME = "before_start_game";
    String TAG_AFTER_START_GAME = "after_start_game";
    String TAG_AFTER_PLAY_GAME = "after_play_game";
    String TAG_BEFORE_SAVE = "before_save";
    String TAG_BEFORE_LOAD = "before_load";
    String TAG_BEFORE_DOWNLOAD_GAME = "before_download_game";
    String TAG_AFTER_DOWNLOAD_GAME = "after_download_game";
    String TAG_GAME_PAUSE = "game_pause";
    String TAG_CHANGE_SECTION = "change_section";


    /**
     * Kind of ad to run at a place, where NONE means no ad. getValue gives each mode's lowercase
     * string form.
     */
    enum AdMode{
        INTERSTITIAL("interstitial"),
        REWARDED_VIDEO("rewarded_video"),
        APP_START("app_start"),
        NONE("none");

        private String value;

        AdMode(String value){
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Each place holds two strings: its key, which is one of the tag constants, and its action,
     * which sendAdAction uses as the broadcast intent action.
     */
    enum AdPlace{
        AFTER_START_APP(TAG_AFTER_START_APP, "action_after_start_app"),
        BEFORE_START_GAME(TAG_BEFORE_START_GAME,"action_before_start_game"),
        AFTER_START_GAME(TAG_AFTER_START_GAME,"action_after_start_game"),
        AFTER_PLAY_GAME(TAG_AFTER_PLAY_GAME,"action_after_play_game"),
        BEFORE_SAVE(TAG_BEFORE_SAVE,"action_before_save"),
        BEFORE_LOAD(TAG_BEFORE_LOAD,"action_before_load"),
        BEFORE_DOWNLOAD_GAME(TAG_BEFORE_DOWNLOAD_GAME,"action_before_download_game"),
        AFTER_DOWNLOAD_GAME(TAG_AFTER_DOWNLOAD_GAME,"action_after_download_game"),
        ACTION_GAME_PAUSE(TAG_GAME_PAUSE, "action_game_pause"),
        ACTION_CHANGE_SECTION(TAG_CHANGE_SECTION, "action_change_section");

        private final String key;
        private final String action;

        AdPlace(String key, String action){
            this.key = key;
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        public String getKey() {
            return key;
        }

        /**
         * Compares the argument with each constant's action in declaration order and returns the
         * first match. An unknown string gives null. Because equals is called on the constant's
         * action and not on the argument, a null argument also gives null instead of throwing.
         */
        public static AdPlace fromAction(String action){
            if(AFTER_START_APP.getAction().equals(action)){
                return AFTER_START_APP;
            } else if(BEFORE_START_GAME.getAction().equals(action)){
                return BEFORE_START_GAME;
            } else if(AFTER_START_GAME.getAction().equals(action)){
                return AFTER_START_GAME;
            } else if(AFTER_PLAY_GAME.getAction().equals(action)){
                return AFTER_PLAY_GAME;
            } else if(BEFORE_SAVE.getAction().equals(action)){
                return BEFORE_SAVE;
            } else if(BEFORE_LOAD.getAction().equals(action)){
                return BEFORE_LOAD;
            } else if(BEFORE_DOWNLOAD_GAME.getAction().equals(action)){
                return BEFORE_DOWNLOAD_GAME;
            } else if(AFTER_DOWNLOAD_GAME.getAction().equals(action)){
                return AFTER_DOWNLOAD_GAME;
            } else if(ACTION_GAME_PAUSE.getAction().equals(action)){
                return ACTION_GAME_PAUSE;
            } else if(ACTION_CHANGE_SECTION.getAction().equals(action)){
                return ACTION_CHANGE_SECTION;
            }

            return null;
        }
    }

    /**
     * Receives the place that was matched for an ad action.
     */
    interface AdPlaceListener {
        void onPlace(AdPlace place);
    }

    /**
     * The broadcast carries only the action and no extras, so a receiver can recover the place
     * only through fromAction. The place must not be null.
     */
    static void sendAdAction(AdPlace place, Context context){
        Intent intent = new Intent(place.action);
        context.sendBroadcast(intent);
    }

    void initAdProvider(Context context);
    void addAdPlaceListener(Context context, AdPlaceListener listener);
    void removeAdPlaceListener(Context context);
    void setAdsListener(AdsController.AdsProviderListener listener);
    void prepareAds(Activity activity, FrameLayout container);
    void loadVideoAd(Activity activity);
    void showVideoAd(Activity activity);
    void loadAndShowVideoAd(Activity activity);
    void showInterstitialAd(Activity activity);
    void loadAndShowInterstitialAd(Activity activity);
    void loadInterstitialAd(Activity activity);
    void loadAppOpenAd(Context context);
    void showAppOpenAd(Activity activity);
    void destroy();

    boolean isSubscribed();
    boolean needToRetarget();
    String getRetargetUrl();
    /**
     * Chooses the mode for one place from settings passed as raw JSON text.
     */
    AdMode getAdModeForPlace(String adSettingsJsonString, BusinessController.AdPlace place);
    void executeAdForPlace(AdPlace place, Activity activity);
    /**
     * Same as the two-argument form, plus a listener to be told when the ad step finishes.
     */
    void executeAdForPlace(AdPlace place, Activity activity, OnCompleteListener listener);
}
