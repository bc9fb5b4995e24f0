/*
 * Runs NotificationHelper and its NotificationsAlarm receiver under Robolectric. It checks the
 * alarms they set, the notifications a fired alarm posts and the request codes kept in shared
 * preferences. Each test schedules through the helper, reads the newest alarm from the shadow
 * alarm manager, then fires it and idles the main looper so the receiver can post. Static helper
 * state is wiped before each test, so the tests don't depend on the order they run in.
 */
package com.ZaldaNor.NotifyLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a test: the helper caches the Application of the test before.
        restartProcess();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any scheduling call, since the library reads its activity from this field.
        UnityPlayer.currentActivity = activity;
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // This is the file the helper writes. Request codes are kept under NotificationsIDS as a
        // JSON array string such as [0,1].
        prefs = activity.getSharedPreferences("NotificationsPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Imitates a process restart by wiping the static state a new process would lose: the cached
     * Application, the request-code counter and the collected body lines. Shared preferences and
     * already scheduled alarms are left as they are.
     */
    private static void restartProcess() throws Exception {
        Field app = NotificationHelper.class.getDeclaredField("m_App");
        app.setAccessible(true);
        app.set(null, null);
        Field counter = NotificationHelper.class.getDeclaredField("idCounter");
        counter.setAccessible(true);
        counter.setInt(null, 0);
        NotificationsAlarm.bodyTextLines.clear();
    }

    /**
     * Assumes the shadow lists alarms in the order they were set, so the last entry is the one
     * just scheduled. The summary is always "Summary".
     */
    private ScheduledAlarm schedule(String message, String body, float inSeconds, float period) {
        NotificationHelper.scheduleLocalNotification(message, "Summary", body, inSeconds, period);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        return scheduled.get(scheduled.size() - 1);
    }

    /**
     * fireAlarm only sends the broadcast, and the receiver runs on the main looper. Idling the
     * looper lets the notification be posted before the asserts run.
     */
    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless exactly one notification is posted. This also checks that a later alarm updates
     * the same notification instead of adding another.
     */
    private Notification onlyNotification() {
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void oneShotAlarmIsSetOnceAfterTheDelay() {
        long before = System.currentTimeMillis();
        // A delay of 1.0015 s must give a trigger 1001 ms after the call, so the fraction of a
        // millisecond is dropped. The before/after window absorbs the time the call itself takes.
        ScheduledAlarm alarm = schedule("Title", "Body", 1.0015f, 0);
        long after = System.currentTimeMillis();

        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 1001 && alarm.getTriggerAtMs() <= after + 1001);
        assertEquals(0, alarm.getIntervalMs());
        // The request code of the alarm's PendingIntent is the ID the helper stores, and with one
        // alarm the store holds only that code.
        int requestCode = shadowOf(alarm.operation).getRequestCode();
        assertEquals("[" + requestCode + "]", prefs.getString("NotificationsIDS", null));
    }

    @Test
    public void alarmsOfAnEarlierProcessStayPending() throws Exception {
        schedule("Title", "Before", 60, 0);
        // The counter is reset to 0 between the calls, yet the second alarm gets code 1 and both
        // alarms stay set. So a new code must not repeat one that is still stored, or the second
        // alarm could replace the first.
        restartProcess();
        schedule("Title", "After", 60, 0);

        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals("[0,1]", prefs.getString("NotificationsIDS", null));
    }

    @Test
    public void repeatingAlarmHasThePeriodInSeconds() {
        // A period of 60 s becomes a 60000 ms repeat interval. A period of 0 gives a one-shot
        // alarm with interval 0.
        assertEquals(60000, schedule("Title", "Body", 5, 60).getIntervalMs());
    }

    @Test
    public void firedAlarmPostsBigTextNotificationThatOpensTheGame() {
        fire(schedule("Title", "Body", 1, 0));

        Notification notification = onlyNotification();
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Title", notification.tickerText.toString());
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.notify_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // Tapping the notification opens an activity of the same class as the one that scheduled
        // the alarm.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(activity.getClass().getName(), tap.getComponent().getClassName());
    }

    @Test
    public void severalAlarmsStackDistinctBodiesInInboxStyle() {
        fire(schedule("First", "A", 1, 0));
        fire(schedule("Second", "B", 2, 0));
        // The bodies arrive as A, B, A. The repeated A is dropped, so the lines are [A, B] in
        // first-seen order and the number is 2, not 3.
        fire(schedule("Third", "A", 3, 0));

        Notification notification = onlyNotification();
        assertArrayEquals(new CharSequence[] {"A", "B"},
                notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals("Summary", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(2, notification.number);
    }

    @Test
    public void clearNotificationsTakesEverythingBack() {
        fire(schedule("Title", "Body", 1, 0));
        // This repeating alarm is still pending, so clearing must cancel scheduled alarms as well
        // as posted notifications.
        schedule("Title", "Later", 60, 60);

        NotificationHelper.clearNotifications();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());
        assertFalse(prefs.contains("NotificationsIDS"));
        assertTrue(NotificationsAlarm.bodyTextLines.isEmpty());
        // Clearing also restarts the request codes, so the next alarm gets code 0 again.
        assertEquals(0, shadowOf(schedule("Title", "Body", 1, 0).operation).getRequestCode());
    }

    @Test
    public void errorPaths() {
        // A broadcast whose activity class is missing or unknown posts nothing.
        Intent noClass = new Intent(activity, NotificationsAlarm.class);
        activity.sendBroadcast(noClass);
        // The first broadcast has no CLASS_KEY extra, and the second names a class that cannot be
        // loaded.
        activity.sendBroadcast(new Intent(noClass).putExtra(NotificationsAlarm.CLASS_KEY, "no.such.Activity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        // Stored request codes that don't parse: the alarm is still set, and clearing empties the store.
        prefs.edit().putString("NotificationsIDS", "not json").commit();
        schedule("Title", "Body", 1, 0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        NotificationHelper.clearNotifications();
        assertFalse(prefs.contains("NotificationsIDS"));
    }
}
