package com.calbeno.vi.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.calbeno.AppConfig;
import com.calbeno.ListStore;
import com.calbeno.vi.common.CommonData;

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
        try {
            // The lists of this source, whichever source the process last showed.
            ListStore store = new ListStore(this, "AnimeViet_preferences");
            List<String> titles = new ArrayList<>(store.getList("FAVORITES"));
            for (String title : store.getList("FOLLOW")) {
                if (!titles.contains(title)) titles.add(title);
            }
            List<String> updated = CommonData.getInstance().checkUpdates(titles);
            if (AppConfig.getInstance().isNotificationEnabled(this)) CommonData.getInstance().notifyUpdates(this, updated);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
