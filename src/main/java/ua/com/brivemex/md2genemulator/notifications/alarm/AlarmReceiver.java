/*
 * Receives the broadcast scheduled by Push and rebuilds the notification from the extras written
 * under these same keys. Incomplete extras show nothing.
 */
package ua.com.brivemex.md2genemulator.notifications.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.firebase_messaging.NotificationHelper;
import ua.com.brivemex.md2genemulator.notifications.Constants;

/**
 * Shows the notification of an alarm set by Push, from the title, text, icon and activity in the
 * intent's extras.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String EXTRA_TITLE = "alarm_title";
    public static final String EXTRA_TEXT = "alarm_text";
    public static final String EXTRA_ICON = "alarm_icon";
    public static final String EXTRA_ACTIVITY = "alarm_activity";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String text = intent.getStringExtra(EXTRA_TEXT);
        // Without a title or text no notification is shown.
        if (title == null || text == null) return;
        // A missing icon extra falls back to the launcher icon.
        int icon = intent.getIntExtra(EXTRA_ICON, R.mipmap.ic_launcher);
        String activityClassName = intent.getStringExtra(EXTRA_ACTIVITY);
        // The stored class name becomes an explicit intent; a null name passes a null intent on to
        // NotificationHelper.
        Intent openIntent = activityClassName != null
                ? new Intent().setClassName(context, activityClassName)
                : null;
        new NotificationHelper(context).showNotification(Constants.ALARM_REQUEST_CODE, title, text, icon, openIntent);
    }
}
