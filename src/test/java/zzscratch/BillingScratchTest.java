package zzscratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ua.com.brivemex.md2genemulator.AppTestBase;
import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.business.billing.BillingClientLifecycle;
import ua.com.brivemex.md2genemulator.business.reminder.Reminder;
import ua.com.brivemex.md2genemulator.gui.activity.ErrorActivity;
import ua.com.brivemex.md2genemulator.gui.paywall.fragments.FragmentBilling;
import ua.com.brivemex.md2genemulator.gui.view.GoogleOfferViewV2;
import ua.com.brivemex.md2genemulator.notifications.Constants;
import ua.com.brivemex.md2genemulator.notifications.Push;
import ua.com.brivemex.md2genemulator.notifications.alarm.AlarmItem;
import ua.com.brivemex.md2genemulator.notifications.alarm.AlarmReceiver;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

public class BillingScratchTest extends AppTestBase {
    public static class Host extends AppCompatActivity {
        @Override protected void onCreate(Bundle b) {
            setTheme(R.style.Theme_App);
            super.onCreate(b);
        }
    }

    static SkuDetails sku(String id, String price, long micros, String trial) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"EUR\",\"title\":\"T " + id
                + "\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"" + trial + "\"}");
    }

    static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    @Test
    public void paywallAsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BillingClientLifecycle billing = BillingClientLifecycle.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("skus after connect: " + billing.getSkuDetails().getValue());
        assertEquals(Collections.emptyList(), billing.getSkuDetails().getValue());

        ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
        Host host = c.get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentBilling()).commitNow();
        View v = host.findViewById(R.id.tv_no_offers);
        assertEquals(View.VISIBLE, v.getVisibility());
        System.out.println("no offers: " + ((TextView) v).getText());
        assertEquals(View.GONE, host.findViewById(R.id.iv_close_paywall).getVisibility());
        assertFalse(host.findViewById(R.id.btn_subscribe).isEnabled());

        billing.onSkuDetailsResponse(ok(), Arrays.asList(sku("y", "49,99 €", 49990000, ""), sku("m", "4,99 €", 4990000, "P3D")));
        LinearLayout offers = host.findViewById(R.id.ll_offers);
        assertEquals(2, offers.getChildCount());
        GoogleOfferViewV2 first = (GoogleOfferViewV2) offers.getChildAt(0);
        GoogleOfferViewV2 second = (GoogleOfferViewV2) offers.getChildAt(1);
        System.out.println("card1: " + ((TextView) first.findViewById(R.id.tv_left_top_text)).getText() + " | "
                + ((TextView) first.findViewById(R.id.tv_right_text)).getText() + " | "
                + ((TextView) first.findViewById(R.id.tv_trial)).getText());
        System.out.println("card2: " + ((TextView) second.findViewById(R.id.tv_right_text)).getText());
        assertEquals("m", first.getProductId());
        assertTrue(first.isEnabled());
        assertFalse(second.isEnabled());
        second.performClick();
        assertTrue(second.isEnabled());
        assertFalse(first.isEnabled());
        second.performClick();
        assertTrue(second.isEnabled());
        assertEquals(View.GONE, host.findViewById(R.id.tv_no_offers).getVisibility());
        host.findViewById(R.id.btn_subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        Purchase p = new Purchase("{\"orderId\":\"o1\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"y\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok\",\"acknowledged\":false}", "sig");
        assertEquals(Purchase.PurchaseState.PURCHASED, p.getPurchaseState());
        billing.onPurchasesUpdated(ok(), Collections.singletonList(p));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tok", Prefs.getInstance().getPurchaseToken());
        List<Intent> bc = shadowOf(app).getBroadcastIntents();
        boolean found = false;
        for (Intent i : bc) found |= "purchase_status_updated".equals(i.getAction());
        assertTrue(found);
        assertEquals(View.VISIBLE, host.findViewById(R.id.tv_no_offers).getVisibility());
        System.out.println("subscribed: " + ((TextView) host.findViewById(R.id.tv_no_offers)).getText());
        assertEquals(View.GONE, host.findViewById(R.id.btn_subscribe).getVisibility());
    }

    @Test
    public void overlayDestinationCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
        Host host = c.get();
        NavHostFragment nhf = NavHostFragment.create(R.navigation.game_overlay_graph);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, nhf).setPrimaryNavigationFragment(nhf).commitNow();
        NavController nc = nhf.getNavController();
        nc.navigate(R.id.fragmentPaywallHolder);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.fragmentPaywallHolder, nc.getCurrentDestination().getId());
        assertEquals(View.VISIBLE, host.findViewById(R.id.iv_close_paywall).getVisibility());
        host.findViewById(R.id.iv_close_paywall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.fragmentEmpty, nc.getCurrentDestination().getId());
        nc.navigate(R.id.fragmentPaywallHolder);
        shadowOf(Looper.getMainLooper()).idle();
        Purchase p = new Purchase("{\"orderId\":\"o1\",\"packageName\":\"x\",\"productId\":\"y\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok2\",\"acknowledged\":true}", "sig");
        BillingClientLifecycle.getInstance(app).onPurchasesUpdated(ok(), Collections.singletonList(p));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.fragmentEmpty, nc.getCurrentDestination().getId());
    }

    @Test
    public void mainGraphDestinationCloses() {
        ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
        Host host = c.get();
        host.setContentView(R.layout.activity_main);
        NavHostFragment nhf = (NavHostFragment) host.getSupportFragmentManager().findFragmentById(R.id.main_host);
        NavController nc = nhf.getNavController();
        NavGraph g = nc.getNavInflater().inflate(R.navigation.main_graph);
        g.setStartDestination(R.id.fragmentBilling2);
        nc.setGraph(g);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.fragmentBilling2, nc.getCurrentDestination().getId());
        host.findViewById(R.id.iv_close_paywall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.fragmentMain, nc.getCurrentDestination().getId());
    }

    @Test
    public void notifications() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
        long t = System.currentTimeMillis() + 6 * Constants.HOUR;
        AlarmItem item = new AlarmItem(t, "text", "title", R.mipmap.ic_launcher, c.get());
        Push.cancelAlarm(item, app);
        Push.setAlarm(item, app);
        Push.setAlarm(item, app);
        ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        assertEquals(1, sam.getScheduledAlarms().size());
        assertEquals(t, sam.getNextScheduledAlarm().triggerAtTime);
        Intent fired = shadowOf(sam.getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, fired);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        System.out.println("channel: " + nm.getNotificationChannel("app_notifications").getName());
        System.out.println("notif: " + shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle() + " / "
                + shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        System.out.println("opens: " + open.getComponent());
        new Reminder().onReceive(app, new Intent("ua.com.brivemex.REMIND_ACTION"));
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        Intent open2 = shadowOf(shadowOf(nm).getAllNotifications().get(1).contentIntent).getSavedIntent();
        System.out.println("reminder opens: " + open2.getComponent());
        Push.cancelAlarm(item, app);
        assertEquals(0, sam.getScheduledAlarms().size());
    }

    @Test
    public void errorScreen() {
        Intent i = new Intent("com.hankuper.adlock.player.SEND_STACKTRACE").putExtra(ErrorActivity.EXTRA_ERROR, "trace here");
        ErrorActivity a = Robolectric.buildActivity(ErrorActivity.class, i).setup().get();
        assertEquals("trace here", ((TextView) a.findViewById(R.id.tv_error)).getText().toString());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0));
    }
}
