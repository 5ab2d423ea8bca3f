package com.calbeno.vi.common;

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
import com.calbeno.vi.activity.Main;
import com.calbeno.vi.activity.SettingsFragment;
import com.calbeno.vi.notifications.NotificationEventReceiver;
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
 * Crawler of anime47. The site's list pages (catalogue, latest episodes, search, author) share one
 * structure: numeric page links in ".paging-new", rows as p elements of ".list" after a header row;
 * the first span of a row links the anime (or, on the latest page, one of its episodes) and names
 * in data-tiptip a hidden element holding the cover, the info line and the synopsis.
 */
public class CommonData {
    private static CommonData instance;

    public static final String CHANNEL_ID = "AnimeViet";

    // Site root; the site's hrefs start with "/" and are appended to it.
    public static String baseUrl;
    // One %s (author, spaces as '+'); the page number is appended.
    public static String authorSearchUrl;
    // Catalogue: status, genre, page.
    public static String listUrl;
    // Latest episodes: page.
    public static String latestUrl;
    // Title search: words (spaces as '+'), page.
    public static String searchUrl;

    // Filter values of the drawer's status rows: [0] completed, [1] ongoing.
    public static String[] statusValues = new String[]{"completed", "ongoing"};
    public static String[] genreNames = new String[]{"Hành động", "Phiêu lưu", "Hài hước", "Chính kịch", "Giả tưởng",
            "Bí ẩn", "Lãng mạn", "Khoa học viễn tưởng", "Đời thường", "Thể thao"};
    public static String[] genreValues = new String[]{"action", "adventure", "comedy", "drama", "fantasy",
            "mystery", "romance", "sci-fi", "slice-of-life", "sports"};

    // Author of each title whose detail page was read (Detail links it to SearchByAuthor).
    private final Map<String, String> authors = Collections.synchronizedMap(new HashMap<String, String>());

    static {
        syncSite();
    }

    /** Points the URLs at AppConfig.siteUrl, again whenever that setting has changed. */
    private static void syncSite() {
        String site = AppConfig.siteUrl("vi", "https://anime47.com");
        if (site.equals(baseUrl)) return;
        baseUrl = site;
        authorSearchUrl = baseUrl + "/author?name=%s&page=";
        listUrl = baseUrl + "/list?status=%s&genre=%s&page=%d";
        latestUrl = baseUrl + "/latest?page=%d";
        searchUrl = baseUrl + "/search?q=%s&page=%d";
    }

    public static CommonData getInstance() {
        if (instance == null) instance = new CommonData();
        syncSite();
        return instance;
    }

    /**
     * Page n of Home: the latest episodes while no status or genre filter is set and the sort
     * ("ANIME_SORT") is 3, else the catalogue (most viewed first) with the filters.
     */
    public String homeUrl(int page, int sort) {
        if (AppConfig.isNullOrEmpty(AppConfig.statusFilter) && AppConfig.isNullOrEmpty(AppConfig.genreFilter) && sort == 3) {
            return String.format(Locale.ENGLISH, latestUrl, page);
        }
        return String.format(Locale.ENGLISH, listUrl, AppConfig.statusFilter, AppConfig.genreFilter, page);
    }

    /** Highest numeric page link of ".paging-new"; 1 without paging. */
    public int lastPage(Element document) {
        int last = 1;
        Element div = document.getElementsByClass("paging-new").first();
        if (div != null) {
            for (Element a : div.getElementsByTag("a")) {
                if (StringUtil.isNumeric(a.text()) && Integer.parseInt(a.text()) > last) {
                    last = Integer.parseInt(a.text());
                }
            }
        }
        return last;
    }

