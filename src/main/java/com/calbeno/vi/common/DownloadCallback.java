package com.calbeno.vi.common;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DownloadObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.settings.AnimeItem;

/**
 * Download job of one title: its queued episodes (state 1) are fetched from the direct video link
 * of their episode page into "<episode title>.mp4" under the title's folder. Each call reads the
 * stored item again, so a pause or delete saved meanwhile by a screen is not undone.
 */
public class DownloadCallback implements DownloadObserver {
    private final String name;

    public DownloadCallback(String name) {
        this.name = name;
    }

    @Override
    public List<String[]> getFiles(String key) {
        List<String[]> files = new ArrayList<>();
        AnimeItem item = AnimeRepository.find(name);
        if (item == null) return files;
        Map<String, AnimeItem.EpisodeSources> resolved = new HashMap<>();
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (episode.state != 1) continue;
            AnimeItem.EpisodeSources sources = CommonData.getInstance().resolveSources(null, name, episode.title, episode.url);
            // The first link is the page's direct video ("page->video").
            if (!sources.links.isEmpty()) {
                String link = sources.links.get(0);
                files.add(new String[]{episode.title + ".mp4", link.substring(link.indexOf("->") + 2)});
                // Kept for the player, which plays the downloaded file with the episode's sources.
                if (episode.sources.isEmpty()) {
                    resolved.put(episode.title, sources);
                }
            }
        }
        if (!resolved.isEmpty()) {
            AnimeItem fresh = AnimeRepository.find(name);
            if (fresh != null) {
                for (AnimeItem.Episode2 episode : fresh.episodes) {
                    AnimeItem.EpisodeSources sources = resolved.get(episode.title);
                    if (sources != null && episode.sources.isEmpty()) episode.sources.add(sources);
                }
                AnimeRepository.save(fresh);
            }
        }
        return files;
    }

    /** Only the total size is stored, once, for the percentage of the episode row. */
    @Override
    public void onProgress(String key, String fileName, long bytes, long total) {
        AnimeItem item = AnimeRepository.find(key);
        AnimeItem.Episode2 episode = findEpisode(item, fileName);
        if (episode != null && total > 0 && episode.totalSize != total) {
            episode.totalSize = total;
            AnimeRepository.save(item);
        }
    }

    @Override
    public void onFileDone(String key, String fileName, long size) {
        AnimeItem item = AnimeRepository.find(key);
        AnimeItem.Episode2 episode = findEpisode(item, fileName);
        if (episode == null) return;
        episode.state = 2;
        episode.totalSize = size;
        episode.downloadedBytes = size;
        episode.fileName = fileName;
        AnimeRepository.save(item);
        AppConfig.getInstance().setDataChanged(null, true);
    }

    @Override
    public void onFinished(String key, boolean completed) {
        if (!completed) return;
        AnimeItem item = AnimeRepository.find(key);
        if (item == null) return;
        item.downloading = false;
        item.downloaded = true;
        AnimeRepository.save(item);
        AppConfig.getInstance().setDataChanged(null, true);
    }

    private AnimeItem.Episode2 findEpisode(AnimeItem item, String fileName) {
        if (item == null) return null;
        for (AnimeItem.Episode2 episode : item.episodes) {
            if ((episode.title + ".mp4").equals(fileName)) return episode;
        }
        return null;
    }
}
