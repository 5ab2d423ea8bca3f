package com.calbeno.it.common;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.it.activity.Main;
import com.calbeno.it.activity.SettingsFragment;
import com.calbeno.it.notifications.NotificationEventReceiver;
import com.moddroid.Crunchyroll.R;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.settings.AnimeItem;

/**
 * Crawler of the Italian site. List pages hold numeric paging links in ".paging-new" and their rows
 * as p elements of ".list" (after a header row); the first span of a row links the anime and names,
 * in data-tiptip, a hidden element with the cover and the synopsis; the second span holds the
 * episode, the third the views. Hrefs start with "/" and are appended to baseUrl.
 */
public class BackgroundServiceHelper {
    private static BackgroundServiceHelper instance;

    // Site root; hrefs on the site start with "/" and are appended to it.
    public static String baseUrl;
    // One %s (author, spaces as '+'); the page number is appended as text.
    public static String authorSearchUrl;
    // Catalogue, most viewed first: status, genre, page.
    public static String listUrlFormat;
    // Latest episodes, newest first: page.
    public static String latestUrlFormat;
    // The whole catalogue on one page.
    public static String allUrl;

    // Drawer filters: the status rows (completed, ongoing) and one row per genre.
    public static String[] statusValues = new String[]{"completed", "ongoing"};
    public static String[] genreNames = new String[]{"Azione", "Avventura", "Commedia", "Drammatico", "Fantasy",
            "Mistero", "Romantico", "Fantascienza", "Slice of Life", "Sport"};
    public static String[] genreValues = new String[]{"action", "adventure", "comedy", "drama", "fantasy",
            "mystery", "romance", "sci-fi", "slice-of-life", "sports"};

    // Notification channel of the new-episode notifications.
    public static final String CHANNEL_ID = "AnimeItalian";

    // Author of each title whose detail page was read.
    private final Map<String, String> authors = Collections.synchronizedMap(new HashMap<String, String>());

    static {
        syncSite();
    }

    /** Points the site URLs at AppConfig.siteUrl, which follows the calbeno.server setting. */
    private static void syncSite() {
        String url = AppConfig.siteUrl("it", "https://www.animeitalian.example");
        if (url.equals(baseUrl)) return;
        baseUrl = url;
        authorSearchUrl = baseUrl + "/author?name=%s&page=";
        listUrlFormat = baseUrl + "/list?status=%s&genre=%s&page=%d";
        latestUrlFormat = baseUrl + "/latest?page=%d";
        allUrl = baseUrl + "/all";
    }

    public static synchronized BackgroundServiceHelper getInstance() {
        if (instance == null) instance = new BackgroundServiceHelper();
        syncSite();
        return instance;
    }

    /**
     * Page to load for the home list. A drawer filter (status or genre) asks the filtered
     * catalogue; otherwise the sort picks it: 3 (last) the latest episodes, 1 (popular) the
     * catalogue, 0 (A-Z) and 2 (new) the whole catalogue, sorted by sortList.
     */
    public String homeUrl(int sort, int page) {
        if (!AppConfig.isNullOrEmpty(AppConfig.statusFilter) || !AppConfig.isNullOrEmpty(AppConfig.genreFilter)) {
            return String.format(listUrlFormat, AppConfig.statusFilter, AppConfig.genreFilter, page);
        }
        if (sort == 3) return String.format(latestUrlFormat, page);
        if (sort == 1) return String.format(listUrlFormat, "", "", page);
        return allUrl;
    }

    /** 0 sorts by title, 2 puts the newest year first; the site's order stays otherwise. */
    public void sortList(List<AnimeItem> items, int sort) {
        if (sort == 0) Collections.sort(items, (a, b) -> a.title.compareToIgnoreCase(b.title));
        if (sort == 2) Collections.sort(items, (a, b) -> b.date.compareTo(a.date));
    }

    /** Highest page number among the numeric links of ".paging-new"; 1 without paging. */
    public int lastPage(Element document) {
        int last = 1;
        Element paging = document.getElementsByClass("paging-new").first();
        if (paging != null) {
            for (Element link : paging.getElementsByTag("a")) {
                if (StringUtil.isNumeric(link.text()) && Integer.parseInt(link.text()) > last) {
                    last = Integer.parseInt(link.text());
                }
            }
        }
        return last;
    }

