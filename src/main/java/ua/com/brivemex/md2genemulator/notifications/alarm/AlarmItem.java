package ua.com.brivemex.md2genemulator.notifications.alarm;

import android.app.Activity;

/**
 * A notification to show at a wall-clock time: its title, text, small icon and the activity it
 * opens.
 */
public class AlarmItem {
    private final long time;
    private final String text;
    private final String title;
    private final int icon;
    private final String activityClassName;

    /**
     * Only the activity's class is kept, not the activity. A null activity leaves the class unset,
     * and the notification then opens the launcher activity.
     */
    public AlarmItem(long time, String text, String title, int icon, Activity activity) {
        this.time = time;
        this.text = text;
        this.title = title;
        this.icon = icon;
        this.activityClassName = activity != null ? activity.getClass().getName() : null;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getActivityClassName() {
        return activityClassName;
    }
}
