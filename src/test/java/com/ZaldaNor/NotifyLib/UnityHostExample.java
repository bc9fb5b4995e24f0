/*
 * Drives the library as a Unity game would. It sets the current activity, schedules a one-shot
 * notification after 30 s and a daily one after 60 s, and prints each alarm's delay and period. It
 * then fires the alarms in turn, prints what is posted and clears everything. Nothing is asserted;
 * the printed output is the result.
 */
package com.ZaldaNor.NotifyLib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Plays the Unity game's part: run it with `mvn -q test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // Must be set first, since the library reads its activity from this field.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = UnityPlayer.currentActivity;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        long now = System.currentTimeMillis();
        NotificationHelper.scheduleLocalNotification("Your crops are ready", "2 new events", "The harvest is in", 30, 0);
        // A period of 86400 s gives a daily interval of 86400000 ms. Both calls pass the same
        // summary, which is shown once two distinct bodies are stacked.
        NotificationHelper.scheduleLocalNotification("Daily reward", "2 new events", "Come back for your reward", 60, 86400);

        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Prints about 30000 and 60000 ms, plus the little time the scheduling calls took.
            System.out.println("alarm in " + (alarm.getTriggerAtMs() - now) + " ms, period " + alarm.getIntervalMs() + " ms");
        }
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Fires in list order. After the second alarm, the single notification lists both
            // bodies with number 2.
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : notifications.getAllNotifications()) {
                System.out.println("posted: " + n.extras.getString(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getString(Notification.EXTRA_TEXT)
                        + " | lines " + Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
                        + " | summary " + n.extras.getString(Notification.EXTRA_SUMMARY_TEXT)
                        + " | number " + n.number
                        + " | opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
            }
        }

        // This should print 0 alarms and 0 notifications, since clearing cancels both.
        NotificationHelper.clearNotifications();
        System.out.println("after clearNotifications: " + alarms.getScheduledAlarms().size() + " alarms, "
                + notifications.size() + " notifications");
    }
}
