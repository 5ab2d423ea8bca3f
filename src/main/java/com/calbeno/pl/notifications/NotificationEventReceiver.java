/*
 * Schedules, cancels and handles a repeating wake-up alarm that launches AnimeUpdateService with
 * the Polish source's FAVORITES and FOLLOW title lists. setupAlarm and cancelAlarm both build
 * their PendingIntent through getStartPendingIntent, so the broadcast that is registered is the
 * same one that is removed. onReceive then reads both lists from the "AnimePolish_preferences"
 * store and hands them to the service.
 */
package com.calbeno.pl.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calbeno.ListStore;
import com.calbeno.pl.common.AnimeUpdateService;

/**
 * Alarm of the new-episode check: every few hours it starts AnimeUpdateService with the
 * FAVORITES and FOLLOW titles of the Polish source.
 */
public class NotificationEventReceiver extends BroadcastReceiver {
    private static final String ACTION_START_UPDATE_SERVICE = "com.calbeno.pl.ACTION_START_UPDATE_SERVICE";
    /**
     * Three hours, which is also the delay before the first firing, because setupAlarm starts at
     * now plus one interval.
     */
    private static final long INTERVAL = AlarmManager.INTERVAL_HOUR * 3;

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime wake-up alarms fire while the device sleeps and ignore wall-clock
        // changes. Inexact repeating lets the system batch the firings.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, getStartPendingIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getStartPendingIntent(context));
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_UPDATE_SERVICE);
        // Request code 0, the same component and the same action give a matching PendingIntent on
        // each call, so cancelAlarm removes the one setupAlarm registered.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this receiver's own action starts the service; any other broadcast is ignored.
        if (!ACTION_START_UPDATE_SERVICE.equals(intent.getAction())) return;
        try {
            // The lists of this source, whichever source the app shows now.
            ListStore lists = new ListStore(context, "AnimePolish_preferences");
            Intent service = new Intent(context, AnimeUpdateService.class);
            service.putStringArrayListExtra("FAVORITES", lists.getList("FAVORITES"));
            service.putStringArrayListExtra("FOLLOW", lists.getList("FOLLOW"));
            context.startService(service);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
