/*
 * Posts notifications that open an activity when tapped. The constructor registers the channel
 * before any notify call can use it. showNotification checks permission, picks the target intent,
 * builds the notification and posts it under its id. showSimpleNotification always uses id 1, so
 * each simple notification replaces the one before it.
 */
package ua.com.brivemex.md2genemulator.firebase_messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ua.com.brivemex.build.BuildHelper;
import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.notifications.Push;

/**
 * Posts the app's notifications on its one channel; tapping one opens the app.
 */
public class NotificationHelper {
    /**
     * NotificationCompat.Builder posts under this id; on API 26 and later the channel must already
     * exist for the notification to show.
     */
    public static final String CHANNEL_ID = "app_notifications";
    public static final int SIMPLE_NOTIFICATION_ID = 1;

    private final Context context;

    public NotificationHelper(Context context) {
        // Keeps the application context, so the helper never holds on to the activity or service
        // that created it.
        this.context = context.getApplicationContext();
        // Notification channels exist only from API 26; calling createNotificationChannel again
        // with the same id does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    BuildHelper.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = this.context.getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    public void showSimpleNotification(String title, String text) {
        showNotification(SIMPLE_NOTIFICATION_ID, title, text, R.mipmap.ic_launcher, null);
    }

    /**
     * Posts a notification that replaces any earlier one with the same id and opens openIntent's
     * activity when tapped, or the launcher activity when openIntent is null. Nothing is posted
     * while the user has not allowed notifications.
     */
    public void showNotification(int id, String title, String text, int icon, @Nullable Intent openIntent) {
        if (Push.isPermissionMissing(context)) {
            return;
        }
        Intent target = openIntent != null ? openIntent
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (target != null) {
            // NEW_TASK is required to start an activity from a notification outside any task;
            // CLEAR_TOP brings an existing instance forward instead of stacking a new one.
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The notification id doubles as the request code, so each id keeps its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an earlier one with the
            // same id, and FLAG_IMMUTABLE is required from API 31.
            builder.setContentIntent(PendingIntent.getActivity(context, id, target,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
