/*
 * Sends named events to Firebase Analytics, with the event names and parameter keys kept as
 * constants. Each method looks up the FirebaseAnalytics instance from the application object on
 * every call, so it depends on MyApplication's instance being available. There are three forms: an
 * event with one game-name parameter, an event with no parameters and an event with one
 * error-message parameter.
 */
package ua.com.brivemex.md2genemulator.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import ua.com.brivemex.md2genemulator.MyApplication;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class EventLogger {

    public static final String GAME_DOWNLOADED = "game_downloaded";
    public static final String OFFER_CLICKED = "offer_clicked";
    public static final String GAME_STARTED = "game_started";
    public static final String PAUSE_GAME = "pause_game";

    public static final String DOWNLOAD_COVER_JSON_ERROR = "download_covers_json_error";
    public static final String DOWNLOAD_GAMES_JSON_ERROR = "download_games_json_error";
    public static final String DOWNLOAD_GAME_ROM_ERROR = "download_game_rom_error";
    public static final String SECOND_PAYWALL = "second_paywall";

    public static final String TO_PAYWALL_FROM_ONBOARDING = "to_paywall_from_onboarding";
    public static final String TO_PAYWALL_FROM_DOWNLOAD = "to_paywall_from_download";
    public static final String TO_PAYWALL_ON_SAVE_GAME = "to_paywall_on_save_game";

    public static final String SUBSCRIBE_FROM_PREMIUM_PAGE = "subscribe_from_premium_page";

    public static final String SUBSCRIBE_BEFORE_ADS = "subscribe_before_ads";

    public static final String APP_SHARE_CONFIRM = "app_share_confirm";
    public static final String APP_SHARE_DISMISS = "app_share_dismiss";

    public static final String PURCHASE_CONFIRMED = "purchase_confirmed";
    public static final String SUBSCRIBE_FROM_FIRST_START = "subscribe_from_first_start";
    public static final String OPEN_FROM_NOTIFICATION = "open_from_notification";

    // Parameter keys attached by send and sendError respectively; any event name can be paired
    // with either.
    public static final String GAME_NAME_KEY = "game_name";
    public static final String ERROR_KEY = "error_message";

    // The value is always stored under GAME_NAME_KEY, whatever the event, so callers use it for
    // any single string that belongs in that slot.
    public static void send(String eventName, String paramValue) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(MyApplication.Companion.getInstance());
        Bundle params = new Bundle();
        params.putString(GAME_NAME_KEY, paramValue);
        analytics.logEvent(eventName, params);
    }

    public static void sendEvent(String eventName) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(MyApplication.Companion.getInstance());
        // A null bundle logs the event with no custom parameters.
        analytics.logEvent(eventName, null);
    }

    // Same as send except that the value goes under ERROR_KEY, so error events can be filtered by
    // message in analytics.
    public static void sendError(String eventName, String message) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(MyApplication.Companion.getInstance());
        Bundle params = new Bundle();
        params.putString(ERROR_KEY, message);
        analytics.logEvent(eventName, params);
    }

}
