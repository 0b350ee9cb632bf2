/*
 * Holds fixed values for this build (notification channel name, database name, subscription and ad
 * unit ids, share text and image link, system id) and picks the column count for game grids by
 * screen orientation.
 */
package ua.com.brivemex.build;

import android.content.Context;
import android.content.res.Configuration;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class BuildHelper {
    public static final String NOTIFICATION_CHANNEL_NAME = "Sega 4 You";
    public static String DEFAULT_RES_INFO_URL = "http://res-host.example/res/md/segaemulator/res_info.json";
    public static final int DEFAULT_EXTRA_BUTTON_MODE = 0;
    public static final String GAMES_NEW_DB_NAME = "games_db_sega";
    public static final String PREMIUM_SUBS = "sega_subs";
    public static final String TEST = "sega_subs";
    public static final String CURRENT_SYSTEM_ID = "md";
    public static final String BANNER_AD = "YOUR_BANNER_AD_UNIT_ID";
    public static final String INTERSTITIAL_AD = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String APPOPEN_AD = "YOUR_APPOPEN_AD_UNIT_ID";
    public static final String REWARDED_AD = "YOUR_REWARDED_AD_UNIT_ID";
    public static final String IMAGE_URL = "https://i.imgur.com/VzL8N4V.png";
    public static final String SHARE_TEXT = "Share the retro gaming love with your friends! Spread joy and memories with just a tap of a button";
    public static final boolean isBackgroundColorSwitchable = false;

    /**
     * Builds a new grid manager on each call from the context's current configuration: four
     * columns in landscape, two in portrait or when the orientation is undefined.
     */
    public static RecyclerView.LayoutManager getLayoutManager(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return new GridLayoutManager(context, 4);
        } else {
            return new GridLayoutManager(context, 2);
        }
    }
}
