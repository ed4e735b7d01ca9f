package us.brinonex.elsa.notification;

import android.app.AlarmManager;

/**
 * How often the practice reminder repeats; the interval string is what Preference stores.
 */
public enum NotificationInterval {
    DAILY("daily", AlarmManager.INTERVAL_DAY);

    private final String interval;
    private final long intervalMillis;

    NotificationInterval(String interval, long intervalMillis) {
        this.interval = interval;
        this.intervalMillis = intervalMillis;
    }

    public String getInterval() {
        return interval;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    /**
     * Matches ignoring case; anything else gives null.
     */
    public static NotificationInterval fromInterval(String interval) {
        for (NotificationInterval value : values()) {
            if (value.interval.equalsIgnoreCase(interval)) {
                return value;
            }
        }
        return null;
    }
}
