package com.calbeno.id.common;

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
import com.calbeno.id.activity.Main;
import com.calbeno.id.activity.SettingsFragment2;
import com.calbeno.id.notifications.NotificationEventReceiver;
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
 * Crawler of the Indonesian site. List pages hold numeric paging links in ".paging-new" and their
 * rows as p elements of ".list" (after a header row); the first span of a row links the anime and
 * names, in data-tiptip, a hidden element with the cover, the info line and the synopsis.
 */
public class ApiClient {
    private static ApiClient instance;

    // Site root; hrefs on the site start with "/" and are appended to it.
    public static String baseUrl = AppConfig.siteUrl("id", "https://www.animeindo.example");
    // One %s (author, spaces as '+'); the page number is appended.
    public static String authorUrlFormat = baseUrl + "/author?name=%s&page=";
    // Catalogue, most viewed first: type, status, genre, page.
    public static String listUrlFormat = baseUrl + "/list?type=%s&status=%s&genre=%s&page=%d";
    // Latest episodes, newest first: page.
    public static String latestUrlFormat = baseUrl + "/latest?page=%d";
    // The whole catalogue on one page.
    public static String allUrl = baseUrl + "/all";
    public static String genresUrl = baseUrl + "/genres";
    // The site sits behind a browser check: the WebView cookies of these pages go with every request.
    public static String[] cookieDomains = new String[]{baseUrl};

    // Drawer sections. Main reads the rows after the fixed ones as categories, then genres, so the
    // status section stays empty and the type section gives the categories.
    public static String[] statusNames = new String[0];
    public static String[] statusValues = new String[0];
    public static String[] typeNames = new String[]{"TV", "Movie", "OVA"};
    public static String[] typeValues = new String[]{"tv", "movie", "ova"};
    public static String[] genreNames = new String[]{"Action", "Adventure", "Comedy", "Drama", "Fantasy",
            "Mystery", "Romance", "Sci-Fi", "Slice of Life", "Sports"};
    public static String[] genreValues = new String[]{"action", "adventure", "comedy", "drama", "fantasy",
            "mystery", "romance", "sci-fi", "slice-of-life", "sports"};
    public static String[] categories = typeValues;
    public static String[] genres = genreValues;

    // Notification channel of the new-episode notifications.
    public static final String CHANNEL_ID = "AnimeIndo";

    // Author of each title whose detail page was read.
    private final Map<String, String> authors = Collections.synchronizedMap(new HashMap<String, String>());

    public static ApiClient getInstance() {
        if (instance == null) instance = new ApiClient();
        return instance;
    }

    /**
     * Page to load for the home list. A drawer filter (category = type, genre, extra = status) asks
     * the filtered catalogue; otherwise the sort picks it: 3 (last) the latest episodes, 1 (popular)
     * the catalogue, 0 (A-Z) and 2 (new) the whole catalogue, sorted by sortList.
     */
    public String homeUrl(int sort, int page) {
        if (!AppConfig.isNullOrEmpty(AppConfig.categoryFilter) || !AppConfig.isNullOrEmpty(AppConfig.genreFilter)
                || !AppConfig.isNullOrEmpty(AppConfig.extraFilter)) {
            return String.format(listUrlFormat, AppConfig.categoryFilter, AppConfig.extraFilter, AppConfig.genreFilter, page);
        }
        if (sort == 3) return String.format(latestUrlFormat, page);
        if (sort == 1) return String.format(listUrlFormat, "", "", "", page);
        return allUrl;
    }

    /**
     * 0 sorts by title, 2 puts the newest year first; the site's order stays otherwise.
     */
    public void sortList(List<AnimeItem> items, int sort) {
        if (sort == 0) Collections.sort(items, (a, b) -> a.title.compareToIgnoreCase(b.title));
        if (sort == 2) Collections.sort(items, (a, b) -> b.date.compareTo(a.date));
    }

