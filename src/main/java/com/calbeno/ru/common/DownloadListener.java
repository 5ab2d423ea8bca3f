package com.calbeno.ru.common;

import com.calbeno.AppConfig;
import com.calbeno.DownloadObserver;
import com.calbeno.StreamInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.settings.AnimeItem;

/**
 * Download listener of one title: hands AppConfig the episodes marked for download (state 1) with
 * the video link the crawler finds on their pages, as "<episode title>.mp4" (where Episode looks
 * for a local file), and keeps their sources and state in the repository.
 */
public class DownloadListener implements DownloadObserver {
    private final String title;
    // Sources found for each file handed out, by file name.
    private final Map<String, AnimeItem.EpisodeSources> fetched = new HashMap<>();

    public DownloadListener(String title) {
        this.title = title;
    }

    @Override
    public List<String[]> getFiles(String key) {
        List<String[]> files = new ArrayList<>();
        AnimeItem item = com.calbeno.AnimeRepository.find(title);
        if (item == null) return files;
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (episode.state != 1) continue;
            AnimeItem.EpisodeSources cached = episode.sources.isEmpty() ? null : episode.sources.get(0);
            AnimeItem.EpisodeSources sources = AnimeRepository.getInstance().fetchSources(cached, title, episode.title, episode.url, item.url);
            fetched.put(episode.title + ".mp4", sources);
            // The first direct video link; embedded players can't be downloaded.
            for (int i = 0; i < sources.links.size(); i++) {
                StreamInfo stream = AppConfig.getInstance().resolveStreamAt(sources.links, i);
                if (!stream.useWebPlayer) {
                    files.add(new String[]{episode.title + ".mp4", stream.url});
                    break;
                }
            }
        }
        return files;
    }

    @Override
    public void onProgress(String key, String fileName, long bytes, long total) {
        AnimeItem item = com.calbeno.AnimeRepository.find(key);
        AnimeItem.Episode2 episode = find(item, fileName);
        if (episode == null) return;
        episode.downloadedBytes = bytes;
        episode.progress = total > 0 ? bytes * 100 / total : 0;
        episode.totalSize = Math.max(total, 0);
        com.calbeno.AnimeRepository.save(item);
    }

    @Override
    public void onFileDone(String key, String fileName, long size) {
        AnimeItem item = com.calbeno.AnimeRepository.find(key);
        AnimeItem.Episode2 episode = find(item, fileName);
        if (episode == null) return;
        episode.state = 2;
        episode.fileName = fileName;
        // Kept with the episode: the player finds the downloaded file next to its sources.
        AnimeItem.EpisodeSources sources = fetched.get(fileName);
        if (sources != null) {
            if (episode.sources.isEmpty()) episode.sources.add(sources);
            else episode.sources.set(0, sources);
        }
        episode.downloadedBytes = size;
        episode.progress = 100;
        episode.totalSize = size;
        com.calbeno.AnimeRepository.save(item);
        AppConfig.getInstance().setDataChanged(null, true);
    }

    @Override
    public void onFinished(String key, boolean completed) {
        AnimeItem item = com.calbeno.AnimeRepository.find(key);
        if (item == null || !completed) return;
        item.downloading = false;
        item.downloaded = true;
        com.calbeno.AnimeRepository.save(item);
        AppConfig.getInstance().setDataChanged(null, true);
    }

    private AnimeItem.Episode2 find(AnimeItem item, String fileName) {
        if (item == null) return null;
        for (AnimeItem.Episode2 episode : item.episodes) {
            if ((episode.title + ".mp4").equals(fileName)) return episode;
        }
        return null;
    }
}
