/*
 * Sets an inexact repeating alarm that wakes the device about every three hours, with the first
 * firing one interval after startAlarm. Each firing starts NotificationIntentService. startAlarm
 * and cancelAlarm build the same PendingIntent (same receiver class, action and request code 0),
 * which is what lets cancel find the alarm set earlier; with FLAG_UPDATE_CURRENT, a second
 * startAlarm replaces the existing alarm instead of adding another.
 */
package com.calbeno.th.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Alarm of the new-episode check: every few hours it starts NotificationIntentService.
 */
public class NotificationEventReceiver extends BroadcastReceiver {
    private static final String ACTION_START_NOTIFICATION_SERVICE = "com.calbeno.th.ACTION_START_NOTIFICATION_SERVICE";
    private static final long INTERVAL = AlarmManager.INTERVAL_HOUR * 3;

    public static void startAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, getStartPendingIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getStartPendingIntent(context));
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the alarm's own action starts the service; any other broadcast delivered to this
        // receiver is ignored.
        if (ACTION_START_NOTIFICATION_SERVICE.equals(intent.getAction())) {
            try {
                // startService can throw, for example when the app is in the background on newer
                // Android versions. The failure is printed and this firing is skipped; the next
                // one tries again.
                context.startService(new Intent(context, NotificationIntentService.class));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
