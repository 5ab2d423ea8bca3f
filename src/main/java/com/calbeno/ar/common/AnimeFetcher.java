package com.calbeno.ar.common;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.ar.activity.SettingsFragment;
import com.calbeno.ar.notifications.NotificationEventReceiver;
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
 * Crawler of the Arabic site. Its list pages (catalogue, latest episodes, search, author) share
 * one structure: numeric paging links in ".paging-new", rows as p elements of ".list" after a
 * header row, each row's first span linking the anime and naming, in data-tiptip, a hidden element
 * with the cover and the synopsis (as SearchByAuthor reads it).
 */
public class AnimeFetcher {
    private static AnimeFetcher instance;

    // Site root; the site's hrefs start with "/" and are appended to it.
    public static String baseUrl;
    // One %s (author, spaces as '+'); SearchByAuthor appends the page number.
    public static String authorSearchUrl;
    // Catalogue: status, genre, page.
    public static String listUrl;
    // Latest episodes: page.
    public static String latestUrl;
    // Title search: words, page.
    public static String searchUrl;
    // Filter keys of the drawer's status rows: [0] completed, [1] ongoing.
    public static String[] statusValues = new String[]{"completed", "ongoing"};
    public static String[] genreNames = new String[]{"أكشن", "مغامرات", "كوميدي", "دراما", "فانتازيا",
            "غموض", "رومانسي", "خيال علمي", "شريحة من الحياة", "رياضي"};
    public static String[] genreValues = new String[]{"action", "adventure", "comedy", "drama", "fantasy",
            "mystery", "romance", "sci-fi", "slice-of-life", "sports"};

    // Author of each title whose detail page was read.
    private final Map<String, String> authors = Collections.synchronizedMap(new HashMap<String, String>());

    static {
        syncSite();
    }

    /** Points the URLs at AppConfig.siteUrl, again whenever the site setting has changed. */
    private static void syncSite() {
        String site = AppConfig.siteUrl("ar", "https://animeblkom.net");
        if (site.equals(baseUrl)) return;
        baseUrl = site;
        authorSearchUrl = baseUrl + "/author?name=%s&page=";
        listUrl = baseUrl + "/list?status=%s&genre=%s&page=%d";
        latestUrl = baseUrl + "/latest?page=%d";
        searchUrl = baseUrl + "/search?q=%s&page=%d";
    }

    public static AnimeFetcher getInstance() {
        if (instance == null) instance = new AnimeFetcher();
        syncSite();
        return instance;
    }

    /**
     * Page n of Home: the latest episodes, or the catalogue when a status or genre filter is set
     * or the sort ("ANIME_SORT") is not 3.
     */
    public String homeUrl(int page, int sort) {
        if (AppConfig.isNullOrEmpty(AppConfig.statusFilter) && AppConfig.isNullOrEmpty(AppConfig.genreFilter) && sort == 3) {
            return String.format(Locale.ENGLISH, latestUrl, page);
        }
        return String.format(Locale.ENGLISH, listUrl, AppConfig.statusFilter, AppConfig.genreFilter, page);
    }

    /** Highest page number among the numeric links of ".paging-new"; 1 without paging. */
    public int lastPage(Element document) {
        int last = 1;
        Element paging = document.getElementsByClass("paging-new").first();
        if (paging != null) {
            for (Element a : paging.getElementsByTag("a")) {
                if (StringUtil.isNumeric(a.text()) && Integer.parseInt(a.text()) > last) {
                    last = Integer.parseInt(a.text());
                }
            }
        }
        return last;
    }

