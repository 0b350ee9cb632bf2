/*
 * Robolectric tests of premium billing, reminders, alarms, notifications and the crash screen,
 * each checked through what the app leaves behind: stored prefs, sent broadcasts, scheduled
 * alarms, posted notifications and the views on screen. Helpers build store objects from JSON and
 * open MainActivity on the paywall or the main screen, depending on whether a purchase token is
 * stored. Other helpers pick out the single alarm for a receiver, or the single notification the
 * app posted. Store callbacks are called directly on the BillingClientLifecycle singleton, so no
 * store connection is needed to drive the paywall or the purchase path.
 */
package ua.com.brivemex.md2genemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ua.com.brivemex.md2genemulator.business.billing.BillingClientLifecycle;
import ua.com.brivemex.md2genemulator.business.impl.BusinessImpl;
import ua.com.brivemex.md2genemulator.business.reminder.Reminder;
import ua.com.brivemex.md2genemulator.gui.activity.ErrorActivity;
import ua.com.brivemex.md2genemulator.gui.activity.MainActivity;
import ua.com.brivemex.md2genemulator.notifications.Constants;
import ua.com.brivemex.md2genemulator.notifications.alarm.AlarmReceiver;
import ua.com.brivemex.md2genemulator.utils.CurrencyUtils;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * J14 premium and the paywall, J15 reminders and notifications, J16 the crash screen.
 */
