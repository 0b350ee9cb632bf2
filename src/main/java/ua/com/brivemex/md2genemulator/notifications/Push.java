/*
 * Wraps AlarmManager for the app's single scheduled notification. setAlarm and cancelAlarm both
 * rebuild the broadcast PendingIntent for AlarmReceiver through getPendingIntent, and because
 * every item uses the same request code and the same receiver, cancel finds the alarm that set
 * created and a new alarm replaces a pending one rather than adding a second. The permission
 * helpers are separate: they take a launcher the caller has registered and ask only when the check
 * says the permission is missing.
 */
package ua.com.brivemex.md2genemulator.notifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import ua.com.brivemex.md2genemulator.notifications.alarm.AlarmItem;
import ua.com.brivemex.md2genemulator.notifications.alarm.AlarmReceiver;

/**
 * Asks for the permission to notify, and schedules or cancels the alarm that shows an
 * AlarmItem's notification.
 */
public final class Push {

    private Push() {
    }

    /**
     * Asks for POST_NOTIFICATIONS through the launcher when it is missing.
     */
    public static void checkPermission(ActivityResultLauncher<String> launcher, Context context) {
        // Does nothing when the permission is granted or not required on this Android version.
        if (isPermissionMissing(context)) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * True when the system requires POST_NOTIFICATIONS (Android 13 and later) and it is not granted.
     */
    public static boolean isPermissionMissing(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Exact when the app may schedule exact alarms, otherwise at about the item's time.
     */
    public static void setAlarm(AlarmItem item, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        PendingIntent pendingIntent = getPendingIntent(item, context);
        // canScheduleExactAlarms exists only from Android 12, so it is called only there; below
        // that, exact alarms are always used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.getTime(), pendingIntent);
        } else {
            // The inexact variant lets the system deliver somewhat after item.getTime(); both
            // variants can still fire while the device is idle.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.getTime(), pendingIntent);
        }
    }

    public static void cancelAlarm(AlarmItem item, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        PendingIntent pendingIntent = getPendingIntent(item, context);
        // Cancels the scheduled alarm and then the PendingIntent itself; PendingIntent matching
        // ignores extras, so any item passed here cancels the current alarm.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private static PendingIntent getPendingIntent(AlarmItem item, Context context) {
        // The item's fields travel as extras because the receiver gets only this intent when the
        // alarm fires.
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra(AlarmReceiver.EXTRA_TITLE, item.getTitle())
                .putExtra(AlarmReceiver.EXTRA_TEXT, item.getText())
                .putExtra(AlarmReceiver.EXTRA_ICON, item.getIcon())
                .putExtra(AlarmReceiver.EXTRA_ACTIVITY, item.getActivityClassName());
        // FLAG_UPDATE_CURRENT writes the new item's extras into an existing PendingIntent, and
        // Android 12 and later require an explicit mutability flag such as FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, Constants.ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