    /**
     * Rows of a list page, once per title. A latest-episode row links the episode page: it gives
     * the title (before " – "), its detail page and the episode number as the raw episode text;
     * a catalogue row gives "Episodio: count" and, from the tip's info line, the year as date.
     * Blocked and hidden titles are left out.
     */
    public List<AnimeItem> parseList(Element document) {
        List<AnimeItem> result = new ArrayList<>();
        List<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
        List<String> blocked = AppConfig.getInstance().getDatabase().getList("BLOCK");
        Element list = document.getElementsByClass("list").first();
        if (list == null) return result;
        for (Element row : list.children()) {
            if (!row.tagName().equalsIgnoreCase("p")) continue;
            Elements spans = row.getElementsByTag("span");
            Element link = spans.first().getElementsByTag("a").first();
            boolean latest = row.hasClass("epiItem");
            AnimeItem item = new AnimeItem();
            item.title = latest ? link.text().replaceAll(" \u2013 .*", "") : link.text();
            if (AppConfig.isFiltered(AppConfig.hiddenTitles, item.title) || blocked.contains(item.title)) continue;
            boolean seen = false;
            for (AnimeItem other : result) {
                if (other.title.equals(item.title)) seen = true;
            }
            if (seen) continue;
            item.url = baseUrl + (latest ? "/anime/" + row.attr("data-slug") : link.attr("href"));
            if (latest) {
                item.lastEpisode = item.title + " " + spans.get(1).text();
            } else {
                item.episode = AppConfig.getString(R.string.string_episode) + ": " + spans.get(1).text();
            }
            item.views = spans.get(2).text().replace(".", ",") + " views";
            Element tip = document.getElementById(spans.first().attr("data-tiptip"));
            if (tip != null) {
                item.imageUrl = tip.getElementsByTag("img").first().attr("src");
                item.description = tip.getElementsByTag("div").last().text();
                // "TYPE | STATUS | YEAR | GENRES"
                String[] info = tip.getElementsByClass("info").text().split(" \\| ");
                if (info.length > 3) {
                    item.type = info[0];
                    item.status = info[1];
                    item.date = latest ? "" : info[2];
                    item.genres = info[3];
                }
            }
            item.favorite = favorites.contains(item.title);
            result.add(item);
        }
        return result;
    }

