package com.calbeno.fr.common;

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
import com.calbeno.MyApplication;
import com.calbeno.fr.activity.Main;
import com.calbeno.fr.activity.SettingsFragment;
import com.calbeno.fr.notifications.NotificationEventReceiver;
import com.moddroid.Crunchyroll.R;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.settings.AnimeItem;

/**
 * Crawler of the French site. List pages hold their rows as p elements of ".list" (after a header
 * row); the first span of a row links the anime and names, in data-tiptip, a hidden element with
 * the cover, an info line "TYPE | STATUS | YEAR | GENRES" and the synopsis; the second span holds
 * the episode count, the third the views.
 */
public class BackgroundTasks {
    private static BackgroundTasks instance;

    // Site root; hrefs on the site start with "/" and are appended to it.
    public static String baseUrl = AppConfig.siteUrl("fr", "https://www.neko-sama.fr");
    // One %s (author, spaces as '+'); SearchByAuthor appends the page number.
    public static String authorSearchUrl = baseUrl + "/author?name=%s&page=";
    // The whole catalogue on one page.
    public static String allUrl = baseUrl + "/all";

    // Drawer sections; a value is looked for (AppConfig.matchesFilter) in the item's type, status
    // or genres as the site writes them.
    public static String[] typeNames = new String[]{"Série TV", "Film", "OVA"};
    public static String[] typeValues = new String[]{"tv", "movie", "ova"};
    public static String[] statusNames = new String[]{"Terminé", "En cours"};
    public static String[] statusValues = new String[]{"completed", "ongoing"};
    public static String[] genreNames = new String[]{"Action", "Aventure", "Comédie", "Drame", "Fantastique",
            "Mystère", "Romance", "Science-fiction", "Tranche de vie", "Sport"};
    public static String[] genreValues = new String[]{"action", "adventure", "comedy", "drama", "fantasy",
            "mystery", "romance", "sci-fi", "slice of life", "sports"};

    // Notification channel of the new-episode notifications.
    public static final String CHANNEL_ID = "AnimeFrench";

    // The site's catalogue as last read.
    private List<AnimeItem> catalogue = new ArrayList<>();
    // Author of each title whose detail page was read.
    private final Map<String, String> authors = Collections.synchronizedMap(new HashMap<String, String>());

    public static BackgroundTasks getInstance() {
        if (instance == null) instance = new BackgroundTasks();
        return instance;
    }

    /**
     * Rows of a list page. Each gives the title, its detail page, the cover, the synopsis,
     * "Episode: count", the views (also as popularity), and from the info line the type, status,
     * year and genres. The site gives no score, so rating is "0" for every title (the rating order
     * keeps the site's order). Hidden titles and the titles the user blocked (BLOCK) are left out.
     */
    public List<AnimeItem> parseList(Element document) {
        List<AnimeItem> result = new ArrayList<>();
        List<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
        List<String> follow = AppConfig.getInstance().getDatabase().getList("FOLLOW");
        List<String> blocked = AppConfig.getInstance().getDatabase().getList("BLOCK");
        Element list = document.getElementsByClass("list").first();
        if (list == null) return result;
        for (Element row : list.children()) {
            if (!row.tagName().equalsIgnoreCase("p")) continue;
            Elements spans = row.getElementsByTag("span");
            Element link = spans.first().getElementsByTag("a").first();
            AnimeItem item = new AnimeItem();
            item.title = link.text();
            if (AppConfig.isFiltered(AppConfig.hiddenTitles, item.title) || blocked.contains(item.title)) continue;
            item.url = baseUrl + link.attr("href");
            item.episode = AppConfig.getString(R.string.string_episode) + ": " + spans.get(1).text();
            item.views = spans.get(2).text().replace(".", ",") + " views";
            item.popularity = spans.get(2).text().replaceAll("[^\\d]", "");
            item.rating = "0";
            Element tip = document.getElementById(spans.first().attr("data-tiptip"));
            if (tip != null) {
                item.imageUrl = tip.getElementsByTag("img").first().attr("src");
                item.description = tip.getElementsByTag("div").last().text();
                String[] info = tip.getElementsByClass("info").text().split(" \\| ");
                if (info.length > 3) {
                    item.type = info[0];
                    item.status = info[1];
                    item.date = info[2];
                    item.genres = info[3];
                }
            }
            item.favorite = favorites.contains(item.title);
            item.followed = follow.contains(item.title);
            result.add(item);
        }
        return result;
    }

