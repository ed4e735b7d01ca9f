/*
 * Builds, but does not post, a notification for the given text, with the app icon, the app name as
 * title, the default notification sound, maximum priority, dismissal on tap, and the text shown
 * both collapsed and in an expanded big-text style.
 */
package us.brinonex.elsa.notification;

import android.content.Context;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import us.brinonex.elsa.R;

class InAppNotificationFactory {
    public static NotificationCompat.Builder create(Context context, String notificationText) {

        // This channel id must match the channel NotificationPublisher creates on Android O and
        // later.
        NotificationCompat.Builder myNotification = new NotificationCompat.Builder(context, "elsa_inapp_channel")
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText(notificationText);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationText);
        myNotification.setStyle(bigTextStyle);

        return myNotification;
    }
}
