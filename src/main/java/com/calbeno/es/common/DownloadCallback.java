/*
 * Feeds a download engine with the files of one title and writes the engine's reports back into
 * the stored title. getFiles turns each episode in state 1 into a pair of file name and source
 * link. onProgress and onFileDone find the episode again by that same name, update its counters
 * and save the whole item. onFinished marks the title downloaded only when the run completed. An
 * episode therefore moves from state 1 to state 2 as its file finishes.
 */
package com.calbeno.es.common;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DownloadObserver;
import com.calbeno.StreamInfo;

import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;

/**
 * Download listener of one title: hands AppConfig the episodes marked for download (state 1) with
 * the video link the crawler finds on their pages, as "<episode title>.mp4" (where Episode looks
 * for a local file), and keeps their state in the repository.
 */
public class DownloadCallback implements DownloadObserver {
    /**
     * This title key is used only by getFiles; the callbacks look items up by the key the engine
     * passes them.
     */
    private final String itemId;

    public DownloadCallback(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public List<String[]> getFiles(String key) {
        List<String[]> files = new ArrayList<>();
        AnimeItem item = AnimeRepository.find(itemId);
        if (item == null) return files;
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (episode.state != 1) continue;
            AnimeItem.EpisodeSources sources = ChannelManager.getInstance().fetchSources(null, itemId, episode.title, episode.url);
            // The first direct video link; embedded players cannot be downloaded.
            for (int i = 0; i < sources.links.size(); i++) {
                StreamInfo stream = AppConfig.getInstance().resolveStreamAt(sources.links, i);
                if (!stream.useWebPlayer) {
                    // Each entry is {file name, link}. An episode with no direct link adds no
                    // entry and stays in state 1.
                    files.add(new String[]{episode.title + ".mp4", stream.url});
                    break;
                }
            }
        }
        return files;
    }

    @Override
    public void onProgress(String key, String fileName, long bytes, long total) {
        AnimeItem item = AnimeRepository.find(key);
        AnimeItem.Episode2 episode = find(item, fileName);
        if (episode == null) return;
        episode.downloadedBytes = bytes;
        // The percentage uses integer division, so 512 of 2048 bytes gives 25. An unknown total (0
        // or negative) gives 0 and stores a size of 0.
        episode.progress = total > 0 ? bytes * 100 / total : 0;
        episode.totalSize = Math.max(total, 0);
        // Every progress report saves the whole item again.
        AnimeRepository.save(item);
    }

    @Override
    public void onFileDone(String key, String fileName, long size) {
        AnimeItem item = AnimeRepository.find(key);
        AnimeItem.Episode2 episode = find(item, fileName);
        if (episode == null) return;
        // The size the engine reports becomes both the downloaded and the total byte count.
        episode.state = 2;
        episode.fileName = fileName;
        episode.downloadedBytes = size;
        episode.progress = 100;
        episode.totalSize = size;
        AnimeRepository.save(item);
        AppConfig.getInstance().setDataChanged(null, true);
    }

    @Override
    public void onFinished(String key, boolean completed) {
        AnimeItem item = AnimeRepository.find(key);
        // An interrupted run returns before any change, so the title's downloading and downloaded
        // flags stay as they were.
        if (item == null || !completed) return;
        item.downloading = false;
        item.downloaded = true;
        AnimeRepository.save(item);
        AppConfig.getInstance().setDataChanged(null, true);
    }

    private AnimeItem.Episode2 find(AnimeItem item, String fileName) {
        if (item == null) return null;
        for (AnimeItem.Episode2 episode : item.episodes) {
            // Matches the same "<title>.mp4" name that getFiles built, so when two episodes share
            // a title the first one wins.
            if ((episode.title + ".mp4").equals(fileName)) return episode;
        }
        return null;
    }
}
