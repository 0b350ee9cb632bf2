package ua.com.brivemex.md2genemulator.notifications;

/**
 * Time units and ids shared by the app's scheduled notifications.
 */
public final class Constants {
    public static final long MINUTE = 60 * 1000L;
    public static final long HOUR = 60 * MINUTE;

    /**
     * Request code of the alarm PendingIntent and id of its notification, so a new alarm replaces
     * the pending one and a new notification the shown one.
     */
    public static final int ALARM_REQUEST_CODE = 1001;

    private Constants() {
    }
}
