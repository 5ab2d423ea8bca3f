package com.calbeno;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One web page, fetched with jsoup when first asked for and kept. */
public class HtmlSource {

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Mobile Safari/537.36";
    private static final int TIMEOUT = 20000;
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\"'<>\\\\]+");

    private final String url;
    private final String referer;
    private final int timeout;
    private String content;

    public HtmlSource(String url) {
        this(url, "", TIMEOUT);
    }

    public HtmlSource(String url, String referer) {
        this(url, referer, TIMEOUT);
    }

    public HtmlSource(String url, int timeout) {
        this(url, "", timeout);
    }

    private HtmlSource(String url, String referer, int timeout) {
        this.url = url;
        this.referer = referer;
        this.timeout = timeout;
    }

    private String fetch() throws IOException {
        if (content == null) {
            Connection connection = Jsoup.connect(url)
                    .userAgent(USER_AGENT)
                    .timeout(timeout)
                    .ignoreContentType(true)
                    .followRedirects(true);
            if (!referer.isEmpty()) connection.referrer(referer);
            content = connection.execute().body();
        }
        return content;
    }

    /** The parsed page; links in it resolve against the page's URL. */
    public Document getDocument() throws IOException {
        return Jsoup.parse(fetch(), url);
    }

    /** The raw body text, or "" when the page cannot be fetched. */
    public String getContent() {
        try {
            return fetch();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The first URL the page asks for that contains one of patterns, contains required and none of
     * excludes (patterns and excludes ";"-separated), or "" when there is none. The URLs are those
     * of the page's src/href/data-src attributes, then those written in its text and scripts, then
     * those named in the script js that the site's player would run on the page.
     */
    public String findUrl(String patterns, String js, String required, String excludes) {
        Set<String> urls = new LinkedHashSet<>();
        try {
            Document document = getDocument();
            for (Element element : document.select("[src], [href], [data-src]")) {
                for (String attribute : new String[]{"src", "href", "data-src"}) {
                    if (element.hasAttr(attribute)) urls.add(element.absUrl(attribute));
                }
            }
            Matcher matcher = URL_PATTERN.matcher(content);
            while (matcher.find()) urls.add(matcher.group());
        } catch (IOException e) {
            e.printStackTrace();
        }
        Matcher matcher = URL_PATTERN.matcher(js);
        while (matcher.find()) urls.add(matcher.group());

        for (String found : urls) {
            if (!found.isEmpty() && containsAny(found, patterns) && found.contains(required)
                    && !containsAny(found, excludes)) {
                return found;
            }
        }
        return "";
    }

    private static boolean containsAny(String text, String parts) {
        for (String part : parts.split(";")) {
            if (!part.isEmpty() && text.contains(part)) return true;
        }
        return false;
    }
}