public class PremiumAndNotificationsTest extends AppTestBase {
    /**
     * One success result, shared by every store callback that should count as a normal answer.
     */
    private static final BillingResult OK = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.OK).build();

    /**
     * Routes past onboarding to the paywall, or with a stored token to the main screen, as
     * StartTest's routing test shows, and returns once that destination is current.
     */
    private static MainActivity openMain(boolean subscriber) {
        // Requests the application first so it exists before Prefs is read or written.
        RuntimeEnvironment.getApplication();
        // Without this flag a fresh start goes to onboarding instead.
        Prefs.getInstance().saveBoolean(true, Prefs.NOT_FIRST_START_FLAG);
        if (subscriber) Prefs.getInstance().savePurchaseToken("token-from-store");
        MainActivity activity = StartTest.launch();
        StartTest.waitFor(activity, subscriber ? R.id.fragmentMain : R.id.fragmentBilling2);
        return activity;
    }

    /**
     * Builds a subscription offer from raw JSON, with the currency fixed to EUR; micros are
     * millionths of the price, e.g. 4_990_000 is 4.99, and period is an ISO 8601 duration such as
     * P1M.
     */
    private static SkuDetails offer(String sku, String title, String price, long micros, String period)
            throws JSONException {
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"title\":\"" + title
                + "\",\"price\":\"" + price + "\",\"price_amount_micros\":" + micros
                + ",\"price_currency_code\":\"EUR\",\"subscriptionPeriod\":\"" + period + "\"}");
    }

    /**
     * Builds a purchase whose purchaseState is taken as given; the tests pass 0 for a completed
     * purchase and 4 for a pending one, as their token names say.
     */
    private static Purchase purchase(String token, int state) throws JSONException {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"premium\",\"purchaseTime\":1,\"purchaseState\":"
                + state + ",\"purchaseToken\":\"" + token + "\",\"acknowledged\":true}", "signature");
    }

    /**
     * Fails with a cast error if the view with that id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void paywallShowsStoreOffersSortedByPriceOrItsNoOffersMessage() throws JSONException {
        MainActivity activity = openMain(false);
        View root = StartTest.shown(activity).requireView();
        // No store on the host: its answer is an empty offer list.
        AppTestSupport.idleUntil(() -> root.findViewById(R.id.tv_no_offers).getVisibility() == View.VISIBLE, 10_000);
        assertEquals(activity.getString(R.string.billing_no_offers), text(root, R.id.tv_no_offers));
        assertFalse(root.findViewById(R.id.btn_subscribe).isEnabled());
        assertFalse(BusinessImpl.getInstance().isSubscribed());

        // Offers are fed year first so that the check below shows sorting by price: 4_990_000
        // micros comes before 29_990_000.
        BillingClientLifecycle.getInstance(activity.getApplication()).onSkuDetailsResponse(OK, Arrays.asList(
                offer("premium_year", "Year", "29,99 €", 29_990_000L, "P1Y"),
                offer("premium_month", "Month", "4,99 €", 4_990_000L, "P1M")));
        // The rows are added asynchronously, so the test waits for both to appear before reading
        // them.
        AppTestSupport.idleUntil(() -> ((ViewGroup) root.findViewById(R.id.ll_offers)).getChildCount() == 2, 5_000);
        ViewGroup offers = root.findViewById(R.id.ll_offers);
        assertEquals("Month", text(offers.getChildAt(0), R.id.tv_left_top_text));
        // The right column joins the store price and a billing line built from the period, so P1M
        // gives "every 1 month".
        assertEquals("4,99 €\nBilled every 1 month", text(offers.getChildAt(0), R.id.tv_right_text));
        assertEquals("Year", text(offers.getChildAt(1), R.id.tv_left_top_text));
        assertEquals("29,99 €\nBilled every 1 year", text(offers.getChildAt(1), R.id.tv_right_text));
        assertEquals(View.GONE, root.findViewById(R.id.tv_no_offers).getVisibility());
        assertTrue(root.findViewById(R.id.btn_subscribe).isEnabled());
        assertTrue(root.findViewById(R.id.iv_close_paywall).isShown());
    }

    @Test
    public void onlyACompletedPurchaseStoresItsTokenAndIsBroadcast() throws JSONException {
        Application app = RuntimeEnvironment.getApplication();
        BillingClientLifecycle billing = BillingClientLifecycle.getInstance(app);
        BillingResult canceled = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build();
        // A cancelled response is ignored even though the purchase state is 0.
        billing.onPurchasesUpdated(canceled, Collections.singletonList(purchase("t-canceled", 0)));
        // A success response with a pending purchase stores nothing either.
        billing.onPurchasesUpdated(OK, Collections.singletonList(purchase("t-pending", 4)));
        assertNull(Prefs.getInstance().getPurchaseToken());
        assertFalse(BusinessImpl.getInstance().isSubscribed());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Only a success response together with state 0 saves the token, makes isSubscribed true
        // and sends exactly one broadcast with the status action.
        billing.onPurchasesUpdated(OK, Collections.singletonList(purchase("t-bought", 0)));
        assertEquals("t-bought", Prefs.getInstance().getPurchaseToken());
        assertTrue(BusinessImpl.getInstance().isSubscribed());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(BillingClientLifecycle.ACTION_PURCHASE_STATUS_UPDATED, sent.get(0).getAction());
    }

    @Test
    public void pricesFollowTheStoreTemplate() {
        // The store price string acts as a template: "12,99 €" keeps its comma decimal and
        // trailing symbol, so 4_990_000 micros prints as "4,99 €".
        assertEquals("4,99 €", CurrencyUtils.getFormattedNumber("12,99 €", 4_990_000L));
        assertEquals("$4.99", CurrencyUtils.getFormattedNumber("$1.99", 4_990_000L));
        // A whole amount drops the decimals: 5_000_000 micros under "$1.99" gives "$5".
        assertEquals("$5", CurrencyUtils.getFormattedNumber("$1.99", 5_000_000L));
    }

    @Test
    public void notificationPermissionIsAskedUntilTheUserAnswersOnce() {
        MainActivity activity = openMain(true);
        // The main screen of a subscriber requests POST_NOTIFICATIONS on its own, so the test
        // waits until a request is recorded.
        AppTestSupport.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 5_000);
        assertEquals(Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial still counts as an answer and sets "notify_allow" to 1.
        assertEquals(1, Prefs.getInstance().getInt("notify_allow", 0));

        // With that count stored, a second launch makes no permission request.
        MainActivity second = StartTest.launch();
        StartTest.waitFor(second, R.id.fragmentMain);
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    /**
     * Matches alarms by the receiver class named in each PendingIntent's saved intent; it fails if
     * two match and returns null if none match.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                assertNull("one alarm per receiver", found);
                found = alarm;
            }
        }
        return found;
    }

    /** The alarm fires the period after a moment between start and now (the wall clock may step meanwhile). */
    private static void assertSetAfter(long period, long start, ShadowAlarmManager.ScheduledAlarm alarm) {
        // For a 22 hour period and a start time t, the trigger must lie between t + 22 h and now +
        // 22 h.
        assertTrue(alarm.getTriggerAtMs() >= start + period && alarm.getTriggerAtMs() <= System.currentTimeMillis() + period);
    }

    /**
     * Fails unless exactly one notification has been posted.
     */
    private static Notification onlyNotification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void reminderIsScheduledAtStartShownWhenItFiresAndRescheduled() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long start = System.currentTimeMillis();
        // Opened without a subscription, so the reminder is scheduled at app start, whatever the
        // purchase state.
        MainActivity activity = openMain(false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(Reminder.class);
        assertNotNull(alarm);
        assertSetAfter(22 * Constants.HOUR, start, alarm);

        // Granted before the reminder fires so that its notification can be posted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AlarmManager manager = activity.getSystemService(AlarmManager.class);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Cancelled first, so the alarm found at the end must have been set again by onReceive
        // rather than left over.
        manager.cancel(alarm.operation);
        assertNull(alarmFor(Reminder.class));
        new Reminder().onReceive(activity.getApplication(), fired);
        assertEquals(activity.getString(R.string.reminder_notification_title),
                onlyNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.reminder_notification_text),
                onlyNotification().extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(alarmFor(Reminder.class));
    }

    @Test
    public void mainScreenSetsOneSixHourAlarmThatShowsItsNotification() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before launch so the main screen can set an exact alarm.
        shadowOf(app).grantPermissions(Manifest.permission.SCHEDULE_EXACT_ALARM, Manifest.permission.POST_NOTIFICATIONS);
        long start = System.currentTimeMillis();
        openMain(true);
        // A second launch still leaves one alarm, because alarmFor fails on duplicates.
        StartTest.waitFor(StartTest.launch(), R.id.fragmentMain);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(AlarmReceiver.class);
        assertNotNull(alarm);
        assertSetAfter(6 * Constants.HOUR, start, alarm);

        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Notification notification = onlyNotification();
        assertEquals(app.getString(R.string.notification_alert_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_alert_text), notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void crashHandlerIsInstalledAndErrorScreenShowsTheStackTrace() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared so that the handler read next cannot be one left over from earlier code.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertNotNull(handler);
            // The name check accepts MyApplication itself or any class nested in it.
            assertTrue(handler.getClass().getName(), handler.getClass().getName().startsWith(MyApplication.class.getName()));

            // The crash action must resolve to exactly one activity, ErrorActivity.
            Intent send = new Intent("com.hankuper.adlock.player.SEND_STACKTRACE");
            List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(send, 0);
            assertEquals(1, targets.size());
            assertEquals(ErrorActivity.class.getName(), targets.get(0).activityInfo.name);

            StringWriter trace = new StringWriter();
            // The cause is wrapped so the trace holds a "Caused by" line to look for.
            new Exception(new IllegalStateException("boom")).printStackTrace(new PrintWriter(trace));
            // The component is set explicitly and the trace is passed in EXTRA_ERROR, as it would
            // arrive from the crash handler.
            ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class,
                    send.setClassName(app, ErrorActivity.class.getName()).putExtra(ErrorActivity.EXTRA_ERROR, trace.toString()))
                    .setup().get();
            String shown = ((TextView) screen.findViewById(R.id.tv_error)).getText().toString();
            assertEquals(trace.toString(), shown);
            assertTrue(shown.contains("Caused by: java.lang.IllegalStateException: boom"));
        } finally {
            // Restores the saved handler so that later tests run with the handler they had before.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
