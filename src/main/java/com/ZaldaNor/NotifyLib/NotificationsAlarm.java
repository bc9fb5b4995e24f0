/*
 * Receives the alarm broadcasts set up by NotificationHelper and posts a notification that opens
 * the activity named in the intent. The body texts of alarms delivered in this process collect in
 * the static bodyTextLines, without duplicates. With more than one body, the notification lists
 * them all as inbox lines with the summary text; otherwise it shows the single body in big-text
 * style. NotificationHelper.clearNotifications empties the list.
 */
package com.ZaldaNor.NotifyLib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;

public class NotificationsAlarm extends BroadcastReceiver {

    /**
     * These keys must match the ones NotificationHelper uses in its putExtra calls.
     */
    public static final String ALARM_TEXT_KEY = "ALARM";
    public static final String BODY_TEXT_KEY = "BODY";
    public static final String NOTIFICATION_ID_KEY = "NOTIFIACTION_ID";
    public static final String CLASS_KEY = "CLASS";
    public static final String SUMMARY_TEXT_KEY = "SUMMARY";

    /**
     * Every alarm posts under this id, so each new notification replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 1;

    

    /**
     * Shared across broadcasts, and kept only as long as the process lives.
     */
    public static ArrayList<String> bodyTextLines = new ArrayList<String>();



    @Override
      public void onReceive(Context context, Intent paramIntent) {
        try 
        {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
         
            // A missing or unknown class name throws, and the catch below then skips the
            // notification.
            Class cls= Class.forName(paramIntent.getStringExtra(CLASS_KEY));
            Intent intent = new Intent(context, cls);
         
            // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one content
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
         
            // Falls back to 0 if the extra is absent.
            int notificationId = paramIntent.getIntExtra(NOTIFICATION_ID_KEY, 0);
            String message = paramIntent.getStringExtra(ALARM_TEXT_KEY);
            String bodyMessage = paramIntent.getStringExtra(BODY_TEXT_KEY);
            String summaryMessage = paramIntent.getStringExtra(SUMMARY_TEXT_KEY);
        
            // Example: bodies "A", "A", "B" leave the list as [A, B], so the count shown is 2.
            if (!bodyTextLines.contains(bodyMessage))
        	    bodyTextLines.add(bodyMessage);
        
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentIntent(pendingIntent);
            builder.setTicker(message);
            builder.setSmallIcon(R.drawable.notify_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
            builder.setContentTitle(message);
            builder.setContentText(bodyMessage);
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setNumber(bodyTextLines.size());

            builder.setColor(Color.BLACK);

            // Waits 0 ms, then vibrates for 1000 ms.
            builder.setVibrate(new long[] { 0, 1000});
            // LED on for 3000 ms, then off for 3000 ms.
            builder.setLights(Color.BLUE, 3000, 3000);
            
        
            // One distinct body gets big text; two or more get inbox lines for every stored body.
            if (bodyTextLines.size() > 1)
            {
              NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
              inboxStyle.setBigContentTitle(message);
              inboxStyle.setSummaryText(summaryMessage);
             
              for (int i = 0; i < bodyTextLines.size(); i++) {
                  inboxStyle.addLine(bodyTextLines.get(i));
                }
              builder.setStyle(inboxStyle);
        	  
            }
            else
            {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
                style.bigText(bodyMessage);
              	builder.setStyle(style);
            }
            
             notificationManager.notify(notificationId, builder.build());
         
    	}
        catch (Exception ex)
        {
    		// Any failure is only logged, and no notification is posted.
    		Log.e("NotificationsAlarm", ex.toString());
    	}
    }
}
