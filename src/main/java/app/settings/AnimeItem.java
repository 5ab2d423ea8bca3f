package app.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * One anime of a source: what the list, search, download and episode screens show, and what
 * com.calbeno.AnimeRepository keeps under its title. Fields only.
 */
public class AnimeItem {

    // Display title; also the key of the repository, of the FAVORITES/FOLLOW/BLOCK/DOWNLOAD lists and
    // the name of the download folder.
    public String title = "";
    // Detail page of the anime. Empty means the details have not been fetched yet.
    public String url = "";
    // Episodes, newest first.
    public List<Episode2> episodes = new ArrayList<>();
    public String description = "";
    public String imageUrl = "";
    public String date = "";
    // Views text as the site gives it, e.g. "12345 watching".
    public String views = "";
    // Shown when views is empty.
    public String time = "";
    // Raw text of the latest episode.
    public String lastEpisode = "";
    // Ready-made "Episode: N" text; overrides lastEpisode when not empty.
    public String episode = "";
    public boolean favorite;
    public boolean followed;
    // New episodes not read yet.
    public boolean unread;
    public boolean downloading;
    public boolean downloaded;
    public String downloadPath = "";
    // Formatted size of the download folder.
    public String cacheSize = "";
    public String genres = "";
    public String type = "";
    public String status = "";
    public String popularity = "";
    public String rating = "";
    public String fullTitle = "";
    public String extra = "";

    /** One episode of an anime. */
    public static class Episode2 {
        public String title = "";
        // Episode page.
        public String url = "";
        public boolean watched;
        // Sources found per server; index = server index.
        public List<EpisodeSources> sources = new ArrayList<>();
        // Formatted duration.
        public String duration = "";
        // Download state: 0 none, 1 queued or partial, 2 finished.
        public int state;
        public long progress;
        public long downloadedBytes;
        // Downloaded pieces.
        public List<String> segments = new ArrayList<>();
        public String fileName = "";
        public String description = "";
        public String note = "";
        public long totalSize;
    }

    /** The stream links of one episode on one server, with the playback position. */
    public static class EpisodeSources {
        // Player/server URLs or scripts, tried in order.
        public List<String> links = new ArrayList<>();
        // Last playback position in ms.
        public long position;
        // Duration in ms.
        public long duration;
        public String extras = "";
    }
}
