/*
 * Sets and cancels an inexact, repeating wake-up alarm that broadcasts to this receiver. It first
 * fires three hours after setup, then about every three hours. On receipt the receiver reads
 * FAVORITES and FOLLOW from the "AnimeOnline_preferences" store and starts AnimeUpdateService with
 * them. setupAlarm and cancelAlarm build equal PendingIntents, which is how cancel finds the
 * alarm.
 */
package com.calbeno.en.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbeno.ListStore;
import com.calbeno.en.common.AnimeUpdateService;

/**
 * Alarm of the new-episode check: every three hours it starts AnimeUpdateService with this source's
 * FAVORITES and FOLLOW lists.
 */
public class NotificationEventReceiver extends BroadcastReceiver {
    /**
     * onReceive checks for this action and ignores any other broadcast.
     */
    private static final String ACTION_CHECK_UPDATES = "com.calbeno.en.ACTION_CHECK_UPDATES";
    private static final long INTERVAL = 3 * AlarmManager.INTERVAL_HOUR;

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_CHECK_UPDATES);
        // The same request code, target and action always give an equal PendingIntent. Calling
        // setupAlarm again therefore replaces the alarm instead of adding a second one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device, and the inexact form lets the system batch the alarm with
        // others.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, INTERVAL, alarmIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = alarmIntent(context);
        alarmManager.cancel(intent);
        // The PendingIntent itself is cancelled too, not only the alarm.
        intent.cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_CHECK_UPDATES.equals(intent.getAction())) return;
        try {
            // The lists of this source, whichever source the app shows now.
            ListStore lists = new ListStore(context, "AnimeOnline_preferences");
            Intent service = new Intent(context, AnimeUpdateService.class);
            service.putStringArrayListExtra("FAVORITES", lists.getList("FAVORITES"));
            service.putStringArrayListExtra("FOLLOW", lists.getList("FOLLOW"));
            // Any failure while reading the lists or starting the service is logged, and the next
            // alarm tries again.
            context.startService(service);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