    /**
     * The rows of a list page, one per anime, blocked titles left out. A latest-episode row
     * ("TITLE – Episode N", linking the episode page) gives the anime's title and detail page and
     * its link text as the raw latest-episode text; a catalogue row gives "Episode: count".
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
            String text = a.text();
            String href = a.attr("href");
            boolean latest = text.contains(" \u2013 ");
            AnimeItem item = new AnimeItem();
            item.title = latest ? text.substring(0, text.indexOf(" \u2013 ")) : text;
            if (AppConfig.isFiltered(AppConfig.hiddenTitles, item.title) || blocked.contains(item.title)) continue;
            boolean seen = false;
            for (AnimeItem other : result) {
                if (other.title.equals(item.title)) seen = true;
            }
            if (seen) continue;
            item.url = baseUrl + (latest ? href.substring(0, href.lastIndexOf('/')) : href);
            if (latest) {
                item.lastEpisode = text;
            } else {
                item.episode = AppConfig.getString(R.string.string_episode) + ": " + spans.get(1).text();
            }
            item.views = spans.get(2).text().replace(".", ",") + " views";
            Element tip = document.getElementById(spans.first().attr("data-tiptip"));
            if (tip != null) {
                item.imageUrl = tip.getElementsByTag("img").first().attr("src");
                item.date = tip.getElementsByClass("info").text();
                item.description = tip.getElementsByTag("div").last().text();
            }
            item.favorite = favorites.contains(item.title);
            result.add(item);
        }
        return result;
    }

    /** The whole catalogue; also kept in AppConfig.animeList, which Search filters. */
    public List<AnimeItem> getAnimeList() {
        List<AnimeItem> result = new ArrayList<>();
        try {
            result = parseList(new HtmlSource(baseUrl + "/all").getDocument());
            AppConfig.animeList = new ArrayList<>(result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Finds the title with the site search and fills it from its detail page; null when the site
     * has no title of that name.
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
     * Fills the item from the detail page at detailUrl: cover, synopsis, date of the latest
     * episode, views, episode count and the episodes, newest first. Episodes already in the item
     * keep their object (watched, download state, cached sources); new ones make a known item
     * unread. The page's author is kept for getAuthor. A page that cannot be read changes nothing.
     */
    public void fillDetails(String title, AnimeItem item, String detailUrl) {
        try {
            Element detail = new HtmlSource(detailUrl).getDocument().getElementsByClass("detail").first();
            Element info = detail.getElementsByClass("info").first();
            item.url = detailUrl;
            item.imageUrl = detail.getElementsByClass("cover").first().attr("src");
            item.description = detail.getElementsByClass("description").first().text();
            item.date = info.getElementsByClass("date").text();
            item.views = info.getElementsByClass("views").text().replace(".", ",") + " views";
            item.episode = AppConfig.getString(R.string.string_episode) + ": " + info.getElementsByClass("episode-count").text();
            authors.put(title, info.getElementsByClass("author").text());
            Map<String, AnimeItem.Episode2> known = new HashMap<>();
            for (AnimeItem.Episode2 episode : item.episodes) known.put(episode.title, episode);
            List<AnimeItem.Episode2> episodes = new ArrayList<>();
            for (Element link : detail.getElementsByClass("episode")) {
                AnimeItem.Episode2 episode = known.get(link.text());
                if (episode == null) {
                    episode = new AnimeItem.Episode2();
                    episode.title = link.text();
                    episode.fileName = episode.title + ".mp4";
                    if (!known.isEmpty()) item.unread = true;
                }
                episode.url = baseUrl + link.attr("href");
                episodes.add(episode);
            }
            item.episodes = episodes;
            if (!episodes.isEmpty()) item.lastEpisode = episodes.get(0).title;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Author named on the title's detail page, once fillDetails has read it; "" before. */
    public String getAuthor(String title) {
        String author = authors.get(title);
        return author == null ? "" : author;
    }

    /**
     * The servers of an episode page as "page->url" links: the direct video first, then the
     * embedded player. Position, duration and extras of the cached sources are kept. Never null;
     * without a readable page the links are empty.
     */
    public AnimeItem.EpisodeSources resolveSources(AnimeItem.EpisodeSources cached, String name, String epName, String epLink) {
        AnimeItem.EpisodeSources sources = new AnimeItem.EpisodeSources();
        if (cached != null) {
            sources.position = cached.position;
            sources.duration = cached.duration;
            sources.extras = cached.extras;
        }
        try {
            Element page = new HtmlSource(epLink).getDocument();
            for (Element video : page.getElementsByClass("video")) {
                sources.links.add(epLink + "->" + video.absUrl("href"));
            }
            for (Element embed : page.getElementsByClass("embed")) {
                sources.links.add(epLink + "->" + embed.absUrl("src"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sources;
    }

    /**
     * Titles among the given ones whose detail page lists episodes the stored copy lacks; each is
     * stored again, unread. Titles not stored are looked up and stored without counting.
     */
    public List<String> checkUpdates(List<String> titles) {
        List<String> updated = new ArrayList<>();
        String store = "AnimeViet_preferences";
        for (String title : titles) {
            try {
                AnimeItem item = AnimeRepository.find(store, title);
                if (item == null || AppConfig.isNullOrEmpty(item.url)) {
                    item = fetchItem(title);
                    if (item != null) AnimeRepository.save(store, item);
                    continue;
                }
                int count = item.episodes.size();
                fillDetails(title, item, item.url);
                if (item.episodes.size() > count) {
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

    /** One notification naming the updated titles; tapping it opens Main on the favorites. */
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

    /**
     * Merges an account backup: its FAVORITES, FOLLOW, RECENT, BLOCK and DOWNLOAD lists go in front
     * of the local ones and its anime records are stored where none is. Progress runs from 30 to 80.
     */
    @SuppressWarnings("unchecked")
    public void importData(HashMap<String, Object> backup, SettingsFragment.SyncTask task) {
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

    /** API 26 and above: the periodic update check, with the channel its notifications need. */
    public void scheduleNotifications(Activity activity) {
        createChannel(activity);
        NotificationEventReceiver.scheduleAlarm(activity);
    }

    public void cancelNotifications(Activity activity) {
        NotificationEventReceiver.cancelAlarm(activity);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