    /**
     * The whole catalogue, read again from the site, kept in AppConfig.animeList.
     */
    public List<AnimeItem> getAnimeList() {
        List<AnimeItem> result = new ArrayList<>();
        try {
            result = parseList(new HtmlSource(allUrl).getDocument());
            if (!result.isEmpty()) {
                catalogue = result;
                AppConfig.animeList = new ArrayList<>(result);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Puts the catalogue in AppConfig.animeList, read from the site the first time only; titles
     * blocked since then are left out.
     */
    public void loadAnimeList() {
        if (catalogue.isEmpty()) {
            getAnimeList();
        } else {
            List<String> blocked = AppConfig.getInstance().getDatabase().getList("BLOCK");
            List<AnimeItem> list = new ArrayList<>();
            for (AnimeItem item : catalogue) {
                if (!blocked.contains(item.title)) list.add(item);
            }
            AppConfig.animeList = list;
        }
    }

    /**
     * A title known only by name: looked up in the catalogue and filled from its detail page. Null
     * when the site has no such title.
     */
    public AnimeItem fetch(String name) {
        List<AnimeItem> list = new ArrayList<>(catalogue);
        if (list.isEmpty()) list = getAnimeList();
        for (AnimeItem found : list) {
            if (found.title.equalsIgnoreCase(name)) {
                AnimeItem item = new AnimeItem();
                item.title = found.title;
                item.views = found.views;
                item.type = found.type;
                item.status = found.status;
                item.genres = found.genres;
                loadDetails(found.title, item, found.url);
                return item;
            }
        }
        return null;
    }

    /**
     * Fills the item in place from its detail page: cover, synopsis, date of the latest episode
     * (also kept under the title in AnimeFrenchInfo as "dd/MM/yyyy HH:mm", the Follow list's date
     * order), views, the author and the episodes, newest first. Known episodes keep their object
     * (watched, download state, cached sources); new ones make an item that had episodes unread.
     */
    public void loadDetails(String name, AnimeItem item, String link) {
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
            try {
                String date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT)
                        .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(item.date));
                MyApplication.getAppContext().getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE).edit().putString(name, date).apply();
            } catch (Throwable e) {
                e.printStackTrace();
            }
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
    public AnimeItem.EpisodeSources fetchSources(AnimeItem.EpisodeSources saved, String animeName, String episodeTitle, String episodeUrl) {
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
        String store = "AnimeFrench_preferences";
        for (String title : titles) {
            AnimeItem item = AnimeRepository.find(store, title);
            if (item == null || item.url.isEmpty()) continue;
            int count = item.episodes.size();
            loadDetails(title, item, item.url);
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
     * API 26 and above: the channel of the new-episode notifications and the periodic check.
     */
    public void scheduleNotifications(Activity activity) {
        createChannel(activity);
        NotificationEventReceiver.setupAlarm(activity);
    }

    public void cancelNotifications(Activity activity) {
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
    public void restore(HashMap<String, Object> data, SettingsFragment.SyncTask task) {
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
            task.updateProgress(30 + (i + 1) * 50 / keys.length);
        }
        for (Object value : data.values()) {
            if (value instanceof AnimeItem && !AnimeRepository.exists(((AnimeItem) value).title)) {
                AnimeRepository.save((AnimeItem) value);
            }
        }
    }
}
