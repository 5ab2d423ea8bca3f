package com.calbeno.th.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.settings.AnimeItem;

/**
 * Builds the rows of a stored title list (FAVORITES, FOLLOW, DOWNLOAD, RECENT) off the UI thread:
 * only titles with updates when asked, sorted by OTHER_SORT (1 A-Z, 2 newest episode date first,
 * otherwise the stored order). The rows carry only the title; the adapters load the rest.
 */
class SavedListTask extends AsyncTask<Void, Void, ArrayList<AnimeItem>> {

    interface Receiver {
        void showItems(ArrayList<AnimeItem> items);
    }

    private final Context context;
    private final String key;
    private final boolean updatesOnly;
    private final int sort;
    private final WeakReference<Receiver> receiverRef;

    SavedListTask(Receiver receiver, Context context, String key, boolean updatesOnly, int sort) {
        this.context = context.getApplicationContext();
        this.receiverRef = new WeakReference<>(receiver);
        this.key = key;
        this.updatesOnly = updatesOnly;
        this.sort = sort;
    }

    @Override
    protected ArrayList<AnimeItem> doInBackground(Void... voids) {
        ArrayList<AnimeItem> result = new ArrayList<>();
        try {
            List<String> titles = AppConfig.getInstance().getDatabase(context).getList(key);
            for (String title : titles) {
                if (updatesOnly && !AnimeRepository.hasUpdate(title)) continue;
                AnimeItem item = new AnimeItem();
                item.title = title;
                result.add(item);
            }
            SharedPreferences prefs = context.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
            if (sort == 1) {
                Collections.sort(result, (a, b) -> a.title.compareToIgnoreCase(b.title));
            } else if (sort == 2) {
                // "DATE-<title>" holds the date of the latest episode, yyyy-MM-dd.
                Collections.sort(result, (a, b) -> prefs.getString("DATE-" + b.title, "").compareTo(prefs.getString("DATE-" + a.title, "")));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<AnimeItem> items) {
        Receiver receiver = receiverRef.get();
        if (receiver != null) receiver.showItems(items);
    }
}
