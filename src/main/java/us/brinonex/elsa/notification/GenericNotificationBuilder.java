/*
 * The two flows follow one pattern. A set method stores or reads a start time in the shared
 * preferences, marks the flow active, and calls schedule once per text key, pairing entry i of the
 * text, hours and default-hours arrays. schedule builds a broadcast to NotificationPublisher
 * carrying the notification id, text key, type and hours, and sets an RTC_WAKEUP alarm for it.
 * Only the fresh-install flow has a cancel method, which looks up the pending broadcasts by
 * request code, cancels them and clears the active flag.
 */
package us.brinonex.elsa.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.firebase.RemoteConfigValues;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;

/**
 * One-off reminders: two after a fresh installation (notification id 2) and three after the user
 * registers (id 3). Each fires the given number of hours after its start time; the hours and
 * texts come from Remote Config (notify_after_open_* / notify_after_registered_*), with the
 * defaults of RemoteConfigValues. The start time is kept so the reminders can be set again after
 * a reboot.
 */
public class GenericNotificationBuilder {
    /**
     * Both reminders of a flow carry the same notification id; only the request codes tell their
     * alarms apart.
     */
    private static final int FRESH_INSTALL_NOTIFICATION_ID = 2;
    private static final int REGISTRATION_NOTIFICATION_ID = 3;
    /**
     * Request codes are 200 and 201, and 300 to 302. PendingIntents with the same target and
     * request code count as one, and extras do not tell them apart, so a shared code would let
     * FLAG_UPDATE_CURRENT overwrite the earlier reminder.
     */
    private static final int FRESH_INSTALL_REQUEST_CODE = 200;
    private static final int REGISTRATION_REQUEST_CODE = 300;
    private static final String FRESH_INSTALL_START_TIME_KEY = "fresh.install.notifications.start.time";
    private static final String REGISTRATION_START_TIME_KEY = "user.registration.notifications.start.time";
    private static final String TYPE_FRESH_INSTALL = "After First Open";
    private static final String TYPE_REGISTRATION = "After Registration";

    /**
     * The text, hours and default-hours arrays of a flow are read by the same index, so they must
     * stay the same length; each loop is bounded by the text-key array.
     */
    private static final String[] FRESH_INSTALL_TEXT_KEYS = {
            RemoteConfigKeys.FRESH_INSTALL_NOTIFY_TEXT_1_V1, RemoteConfigKeys.FRESH_INSTALL_NOTIFY_TEXT_2_V1};
    private static final String[] FRESH_INSTALL_HOURS_KEYS = {
            RemoteConfigKeys.FRESH_INSTALL_NOTIFY_HOURS_1, RemoteConfigKeys.FRESH_INSTALL_NOTIFY_HOURS_2};
    private static final Integer[] FRESH_INSTALL_DEFAULT_HOURS = {
            RemoteConfigValues.DEFAULT_FRESH_INSTALL_NOTIFY_HOURS_1, RemoteConfigValues.DEFAULT_FRESH_INSTALL_NOTIFY_HOURS_2};

    private static final String[] REGISTRATION_TEXT_KEYS = {
            RemoteConfigKeys.REGISTRATION_NOTIFY_TEXT_1_V1, RemoteConfigKeys.REGISTRATION_NOTIFY_TEXT_2_V1,
            RemoteConfigKeys.REGISTRATION_NOTIFY_TEXT_3_V1};
    private static final String[] REGISTRATION_HOURS_KEYS = {
            RemoteConfigKeys.REGISTRATION_NOTIFY_HOURS_1, RemoteConfigKeys.REGISTRATION_NOTIFY_HOURS_2,
            RemoteConfigKeys.REGISTRATION_NOTIFY_HOURS_3};
    private static final Integer[] REGISTRATION_DEFAULT_HOURS = {
            RemoteConfigValues.DEFAULT_REGISTRATION_NOTIFY_HOURS_1, RemoteConfigValues.DEFAULT_REGISTRATION_NOTIFY_HOURS_2,
            RemoteConfigValues.DEFAULT_REGISTRATION_NOTIFY_HOURS_3};

    public static void setNotificationForFreshInstallation(Context context) {
        setNotificationForFreshInstallation(context, false);
    }

