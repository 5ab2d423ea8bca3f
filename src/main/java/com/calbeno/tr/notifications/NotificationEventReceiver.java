/*
 * Schedules and cancels a repeating alarm whose broadcast comes back to this receiver, which then
 * starts NotificationIntentService. The start and stop methods build the same PendingIntent, so
 * stop cancels exactly what start set.
 */
package com.calbeno.tr.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Alarm of the new-episode check: every three hours it starts NotificationIntentService.
 */
public class NotificationEventReceiver extends BroadcastReceiver {
    public static final String ACTION_START_NOTIFICATION_SERVICE = "com.calbeno.tr.ACTION_START_NOTIFICATION_SERVICE";
    private static final long INTERVAL = AlarmManager.INTERVAL_HOUR * 3;

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        // The same class, action and request code give a matching PendingIntent, which
        // stopNotifications needs to cancel the alarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void startNotifications(Activity activity) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Inexact and wake-up. The first check fires one interval after now; calling again
        // replaces the earlier schedule.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, getStartPendingIntent(activity));
    }

    public static void stopNotifications(Activity activity) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = getStartPendingIntent(activity);
        alarmManager.cancel(intent);
        // Cancelling the PendingIntent as well stops it from being reused.
        intent.cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!ACTION_START_NOTIFICATION_SERVICE.equals(intent.getAction())) return;
        try {
            context.startService(new Intent(context, NotificationIntentService.class));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
