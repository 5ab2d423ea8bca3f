package com.calbeno;

import java.util.ArrayList;
import java.util.List;

/** What a stream lookup found for one episode: the media URL and how to play it. */
public class StreamInfo {

    // Media URL played by ExoPlayer (or loaded in the web player).
    public String url = "";
    // Referer header and base URL of the web player page.
    public String referer = "";
    public String subtitleUrl = "";
    public String subtitleMimeType = "";
    // Play in the MyWebView instead of ExoPlayer.
    public boolean useWebPlayer;
    // Media requests caught by MyWebViewClient; the first one is played, 2 stops the catching.
    public int interceptCount;
    // Quality options are available.
    public boolean hasQualities;
    // Index in sources of the candidate that gave this result; a retry starts at index + 1.
    public int index;
    // The candidate links the index refers to.
    public List<String> sources = new ArrayList<>();
}
