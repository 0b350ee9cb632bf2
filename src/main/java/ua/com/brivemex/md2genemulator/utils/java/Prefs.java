/*
 * Singleton wrapper around one private SharedPreferences file named PREF_NAME, with typed save and
 * get methods keyed by string tags plus shortcuts for subscription data. The context comes from
 * init or, if that was never called, from the application instance on first access. Every write
 * uses apply, so the in-memory value changes at once while the disk write happens in the
 * background. Nullable int and float values are encoded with a MIN_VALUE sentinel standing for
 * null.
 */
package ua.com.brivemex.md2genemulator.utils.java;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import ua.com.brivemex.md2genemulator.MyApplication;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class Prefs {

    public static final String PREF_NAME = "shared_prefs";
    public static final String LAST_AD_TIME_TAG = "last_ad_watch_tag";
    public static final String PLAYED_GAME_TAG = "played_game_count_tag";
    public static final String NEED_TO_SHARE_TAG = "need_to_share_tag";
    public static final String NEED_TO_RATE_TAG = "need_to_rate_tag";
    public static final String DOWNLOAD_AGREEMENT_TAG = "download_agreement_tag";
    public static final String NOTIFY_ALLOW = "notify_allow";
    public static final String NOT_FIRST_START_FLAG = "first_start_flag";
    public static final String SHOW_SECOND_PAYWALL = "2nd_paywall";

    private Context context;

    public static final String PURCHASE_TOKEN_TAG = "purchase_token_tag";
    public static final String EXPIRATION_DATE_TAG = "expiration_date_tag";
    public static final String SUBSCRIPTION_TITLE_TAG = "subscription_title_tag";

    public static final String LAST_SUBS_REFRESH_TIME_TAG = "last_subscription_check_time";

    public static final String PAYWALL_COUNTER = "paywall_counter";

    private static Prefs instance;

    // Created lazily on the first call and reused afterwards; init may be called on it at any time
    // to replace the context.
    public static Prefs getInstance(){
        if (instance == null){
            instance = new Prefs();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    // Falls back to the application instance and caches it in the field, so later calls skip the
    // lookup.
    private SharedPreferences getPreferences() {
        if (context == null)
            context = MyApplication.Companion.getInstance();
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // Same fallback, but it only changes the parameter, so the field is not updated.
    private SharedPreferences getPreferences(Context context) {
        if (context == null)
            context = MyApplication.Companion.getInstance();
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveLong(long value, String key) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public void saveFloat(float value, String key) {
        getPreferences().edit().putFloat(key, value).apply();
    }

    public void saveInt(int value, String key) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public void saveBoolean(boolean value, String key) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void saveString(String value, String key) {
        getPreferences().edit().putString(key, value).apply();
    }

    public void saveStringSet(Set<String> value, String key) {
        getPreferences().edit().putStringSet(key, value).apply();
    }

    // Float.MIN_VALUE is the smallest positive float (about 1.4e-45), not the most negative one;
    // null is stored as that value, so a real value equal to it reads back as null.
    public void saveNullableFloat(String preferenceTag, Float value) {
        float valueToSave = value == null ? Float.MIN_VALUE : value;
        saveFloat(valueToSave, preferenceTag);
    }

    // A missing key also yields the sentinel default and so returns null.
    public Float getNullableFloat(String preferenceTag) {
        return getPreferences().getFloat(preferenceTag, Float.MIN_VALUE) == Float.MIN_VALUE ?
                null :
                getPreferences().getFloat(preferenceTag, Float.MIN_VALUE);
    }

    // Null is stored as Integer.MIN_VALUE, so a genuine -2147483648 reads back as null.
    public void saveNullableInt(String preferenceTag, Integer value) {
        int valueToSave = value == null ? Integer.MIN_VALUE : value;
        saveInt(valueToSave, preferenceTag);
    }

    public Integer getNullableInt(String preferenceTag) {
        return getPreferences().getInt(preferenceTag, Integer.MIN_VALUE) == Integer.MIN_VALUE ?
                null :
                getPreferences().getInt(preferenceTag, Integer.MIN_VALUE);
    }

    // Public methods to get needed preference.

    public Set<String> getStringSet(String key) {
        // When the key is absent a new empty HashSet is returned, never null.
        return getPreferences().getStringSet(key, new HashSet<>());
    }

    public String getString(String key) {
        // Absent keys give "", unlike getPurchaseToken, which gives null.
        return getPreferences().getString(key, "");
    }

    public long getLong(String key) {
        return getPreferences().getLong(key, 0);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultState) {
        return getPreferences().getBoolean(key, defaultState);
    }

    public int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public void savePurchaseToken(String token) {
        saveString(token, PURCHASE_TOKEN_TAG);
    }

    public String getPurchaseToken() {
        // Returns null when no token has been stored, so callers can tell "never purchased" from
        // an empty token.
        return getPreferences().getString(PURCHASE_TOKEN_TAG, null);
    }

    public void saveExpirationDate(long dateInMillis) {
        saveLong(dateInMillis, EXPIRATION_DATE_TAG);
    }

    // Returns 0 when no expiration date is stored, which is earlier than any real timestamp.
    public long getExpirationDateMillis() {
        return getPreferences().getLong(EXPIRATION_DATE_TAG, 0);
    }

    public void saveSubscribeTitle(String title) {
        saveString(title, SUBSCRIPTION_TITLE_TAG);
    }

    public String getSubscribeTitle() {
        return getPreferences().getString(SUBSCRIPTION_TITLE_TAG, "");
    }

    // Returns 0 when no refresh time has been stored, so elapsed-time comparisons against it treat
    // the data as stale.
    public long getLastSubsRefreshTime() {
        return getPreferences().getLong(LAST_SUBS_REFRESH_TIME_TAG, 0);
    }

}
