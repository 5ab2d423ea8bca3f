package com.calbeno.ar.common;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DownloadObserver;

import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;

/**
 * Download job of one series: its queued episodes (state 1) are fetched from the direct video link
 * of their episode page into "<episode title>.mp4" under the series folder. Each callback reads the
 * stored series again, so a pause or delete saved meanwhile by a screen is not overwritten.
 */
public class SeriesUpdate implements DownloadObserver {
    private final String seriesName;

    public SeriesUpdate(String seriesName) {
        this.seriesName = seriesName;
    }

    @Override
    public List<String[]> getFiles(String key) {
        List<String[]> files = new ArrayList<>();
        AnimeItem series = AnimeRepository.find(seriesName);
        if (series == null) return files;
        for (AnimeItem.Episode2 episode : series.episodes) {
            if (episode.state != 1) continue;
            List<String> links = AnimeFetcher.getInstance().fetch(null, key, episode.title, episode.url).links;
            if (!links.isEmpty()) files.add(new String[]{episode.title + ".mp4", links.get(0)});
        }
        return files;
    }

    /** The partial file shows the bytes done; the total size is stored once, for the percentage. */
    @Override
    public void onProgress(String key, String fileName, long bytes, long total) {
        AnimeItem series = AnimeRepository.find(key);
        AnimeItem.Episode2 episode = findEpisode(series, fileName);
        if (episode != null && total > 0 && episode.totalSize != total) {
            episode.totalSize = total;
            AnimeRepository.save(series);
        }
    }

    @Override
    public void onFileDone(String key, String fileName, long size) {
        AnimeItem series = AnimeRepository.find(key);
        AnimeItem.Episode2 episode = findEpisode(series, fileName);
        if (episode == null || episode.state == 0) return;
        episode.state = 2;
        episode.totalSize = size;
        episode.downloadedBytes = size;
        episode.fileName = fileName;
        AnimeRepository.save(series);
        AppConfig.getInstance().setDataChanged(null, true);
    }

    @Override
    public void onFinished(String key, boolean completed) {
        if (!completed) return;
        AnimeItem series = AnimeRepository.find(key);
        if (series == null) return;
        series.downloading = false;
        series.downloaded = true;
        AnimeRepository.save(series);
        AppConfig.getInstance().setDataChanged(null, true);
    }

    private AnimeItem.Episode2 findEpisode(AnimeItem series, String fileName) {
        if (series == null) return null;
        for (AnimeItem.Episode2 episode : series.episodes) {
            if ((episode.title + ".mp4").equals(fileName)) return episode;
        }
        return null;
    }
}
