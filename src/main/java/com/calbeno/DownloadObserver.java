package com.calbeno;

import java.util.List;

/**
 * Shared supertype of the per-language download listeners handed to
 * AppConfig.getInstance().startDownload(key, listener): ar SeriesUpdate, de ListSyncCallback,
 * en/es/vi DownloadCallback, fr/pl/ru/tr DownloadListener, id SyncCallback, it QueueTask,
 * pt DownloadTask, th DownloadEvent (each built as new X(key) and implementing this interface).
 *
 * AppConfig downloads one title at a time on its own thread, the others wait in its queue. Every
 * method below is called on that download thread (not the main thread), in this order:
 *
 *   getFiles(key)               once, when the title's turn comes: the files still to fetch, each
 *                               {fileName, url}. fileName is relative to AppConfig.storePath/key,
 *                               e.g. "Episode 3.mp4"; url is the media URL the listener's crawler
 *                               resolved. Empty or null: nothing to do (onFinished(key, true) follows).
 *   onProgress(key, fileName, bytes, total)
 *                               while a file is written: bytes written so far, total bytes or -1
 *                               when unknown. Data goes to "<file>.download" first (a later start
 *                               resumes it with an HTTP Range request) and is renamed to the file
 *                               when complete.
 *   onFileDone(key, fileName, size)
 *                               a file is complete on disk (size in bytes); a file already on disk
 *                               is reported at once without fetching. The listener marks its
 *                               episode finished (Episode2.state = 2), saves the item and redraws
 *                               the attached lists (AppConfig.setDataChanged).
 *   onFinished(key, completed)  last call: completed = every file done; false after an error or
 *                               after AppConfig.stopDownload(key). A completed title is saved
 *                               finished and the lists redrawn. The next queued title starts
 *                               after this call.
 */
public interface DownloadObserver {

    List<String[]> getFiles(String key);

    void onProgress(String key, String fileName, long bytes, long total);

    void onFileDone(String key, String fileName, long size);

    void onFinished(String key, boolean completed);
}
