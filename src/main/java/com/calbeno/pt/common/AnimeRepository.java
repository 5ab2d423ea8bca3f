package com.calbeno.pt.common;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.pt.activity.SettingsFragment;
import com.calbeno.pt.notifications.NotificationEventReceiver;

import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.settings.AnimeItem;

/**
 * Crawler of the Brazilian site (not the shared com.calbeno.AnimeRepository, which stores items).
 * Its list pages (catalogue, search, author) hold one row per anime in "#galeria-animes": a
 * ".aniItem" with the link (title attribute), ".num-episodio", ".views" and the cover, plus a
 * hidden tip (data-tiptip of the name span) with the synopsis. A detail page is a ".detail" block
 * with the episodes newest first; an episode page links its video and its player page.
 */
public class AnimeRepository {
    private static AnimeRepository instance;

    // Site root; the site's hrefs start with "/" and are resolved against it.
    public static String baseUrl;
    // Author (spaces as '+') and page.
    public static String authorSearchUrl;
    // Words and page.
    private static String searchUrl;
    // Drawer genre rows: name shown and key (AppConfig.categoryFilter).
    public static String[] genreNames = new String[]{"Ação", "Aventura", "Comédia", "Drama", "Fantasia",
            "Mistério", "Romance", "Ficção Científica", "Cotidiano", "Esportes"};
    public static String[] genreKeys = new String[]{"action", "adventure", "comedy", "drama", "fantasy",
            "mystery", "romance", "sci-fi", "slice-of-life", "sports"};

    // Author of each title whose detail page was read.
    private final Map<String, String> authors = new HashMap<>();

    static {
        syncSite();
    }

    /** Points the URLs at AppConfig.siteUrl, again whenever the site setting has changed. */
    private static void syncSite() {
        String site = AppConfig.siteUrl("pt", "https://www.animebrasil.example");
        if (site.equals(baseUrl)) return;
        baseUrl = site;
        authorSearchUrl = baseUrl + "/author?name=%s&page=%d";
        searchUrl = baseUrl + "/search?q=%s&page=%d";
        SiteUrls.sync(baseUrl);
    }

    public static AnimeRepository getInstance() {
        if (instance == null) instance = new AnimeRepository();
        syncSite();
        return instance;
    }

    /**
     * Anime rows of a list page, hidden and blocked titles left out: title, detail page, cover, synopsis (from
     * the row's tip), views and "Episode: count".
     */
    public List<AnimeItem> parseList(Element document) {
        List<AnimeItem> result = new ArrayList<>();
        List<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
        List<String> blocked = AppConfig.getInstance().getDatabase().getList("BLOCK");
        for (Element row : document.getElementsByClass("aniItem")) {
            Element link = row.getElementsByTag("a").first();
            AnimeItem item = new AnimeItem();
            item.title = link.attr("title").trim();
            if (AppConfig.isFiltered(AppConfig.hiddenTitles, item.title) || blocked.contains(item.title)) continue;
            item.url = AppConfig.resolveUrl(baseUrl, link.attr("href").trim());
            Element cover = row.getElementsByTag("img").first();
            if (cover != null) item.imageUrl = cover.attr("src");
            item.views = row.getElementsByClass("views").text();
            item.episode = AppConfig.getString(com.moddroid.Crunchyroll.R.string.string_episode) + ": " + row.getElementsByClass("num-episodio").text();
            Element tip = document.getElementById(row.getElementsByClass("name").attr("data-tiptip"));
            if (tip != null) item.description = tip.getElementsByClass("synopsis").text();
            item.favorite = favorites.contains(item.title);
            result.add(item);
        }
        return result;
    }

