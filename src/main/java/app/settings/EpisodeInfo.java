/*
 * Mutable holder for an episode's title, number and URL; each constructor fills a subset, and the
 * setters can fill in or replace the rest.
 */
package app.settings;

import java.net.URL;

public class EpisodeInfo {
    private String title;
    private Integer episodeNumber;
    private URL url;

    public String getTitle() {
        return title;
    }
    /**
     * Null unless set, e.g. after the no-argument constructor or either constructor that takes a
     * URL.
     */
    public Integer getEpisodeNumber() {
        return episodeNumber;
    }
    public URL getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public void setEpisodeNumber(Integer episodeNumber) {
        this.episodeNumber = episodeNumber;
    }
    public void setUrl(URL url) {
        this.url = url;
    }

    public void onTitleChanged(String formattedtitle) {
    }

    public EpisodeInfo() {
    }

    public EpisodeInfo(String title, Integer episodeNumber) {
        this.title = title;
        this.episodeNumber = episodeNumber;
    }

    public EpisodeInfo(String title, URL url) {
        this.title = title;
        this.url = url;
    }

    public EpisodeInfo(String title, String formattedtitle, URL url) {
        this.title = title;
        this.url = url;
    }
}
