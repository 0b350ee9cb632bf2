/*
 * Keeps a reminder notification recurring by chaining exact wake-up alarms. checkPoint schedules
 * an alarm one period ahead. When the alarm fires, onReceive schedules the next one and then shows
 * the notification. Every alarm uses the same PendingIntent, so a new schedule replaces the
 * pending alarm instead of adding another. On Android 12 and later, a call from an Activity that
 * lacks exact-alarm permission opens the system permission screen and schedules nothing.
 */
package ua.com.brivemex.md2genemulator.business.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.firebase_messaging.NotificationHelper;

public class Reminder extends BroadcastReceiver {

    private static final long SEC = 1000L;
    private static final long MIN = SEC * 60;
    private static final long HOUR = MIN * 60;
    private static final long DAY = HOUR * 24;
    private static final long DEBUG_REMIND_PERIOD = MIN * 10;
    /**
     * 22 hours, which is 79,200,000 ms.
     */
    private final static long DEFAULT_REMIND_PERIOD = HOUR * 22;
    private static final String REMINDER_ACTION = "ua.com.brivemex.REMIND_ACTION";

    public static void checkPoint(Activity activity) {
        long remindPeriod = getPeriod();
        createTask(remindPeriod, activity);
    }

    private static void createTask(final long remindPeriod, final Context context) {
        // Before Android 12, or with a non-Activity context such as the receiver's context in
        // onReceive, the alarm is scheduled directly. The settings screen is only opened from an
        // Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S|| !(context instanceof Activity)) {
            createAlarm(remindPeriod, context);
            return;
        }

        final AlarmManager alarmManager = ContextCompat.getSystemService(context, AlarmManager.class);
        // A null manager still goes to createAlarm, which checks again and returns without
        // scheduling.
        if (alarmManager == null || alarmManager.canScheduleExactAlarms()) {
            createAlarm(remindPeriod, context);
        } else {
            // No alarm is set on this path. A later checkPoint, after permission is granted,
            // schedules it.
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            context.startActivity(intent);
        }
    }

    private static void createAlarm(final long remindPeriod, final Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        final PendingIntent pendingIntent = getPendingIntent(context);
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + remindPeriod,
            pendingIntent
        );
    }

    private static PendingIntent getPendingIntent(final Context context) {
        Intent intent = new Intent(context, Reminder.class);
        intent.setAction(REMINDER_ACTION);

        // A fixed request code and action make each call resolve to the same PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes that PendingIntent rather than creating a second one.
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (REMINDER_ACTION.equals(intent.getAction())) {
            // Rescheduling before notifying keeps the chain going for the next period.
            createTask(getPeriod(), context);
            showNotification(context);
        }
    }

    private void showNotification(Context context) {
        NotificationHelper notificationHelper = new NotificationHelper(context);
        String title = context.getResources().getString(R.string.reminder_notification_title);
        String text = context.getResources().getString(R.string.reminder_notification_text);
        notificationHelper.showSimpleNotification(title, text);
    }

    private static long getPeriod() {
        // Always returns the 22-hour default.
        return DEFAULT_REMIND_PERIOD;
    }

}
