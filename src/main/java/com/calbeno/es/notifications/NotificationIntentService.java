package com.calbeno.es.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.calbeno.AppConfig;
import com.calbeno.es.common.ChannelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Work of the alarm: checks the favorite and followed titles for new episodes and notifies them.
 */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started by the alarm, perhaps in a new process: the lists are this source's.
        if (AppConfig.prefsName == null) {
            AppConfig.infoPrefsName = "AnimeSpanishInfo";
            AppConfig.prefsName = "AnimeSpanish_preferences";
        }
        try {
            List<String> titles = new ArrayList<>(AppConfig.getInstance().getDatabase(this).getList("FAVORITES"));
            for (String title : AppConfig.getInstance().getDatabase(this).getList("FOLLOW")) {
                if (!titles.contains(title)) titles.add(title);
            }
            ChannelManager.getInstance().notifyUpdates(this, ChannelManager.getInstance().checkUpdates(titles));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
