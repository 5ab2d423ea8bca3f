package com.calbeno.ru.common;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.ru.activity.Main;
import com.calbeno.ru.activity.SettingsFragment2;
import com.calbeno.ru.notifications.NotificationEventReceiver;
import com.moddroid.Crunchyroll.R;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.settings.AnimeItem;

/**
 * Crawler of the Russian site (one class for every job: catalogue, details, episode sources,
 * backup import, update check and its notifications). Not com.calbeno.AnimeRepository, which
 * stores the items. List pages (catalogue, latest episodes, search, author, all titles) share one
 * structure: numeric page links in ".paging-new" and rows as p elements of ".list" (after a header
 * row) whose first span links the anime and names, in data-tiptip, a hidden element with the
 * cover, an info line and the synopsis; the second span holds the episode, the third the views.
 */
public class AnimeRepository {
    private static AnimeRepository instance;

    // Site root; hrefs on the site start with "/" and are appended to it.
    public static String baseUrl;
    // One %s (author, spaces as '+'); the page number is appended as text (SearchByAuthor).
    public static String authorSearchUrl;
    // Catalogue, most viewed first: status, genre, page.
    public static String listUrl;
    // Latest episodes, newest first: page.
    public static String latestUrl;
    // Title search: words, page.
    public static String searchUrl;
    // The whole catalogue on one page.
    public static String allUrl;

    // Drawer filters: labels and the site's filter keys at the same index.
    public static String[] statusNames = new String[]{"Онгоинг", "Вышел", "Анонс"};
    public static String[] statusValues = new String[]{"ongoing", "completed", "announce"};
    public static String[] genreNames = new String[]{"Экшен", "Приключения", "Комедия", "Драма", "Фэнтези",
            "Детектив", "Романтика", "Фантастика", "Повседневность", "Спорт"};
    public static String[] genreValues = new String[]{"action", "adventure", "comedy", "drama", "fantasy",
            "mystery", "romance", "sci-fi", "slice-of-life", "sports"};

    // Notification channel of the new-episode notifications.
    public static final String CHANNEL_ID = "AnimeRussian";
    private static final int NOTIFICATION_ID = 7009;

    // Author of each title whose detail page was read (Detail opens SearchByAuthor with it).
    private final Map<String, String> authors = Collections.synchronizedMap(new HashMap<String, String>());

    static {
        syncSite();
    }

    /** Points the URLs at AppConfig.siteUrl, again whenever the site setting has changed. */
    private static void syncSite() {
        String site = AppConfig.siteUrl("ru", "https://yummyanime.club");
        if (site.equals(baseUrl)) return;
        baseUrl = site;
        authorSearchUrl = baseUrl + "/author?name=%s&page=";
        listUrl = baseUrl + "/list?status=%s&genre=%s&page=%d";
        latestUrl = baseUrl + "/latest?page=%d";
        searchUrl = baseUrl + "/search?q=%s&page=%d";
        allUrl = baseUrl + "/all";
    }

    public static AnimeRepository getInstance() {
        if (instance == null) instance = new AnimeRepository();
        syncSite();
        return instance;
    }

    /**
     * Page n of Home ("ANIME_SORT": 0 A-Z, 1 most viewed, 2 newest year, 3 latest episodes): the
     * latest episodes, or the catalogue when a drawer filter is set or another sort is chosen.
     */
    public String homeUrl(int page, int sort) {
        if (AppConfig.isNullOrEmpty(AppConfig.statusFilter) && AppConfig.isNullOrEmpty(AppConfig.genreFilter) && sort == 3) {
            return String.format(Locale.ENGLISH, latestUrl, page);
        }
        return String.format(Locale.ENGLISH, listUrl, AppConfig.statusFilter, AppConfig.genreFilter, page);
    }

    /** A-Z by title, or newest year first; the other sorts keep the site's order. */
    public void sortList(List<AnimeItem> list, int sort) {
        if (sort == 0) {
            Collections.sort(list, (a, b) -> a.title.compareToIgnoreCase(b.title));
        } else if (sort == 2) {
            Collections.sort(list, (a, b) -> b.date.compareTo(a.date));
        }
    }

