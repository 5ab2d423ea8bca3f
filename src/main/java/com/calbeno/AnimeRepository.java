package com.calbeno;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;

/**
 * The anime the app has seen, kept as JSON under their title in one shared preferences file a source:
 * "AnimeRepository_" + the source's list store name (AppConfig.prefsName, as getDatabase names it).
 * The calls without a store name use the source shown; the update checks name their own source's.
 * The unread flag of a stored anime is its update mark: the update check sets it when new episodes
 * come, markRead clears it.
 */
public class AnimeRepository {

    private static final String PREFS_NAME = "AnimeRepository";

    private static SharedPreferences prefs() {
        return prefs(AppConfig.prefsName);
    }

    private static SharedPreferences prefs(String listStore) {
        Context c = MyApplication.getAppContext();
        String source = listStore != null ? listStore : c.getPackageName() + "_preferences";
        return c.getSharedPreferences(PREFS_NAME + "_" + source, Context.MODE_PRIVATE);
    }

    /** Is an anime stored under this title. */
    public static boolean exists(String title) {
        return prefs().contains(title);
    }

    /** The anime stored under this title (a fresh copy), or null. */
    public static AnimeItem find(String title) {
        return find(AppConfig.prefsName, title);
    }

    /** The anime stored under this title by the source of that list store, or null. */
    public static AnimeItem find(String listStore, String title) {
        String json = prefs(listStore).getString(title, null);
        if (json == null) return null;
        try {
            return readItem(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Stores the anime under its title, replacing what was stored there. */
    public static void save(AnimeItem item) {
        save(AppConfig.prefsName, item);
    }

    /** Stores the anime among the titles of the source of that list store. */
    public static void save(String listStore, AnimeItem item) {
        try {
            prefs(listStore).edit().putString(item.title, writeItem(item).toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Stores the anime with every episode watched and its update mark cleared. */
    public static void markRead(AnimeItem item) {
        item.unread = false;
        for (AnimeItem.Episode2 episode : item.episodes) {
            episode.watched = true;
        }
        save(item);
    }

    /** Does the anime stored under this title have new episodes not read yet. */
    public static boolean hasUpdate(String title) {
        AnimeItem item = find(title);
        return item != null && item.unread;
    }

    /** The sources in a JSON text (from the app's server), or null when it is not such a text. */
    public static AnimeItem.EpisodeSources parseSources(String json) {
        try {
            return readSources(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The sources as JSON text: {"links":[...],"position":ms,"duration":ms,"extras":"..."}. */
    public static String serializeSources(AnimeItem.EpisodeSources sources) {
        try {
            return writeSources(sources).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static JSONObject writeItem(AnimeItem item) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("title", item.title);
        o.put("url", item.url);
        JSONArray episodes = new JSONArray();
        for (AnimeItem.Episode2 episode : item.episodes) {
            episodes.put(writeEpisode(episode));
        }
        o.put("episodes", episodes);
        o.put("description", item.description);
        o.put("imageUrl", item.imageUrl);
        o.put("date", item.date);
        o.put("views", item.views);
        o.put("time", item.time);
        o.put("lastEpisode", item.lastEpisode);
        o.put("episode", item.episode);
        o.put("favorite", item.favorite);
        o.put("followed", item.followed);
        o.put("unread", item.unread);
        o.put("downloading", item.downloading);
        o.put("downloaded", item.downloaded);
        o.put("downloadPath", item.downloadPath);
        o.put("cacheSize", item.cacheSize);
        o.put("genres", item.genres);
        o.put("type", item.type);
        o.put("status", item.status);
        o.put("popularity", item.popularity);
        o.put("rating", item.rating);
        o.put("fullTitle", item.fullTitle);
        o.put("extra", item.extra);
        return o;
    }

    private static AnimeItem readItem(JSONObject o) throws JSONException {
        AnimeItem item = new AnimeItem();
        item.title = o.optString("title");
        item.url = o.optString("url");
        JSONArray episodes = o.optJSONArray("episodes");
        if (episodes != null) {
            for (int i = 0; i < episodes.length(); i++) {
                item.episodes.add(readEpisode(episodes.getJSONObject(i)));
            }
        }
        item.description = o.optString("description");
        item.imageUrl = o.optString("imageUrl");
        item.date = o.optString("date");
        item.views = o.optString("views");
        item.time = o.optString("time");
        item.lastEpisode = o.optString("lastEpisode");
        item.episode = o.optString("episode");
        item.favorite = o.optBoolean("favorite");
        item.followed = o.optBoolean("followed");
        item.unread = o.optBoolean("unread");
        item.downloading = o.optBoolean("downloading");
        item.downloaded = o.optBoolean("downloaded");
        item.downloadPath = o.optString("downloadPath");
        item.cacheSize = o.optString("cacheSize");
        item.genres = o.optString("genres");
        item.type = o.optString("type");
        item.status = o.optString("status");
        item.popularity = o.optString("popularity");
        item.rating = o.optString("rating");
        item.fullTitle = o.optString("fullTitle");
        item.extra = o.optString("extra");
        return item;
    }

    private static JSONObject writeEpisode(AnimeItem.Episode2 episode) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("title", episode.title);
        o.put("url", episode.url);
        o.put("watched", episode.watched);
        JSONArray sources = new JSONArray();
        for (AnimeItem.EpisodeSources s : episode.sources) {
            sources.put(writeSources(s));
        }
        o.put("sources", sources);
        o.put("duration", episode.duration);
        o.put("state", episode.state);
        o.put("progress", episode.progress);
        o.put("downloadedBytes", episode.downloadedBytes);
        o.put("segments", new JSONArray(episode.segments));
        o.put("fileName", episode.fileName);
        o.put("description", episode.description);
        o.put("note", episode.note);
        o.put("totalSize", episode.totalSize);
        return o;
    }

    private static AnimeItem.Episode2 readEpisode(JSONObject o) throws JSONException {
        AnimeItem.Episode2 episode = new AnimeItem.Episode2();
        episode.title = o.optString("title");
        episode.url = o.optString("url");
        episode.watched = o.optBoolean("watched");
        JSONArray sources = o.optJSONArray("sources");
        if (sources != null) {
            for (int i = 0; i < sources.length(); i++) {
                episode.sources.add(readSources(sources.getJSONObject(i)));
            }
        }
        episode.duration = o.optString("duration");
        episode.state = o.optInt("state");
        episode.progress = o.optLong("progress");
        episode.downloadedBytes = o.optLong("downloadedBytes");
        episode.segments = readStrings(o.optJSONArray("segments"));
        episode.fileName = o.optString("fileName");
        episode.description = o.optString("description");
        episode.note = o.optString("note");
        episode.totalSize = o.optLong("totalSize");
        return episode;
    }

    private static JSONObject writeSources(AnimeItem.EpisodeSources sources) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("links", new JSONArray(sources.links));
        o.put("position", sources.position);
        o.put("duration", sources.duration);
        o.put("extras", sources.extras);
        return o;
    }

    private static AnimeItem.EpisodeSources readSources(JSONObject o) throws JSONException {
        AnimeItem.EpisodeSources sources = new AnimeItem.EpisodeSources();
        sources.links = readStrings(o.optJSONArray("links"));
        sources.position = o.optLong("position");
        sources.duration = o.optLong("duration");
        sources.extras = o.optString("extras");
        return sources;
    }

    private static List<String> readStrings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }
}
