/*
 * Schedules, reschedules and cancels one repeating wall-clock alarm that sends a broadcast to
 * NotificationPublisher, and keeps the chosen interval and time in Preference. Every path builds
 * the same broadcast PendingIntent through getPendingIntent, so its request code and target decide
 * which alarm is matched, and its extras come from the stored hour and minute. updateNotification
 * saves the settings before scheduling, and reScheduleNotification rebuilds the alarm from what
 * was saved. cancelNotiication clears the stored interval, which reScheduleNotification treats as
 * the reminder being off.
 */
package us.brinonex.elsa.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.model.ReminderNotifyModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;

/**
 * The daily practice reminder: a repeating alarm at the hour and minute the user picked, which
 * NotificationPublisher turns into a notification (id 1, text from remote key notify_daily_v1).
 */
public class NotificationBuilder {
    private static final int DAILY_NOTIFICATION_ID = 1;
    /**
     * Together with the NotificationPublisher target, this request code identifies the single
     * PendingIntent, so the scheduling, the FLAG_NO_CREATE lookups and the cancel match each other
     * only while it stays the same.
     */
    private static final int DAILY_REQUEST_CODE = 100;

    private final Context context;
    private final Preference prefs;

    public NotificationBuilder(Context context) {
        // The application context is kept so that the builder holds no Activity alive.
        this.context = context.getApplicationContext();
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        // Falls back to a fresh Preference when GlobalContext holds none.
        this.prefs = preference != null ? preference : new Preference(this.context);
    }

    public static class HourMinute {
        private final int hour;
        private final int minute;

        public HourMinute(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        /**
         * 12-hour form: 21:00 gives "9 PM", 7:30 gives "7:30 AM", 0:00 gives "12 AM".
         */
        public String getDisplayTime() {
            // hour % 12 maps both 0 and 12 to 0, which is shown as 12: hour 12 gives "12 PM" and
            // hour 13 gives "1 PM".
            int displayHour = hour % 12 == 0 ? 12 : hour % 12;
            String suffix = hour < 12 ? "AM" : "PM";
            return minute == 0 ? displayHour + " " + suffix
                    : displayHour + ":" + (minute < 10 ? "0" + minute : String.valueOf(minute)) + " " + suffix;
        }
    }

    /**
     * Every hour of the day, on the hour.
     */
    public List<HourMinute> getNotificationHourList() {
        List<HourMinute> hours = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            hours.add(new HourMinute(hour, 0));
        }
        return hours;
    }

    /**
     * Returns the position of the given hour in getNotificationHourList, which equals the hour for
     * 0 to 23 because the list is in order; minutes are not compared, and any other hour gives 0.
     */
    public int getSelectedIndex(int hour) {
        List<HourMinute> hours = getNotificationHourList();
        for (int i = 0; i < hours.size(); i++) {
            if (hours.get(i).getHour() == hour) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Stores the reminder settings and schedules the reminder. trackEvent records the reminder as
     * added in analytics.
     */
    public void updateNotification(String interval, int hour, int minute, boolean trackEvent) {
        NotificationInterval notificationInterval = NotificationInterval.fromInterval(interval);
        // An interval string that matches no NotificationInterval leaves both the stored settings
        // and any scheduled alarm untouched.
        if (notificationInterval == null) {
            return;
        }
        HourMinute time = new HourMinute(hour, minute);
        // The time must be stored before schedule runs, because getPendingIntent reads the hour
        // and minute from prefs to build the scheduled.hour extra.
        prefs.updateNotificationInterval(notificationInterval);
        prefs.updateNotificationTimeHour(hour);
        prefs.updateNotificationTimeMinute(minute);
        prefs.updateNotificationTime(time.getDisplayTime());

        schedule(notificationInterval, time);

        if (trackEvent) {
            AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
            if (tracker != null) {
                tracker.recordLocalNotificationAdded(ReminderNotifyModel.getDefault(RemoteConfigKeys.NOTIFY_DAILY_V1).getTitleText(),
                        time.getDisplayTime(), notificationInterval);
            }
        }
    }

    /**
     * Sets the stored reminder again (alarms do not survive a reboot). Without force, a reminder
     * that is still scheduled is left as it is. Nothing happens when the reminder is off.
     */
    public void reScheduleNotification(boolean force) {
        NotificationInterval interval = prefs.getNotificationInterval();
        if (interval == null) {
            return;
        }
        // FLAG_NO_CREATE returns the existing PendingIntent, or null when none is live, so without
        // force an alarm that is already set is kept rather than reset.
        if (!force && getPendingIntent(PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        schedule(interval, new HourMinute(prefs.getNotificationTimeHour(), prefs.getNotificationTimeMinute()));
    }

    public void cancelNotiication() {
        // The PendingIntent itself is cancelled as well, so later FLAG_NO_CREATE lookups return
        // null; only the interval is cleared, and the stored hour and minute stay.
        PendingIntent pendingIntent = getPendingIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            pendingIntent.cancel();
        }
        prefs.updateNotificationInterval(null);
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker != null) {
            tracker.recordReminderCancelled();
        }
    }

    private void schedule(NotificationInterval interval, HourMinute time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, time.getHour());
        trigger.set(Calendar.MINUTE, time.getMinute());
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to the next day: at 21:30, a 21:00 reminder first fires
        // tomorrow at 21:00, while a 22:00 reminder fires today.
        if (trigger.getTimeInMillis() <= System.currentTimeMillis()) {
            trigger.add(Calendar.DAY_OF_MONTH, 1);
        }

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
        // setRepeating replaces any alarm already set for it.
        PendingIntent pendingIntent = getPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), interval.getIntervalMillis(), pendingIntent);
    }

    private PendingIntent getPendingIntent(int flag) {
        Intent intent = new Intent(context, NotificationPublisher.class);
        intent.putExtra(NotificationPublisher.NOTIFICATION_ID, DAILY_NOTIFICATION_ID);
        intent.putExtra("notification.firebase.key", RemoteConfigKeys.NOTIFY_DAILY_V1);
        intent.putExtra("notification.type", "Daily Reminder");
        intent.putExtra("scheduled.hour", new HourMinute(prefs.getNotificationTimeHour(), prefs.getNotificationTimeMinute()).getDisplayTime());
        // The caller's flag is combined with FLAG_IMMUTABLE, which recent Android versions require
        // a PendingIntent to declare when mutability is not requested.
        return PendingIntent.getBroadcast(context, DAILY_REQUEST_CODE, intent, flag | PendingIntent.FLAG_IMMUTABLE);
    }
}