    /** Highest page number among the numeric links of ".paging-new"; 1 without paging. */
    public int lastPage(Element document) {
        int last = 1;
        Element pagination = document.getElementsByClass("paging-new").first();
        if (pagination != null) {
            for (Element link : pagination.getElementsByTag("a")) {
                if (StringUtil.isNumeric(link.text()) && Integer.parseInt(link.text()) > last) {
                    last = Integer.parseInt(link.text());
                }
            }
        }
        return last;
    }

    /**
     * Rows of a list page, once per anime, hidden and blocked titles left out. A latest-episode row
     * ("TITLE – Episode N", linking the episode page) gives the anime's detail page and
     * "TITLE N" as latest episode (the list row shows it as episode N); a catalogue row gives
     * "Episode: count". The tip gives cover, synopsis, year (as date) and genres.
     */
    public List<AnimeItem> parseList(Element document) {
        List<AnimeItem> result = new ArrayList<>();
        List<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
        List<String> blocked = AppConfig.getInstance().getDatabase().getList("BLOCK");
        Element list = document.getElementsByClass("list").first();
        if (list == null) return result;
        Elements rows = list.children();
        if (!rows.isEmpty()) rows.remove(0);
        for (Element row : rows) {
            if (!row.tagName().equalsIgnoreCase("p")) continue;
            Elements spans = row.getElementsByTag("span");
            Element a = spans.first().getElementsByTag("a").first();
            String href = a.attr("href");
            String name = a.text();
            boolean latest = name.contains(" \u2013 ");
            AnimeItem item = new AnimeItem();
            item.title = latest ? name.substring(0, name.indexOf(" \u2013 ")) : name;
            if (AppConfig.isFiltered(AppConfig.hiddenTitles, item.title) || blocked.contains(item.title)) continue;
            boolean seen = false;
            for (AnimeItem other : result) {
                if (other.title.equals(item.title)) seen = true;
            }
            if (seen) continue;
            item.url = baseUrl + (latest ? href.substring(0, href.lastIndexOf('/')) : href);
            if (latest) item.lastEpisode = item.title + " " + spans.get(1).text();
            else item.episode = AppConfig.getString(R.string.string_episode) + ": " + spans.get(1).text();
            item.views = spans.get(2).text().replace(".", ",") + " views";
            Element tip = document.getElementById(spans.first().attr("data-tiptip"));
            if (tip != null) {
                item.imageUrl = tip.getElementsByTag("img").first().attr("src");
                String[] info = tip.getElementsByClass("info").text().split(" \\| ");
                if (info.length > 3) {
                    item.date = info[2];
                    item.genres = info[3];
                }
                item.description = tip.getElementsByTag("div").last().text();
            }
            item.favorite = favorites.contains(item.title);
            result.add(item);
        }
        return result;
    }

