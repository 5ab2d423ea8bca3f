package com.calbeno.tr.common;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DownloadObserver;

import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;

/**
 * Download job of one Turkish title: each queued episode (state 1) is fetched from the first
 * video file among its episode page's servers into "<episode title>.mp4" under the title's folder.
 * Each callback reads the stored item again, so a pause saved meanwhile by a screen is kept.
 */
public class DownloadListener implements DownloadObserver {
    private final String name;

    public DownloadListener(String name) {
        this.name = name;
    }

    @Override
    public List<String[]> getFiles(String key) {
        List<String[]> files = new ArrayList<>();
        AnimeItem item = AnimeRepository.find(name);
        if (item == null) return files;
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (episode.state != 1) continue;
            for (String link : AnimeSources.getInstance().getSources(null, name, episode.title, episode.url).links) {
                // "<referer>-><url>": only a video file can be saved.
                String url = link.substring(link.lastIndexOf("->") + 2);
                if (AppConfig.containsAny(url, ".mp4", ";")) {
                    files.add(new String[]{episode.title + ".mp4", url});
                    break;
                }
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