    /**
     * Highest page number among the numeric links of ".paging-new"; 1 without paging.
     */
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
     * Rows of a list page, once per title. Latest-episode rows ("TITLE – Episode N" linking the
     * episode page) give the title, its detail page and the raw episode text; catalogue rows give
     * "Episode: count", and the info line of the tip its year as date. Hidden and blocked titles are left out.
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
            String name = link.attr("title");
            boolean latest = row.hasClass("epiItem");
            AnimeItem item = new AnimeItem();
            item.title = latest ? name.replaceAll(" \u2013 .*", "") : name;
            if (AppConfig.isFiltered(AppConfig.hiddenTitles, item.title) || blocked.contains(item.title)) continue;
            boolean seen = false;
            for (AnimeItem other : result) {
                if (other.title.equals(item.title)) seen = true;
            }
            if (seen) continue;
            item.url = baseUrl + (latest ? "/anime/" + row.attr("data-slug") : link.attr("href"));
            if (latest) {
                item.lastEpisode = name;
            } else {
                item.episode = AppConfig.getString(R.string.string_episode) + ": " + spans.get(1).text();
            }
            item.views = spans.get(2).text().replace(".", ",") + " views";
            Element tip = document.getElementById(spans.first().attr("data-tiptip"));
            Element image = row.getElementsByTag("img").first();
            if (image == null && tip != null) image = tip.getElementsByTag("img").first();
            if (image != null) item.imageUrl = image.attr("src");
            if (tip != null) {
                item.description = tip.getElementsByClass("synopsis").text();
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

    /**
     * The site's genres, read again at start, and the whole catalogue.
     */
    public void refresh() {
        try {
            Elements links = new HtmlSource(genresUrl).getDocument().getElementsByClass("genre");
            if (!links.isEmpty()) {
                String[] names = new String[links.size()];
                String[] values = new String[links.size()];
                for (int i = 0; i < links.size(); i++) {
                    names[i] = links.get(i).text();
                    values[i] = links.get(i).attr("href").replaceAll(".*genre=([^&]*).*", "$1");
                }
                genreValues = values;
                genreNames = names;
                genres = values;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        getAnimeList();
    }

    /**
     * The whole catalogue, also kept in AppConfig.animeList for the search filter.
     */
    public List<AnimeItem> getAnimeList() {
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
     * The catalogue kept in AppConfig.animeList when it is this site's (another source may have
     * filled it earlier in the process), else loaded again.
     */
    public List<AnimeItem> getCatalogue() {
        List<AnimeItem> catalogue = new ArrayList<>(AppConfig.animeList);
        if (catalogue.isEmpty() || !catalogue.get(0).url.startsWith(baseUrl)) catalogue = getAnimeList();
        return catalogue;
    }

    /**
     * A title known only by name: looked up in the catalogue and filled from its detail page. Null
     * when the site has no such title.
     */
    public AnimeItem fetchItem(String name) {
        for (AnimeItem found : getCatalogue()) {
            if (found.title.equalsIgnoreCase(name)) {
                AnimeItem item = new AnimeItem();
                item.title = found.title;
                item.views = found.views;
                fill(found.title, item, found.url);
                return item;
            }
        }
        return null;
    }

    /**
     * Fills the item in place from its detail page link: cover, synopsis, date of the latest
     * episode, views and the episodes, newest first. Known episodes keep their object (watched,
     * download state, cached sources); new ones make an item that had episodes unread.
     */
    public void fill(String name, AnimeItem item, String link) {
        try {
            Element detail = new HtmlSource(link).getDocument().getElementsByClass("detail").first();
            item.title = name;
            item.url = link;
            item.imageUrl = detail.getElementsByClass("cover").first().attr("src");
            item.description = detail.getElementsByClass("description").first().text();
            Element info = detail.getElementsByClass("info").first();
            item.date = info.getElementsByClass("date").text();
            item.views = info.getElementsByClass("views").text().replace(".", ",") + " views";
            item.type = info.getElementsByClass("type").text();
            item.status = info.getElementsByClass("status").text();
            item.genres = info.getElementsByClass("genres").text();
            authors.put(name, info.getElementsByClass("author").text());
            Map<String, AnimeItem.Episode2> known = new HashMap<>();
            for (AnimeItem.Episode2 episode : item.episodes) known.put(episode.title, episode);
            List<AnimeItem.Episode2> episodes = new ArrayList<>();
            for (Element row : detail.select("ul.episodes li")) {
                Element a = row.getElementsByClass("episode").first();
                AnimeItem.Episode2 episode = known.get(a.text());
                if (episode == null) {
                    episode = new AnimeItem.Episode2();
                    episode.title = a.text();
                    episode.fileName = a.text();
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

    /**
     * Author of a title whose details were loaded, or "".
     */
    public String getAuthor(String name) {
        String author = authors.get(name);
        return author == null ? "" : author;
    }

    /**
     * Video links of one episode page, as "referer->url": the direct video first, then the
     * embedded player. Position, duration and extras of the saved sources are kept.
     */
    public AnimeItem.EpisodeSources fetchSources(AnimeItem.EpisodeSources saved, String title, String episodeTitle, String episodeUrl) {
        AnimeItem.EpisodeSources sources = new AnimeItem.EpisodeSources();
        if (saved != null) {
            sources.position = saved.position;
            sources.duration = saved.duration;
            sources.extras = saved.extras;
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
     * Titles among the given ones whose detail page lists episodes the stored item lacks; each of
     * them is stored again, unread.
     */
    public List<String> checkUpdates(List<String> titles) {
        List<String> updated = new ArrayList<>();
        String store = "AnimeIndo_preferences";
        for (String title : titles) {
            AnimeItem item = AnimeRepository.find(store, title);
            if (item == null || item.url.isEmpty()) continue;
            int count = item.episodes.size();
            fill(title, item, item.url);
            if (item.episodes.size() > count) {
                item.unread = true;
                updated.add(title);
            }
            AnimeRepository.save(store, item);
        }
        return updated;
    }

    /**
     * One notification naming the updated titles; it opens Main on the favorites.
     */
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
     * API 26 and above: the periodic update check, with the channel its notifications need.
     */
    public void scheduleJob(Context context) {
        createChannel(context);
        NotificationEventReceiver.setupAlarm(context);
    }

    public void scheduleNotifications(Activity activity) {
        scheduleJob(activity);
    }

    public void cancelNotifications(Activity activity) {
        NotificationEventReceiver.cancelAlarm(activity);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Merges an account backup: its FAVORITES, FOLLOW, RECENT, BLOCK and DOWNLOAD lists go in front
     * of the local ones, its anime records are stored where none is. Progress runs from 30 to 80.
     */
    @SuppressWarnings("unchecked")
    public void importData(HashMap<String, Object> data, SettingsFragment2.SyncDataTask task) {
        if (data == null) return;
        String[] keys = new String[]{"FAVORITES", "FOLLOW", "RECENT", "BLOCK", "DOWNLOAD"};
        for (int i = 0; i < keys.length; i++) {
            Object value = data.get(keys[i]);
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
            task.onSyncProgress(30 + (i + 1) * 50 / keys.length);
        }
        for (Object value : data.values()) {
            if (value instanceof AnimeItem && !AnimeRepository.exists(((AnimeItem) value).title)) {
                AnimeRepository.save((AnimeItem) value);
            }
        }
    }
}
