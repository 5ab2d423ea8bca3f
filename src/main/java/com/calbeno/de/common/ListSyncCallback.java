package com.calbeno.de.common;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DownloadObserver;

import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;

/**
 * Download job of one German title: its queued episodes (state 1) are fetched from the direct
 * video of their episode page into the episode's file name under the title's folder. Each
 * callback reads the stored item again, so a pause saved meanwhile by a screen is not overwritten.
 */
public class ListSyncCallback implements DownloadObserver {
    private final String title;

    public ListSyncCallback(String title) {
        this.title = title;
    }

    @Override
    public List<String[]> getFiles(String key) {
        List<String[]> files = new ArrayList<>();
        AnimeItem item = AnimeRepository.find(title);
        if (item == null) return files;
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (episode.state != 1) continue;
            for (String link : AnimeInfoFetcher.getInstance().fetch(null, key, episode.title, episode.url).links) {
                String url = link.substring(link.indexOf("->") + 2);
                if (url.endsWith(".mp4")) {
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
