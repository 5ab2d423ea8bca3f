/*
 * Background check of the followed titles. onStartCommand merges both title extras without
 * duplicates, then a new thread runs checkUpdates. If notifications are on, notifyUpdates follows,
 * and finally stopSelf. checkUpdates uses AnimeSources to read detail pages and saves the results
 * in the "AnimeTurkish_preferences" store.
 */
package com.calbeno.tr.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.tr.activity.Main;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;

/**
 * Checks the titles given in the FAVORITES and FOLLOW extras for new episodes, marks those titles
 * unread and posts one notification naming them; tapping it opens Main on Favorites
 * ("Notification-Flag"). Stops itself when the check is done.
 */
public class AnimeUpdateService extends Service {
    /**
     * The notification channel is created under this id, and newer builders post to it.
     */
    public static final String CHANNEL_ID = "AnimeTurkish";
    /**
     * A fixed id, so each new notice replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 7011;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<String> titles = new ArrayList<>();
        // A null intent leaves the list empty; the thread still runs and stops the service.
        if (intent != null) {
            for (String key : new String[]{"FAVORITES", "FOLLOW"}) {
                ArrayList<String> list = intent.getStringArrayListExtra(key);
                if (list == null) continue;
                for (String title : list) {
                    if (!titles.contains(title)) titles.add(title);
                }
            }
        }
        // Network work runs off the main thread. stopSelf(startId) stops the service only if no
        // newer start has arrived.
        new Thread(() -> {
            List<String> updated = checkUpdates(titles);
            if (AppConfig.getInstance().isNotificationEnabled(this)) notifyUpdates(this, updated);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Titles whose detail page lists more episodes than the stored copy. Titles not stored yet are
     * looked up and stored without counting as updated.
     */
    public static List<String> checkUpdates(List<String> titles) {
        List<String> updated = new ArrayList<>();
        String store = "AnimeTurkish_preferences";
        for (String title : titles) {
            try {
                AnimeItem item = AnimeRepository.find(store, title);
                // An unknown title, or one without a url, is looked up and saved but is not
                // counted as updated.
                if (item == null || AppConfig.isNullOrEmpty(item.url)) {
                    item = AnimeSources.getInstance().fetchItem(title);
                    if (item != null) AnimeRepository.save(store, item);
                    continue;
                }
                // The count is taken before fetchDetails replaces the episodes. For example, 12
                // stored and 13 listed marks the title updated.
                int known = item.episodes.size();
                // An unreadable page skips the title without saving it.
                if (AnimeSources.getInstance().fetchDetails(item) == null) continue;
                if (item.episodes.size() > known) {
                    item.unread = true;
                    updated.add(title);
                }
                AnimeRepository.save(store, item);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return updated;
    }

    /** One notification naming the updated titles; nothing when there are none. */
    public static void notifyUpdates(Context context, List<String> titles) {
        if (titles.isEmpty()) return;
        Intent open = new Intent(context, Main.class);
        open.putExtra("Notification-Flag", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required from API 31. The fixed request code 0 with
        // FLAG_UPDATE_CURRENT reuses a single PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        Notification notification = builder
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(io.presage.R.string.app_name))
                .setContentText(AppConfig.getString(R.string.string_episode) + ": " + String.join(", ", titles))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }
}
