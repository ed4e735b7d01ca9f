/*
 * Drives the daily reminder through the real app under Robolectric. In these tests a signed-in
 * user turns the reminder on at 9 AM in the learning settings, and the tests check the repeating
 * alarm this schedules and the notification NotificationPublisher posts when the alarm's broadcast
 * arrives. They also check that the same switch cancels the alarm and that a boot broadcast
 * schedules it again. setReminderAtNine is the shared setup. dailyReminder picks the reminder out
 * of all scheduled alarms by its notification.type extra, and fire hands the alarm's saved
 * broadcast straight to a new receiver.
 */
package us.brinonex.elsa.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.settings.LearningAndSoundSettingsScreenActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {

    @Rule public StubServerRule server = new StubServerRule();

    /**
     * The Robolectric application; its alarm, activity and notification services are the shadowed
     * ones inspected below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Signed in, in the learning settings: turns the daily reminder on and picks 9 AM in the time list.
     * Returns the daily reminder's alarm (the launcher's first-run reminders are scheduled too).
     */
    private ShadowAlarmManager.ScheduledAlarm setReminderAtNine() throws Exception {
        SignedInUser.signInAndLaunch();
        LearningAndSoundSettingsScreenActivity settings =
                Robolectric.buildActivity(LearningAndSoundSettingsScreenActivity.class).setup().get();
        // Turning the switch on must reveal the time list, which the assertion below checks before
        // any row is tapped.
        AppFlow.tap(((SwitchCompat) settings.findViewById(R.id.daily_reminder_switch)));
        ListView times = settings.findViewById(R.id.time_list);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.time_list_layout).getVisibility());
        // The user scrolls the list to the 9 AM row and taps it.
        AppFlow.tap(AppFlow.shownRow(times, 9).findViewById(R.id.language_text));
        // Alarms are read after the tap, so the one found carries the chosen hour.
        ShadowAlarmManager.ScheduledAlarm reminder = dailyReminder((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull("no daily reminder was scheduled", reminder);
        return reminder;
    }

    /** The daily reminder's alarm among the scheduled ones, or null. */
    private static ShadowAlarmManager.ScheduledAlarm dailyReminder(AlarmManager am) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        // Keeps the last match in the shadow's list, so if several alarms carry the type the later
        // one is returned.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(am).getScheduledAlarms()) {
            // Alarms without a PendingIntent have a null operation and are passed over.
            if (scheduled.operation != null && "Daily Reminder".equals(shadowOf(scheduled.operation).getSavedIntent().getStringExtra("notification.type"))) {
                found = scheduled;
            }
        }
        return found;
    }

    /** What the system does when the alarm goes off: the alarm's broadcast reaches the app's receiver. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The saved intent is what the PendingIntent would deliver; the assertion ties it to
        // NotificationPublisher before onReceive runs directly on the test thread.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationPublisher.class.getName(), broadcast.getComponent().getClassName());
        new NotificationPublisher().onReceive(app, broadcast);
    }

    private void appInBackground() {
        // Reports no running processes, so the app is seen as in the background;
        // noNotificationIsPostedWhileTheAppIsInFront skips this step and expects nothing posted.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
    }

    @Test
    public void reminderSetInSettingsFiresAndPostsTheNotification() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = setReminderAtNine();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The first trigger falls at hour 9 local time and then repeats once a day.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(9, GlobalContext.get(GlobalContext.PREFS).getNotificationTimeHour());

        appInBackground();
        fire(alarm);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, looked up below by its id 1.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.app_name), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0);
        // Tapping the notification opens LauncherActivity, marked as coming from a local
        // notification of this type.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("is.from.local.notification", false));
        assertEquals("Daily Reminder", open.getStringExtra("notification.type"));
    }

    @Test
    public void noNotificationIsPostedWhileTheAppIsInFront() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = setReminderAtNine();
        fire(alarm);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void turningTheReminderOffCancelsTheAlarm() throws Exception {
        setReminderAtNine();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A new settings screen reads the saved state, so the switch starts checked.
        LearningAndSoundSettingsScreenActivity settings =
                Robolectric.buildActivity(LearningAndSoundSettingsScreenActivity.class).setup().get();
        SwitchCompat reminder = settings.findViewById(R.id.daily_reminder_switch);
        assertTrue(reminder.isChecked());
        AppFlow.tap(reminder);
        // Switching off clears both the alarm and the stored interval.
        assertNull(dailyReminder(am));
        assertNull(GlobalContext.get(GlobalContext.PREFS).getNotificationInterval());
    }

    @Test
    public void rebootSchedulesTheStoredReminderAgain() throws Exception {
        setReminderAtNine();
        // getNextScheduledAlarm removes the alarm it returns, so the loop below empties the
        // shadow's list, as a reboot would.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Alarms do not survive a reboot.
        while (shadowOf(am).getNextScheduledAlarm() != null) {
            // dropped with the reboot
        }

        // The boot broadcast goes straight to the receiver and must rebuild the 9 AM alarm from
        // what was stored.
        new NotificationPublisher().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm again = dailyReminder(am);
        assertNotNull(again);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(again.getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
    }
}