    /**
     * isReschedule sets the reminders again from the stored start time (after a reboot), and only
     * if they were not cancelled; otherwise they start now.
     */
    public static void setNotificationForFreshInstallation(Context context, boolean isReschedule) {
        Preference prefs = getPrefs(context);
        // After a cancel the active flag is false, so a reschedule after a reboot sets nothing.
        if (isReschedule && !prefs.isFreshInstallNotificationsActive()) {
            return;
        }
        long startTime = getStartTime(prefs, FRESH_INSTALL_START_TIME_KEY, isReschedule);
        // On a reschedule a start time that was never stored comes back as -1, so nothing is
        // scheduled.
        if (startTime <= 0) {
            return;
        }
        // The flow is marked active before scheduling, even if every reminder turns out to be in
        // the past and is skipped.
        prefs.setFreshInstallNotificationsActive(true);
        for (int i = 0; i < FRESH_INSTALL_TEXT_KEYS.length; i++) {
            schedule(context, FRESH_INSTALL_REQUEST_CODE + i, FRESH_INSTALL_NOTIFICATION_ID, FRESH_INSTALL_TEXT_KEYS[i],
                    TYPE_FRESH_INSTALL, getHours(FRESH_INSTALL_HOURS_KEYS[i], FRESH_INSTALL_DEFAULT_HOURS[i]), startTime);
        }
    }

    public static void setNotificationForUserRegistration(Context context) {
        setNotificationForUserRegistration(context, false);
    }

    public static void setNotificationForUserRegistration(Context context, boolean isReschedule) {
        Preference prefs = getPrefs(context);
        // Same guard as the fresh-install flow; this flow has no cancel method here to clear the
        // flag.
        if (isReschedule && !prefs.isUserRegistrationNotificationsActive()) {
            return;
        }
        long startTime = getStartTime(prefs, REGISTRATION_START_TIME_KEY, isReschedule);
        if (startTime <= 0) {
            return;
        }
        prefs.setUserRegistrationNotificationsActive(true);
        for (int i = 0; i < REGISTRATION_TEXT_KEYS.length; i++) {
            schedule(context, REGISTRATION_REQUEST_CODE + i, REGISTRATION_NOTIFICATION_ID, REGISTRATION_TEXT_KEYS[i],
                    TYPE_REGISTRATION, getHours(REGISTRATION_HOURS_KEYS[i], REGISTRATION_DEFAULT_HOURS[i]), startTime);
        }
    }

    /**
     * Called when the app is opened again after the first run: the "come back" reminders are no
     * longer needed.
     */
    public static void cancelNotificationForFreshInstallation(Preference prefs, Context context) {
        if (prefs == null || !prefs.isFreshInstallNotificationsActive()) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < FRESH_INSTALL_TEXT_KEYS.length; i++) {
            // FLAG_NO_CREATE returns the existing PendingIntent or null. The lookup matches the
            // one built in schedule by target class and request code, so the missing extras do not
            // matter.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), FRESH_INSTALL_REQUEST_CODE + i,
                    new Intent(context.getApplicationContext(), NotificationPublisher.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
                // Also cancels the PendingIntent itself, so later lookups with FLAG_NO_CREATE find
                // nothing.
                pendingIntent.cancel();
            }
        }
        // Cleared so that a reschedule after a reboot skips this flow.
        prefs.setFreshInstallNotificationsActive(false);
    }

    private static Preference getPrefs(Context context) {
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // When no Preference is bound in GlobalContext, a new one is built on the application
        // context.
        return prefs != null ? prefs : new Preference(context.getApplicationContext());
    }

    private static long getStartTime(Preference prefs, String key, boolean isReschedule) {
        if (isReschedule) {
            return prefs.getPrefs().getLong(key, -1);
        }
        long now = System.currentTimeMillis();
        // apply writes the value to disk in the background, while later reads in this process
        // already see it.
        prefs.getPrefs().edit().putLong(key, now).apply();
        return now;
    }

    private static int getHours(String key, Integer defaultHours) {
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // A missing config, or a value of zero or below, falls back to the default: a remote value
        // of 0 with default 24 gives 24.
        long hours = remoteConfig != null ? remoteConfig.getLong(key) : 0;
        return hours > 0 ? (int) hours : defaultHours;
    }

    /**
     * A reminder whose time has already passed is not set.
     */
    private static void schedule(Context context, int requestCode, int notificationId, String textKey, String type,
                                 int hours, long startTime) {
        // INTERVAL_HOUR is a long of 3,600,000 ms, so the product is computed in long; for
        // example, 48 hours adds 172,800,000 ms to the start time.
        long triggerTime = startTime + hours * AlarmManager.INTERVAL_HOUR;
        // A reschedule long after the start skips reminders that are already due, because
        // AlarmManager fires an alarm set in the past right away.
        if (triggerTime <= System.currentTimeMillis()) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, NotificationPublisher.class);
        intent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId);
        // The Remote Config key of the text is sent, not the text itself.
        intent.putExtra("notification.firebase.key", textKey);
        intent.putExtra("notification.type", type);
        intent.putExtra("scheduled.before", hours);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device; with set rather than an exact
        // alarm, the system may deliver it somewhat later to batch alarms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }
}
