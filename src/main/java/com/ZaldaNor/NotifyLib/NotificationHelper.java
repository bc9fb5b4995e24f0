/*
 * Schedules local notifications with AlarmManager. Each alarm is a broadcast to NotificationsAlarm
 * that carries the title, body and summary text. Every request code is stored in shared
 * preferences as a JSON array, so clearNotifications can later rebuild the matching PendingIntents
 * and cancel them. getApp takes the application from Unity's current activity on first use and
 * moves the static idCounter past the stored ids. getPendingIntentsID empties the stored list and
 * resets the counter, so numbering starts again after a clear.
 */
package com.ZaldaNor.NotifyLib;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;

public class NotificationHelper {

    /**
     * Converts the float second arguments to the milliseconds that AlarmManager expects.
     */
    private final static int MILLIS_PER_SECOND = 1000;
    private static final String NOTIFICATIONS_PREFS = "NotificationsPrefs";
    private static final String NOTIFICATIONS_IDS_PREFS = "NotificationsIDS";
    /**
     * Set on the first getApp call; every method reaches the application through getApp.
     */
    private static Application m_App=null;

    /**
     * Request code for the next scheduled PendingIntent; each scheduled notification increments
     * it.
     */
    private static int idCounter = 0;

    /**
     * The first call needs UnityPlayer.currentActivity to be set, because the application is read
     * from it.
     */
    private static Application getApp()

    {
        if (m_App==null)
        {
            m_App = UnityPlayer.currentActivity.getApplication();

            // A new process goes on after the ids that an earlier one stored, so it does not
            // replace their pending alarms.
            try {
                JSONArray array = new JSONArray(m_App.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE).getString(NOTIFICATIONS_IDS_PREFS, "[]"));
                // Example: stored "[0,1,4]" raises the counter to 1, then 2, then 5, so the next
                // alarm uses request code 5.
                for (int i = 0; i < array.length(); i++)
                    idCounter = Math.max(idCounter, array.getInt(i) + 1);
            }
            catch (Exception ex)
            {
                // Malformed stored JSON is only logged; the counter keeps whatever value it
                // reached before the error.
                Log.e("Notifications",ex.toString());
            }
        }

        return m_App;
    }

    public static void scheduleLocalNotification(String message, String summaryMessage, String bodyMessage,float inSeconds,float reinitializationTime)
    {
		AlarmManager am = (AlarmManager) getApp().getSystemService(Context.ALARM_SERVICE);

		// A distinct request code keeps FLAG_UPDATE_CURRENT from overwriting the extras of an
		// earlier pending alarm.
		int notificationId = idCounter++;
        Intent intent = new Intent(getApp(), NotificationsAlarm.class);
		intent.putExtra(NotificationsAlarm.ALARM_TEXT_KEY, message);
		intent.putExtra(NotificationsAlarm.BODY_TEXT_KEY, bodyMessage);
        intent.putExtra(NotificationsAlarm.SUMMARY_TEXT_KEY, summaryMessage);
		// All alarms pass the constant NOTIFICATION_ID, not notificationId, so on screen each
		// delivered notification replaces the previous one.
		intent.putExtra(NotificationsAlarm.NOTIFICATION_ID_KEY, NotificationsAlarm.NOTIFICATION_ID);
        // The receiver opens this activity class, by name, when the notification is tapped.
        intent.putExtra(NotificationsAlarm.CLASS_KEY, UnityPlayer.currentActivity.getClass().getName());


        // The id is stored before the alarm is set, so clearNotifications can find it later.
        savePendingIntentsID(notificationId);

		// Example: inSeconds 2.5 gives 2500 ms; parts of a millisecond are truncated.
		long delayInMillis = (long)(inSeconds * MILLIS_PER_SECOND);
		long alarmTime = System.currentTimeMillis() + delayInMillis;
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApp().getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The repeat interval is also in seconds; zero or a negative value gives a one-shot alarm.
        if (reinitializationTime > 0)
            am.setRepeating(AlarmManager.RTC_WAKEUP,alarmTime,(long)(reinitializationTime * MILLIS_PER_SECOND),pendingIntent);
        else
		    am.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
	}
    public static void clearNotifications()
    {
        // Must run first: besides returning the ids, it wipes the stored list and resets idCounter
        // to 0.
        ArrayList<Integer> list = getPendingIntentsID();

        AlarmManager am = (AlarmManager) getApp().getSystemService(Context.ALARM_SERVICE);

        NotificationManager notificationManager = (NotificationManager)getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes notifications already shown, in addition to the pending alarms cancelled below.
        notificationManager.cancelAll();

        for (int i = 0; i < list.size(); i++) {
            // PendingIntent matching ignores extras, so the same component and request code find
            // the alarm's PendingIntent.
            Intent intent = new Intent(getApp(), NotificationsAlarm.class);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApp().getApplicationContext(), list.get(i), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pendingIntent);

            // The merged body list is emptied only when at least one stored id exists.
            NotificationsAlarm.bodyTextLines.clear();
        }
    }

    /**
     * Read-modify-write of the stored JSON array: "[0,1]" plus id 2 becomes "[0,1,2]".
     */
    private static void savePendingIntentsID(int id)
    {
        SharedPreferences sharedPreferences = getApp().getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        String idString = sharedPreferences.getString(NOTIFICATIONS_IDS_PREFS, "");
        JSONArray array;
        try {

            ArrayList<Integer> tempList = new ArrayList<Integer>();
            // An empty string means nothing has been stored yet.
            if (idString.length() > 0)
            {
                 array = new JSONArray(idString);

                 for (int i = 0; i < array.length(); i++)
                 {
                    tempList.add(array.getInt(i));
                 }
            }

            tempList.add(id);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            array= new JSONArray(tempList);
            editor.putString(NOTIFICATIONS_IDS_PREFS,array.toString());
            // commit writes synchronously, so a following read sees the new id.
            editor.commit();
        }
        catch (Exception ex)
        {
            Log.e("Notifications",ex.toString());
        }
        
    }

    /**
     * The string is read before the clear below, so the ids are still returned. A parse error
     * returns only the ids read before it.
     */
    private static ArrayList<Integer> getPendingIntentsID()
    {
        SharedPreferences sharedPreferences = getApp().getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        String idString = sharedPreferences.getString(NOTIFICATIONS_IDS_PREFS, "");
        JSONArray array;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();

        idCounter = 0;

        ArrayList<Integer> tempList = new ArrayList<Integer>();

        try {

            if (idString.length() > 0)
            {

                array = new JSONArray(idString);

                for (int i = 0; i < array.length(); i++)
                {
                    tempList.add(array.getInt(i));
                }
            }

        }
        catch (Exception ex)
        {
            Log.e("Notifications",ex.toString());
        }

        return tempList;
    }
}
