/*
 * Tests how the app starts and routes: from the splash screen to onboarding, the paywall, the main
 * screen or the retargeting web page, chosen by the first-start flag, a stored purchase token and
 * a stored retargeting resource. They also cover the web page's error panel and its link handling,
 * the buttons on the last onboarding page, and how Remote stores its resources. The static helpers
 * launch, nav, waitFor and shown are shared with PremiumAndNotificationsTest. Pointing
 * BuildHelper.DEFAULT_RES_INFO_URL at a missing file on the local test server makes the resource
 * load fail, as it would offline.
 */
package ua.com.brivemex.md2genemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ua.com.brivemex.build.BuildHelper;
import ua.com.brivemex.md2genemulator.data.remote.Remote;
import ua.com.brivemex.md2genemulator.gui.activity.MainActivity;
import ua.com.brivemex.md2genemulator.gui.fragment.FragmentWebView;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * J1 start and routing, J2 the retarget page, J3 onboarding, and Remote's resources.
 */
public class StartTest extends AppTestBase {

    /**
     * Creates, starts and resumes the activity in one go.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static NavController nav(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.main_host);
    }

    static void waitFor(MainActivity activity, int destination) {
        // Polls the current navigation destination until it matches, passing a limit of 10_000 ms
        // to idleUntil.
        AppTestSupport.idleUntil(() -> nav(activity).getCurrentDestination().getId() == destination, 10_000);
    }

    static Fragment shown(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_host);
        // The primary navigation fragment of the host's child manager is the fragment of the
        // current destination.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void appStartsOnTheSplashAndRoutesThroughEachBranch() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        MainActivity activity = launch();
        // Right after setup the splash screen is current, before any routing has run.
        assertEquals(R.id.fragmentSplash, nav(activity).getCurrentDestination().getId());
        // With fresh prefs the route leads to onboarding.
        waitFor(activity, R.id.fragmentOnboarding2);

        Prefs.getInstance().saveBoolean(true, Prefs.NOT_FIRST_START_FLAG);
        waitFor(launch(), R.id.fragmentBilling2);

        Prefs.getInstance().savePurchaseToken("token-from-store");
        waitFor(launch(), R.id.fragmentMain);

        // Offline: the error is shown, then the stored retargeting page still opens.
        Prefs.getInstance().saveString("{\"url\":\"" + AppTestSupport.serverUrl() + "retarget.html\"}",
                Remote.Res.RETARGETING.tag);
        // The resource info cannot be fetched, yet the retargeting URL stored above still routes
        // to the web page.
        BuildHelper.DEFAULT_RES_INFO_URL = AppTestSupport.serverUrl() + "missing.json";
        waitFor(launch(), R.id.fragmentWebView);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!"));
    }

    @Test
    public void retargetPageShowsItsErrorPanelAndRetries() {
        // The retargeting resource is stored as JSON with a "url" field under its tag.
        Prefs.getInstance().saveString("{\"url\":\"" + AppTestSupport.serverUrl() + "retarget.html\"}",
                Remote.Res.RETARGETING.tag);
        BuildHelper.DEFAULT_RES_INFO_URL = AppTestSupport.serverUrl() + "missing.json";
        MainActivity activity = launch();
        waitFor(activity, R.id.fragmentWebView);
        FragmentWebView page = (FragmentWebView) shown(activity);
        View root = page.requireView();

        // A 503 response followed by a finished page shows the error panel, hides the web view and
        // fills in the code and the error type.
        page.onHTTPError(new WebResourceResponse("text/html", "utf-8", 503, "Unavailable",
                new HashMap<>(), new ByteArrayInputStream(new byte[0])));
        page.onPageFinished();
        assertEquals(View.VISIBLE, root.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.web_view).getVisibility());
        assertEquals("503", ((TextView) root.findViewById(R.id.tv_error_code)).getText().toString());
        assertEquals(activity.getString(R.string.http_error),
                ((TextView) root.findViewById(R.id.tv_error_type)).getText().toString());

        // Retry hides the panel at once, but the web view shows again only after the next page
        // finishes.
        root.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.INVISIBLE, root.findViewById(R.id.error_layout).getVisibility());
        page.onPageFinished();
        assertEquals(View.VISIBLE, root.findViewById(R.id.web_view).getVisibility());

        WebView web = root.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both links are intercepted; the same-page link is loaded in the web view, while the
        // market link is not, since the last loaded URL is still the #more one.
        assertTrue(client.shouldOverrideUrlLoading(web, link(AppTestSupport.serverUrl() + "retarget.html#more")));
        assertTrue(client.shouldOverrideUrlLoading(web, link("market://details?id=retro")));
        assertEquals(AppTestSupport.serverUrl() + "retarget.html#more", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * A minimal main-frame GET request with a user gesture, carrying only the URL under test.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    @Test
    public void onboardingLastPageGoesToPaywallOrMainScreen() {
        MainActivity activity = launch();
        waitFor(activity, R.id.fragmentOnboarding2);
        ViewPager pager = activity.findViewById(R.id.onboarding_pager);
        // Reaching page index 2 sets the first-start flag, so the test waits for it before moving
        // on.
        pager.setCurrentItem(2, false);
        AppTestSupport.idleUntil(() -> Prefs.getInstance().getBoolean(Prefs.NOT_FIRST_START_FLAG), 5_000);
        pager.setCurrentItem(3, false);
        View root = activity.getWindow().getDecorView();
        // The subscribe button is looked up among shown views only once page 3 is displayed.
        AppTestSupport.idleUntil(() -> AppTestSupport.findShown(root, R.id.btn_premium_subscribe) != null, 5_000);
        AppTestSupport.findShown(root, R.id.btn_premium_subscribe).performClick();
        waitFor(activity, R.id.fragmentBilling2);

        // Clearing the flag sends the next launch to onboarding again, this time to test the close
        // button.
        Prefs.getInstance().saveBoolean(false, Prefs.NOT_FIRST_START_FLAG);
        MainActivity second = launch();
        waitFor(second, R.id.fragmentOnboarding2);
        ViewPager secondPager = second.findViewById(R.id.onboarding_pager);
        secondPager.setCurrentItem(3, false);
        View secondRoot = second.getWindow().getDecorView();
        AppTestSupport.idleUntil(() -> AppTestSupport.findShown(secondRoot, R.id.iv_close) != null, 5_000);
        // Closing the last onboarding page leads to the main screen instead of the paywall.
        AppTestSupport.findShown(secondRoot, R.id.iv_close).performClick();
        waitFor(second, R.id.fragmentMain);
    }

    @Test
    public void remoteStoresEachResourceAndKeepsThemWhenOffline() throws IOException {
        RuntimeEnvironment.getApplication();
        // Loads from the default resource info on the test server and stores each resource under
        // its tag.
        Remote.loadResources();
        Prefs prefs = Prefs.getInstance();
        assertTrue(prefs.getString(Remote.Res.ADS.tag).contains("\"ad_map\""));
        // The retargeting resource is stored as an empty string when the server provides none.
        assertEquals("", prefs.getString(Remote.Res.RETARGETING.tag));
        String games = prefs.getString(Remote.Res.GAMES.tag);
        // Game entries are stored with absolute URLs built on the server base.
        assertTrue(games.contains(AppTestSupport.serverUrl() + "roms/nebula_courier.md"));
        assertTrue(games.contains(AppTestSupport.serverUrl() + "covers/1.png"));

        // With the info file missing, the load throws an IOException, and the game list stored
        // earlier is kept.
        BuildHelper.DEFAULT_RES_INFO_URL = AppTestSupport.serverUrl() + "missing.json";
        try {
            Remote.loadResources();
            fail("a missing resource info must fail");
        } catch (IOException expected) {
            assertFalse(prefs.getString(Remote.Res.GAMES.tag).isEmpty());
        }
    }
}