    /** The whole catalogue, also kept in AppConfig.animeList for the search filter. */
    public List<AnimeItem> getAllAnime() {
        List<AnimeItem> result = new ArrayList<>();
        try {
            result = parseList(new HtmlSource(allUrl).getDocument());
            if (!result.isEmpty()) AppConfig.animeList = new ArrayList<>(result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A title known only by name: looked up in the catalogue and filled from its detail page. Null
     * when the site has no such title.
     */
    public AnimeItem fetchItem(String title) {
        List<AnimeItem> catalogue = new ArrayList<>(AppConfig.animeList);
        if (catalogue.isEmpty()) catalogue = getAllAnime();
        for (AnimeItem found : catalogue) {
            if (found.title.equalsIgnoreCase(title)) {
                AnimeItem item = new AnimeItem();
                item.title = found.title;
                item.views = found.views;
                populate(found.title, item, found.url);
                return item;
            }
        }
        return null;
    }

    /**
     * Fills the item in place from its detail page url: cover, synopsis, date of the latest
     * episode, views and the episodes, newest first. Known episodes keep their object (watched,
     * download state, stored sources); new ones make an item that had episodes unread.
     */
    public void populate(String title, AnimeItem item, String url) {
        try {
            Element detail = new HtmlSource(url).getDocument().getElementsByClass("detail").first();
            item.title = title;
            item.url = url;
            item.imageUrl = detail.getElementsByClass("cover").first().attr("src");
            item.description = detail.getElementsByClass("description").first().text();
            Element info = detail.getElementsByClass("info").first();
            item.date = info.getElementsByClass("date").text();
            item.views = info.getElementsByClass("views").text().replace(".", ",") + " views";
            item.type = info.getElementsByClass("type").text();
            item.status = info.getElementsByClass("status").text();
            item.genres = info.getElementsByClass("genres").text();
            authors.put(title, info.getElementsByClass("author").text());
            Map<String, AnimeItem.Episode2> known = new HashMap<>();
            for (AnimeItem.Episode2 episode : item.episodes) known.put(episode.title, episode);
            List<AnimeItem.Episode2> episodes = new ArrayList<>();
            for (Element row : detail.select("ul.episodes li")) {
                Element a = row.getElementsByClass("episode").first();
                AnimeItem.Episode2 episode = known.get(a.text());
                if (episode == null) {
                    episode = new AnimeItem.Episode2();
                    episode.title = a.text();
                    // Episode plays and the downloads keep "<anime>/<episode title>.mp4".
                    episode.fileName = a.text() + ".mp4";
                    if (!known.isEmpty()) item.unread = true;
                }
                episode.url = baseUrl + a.attr("href");
                episode.description = row.getElementsByClass("date").text();
                episodes.add(episode);
            }
            item.episodes = episodes;
            item.lastEpisode = episodes.isEmpty() ? "" : episodes.get(0).title;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Author of a title whose details were loaded, or "". */
    public String getAuthor(String title) {
        String author = authors.get(title);
        return author == null ? "" : author;
    }

    /**
     * Video links of one episode page, as "episode page->url": the direct video first, then the
     * embedded player. Position, duration and extras of the previous sources are kept.
     */
    public AnimeItem.EpisodeSources fetchSources(AnimeItem.EpisodeSources previous, String animeName, String episodeName, String episodeUrl, String animeUrl) {
        AnimeItem.EpisodeSources sources = new AnimeItem.EpisodeSources();
        if (previous != null) {
            sources.position = previous.position;
            sources.duration = previous.duration;
            sources.extras = previous.extras;
        }
        try {
            Element page = new HtmlSource(episodeUrl, animeUrl).getDocument();
            for (Element video : page.getElementsByClass("video")) {
                sources.links.add(episodeUrl + "->" + AppConfig.resolveUrl(baseUrl, video.attr("href")));
            }
            for (Element embed : page.getElementsByClass("embed")) {
                sources.links.add(episodeUrl + "->" + embed.attr("src"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sources;
    }

    /**
     * Titles among the given ones whose detail page lists episodes the stored item lacks; each of
     * them is stored again, unread.
     */
    public List<String> checkUpdates(List<String> titles) {
        List<String> updated = new ArrayList<>();
        String store = "AnimeItalian_preferences";
        for (String title : titles) {
            AnimeItem item = AnimeRepository.find(store, title);
            if (item == null || item.url.isEmpty()) continue;
            int count = item.episodes.size();
            populate(title, item, item.url);
            if (item.episodes.size() > count) {
                item.unread = true;
                updated.add(title);
            }
            AnimeRepository.save(store, item);
        }
        return updated;
    }

    /** One notification naming the updated titles; it opens Main on the favorites. */
    public void notifyUpdates(Context context, List<String> titles) {
        if (titles.isEmpty()) return;
        createChannel(context);
        Intent intent = new Intent(context, Main.class);
        intent.putExtra("Notification-Flag", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(AppConfig.getString(io.presage.R.string.app_name))
                .setContentText(String.join(", ", titles))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
    }

    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    AppConfig.getString(io.presage.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /** API 26 and above: the channel of the new-episode notifications and the periodic check. */
    public void schedule(Activity activity) {
        createChannel(activity);
        NotificationEventReceiver.setupAlarm(activity);
    }

    public void cancel(Activity activity) {
        NotificationEventReceiver.cancelAlarm(activity);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.deleteNotificationChannel(CHANNEL_ID);
        }
    }

    /**
     * Merges an account backup into the local store: its FAVORITES, FOLLOW, RECENT, BLOCK and
     * DOWNLOAD lists go in front of the local ones, its anime records are stored where none is.
     * Progress runs from 30 to 80. Nothing happens without a backup.
     */
    @SuppressWarnings("unchecked")
    public void importBackup(HashMap<String, ?> backup, SettingsFragment.SyncTask task) {
        if (backup == null) return;
        String[] keys = new String[]{"FAVORITES", "FOLLOW", "RECENT", "BLOCK", "DOWNLOAD"};
        for (int i = 0; i < keys.length; i++) {
            Object value = backup.get(keys[i]);
            if (value instanceof List) {
                ArrayList<String> merged = new ArrayList<>();
                for (Object title : (List<Object>) value) {
                    if (!merged.contains(String.valueOf(title))) merged.add(String.valueOf(title));
                }
                for (String title : AppConfig.getInstance().getDatabase().getList(keys[i])) {
                    if (!merged.contains(title)) merged.add(title);
                }
                AppConfig.getInstance().getDatabase().putList(keys[i], merged);
            }
            task.reportProgress(30 + (i + 1) * 50 / keys.length);
        }
        for (Object value : backup.values()) {
            if (value instanceof AnimeItem && !AnimeRepository.exists(((AnimeItem) value).title)) {
                AnimeRepository.save((AnimeItem) value);
            }
        }
    }
}
