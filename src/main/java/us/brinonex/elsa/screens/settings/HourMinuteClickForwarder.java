/*
 * Forwards a click on a notification-time item to onTimeItemClicked on NotificationTimeAdapter. It
 * passes the position and HourMinute value fixed when this listener was built, plus the clicked
 * view.
 */
package us.brinonex.elsa.screens.settings;

import android.view.View;

import us.brinonex.elsa.notification.NotificationBuilder;

public final class HourMinuteClickForwarder implements View.OnClickListener {
    private final LearningAndSoundSettingsScreenActivity.NotificationTimeAdapter notificationTimeAdapter;
    private final int position;
    private final NotificationBuilder.HourMinute data;

    public HourMinuteClickForwarder(LearningAndSoundSettingsScreenActivity.NotificationTimeAdapter notificationTimeAdapter,
                                    int position, NotificationBuilder.HourMinute data) {
        this.notificationTimeAdapter = notificationTimeAdapter;
        this.position = position;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        // The position and time stay as they were at construction, so a rebound row needs a new
        // listener.
        this.notificationTimeAdapter.onTimeItemClicked(this.position, this.data, view);
    }
}