    /**
     * Rows of a list page, once per anime. A latest-episode row ("TITLE – Episode N", linking the
     * episode page) gives the anime's title and page and N as its last episode; a catalogue row
     * gives "Episode: count". Hidden and blocked titles are left out.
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
            if (latest) {
                item.lastEpisode = spans.get(1).text();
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

    /** The whole catalogue, also kept in AppConfig.animeList for Search's filter. */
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
     * Finds the title with the site search and fills the exact match from its detail page; null
     * when the site has no such title.
     */
    public AnimeItem fetchByTitle(String title) {
        try {
            String url = String.format(Locale.ENGLISH, searchUrl, AppConfig.encode(title), 1);
            for (AnimeItem item : parseList(new HtmlSource(url).getDocument())) {
                if (item.title.equalsIgnoreCase(title)) {
                    fetchDetails(item.title, item, item.url);
                    return item;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Same as fetchByTitle; an empty item (no description) when the title is not found. */
    public AnimeItem fetch(String name) {
        AnimeItem item = fetchByTitle(name);
        if (item == null) {
            item = new AnimeItem();
            item.title = name;
        }
        return item;
    }

    /**
     * Fills the item in place from the detail page at url: cover, synopsis, date and raw text of
     * the latest episode, views and the episodes, newest first. Episodes already known keep their
     * object (read flag, download state, cached sources); new ones make a known item unread.
     * Throws when the page can't be read.
     */
    public void fetchDetails(String title, AnimeItem item, String url) throws Exception {
        Element detail = new HtmlSource(url).getDocument().getElementsByClass("detail").first();
        item.url = url;
        item.imageUrl = detail.getElementsByClass("cover").first().attr("src");
        item.description = detail.getElementsByClass("description").first().text();
        Element info = detail.getElementsByClass("info").first();
        item.date = info.getElementsByClass("date").first().text();
        item.views = info.getElementsByClass("views").first().text().replace(".", ",") + " views";
        authors.put(title, info.getElementsByClass("author").text());
        Map<String, AnimeItem.Episode2> known = new HashMap<>();
        for (AnimeItem.Episode2 episode : item.episodes) known.put(episode.title, episode);
        List<AnimeItem.Episode2> episodes = new ArrayList<>();
        for (Element li : detail.getElementsByClass("episodes").first().getElementsByTag("li")) {
            Element link = li.getElementsByClass("episode").first();
            AnimeItem.Episode2 episode = known.get(link.text());
            if (episode == null) {
                episode = new AnimeItem.Episode2();
                episode.title = link.text();
                episode.fileName = episode.title + ".mp4";
                if (!known.isEmpty()) item.unread = true;
            }
            episode.url = baseUrl + link.attr("href");
            episode.description = li.getElementsByClass("date").text();
            episodes.add(episode);
        }
        item.episodes = episodes;
        if (!episodes.isEmpty()) item.lastEpisode = episodes.get(0).title;
    }

    /** Author named on the title's detail page, "" before the page was read. */
    public String getAuthor(String title) {
        String author = authors.get(title);
        return author == null ? "" : author;
    }

    /**
     * Servers of one episode page: the direct video link, then the embedded player (played in the
     * web player). Position, duration and extras of the cached sources are kept.
     */
    public AnimeItem.EpisodeSources fetch(AnimeItem.EpisodeSources prev, String animeName, String episodeName, String episodeUrl) {
        AnimeItem.EpisodeSources sources = new AnimeItem.EpisodeSources();
        if (prev != null) {
            sources.position = prev.position;
            sources.duration = prev.duration;
            sources.extras = prev.extras;
        }
        try {
            Element page = new HtmlSource(episodeUrl).getDocument();
            for (Element video : page.getElementsByClass("video")) sources.links.add(video.attr("href"));
            for (Element embed : page.getElementsByClass("embed")) sources.links.add(embed.attr("src"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sources;
    }

    /**
     * Writes a backup into the local data: its FAVORITES, FOLLOW, DOWNLOAD, RECENT and BLOCK lists
     * are merged into the local ones (backup entries first) and its "MANGA-" anime entries are
     * stored where no local copy exists. Progress runs from 30 to 80.
     */
    @SuppressWarnings("unchecked")
    public void restore(HashMap<String, ?> backup, SettingsFragment.SyncTask task) {
        if (backup == null) return;
        String[] keys = new String[]{"FAVORITES", "FOLLOW", "DOWNLOAD", "RECENT", "BLOCK"};
        Context context = AppConfig.getInstance().getCurrentActivity();
        for (int i = 0; i < keys.length; i++) {
            Object value = backup.get(keys[i]);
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
            task.reportProgress(30 + (i + 1) * 40 / keys.length);
        }
        for (Map.Entry<String, ?> entry : backup.entrySet()) {
            if (entry.getKey().startsWith("MANGA-") && entry.getValue() instanceof AnimeItem) {
                AnimeItem item = (AnimeItem) entry.getValue();
                if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
            }
        }
        task.reportProgress(80);
        AppConfig.getInstance().setDataChanged(context, true);
    }

    /** API 26 and above: the notification channel is made before the update alarm is set. */
    public void scheduleNotifications(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AnimeUpdateService.CHANNEL_ID,
                    AppConfig.getString(io.presage.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationEventReceiver.setupAlarm(activity);
    }

    public void cancelNotifications(Activity activity) {
        NotificationEventReceiver.cancelAlarm(activity);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
