package com.calbeno.en.common;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.en.activity.SettingsFragment;
import com.calbeno.en.notifications.NotificationEventReceiver;
import com.moddroid.Crunchyroll.R;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.settings.AnimeItem;

/**
 * Crawler of the English site. Every page of the site lists its rows in one structure: numeric
 * paging links in ".paging-new", rows as p elements of ".list" (after a header row) whose first
 * span links the anime and names, in data-tiptip, a hidden element with the cover and synopsis.
 */
public class AppServices {
    private static AppServices instance;

    // Site root; hrefs on the site start with "/" and are appended to it.
    public static String baseUrl;
    // One %s (author, spaces as '+'); the page number is appended.
    public static String authorSearchUrl;
    // Catalogue: status, genre, page.
    public static String listUrl;
    // Latest episodes: page.
    public static String latestUrl;
    // Title search: words (spaces as '+'), page.
    public static String searchUrl;
    // Filter keys of the drawer's status rows: [0] completed, [1] ongoing.
    public static String[] statusValues = new String[]{"completed", "ongoing"};
    public static String[] genreNames = new String[]{"Action", "Adventure", "Comedy", "Drama", "Fantasy",
            "Mystery", "Romance", "Sci-Fi", "Slice of Life", "Sports"};
    public static String[] genreValues = new String[]{"action", "adventure", "comedy", "drama", "fantasy",
            "mystery", "romance", "sci-fi", "slice-of-life", "sports"};
    // Servers whose links expire: cached links of these servers are fetched again.
    public static String blockedPrefix = "Temp";

    static {
        syncSite();
    }

    /** Points the URLs at AppConfig.siteUrl, again whenever the site setting has changed. */
    private static void syncSite() {
        String site = AppConfig.siteUrl("en", "https://www.animeonline.example");
        if (site.equals(baseUrl)) return;
        baseUrl = site;
        authorSearchUrl = baseUrl + "/author?name=%s&page=";
        listUrl = baseUrl + "/list?status=%s&genre=%s&page=%d";
        latestUrl = baseUrl + "/latest?page=%d";
        searchUrl = baseUrl + "/search?q=%s&page=%d";
    }

    public static AppServices getInstance() {
        if (instance == null) instance = new AppServices();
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

    /**
     * Highest page number among the numeric links of ".paging-new"; 1 without paging.
     */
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
     * Rows of a list page, once per anime. Latest-episode rows ("TITLE – Episode N" linking the
     * episode page) give the anime title and detail page and "Episode N" as episode text; catalogue
     * rows give "Episode: count". Hidden and blocked titles are left out.
     */
    public List<AnimeItem> parseList(Element document) {
        List<AnimeItem> result = new ArrayList<>();
        List<?> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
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
            item.episode = latest ? AppConfig.getString(R.string.value_episode_num) + " " + spans.get(1).text()
                    : AppConfig.getString(R.string.string_episode) + ": " + spans.get(1).text();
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

    /**
     * The whole catalogue, also kept in AppConfig.animeList for the search filter.
     */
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
     * Looks the title up with the site search and fills the exact match from its detail page;
     * null when the site has no such title.
     */
    public AnimeItem fetchItem(String title) {
        try {
            String url = String.format(searchUrl, AppConfig.encode(title), 1);
            for (AnimeItem item : parseList(new HtmlSource(url).getDocument())) {
                if (item.title.equalsIgnoreCase(title)) {
                    fetchDetails(item);
                    return item;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills the item in place from its detail page: cover, synopsis, date of the latest episode,
     * views and the episodes, newest first. Episodes already known keep their object (watched,
     * download state, cached sources); new ones make the item unread. Returns the author name,
     * or null when the page could not be read.
     */
    public String fetchDetails(AnimeItem item) {
        try {
            Element detail = new HtmlSource(item.url).getDocument().getElementsByClass("detail").first();
            item.title = detail.getElementsByClass("title").first().text();
            item.imageUrl = detail.getElementsByClass("cover").first().attr("src");
            item.description = detail.getElementsByClass("description").first().text();
            Element info = detail.getElementsByClass("info").first();
            item.date = info.getElementsByClass("date").text();
            item.views = info.getElementsByClass("views").text().replace(".", ",") + " views";
            item.episode = AppConfig.getString(R.string.string_episode) + ": " + info.getElementsByClass("episode-count").text();
            Map<String, AnimeItem.Episode2> known = new HashMap<>();
            for (AnimeItem.Episode2 episode : item.episodes) known.put(episode.title, episode);
            List<AnimeItem.Episode2> episodes = new ArrayList<>();
            for (Element link : detail.getElementsByClass("episode")) {
                AnimeItem.Episode2 episode = known.get(link.text());
                if (episode == null) {
                    episode = new AnimeItem.Episode2();
                    episode.title = link.text();
                    if (!known.isEmpty()) item.unread = true;
                }
                episode.url = baseUrl + link.attr("href");
                episodes.add(episode);
            }
            item.episodes = episodes;
            return info.getElementsByClass("author").text();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Servers of one episode page: the direct video link and the embedded player, as
     * "name->url". Position, duration and extras of the cached sources are kept.
     */
    public AnimeItem.EpisodeSources fetchSources(AnimeItem.EpisodeSources previous, String anime, String episodeTitle, String episodeLink) {
        AnimeItem.EpisodeSources sources = new AnimeItem.EpisodeSources();
        if (previous != null) {
            sources.position = previous.position;
            sources.duration = previous.duration;
            sources.extras = previous.extras;
        }
        try {
            Element page = new HtmlSource(episodeLink).getDocument();
            for (Element video : page.getElementsByClass("video")) {
                sources.links.add("Direct->" + video.attr("href"));
            }
            for (Element embed : page.getElementsByClass("embed")) {
                sources.links.add("Embed->" + embed.attr("src"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sources;
    }

    /**
     * Restores a backup: its FAVORITES, FOLLOW, RECENT, BLOCK and DOWNLOAD lists are merged into
     * the local ones (backup entries first) and its anime records are stored. Progress runs from
     * 30 to 80.
     */
    @SuppressWarnings("unchecked")
    public void syncData(HashMap data, SettingsFragment.SyncTask task) {
        if (data == null) return;
        String[] keys = new String[]{"FAVORITES", "FOLLOW", "RECENT", "BLOCK", "DOWNLOAD"};
        Context context = AppConfig.getInstance().getCurrentActivity();
        for (int i = 0; i < keys.length; i++) {
            Object value = data.get(keys[i]);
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
        for (Object value : data.values()) {
            if (value instanceof AnimeItem) {
                AnimeItem item = (AnimeItem) value;
                AnimeItem stored = AnimeRepository.find(item.title);
                if (stored == null) AnimeRepository.save(item);
            }
        }
        AppConfig.getInstance().setDataChanged(context, true);
    }

    /**
     * API 26 and above: notifications need their channel before the update alarm is set.
     */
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
