package com.calbeno.en.common;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DownloadObserver;

import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;

/**
 * Download job of one English title: the queued episodes (state 1) are fetched from the direct
 * video link of their episode page into "<episode title>.mp4" under the title's folder. Each
 * callback reads the stored item again, so a pause saved meanwhile by a screen is not overwritten.
 */
public class DownloadCallback implements DownloadObserver {
    private final String title;

    public DownloadCallback(String title) {
        this.title = title;
    }

    @Override
    public List<String[]> getFiles(String key) {
        List<String[]> files = new ArrayList<>();
        AnimeItem item = AnimeRepository.find(title);
        if (item == null) return files;
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (episode.state != 1) continue;
            for (String link : AppServices.getInstance().fetchSources(null, key, episode.title, episode.url).links) {
                if (link.startsWith("Direct->")) {
                    files.add(new String[]{episode.title + ".mp4", link.substring("Direct->".length())});
                    break;
                }
            }
        }
        return files;
    }

    /**
     * The partial file shows the bytes done; only the total size is stored, once, for the
     * percentage of the episode row.
     */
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
