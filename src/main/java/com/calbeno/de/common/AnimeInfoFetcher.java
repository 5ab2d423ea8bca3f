package com.calbeno.de.common;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.MyApplication;
import com.calbeno.de.activity.SettingsFragment;
import com.calbeno.de.notifications.NotificationEventReceiver;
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
 * Crawler of the German site. List pages (catalogue, latest episodes, search, author, all titles)
 * share one structure: numeric page links in ".paging-new" and rows as p elements of ".list"
 * (after a header row) whose first span links the anime and names, in data-tiptip, a hidden
 * element with the cover, an info line and the synopsis.
 */
public class AnimeInfoFetcher {
    private static AnimeInfoFetcher instance;

    // Site root; hrefs on the site start with "/" and are appended to it.
    public static String baseUrl;
    // One %s (author, spaces as '+'); the page number is appended (SearchByAuthor).
    public static String authorSearchUrl;
    // Catalogue: type, status, genre, page.
    public static String listUrl;
    // Latest episodes: page.
    public static String latestUrl;
    // Title search: words, page.
    public static String searchUrl;
    // Every title on one page.
    public static String allUrl;

    // Drawer sections: labels and the site's filter keys at the same index.
    public static String[] typeNames = new String[]{"Serie", "Film", "OVA"};
    public static String[] typeValues = new String[]{"tv", "movie", "ova"};
    public static String[] statusNames = new String[]{"Abgeschlossen", "Laufend"};
    public static String[] statusValues = new String[]{"completed", "ongoing"};
    public static String[] genreNames = new String[]{"Action", "Abenteuer", "Komödie", "Drama", "Fantasy",
            "Mystery", "Romantik", "Sci-Fi", "Slice of Life", "Sport"};
    public static String[] genreValues = new String[]{"action", "adventure", "comedy", "drama", "fantasy",
            "mystery", "romance", "sci-fi", "slice-of-life", "sports"};

    // Author of each title whose detail page was read (Detail opens SearchByAuthor with it).
    private final Map<String, String> authors = Collections.synchronizedMap(new HashMap<String, String>());

    static {
        syncSite();
    }

    /** Points the URLs at AppConfig.siteUrl, again whenever the site setting has changed. */
    private static void syncSite() {
        String site = AppConfig.siteUrl("de", "https://www.anime-loads.org");
        if (site.equals(baseUrl)) return;
        baseUrl = site;
        authorSearchUrl = baseUrl + "/author?name=%s&page=";
        listUrl = baseUrl + "/list?type=%s&status=%s&genre=%s&page=%d";
        latestUrl = baseUrl + "/latest?page=%d";
        searchUrl = baseUrl + "/search?q=%s&page=%d";
        allUrl = baseUrl + "/all";
    }

    public static AnimeInfoFetcher getInstance() {
        if (instance == null) instance = new AnimeInfoFetcher();
        syncSite();
        return instance;
    }

    /**
     * Page n of Home ("ANIME_SORT": 0 A-Z, 1 most viewed, 2 newest year, 3 latest episodes): the
     * latest episodes, or the catalogue when a drawer filter is set or another sort is chosen.
     */
    public String homeUrl(int page, int sort) {
        if (AppConfig.isNullOrEmpty(AppConfig.typeFilter) && AppConfig.isNullOrEmpty(AppConfig.statusFilter)
                && AppConfig.isNullOrEmpty(AppConfig.genreFilter) && sort == 3) {
            return String.format(Locale.ENGLISH, latestUrl, page);
        }
        return String.format(Locale.ENGLISH, listUrl, AppConfig.typeFilter, AppConfig.statusFilter, AppConfig.genreFilter, page);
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
     * ("TITLE – Episode N", linking the episode page) gives the anime's detail page and its text as
     * latest episode; a catalogue row gives "Episode: count". The tip gives cover, synopsis, year
     * (as date) and genres.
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
            if (latest) item.lastEpisode = name;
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

    /** The whole catalogue, also kept in AppConfig.animeList for the search filter. */
    public List<AnimeItem> fetchAnimeList() {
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
    public AnimeItem fetchAnime(String title) {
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

    /** The download rows' lookup of a title (see fetchAnime). */
    public AnimeItem fetch(String title) {
        return fetchAnime(title);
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
     * then the embedded player. Position, duration and extras of the cached sources are kept.
     */
    public AnimeItem.EpisodeSources fetch(AnimeItem.EpisodeSources prev, String anime, String episodeTitle, String episodeUrl) {
        AnimeItem.EpisodeSources sources = new AnimeItem.EpisodeSources();
        if (prev != null) {
            sources.position = prev.position;
            sources.duration = prev.duration;
            sources.extras = prev.extras;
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
     * Restores a backup: its FAVORITES, FOLLOW, RECENT, BLOCK and DOWNLOAD lists are merged into
     * the local ones (backup entries first) and its anime records not stored yet are stored.
     * Progress runs from 30 to 80.
     */
    @SuppressWarnings("unchecked")
    public void pushData(HashMap map, SettingsFragment.SyncTask task) {
        if (map == null) return;
        String[] keys = new String[]{"FAVORITES", "FOLLOW", "RECENT", "BLOCK", "DOWNLOAD"};
        Context context = MyApplication.getAppContext();
        for (int i = 0; i < keys.length; i++) {
            Object value = map.get(keys[i]);
            if (value instanceof List) {
                ArrayList<String> merged = new ArrayList<>();
                for (Object title : (List<Object>) value) {
                    if (!merged.contains(String.valueOf(title))) merged.add(String.valueOf(title));
                }
                for (String title : AppConfig.getInstance().getDatabase(context).getList(keys[i])) {
                    if (!merged.contains(title)) merged.add(title);
                }
                AppConfig.getInstance().getDatabase(context).putList(keys[i], merged);
            }
            task.reportProgress(30 + (i + 1) * 50 / keys.length);
        }
        for (Object value : map.values()) {
            if (value instanceof AnimeItem && !AnimeRepository.exists(((AnimeItem) value).title)) {
                AnimeRepository.save((AnimeItem) value);
            }
        }
        AppConfig.getInstance().setDataChanged(context, true);
    }

    /** API 26 and above: the notification channel, then the update alarm. */
    public void scheduleUpdates(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AnimeUpdateService.CHANNEL_ID,
                    AppConfig.getString(io.presage.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationEventReceiver.setupAlarm(activity);
    }

    public void cancelUpdates(Activity activity) {
        NotificationEventReceiver.cancelAlarm(activity);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
