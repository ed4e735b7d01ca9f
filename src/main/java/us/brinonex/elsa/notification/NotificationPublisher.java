/*
 * Handles boot broadcasts and broadcasts for locally scheduled reminders. On boot it only sets the
 * reminders up again. Otherwise it reads the notification id and extras, and for ids 1 to 3 it
 * replaces the text with a per-language message from remote config or a built-in default. It then
 * logs a receive event with the text, type, hour and offset, and posts the notification from
 * InAppNotificationFactory only when the app is not in the foreground. Tapping the notification
 * opens LauncherActivity with the same extras, and nothing is logged or posted when the final text
 * is empty.
 */
package us.brinonex.elsa.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.firebase.model.FirebaseJsonUtil;
import us.brinonex.elsa.firebase.model.ReminderNotifyModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class NotificationPublisher extends BroadcastReceiver {

    /**
     * InAppNotificationFactory hard-codes the same id, so both must stay equal or the builder
     * targets a channel that was never created.
     */
    private static final String IN_APP_NOTIFICATION_CHANNEL_ID = "elsa_inapp_channel";
    /**
     * Intent extra key for the int id, which is also the id passed to notify, so a reminder with
     * an equal id replaces the one already shown.
     */
    public static final String NOTIFICATION_ID = "notification-id";

    /**
     * With no key, the intent's own text is used, or "" if it has none. Only the six keys below
     * have built-in JSON defaults, so any other key also keeps the intent's text. For a known key
     * the non-empty remote-config string wins over the default, and the per-language lookup
     * supplies the title. A null lookup or an empty title falls back to
     * ReminderNotifyModel.getDefault. Example: notify_after_registered_text3_v1 with an empty
     * remote value parses its built-in single-entry array.
     */
    private String resolveNotificationText(String firebaseKey, Context context, String localizedText) {
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (StringUtils.isNullOrEmpty(firebaseKey)) {
            return StringUtils.isNullOrEmpty(localizedText) ? "" : localizedText;
        }

        String firebaseText = localizedText;
        String defaultVal = "";
        switch (firebaseKey) {
            case "notify_daily_v1":
                defaultVal = "[{\"lang\":\"en\",\"title_text\": \"Hey you! Time to practice English. Only 10 minutes! \"}, " +
                        " {\"lang\":\"vi\",\"title_text\": \"Tiếng Anh nói thạo, kiến tạo thành công. Cùng luyện tập với Talkly thôi!\"}]";
                break;
            case "notify_after_open_text1_v1":
                defaultVal = "[{\"lang\":\"en\",\"title_text\": \"I miss you already. Can we practice now?\"}, " +
                        " {\"lang\":\"vi\",\"title_text\": \"Văn ôn võ luyện, có chí thì nên. Cùng luyện nói tiếng Anh với Talkly thôi!\"}]";
                break;
            case "notify_after_open_text2_v1":
                defaultVal = "[{\"lang\":\"en\",\"title_text\": \"Your lesson is waiting for you. Let's practice now.\"}, " +
                        " {\"lang\":\"vi\",\"title_text\": \"Siêng làm thì có, siêng học thì hay. Học tiếng Anh ngay với Talkly thôi!\"}]";
                break;
            case "notify_after_registered_text1_v1":
                defaultVal = "[{\"lang\":\"en\",\"title_text\": \"It's time to train your voice and ears with me!\"}]";
                break;
            case "notify_after_registered_text2_v1":
                defaultVal = "[{\"lang\":\"en\",\"title_text\": \"Speaking confidently can increase salaries by 40%\"}]";
                break;
            case "notify_after_registered_text3_v1":
                defaultVal = "[{\"lang\":\"en\",\"title_text\": \"It's time to train your voice and ears.\"}]";
                break;
            default:
                break;
        }

        if (!StringUtils.isNullOrEmpty(defaultVal)) {
            // Without a remote-config instance the built-in JSON is used directly, and an empty
            // remote value is replaced just below.
            firebaseText = firebaseRemoteConfig != null ? firebaseRemoteConfig.getString(firebaseKey) : defaultVal;

            if (StringUtils.isNullOrEmpty(firebaseText)) {
                firebaseText = defaultVal;
            }

            String currentLang = LocaleHelper.getLanguage(context);
            // Passes the current app language, the key and the JSON array text, and expects a
            // ReminderNotifyModel or null.
            Object obj = FirebaseJsonUtil.getObjectByLang(currentLang, firebaseKey, firebaseText, ReminderNotifyModel[].class);
            ReminderNotifyModel reminderModel = obj != null ? (ReminderNotifyModel) obj : ReminderNotifyModel.getDefault(firebaseKey);
            firebaseText = !StringUtils.isNullOrEmpty(reminderModel.getTitleText()) ? reminderModel.getTitleText() :
                    ReminderNotifyModel.getDefault(firebaseKey).getTitleText();
        }

        return StringUtils.isNullOrEmpty(firebaseText) ? "" : firebaseText;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // On boot the fresh-install reminders, the registration reminders and the regular schedule
        // are set again, and the method returns before reading any notification extras.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            GenericNotificationBuilder.setNotificationForFreshInstallation(context, true);
            GenericNotificationBuilder.setNotificationForUserRegistration(context, true);
            NotificationBuilder notificationBuilder = new NotificationBuilder(context);
            notificationBuilder.reScheduleNotification(true);
            return;
        }

        int notificationId = intent.getExtras().getInt(NOTIFICATION_ID);

        // Check if the application is currently in the foreground.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isApplicationRunning = false;

        // Above KITKAT_WATCH, the app counts as running when any process at IMPORTANCE_FOREGROUND
        // lists this package. Older versions compare the package of the top activity in the most
        // recent task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (procInfos != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        String[] pkgName = processInfo.pkgList;
                        for (String aPkgName : pkgName) {
                            if (aPkgName.equals(context.getPackageName())) {
                                isApplicationRunning = true;
                            }
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isApplicationRunning = true;
            }
        }

        // Receive notification data.
        String notificationText = intent.getStringExtra("notification.text");

        // Only ids 1, 2 and 3 resolve their text through a remote-config key; other ids show the
        // text the intent carries.
        if (notificationId == 2 || notificationId == 3 || notificationId == 1) {
            String firebaseKey = intent.getStringExtra("notification.firebase.key");
            notificationText = resolveNotificationText(firebaseKey, context, notificationText);
        }

        // -1 marks the offset as absent, so it is neither forwarded nor logged.
        int scheduledBefore = intent.getIntExtra("scheduled.before", -1);
        String type = intent.getStringExtra("notification.type");
        String time = intent.getStringExtra("scheduled.hour");
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The launcher gets each extra only when it is present, plus a flag marking the launch as
        // coming from a local notification.
        Intent launchIntent = new Intent(context, LauncherActivity.class);
        launchIntent.putExtra("is.from.local.notification", true);

        if (!StringUtils.isNullOrEmpty(notificationText)) {
            launchIntent.putExtra("notification.text", notificationText);
        }

        if (!StringUtils.isNullOrEmpty(type)) {
            launchIntent.putExtra("notification.type", type);
        }

        if (!StringUtils.isNullOrEmpty(time)) {
            launchIntent.putExtra("scheduled.hour", time);
        }

        if (scheduledBefore != -1) {
            launchIntent.putExtra("scheduled.before", scheduledBefore);
        }

        // Every reminder uses request code 0, so FLAG_UPDATE_CURRENT lets the newest extras
        // replace those of an earlier pending intent, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        if (!StringUtils.isNullOrEmpty(notificationText)) {
            AnalyticsTracker mixPanelAnalytics = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
            // Falls back to a new tracker when none is registered globally.
            mixPanelAnalytics = mixPanelAnalytics != null ? mixPanelAnalytics : new AnalyticsTracker(context, null);

            if (mixPanelAnalytics != null) {
                Map<String, String> params = new HashMap<>();

                if (!StringUtils.isNullOrEmpty(notificationText)) {
                    params.put("Text", notificationText);
                }

                if (!StringUtils.isNullOrEmpty(type)) {
                    params.put("Type", type);
                }

                if (!StringUtils.isNullOrEmpty(time)) {
                    params.put("Time", time);
                }

                // The key for the offset depends on the type: "After Registration" with
                // scheduled.before 24 adds hours_after_registration = "24", and any other type
                // uses hours_after_first_open.
                if (scheduledBefore != -1) {
                    String eventKey;

                    if (!StringUtils.isNullOrEmpty(type) && type.equals("After Registration")) {
                        eventKey = "hours_after_registration";
                    } else {
                        eventKey = "hours_after_first_open";
                    }
                    params.put(eventKey, String.valueOf(scheduledBefore));
                }

                // The event is recorded even when the app is in the foreground and nothing is
                // posted.
                mixPanelAnalytics.recordEventWithParams(AnalyticsEvent.RECEIVE_LOCAL_NOTIFICATION, params, true);
            }

            NotificationCompat.Builder myNotification = InAppNotificationFactory.create(context, notificationText);
            myNotification.setContentIntent(pendingIntent);

            // While the app is in the foreground, the notification is built but dropped.
            if (!isApplicationRunning && notifManager != null) {
                // From Android O, notify needs an existing channel, and creating one that already
                // exists leaves it unchanged, so the channel is created before each post.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel inAppChannel = new NotificationChannel(
                            IN_APP_NOTIFICATION_CHANNEL_ID,
                            context.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_DEFAULT
                    );
                    notifManager.createNotificationChannel(inAppChannel);
                }

                notifManager.notify(notificationId, myNotification.build());
            }
        }
    }
}
