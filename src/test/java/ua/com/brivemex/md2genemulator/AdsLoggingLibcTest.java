/*
 * Runs under Robolectric on the setup from AppTestBase and covers ad gating in BusinessImpl,
 * analytics events from EventLogger and a native C call through the LibC binding. The ad tests
 * drive executeAdForPlace and read the last-ad time stored in Prefs to tell whether an ad was
 * really shown, since the completion callback runs in every case checked. Each test that needs an
 * activity builds its own.
 */
package ua.com.brivemex.md2genemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.jna.Memory;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ua.com.brivemex.md2genemulator.business.BusinessController.AdMode;
import ua.com.brivemex.md2genemulator.business.BusinessController.AdPlace;
import ua.com.brivemex.md2genemulator.business.impl.BusinessImpl;
import ua.com.brivemex.md2genemulator.core.jni.LibC;
import ua.com.brivemex.md2genemulator.data.remote.Remote;
import ua.com.brivemex.md2genemulator.utils.EventLogger;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * J13 ads by place, mode and cooldown; J17 event logging; J18 LibC through JNA.
 */
public class AdsLoggingLibcTest extends AppTestBase {

    @Test
    public void adShowsAtItsPlaceThenNotWithinTheTimeoutNorForASubscriber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BusinessImpl business = BusinessImpl.getInstance();
        business.loadInterstitialAd(activity);
        AppTestSupport.idleUntil(() -> true, 1_000);
        int[] completed = new int[1];
        business.executeAdForPlace(AdPlace.BEFORE_START_GAME, activity, () -> completed[0]++);
        // Waits up to 5 seconds, because the callback comes only after the ad has finished.
        AppTestSupport.idleUntil(() -> completed[0] == 1, 5_000);
        long watched = Prefs.getInstance().getLong(Prefs.LAST_AD_TIME_TAG);
        // A positive stored time shows that an ad was shown, not merely that the callback ran.
        assertTrue(watched > 0);

        // A second call right away falls inside the timeout: the callback runs before the call
        // returns, and the stored time is unchanged, so no ad was shown.
        business.executeAdForPlace(AdPlace.BEFORE_START_GAME, activity, () -> completed[0]++);
        assertEquals(2, completed[0]);
        assertEquals(watched, Prefs.getInstance().getLong(Prefs.LAST_AD_TIME_TAG));

        // Clearing the time rules out the timeout and the saved token makes the user a subscriber,
        // so a skip here can only come from the subscription.
        Prefs.getInstance().saveLong(0, Prefs.LAST_AD_TIME_TAG);
        Prefs.getInstance().savePurchaseToken("token-from-store");
        business.executeAdForPlace(AdPlace.BEFORE_START_GAME, activity, () -> completed[0]++);
        assertEquals(3, completed[0]);
        assertEquals(0, Prefs.getInstance().getLong(Prefs.LAST_AD_TIME_TAG));
    }

    @Test
    public void adModeIsTheFirstKnownTypeForThePlace() {
        BusinessImpl business = BusinessImpl.getInstance();
        String settings = "{\"ver\":1,\"timeout_min\":2,\"ad_map\":["
                + "{\"place\":\"before_save\",\"type\":\"banner\"},"
                + "{\"place\":\"before_save\",\"type\":\"rewarded_video\"},"
                + "{\"place\":\"before_save\",\"type\":\"interstitial\"},"
                + "{\"place\":\"before_load\",\"type\":\"app_start\"}]}";
        // banner is passed over and rewarded_video is taken, so the first type getAdModeForPlace
        // recognises for a place wins, not simply the first entry.
        assertEquals(AdMode.REWARDED_VIDEO, business.getAdModeForPlace(settings, AdPlace.BEFORE_SAVE));
        assertEquals(AdMode.APP_START, business.getAdModeForPlace(settings, AdPlace.BEFORE_LOAD));
        // A place absent from ad_map and JSON that does not parse both give NONE rather than an
        // exception.
        assertEquals(AdMode.NONE, business.getAdModeForPlace(settings, AdPlace.AFTER_PLAY_GAME));
        assertEquals(AdMode.NONE, business.getAdModeForPlace("{\"ad_map\":[", AdPlace.BEFORE_SAVE));
    }

    @Test
    public void appOpenAdNotYetLoadedIsLoadedShownAndCompletes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No ad was loaded beforehand, so executeAdForPlace has to load the app-start ad itself
        // before it can show it and complete.
        Prefs.getInstance().saveString("{\"ver\":1,\"timeout_min\":3,\"ad_map\":["
                + "{\"place\":\"after_start_app\",\"type\":\"app_start\"}]}", Remote.Res.ADS.tag);
        int[] completed = new int[1];
        BusinessImpl.getInstance().executeAdForPlace(AdPlace.AFTER_START_APP, activity, () -> completed[0]++);
        AppTestSupport.idleUntil(() -> completed[0] == 1, 5_000);
        assertTrue(Prefs.getInstance().getLong(Prefs.LAST_AD_TIME_TAG) > 0);
    }

    @Test
    public void eventsReachAnalyticsWithTheirParameters() {
        Robolectric.buildActivity(Activity.class).setup();
        EventLogger.send(EventLogger.GAME_STARTED, "nebula_courier.md");
        EventLogger.sendError(EventLogger.DOWNLOAD_GAME_ROM_ERROR, "timeout");
        List<String> events = FirebaseAnalytics.loggedEvents();
        // The last two logged events are checked in order, each as its name followed by its
        // parameter map: send stores the value under game_name and sendError under error_message.
        assertEquals("game_started {game_name=nebula_courier.md}", events.get(events.size() - 2));
        assertEquals("download_game_rom_error {error_message=timeout}", events.get(events.size() - 1));
    }

    @Test
    public void vsnprintfFormatsIntoTheBuffer() {
        Robolectric.buildActivity(Activity.class).setup();
        // The setup is expected to have set jna.noclasspath before LibC is first used.
        assertEquals("true", System.getProperty("jna.noclasspath"));
        ByteBuffer buffer = ByteBuffer.allocateDirect(64);
        // A zeroed 32-byte block is passed as the va_list; the format has no conversions, so
        // vsnprintf never takes an argument from it.
        Memory emptyVaList = new Memory(32);
        emptyVaList.clear();
        int written = LibC.INSTANCE.vsnprintf(buffer, 64, "retro 100%%", emptyVaList);
        // %% prints one percent sign, so retro 100% has 10 characters, and vsnprintf returns that
        // count without the terminating NUL.
        assertEquals(10, written);
        byte[] bytes = new byte[written];
        // Reads from position 0, because vsnprintf writes through the buffer's native address and
        // does not move the buffer's position.
        buffer.get(bytes);
        assertEquals("retro 100%", new String(bytes, StandardCharsets.US_ASCII));
    }
}