    /** The whole catalogue, also kept in AppConfig.animeList, which Search filters. */
    public List<AnimeItem> loadAnimeList() {
        List<AnimeItem> result = new ArrayList<>();
        try {
            result = parseList(new HtmlSource(allUrl).getDocument());
            AppConfig.animeList = new ArrayList<>(result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks the title up with the site search; the exact match gets its details. Null when the
     * site has no such title.
     */
    public AnimeItem fetchItem(String title) {
        try {
            String url = String.format(Locale.ENGLISH, searchUrl, AppConfig.encode(title), 1);
            for (AnimeItem item : parseList(new HtmlSource(url).getDocument())) {
                if (item.title.equalsIgnoreCase(title)) {
                    fillDetails(item.title, item, item.url);
                    return item;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills the item in place from the detail page at link: cover, synopsis, date of the latest
     * episode, views, the latest episode's title and the episodes, newest first. Known episodes
     * keep their object (watched, download state, cached sources); new ones make an item that had
     * episodes unread. A page that can't be read leaves the item as it was.
     */
    public void fillDetails(String title, AnimeItem item, String link) {
        try {
            Element detail = new HtmlSource(link).getDocument().getElementsByClass("detail").first();
            Element info = detail.getElementsByClass("info").first();
            Map<String, AnimeItem.Episode2> known = new HashMap<>();
            for (AnimeItem.Episode2 episode : item.episodes) known.put(episode.title, episode);
            List<AnimeItem.Episode2> episodes = new ArrayList<>();
            for (Element a : detail.getElementsByClass("episode")) {
                AnimeItem.Episode2 episode = known.get(a.text());
                if (episode == null) {
                    episode = new AnimeItem.Episode2();
                    episode.title = a.text();
                    episode.fileName = episode.title + ".mp4";
                    if (!known.isEmpty()) item.unread = true;
                }
                episode.url = baseUrl + a.attr("href");
                episodes.add(episode);
            }
            item.url = link;
            item.imageUrl = detail.getElementsByClass("cover").first().attr("src");
            item.description = detail.getElementsByClass("description").first().text();
            item.date = info.getElementsByClass("date").text();
            item.views = info.getElementsByClass("views").text().replace(".", ",") + " views";
            item.status = info.getElementsByClass("status").text();
            item.episodes = episodes;
            if (!episodes.isEmpty()) item.lastEpisode = episodes.get(0).title;
            authors.put(title, info.getElementsByClass("author").text());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Author named on the title's detail page, once fillDetails has read it; else "". */
    public String getAuthor(String title) {
        String author = authors.get(title);
        return author == null ? "" : author;
    }

    /**
     * Servers of one episode page, as "referer->url": the direct video with the page as referer,
     * then the embedded player. Never null; position, duration and extras of the cached sources
     * are kept. The anime's page is not needed on this site.
     */
    public AnimeItem.EpisodeSources fetchSources(AnimeItem.EpisodeSources cached, String title, String episodeName, String episodeUrl, String animeUrl) {
        AnimeItem.EpisodeSources sources = new AnimeItem.EpisodeSources();
        if (cached != null) {
            sources.position = cached.position;
            sources.duration = cached.duration;
            sources.extras = cached.extras;
        }
        try {
            Element page = new HtmlSource(episodeUrl).getDocument();
            for (Element video : page.getElementsByClass("video")) {
                sources.links.add(episodeUrl + "->" + video.attr("href"));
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
     * Merges an account backup into the local store: its FAVORITES, FOLLOW, RECENT, BLOCK and
     * DOWNLOAD lists go in front of the local ones, its anime records are stored where none is.
     * Progress runs from 30 to 80.
     */
    @SuppressWarnings("unchecked")
    public void importData(HashMap<String, Object> backup, SettingsFragment2.SyncTask task) {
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
            if (value instanceof AnimeItem && !com.calbeno.AnimeRepository.exists(((AnimeItem) value).title)) {
                com.calbeno.AnimeRepository.save((AnimeItem) value);
            }
        }
    }

    /**
     * Titles among the given ones whose detail page lists more episodes than the stored copy;
     * they are stored again, unread. A title not stored yet is looked up and stored without
     * counting as updated.
     */
    public List<String> checkUpdates(List<String> titles) {
        List<String> updated = new ArrayList<>();
        String store = "AnimeRussian_preferences";
        for (String title : titles) {
            try {
                AnimeItem item = com.calbeno.AnimeRepository.find(store, title);
                if (item == null || AppConfig.isNullOrEmpty(item.url)) {
                    item = fetchItem(title);
                    if (item != null) com.calbeno.AnimeRepository.save(store, item);
                    continue;
                }
                int known = item.episodes.size();
                fillDetails(title, item, item.url);
                if (item.episodes.size() > known) {
                    item.unread = true;
                    updated.add(title);
                }
                com.calbeno.AnimeRepository.save(store, item);
            } catch (Throwable e) {
                e.printStackTrace();
            }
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
                .setContentText(AppConfig.getString(R.string.string_episode) + ": " + String.join(", ", titles))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    AppConfig.getString(io.presage.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /** API 26 and above: the notification channel, then the periodic check. */
    public void scheduleNotifications(Activity activity) {
        createChannel(activity);
        NotificationEventReceiver.setupAlarm(activity);
    }

    public void cancelNotifications(Activity activity) {
        NotificationEventReceiver.cancelAlarm(activity);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