    /** The whole catalogue, also kept in AppConfig.animeList for Search's filter. */
    public List<AnimeItem> getAllAnime() {
        List<AnimeItem> result = new ArrayList<>();
        try {
            result = parseList(new HtmlSource(baseUrl + "/all").getDocument());
            AppConfig.animeList = new ArrayList<>(result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Finds the title with the site search and fills it from its detail page; null when absent. */
    public AnimeItem fetchItem(String title) {
        try {
            String url = String.format(Locale.ENGLISH, searchUrl, AppConfig.encode(title), 1);
            for (AnimeItem item : parseList(new HtmlSource(url).getDocument())) {
                if (item.title.equalsIgnoreCase(title.trim())) {
                    fetchDetails(item.title, item, item.url);
                    return item;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Series lookup of the downloads list: the same search as fetchItem. */
    public AnimeItem fetchAnime(String id) {
        return fetchItem(id);
    }

    /**
     * Fills the item in place from its detail page: url, cover, synopsis, date of the latest
     * episode, views, genres and the episodes (newest first). An episode page (the latest-episode
     * rows link those) leads to its series through its "back" link. Episodes already known keep
     * their object (watched flag, download state, cached sources); new ones make a known item
     * unread. Throws when the page can't be read.
     */
    public void fetchDetails(String title, AnimeItem item, String url) throws Exception {
        Element page = new HtmlSource(url).getDocument();
        Element back = page.select(".episode-page a.back").first();
        if (back != null) {
            url = AppConfig.resolveUrl(baseUrl, back.attr("href"));
            page = new HtmlSource(url).getDocument();
        }
        Element detail = page.getElementsByClass("detail").first();
        item.url = url;
        item.imageUrl = detail.getElementsByClass("cover").first().attr("src");
        item.description = detail.getElementsByClass("description").first().text();
        Element info = detail.getElementsByClass("info").first();
        item.date = info.getElementsByClass("date").first().text();
        item.views = info.getElementsByClass("views").first().text();
        List<String> genres = new ArrayList<>();
        for (Element genre : info.select(".genres a")) genres.add(genre.text());
        item.genres = String.join(", ", genres);
        synchronized (authors) {
            authors.put(title, info.getElementsByClass("author").text());
        }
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
            episode.url = AppConfig.resolveUrl(baseUrl, link.attr("href"));
            episode.description = li.getElementsByClass("date").text();
            episodes.add(episode);
        }
        item.episodes = episodes;
        if (!episodes.isEmpty()) item.lastEpisode = episodes.get(0).title;
    }

    /** Author named on the title's detail page, "" before the page was read. */
    public String getAuthor(String title) {
        synchronized (authors) {
            String author = authors.get(title);
            return author == null ? "" : author;
        }
    }

    /**
     * Servers of one episode page: the direct video link, then the player page (played in the web
     * player). Position, duration and extras of the cached sources are kept.
     */
    public AnimeItem.EpisodeSources fetchSources(AnimeItem.EpisodeSources prev, String name, String episodeName, String episodeUrl) {
        AnimeItem.EpisodeSources sources = new AnimeItem.EpisodeSources();
        if (prev != null) {
            sources.position = prev.position;
            sources.duration = prev.duration;
            sources.extras = prev.extras;
        }
        try {
            Element page = new HtmlSource(episodeUrl).getDocument();
            for (Element video : page.select("a.video")) sources.links.add(AppConfig.resolveUrl(baseUrl, video.attr("href")));
            for (Element embed : page.select("iframe.embed")) sources.links.add(AppConfig.resolveUrl(baseUrl, embed.attr("src")));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sources;
    }

    /**
     * Imports a backup: its FAVORITES, FOLLOW, DOWNLOAD, RECENT and BLOCK lists are merged into the
     * local ones (backup entries first); its "MANGA-" entries are stored where no local copy
     * exists. Progress runs from 30 to 80. Nothing happens without a backup.
     */
    @SuppressWarnings("unchecked")
    public void merge(HashMap<String, Object> data, SettingsFragment.SyncTask task) {
        if (data == null) return;
        String[] keys = new String[]{"FAVORITES", "FOLLOW", "DOWNLOAD", "RECENT", "BLOCK"};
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
            task.reportProgress(30 + (i + 1) * 50 / keys.length);
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getKey().startsWith("MANGA-") && entry.getValue() instanceof AnimeItem) {
                AnimeItem item = (AnimeItem) entry.getValue();
                if (!com.calbeno.AnimeRepository.exists(item.title)) com.calbeno.AnimeRepository.save(item);
            }
        }
        AppConfig.getInstance().setDataChanged(context, true);
    }

    /** API 26 and above: the notification channel is made before the update alarm is set. */
    public void scheduleNotifications(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AnimeUpdateService.CHANNEL_ID,
                    AppConfig.getString(io.presage.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationEventReceiver.startAlarm(activity);
    }

    public void cancelNotifications(Activity activity) {
        NotificationEventReceiver.cancelAlarm(activity);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
