package com.calbeno.pt.common;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DownloadObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;

/**
 * Download job of one title (its id is the title): the queued episodes (state 1) are fetched from
 * the direct video link of their episode page into "<episode title>.mp4" under the title's folder.
 * Each callback reads the stored title again, so a pause or delete saved meanwhile by a screen is
 * not overwritten.
 */
public class DownloadTask implements DownloadObserver {
    private final String id;

    public DownloadTask(String id) {
        this.id = id;
    }

    /**
     * Links found for an episode without cached sources are kept as its sources, so the player
     * finds them (and the downloaded file) later.
     */
    @Override
    public List<String[]> getFiles(String key) {
        List<String[]> files = new ArrayList<>();
        AnimeItem anime = AnimeRepository.find(id);
        if (anime == null) return files;
        boolean changed = false;
        for (AnimeItem.Episode2 episode : anime.episodes) {
            if (episode.state != 1) continue;
            AnimeItem.EpisodeSources sources = com.calbeno.pt.common.AnimeRepository.getInstance().fetchSources(
                    episode.sources.isEmpty() ? null : episode.sources.get(0), anime.title, episode.title, episode.url);
            if (episode.sources.isEmpty() && !sources.links.isEmpty()) {
                episode.sources.add(sources);
                changed = true;
            }
            // The first direct video link ("referer->url" or "url") is the file.
            for (String link : sources.links) {
                String url = link.contains("->") ? link.split("->", 2)[1] : link;
                if (url.toLowerCase(Locale.ROOT).contains(".mp4")) {
                    files.add(new String[]{episode.title + ".mp4", url});
                    break;
                }
            }
        }
        if (changed) saveSources(anime);
        return files;
    }

    /** Stores the new sources on the latest saved copy of the title. */
    private void saveSources(AnimeItem fetched) {
        AnimeItem stored = AnimeRepository.find(id);
        if (stored == null) return;
        for (AnimeItem.Episode2 episode : stored.episodes) {
            AnimeItem.Episode2 source = findEpisode(fetched, episode.title);
            if (episode.sources.isEmpty() && source != null) episode.sources = source.sources;
        }
        AnimeRepository.save(stored);
    }

    /** The total size is stored once, for the row's percentage. */
    @Override
    public void onProgress(String key, String fileName, long bytes, long total) {
        AnimeItem anime = AnimeRepository.find(key);
        AnimeItem.Episode2 episode = findFile(anime, fileName);
        if (episode != null && total > 0 && episode.totalSize != total) {
            episode.totalSize = total;
            episode.downloadedBytes = bytes;
            AnimeRepository.save(anime);
        }
    }

    @Override
    public void onFileDone(String key, String fileName, long size) {
        AnimeItem anime = AnimeRepository.find(key);
        AnimeItem.Episode2 episode = findFile(anime, fileName);
        if (episode == null || episode.state == 0) return;
        episode.state = 2;
        episode.totalSize = size;
        episode.downloadedBytes = size;
        AnimeRepository.save(anime);
        AppConfig.getInstance().setDataChanged(null, true);
    }

    /** A completed job ends the title's download; a stopped one leaves it as the screens saved it. */
    @Override
    public void onFinished(String key, boolean completed) {
        if (!completed) return;
        AnimeItem anime = AnimeRepository.find(key);
        if (anime == null) return;
        anime.downloading = false;
        anime.downloaded = true;
        AnimeRepository.save(anime);
        AppConfig.getInstance().setDataChanged(null, true);
    }

    private static AnimeItem.Episode2 findFile(AnimeItem anime, String fileName) {
        if (anime == null) return null;
        for (AnimeItem.Episode2 episode : anime.episodes) {
            if ((episode.title + ".mp4").equals(fileName)) return episode;
        }
        return null;
    }

    private static AnimeItem.Episode2 findEpisode(AnimeItem anime, String title) {
        for (AnimeItem.Episode2 episode : anime.episodes) {
            if (episode.title.equals(title)) return episode;
        }
        return null;
    }
}
