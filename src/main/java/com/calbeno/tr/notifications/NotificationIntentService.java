package com.calbeno.tr.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.calbeno.AppConfig;
import com.calbeno.ListStore;
import com.calbeno.tr.common.AnimeUpdateService;

import java.util.ArrayList;
import java.util.List;

/**
 * Work of the alarm: checks the favorite and followed titles of this source for new episodes and
 * notifies them.
 */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The lists of this source, whichever source the app shows now.
            ListStore lists = new ListStore(this, "AnimeTurkish_preferences");
            List<String> titles = new ArrayList<>(lists.getList("FAVORITES"));
            for (String title : lists.getList("FOLLOW")) {
                if (!titles.contains(title)) titles.add(title);
            }
            List<String> updated = AnimeUpdateService.checkUpdates(titles);
            if (AppConfig.getInstance().isNotificationEnabled(this)) AnimeUpdateService.notifyUpdates(this, updated);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
