/*
 * Collects the FAVORITES and FOLLOW titles from the start intent without duplicates and checks
 * them on a new thread through SyncManager. It notifies the updated titles only when AppConfig has
 * notifications on. The service stops itself for that start id whether or not the check throws.
 */
package com.calbeno.th.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calbeno.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent for new episodes once, marks them
 * unread and, when notifications are on, notifies them; then stops.
 */
public class AnimeUpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<String> titles = new ArrayList<>();
        // A null intent gives an empty list, which is still checked so the service stops.
        if (intent != null) {
            for (String key : new String[]{"FAVORITES", "FOLLOW"}) {
                ArrayList<String> list = intent.getStringArrayListExtra(key);
                if (list == null) continue;
                for (String title : list) {
                    if (!titles.contains(title)) titles.add(title);
                }
            }
        }
        new Thread(() -> checkTitles(titles, startId)).start();
        // Not restarted after being killed, so a lost check waits for the next start.
        return START_NOT_STICKY;
    }

    private void checkTitles(List<String> titles, int startId) {
        try {
            List<String> updated = SyncManager.getInstance().checkUpdates(titles);
            if (AppConfig.getInstance().isNotificationEnabled(this)) {
                SyncManager.getInstance().notifyUpdates(this, updated);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // stopSelf with the id stops only if no later start came in, so overlapping starts each
        // finish their own check.
        stopSelf(startId);
    }
}
