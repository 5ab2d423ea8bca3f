/*
 * Stand-in for the 13 anime sites and for the app's own server (notices, announcements, the ad-free
 * list, the stream-source cache), none of which can be reached. One plain JDK HTTP server on loopback
 * whose pages are computed from the data file stubs/site/catalogue.tsv (system property
 * calbeno.catalogue overrides the path). Start: SiteServer.start(port) (0 = any free port) or
 * main(new String[]{port}); url() gives S = "http://127.0.0.1:<port>", the value of the system
 * property calbeno.server. AppConfig.siteUrl(lang, realUrl) then returns B = S + "/" + lang.
 *
 * URLS OF A SOURCE  (lang = ar de en es fr id it pl pt ru th tr vi; every lang serves the same catalogue)
 *   B/list?type=<t>&status=<s>&genre=<g>&order=<o>&page=<n>  catalogue, most viewed first (order=title: A-Z,
 *                                    order=year: newest first), 8 rows a page; each
 *                                    filter may be left out or empty (= any). type: tv movie ova;
 *                                    status: completed ongoing; genre: a key of B/genres. B and B/ too.
 *   B/search?q=<words>&page=<n>      titles containing the words (case-insensitive, '+' = space)
 *   B/author?name=<name>&page=<n>    titles whose author contains the name (case-insensitive, '+' = space)
 *                                    authorSearchUrl with one %s, the page number appended as text:
 *                                      B + "/author?name=%s&page="        (SearchByAuthor: url + "2")
 *                                    pt (String.format(url, name, page)):  B + "/author?name=%s&page=%d"
 *   B/all                            the whole catalogue on one page (no paging), e.g. getAnimeList()
 *   B/latest?page=<n>                latest episodes, newest first; rows link to episode pages
 *   B/genres                         <ul class="genres"><li><a class="genre" href="/list?genre=KEY&page=1">Name</a>
 *   B/anime/<slug>                   detail page
 *   B/anime/<slug>/<n>               episode page of episode n (1 = first)
 *   B/embed/<slug>/<n>               player (iframe) page of episode n
 *   B/cover/<slug>.png               cover image (PNG, one plain colour)
 *   S/media/<slug>-<n>.mp4           the episode's video (a few hundred bytes, video/mp4; GET and HEAD)
 *   Links in <a href> are relative to B (start with "/", the crawler prepends B, as the first-commit
 *   parsers do: baseUrl + href). <img src>, video links and iframe src are absolute.
 *
 * LIST PAGES (list, search, author, all, latest) -- one structure:
 *   <div id="paginacao" class="paging-new paginacao"><a href="...page=1">1</a> ... <a>N</a></div>
 *        (numeric links 1..last page; absent on B/all; an empty page has no rows)
 *   <div class="list ultimos-episodios" id="galeria-animes">
 *     <div class="list-header">...</div>                                 (first child: a header, no entry)
 *     <p class="item box-episodio aniItem" data-slug="SLUG">   (latest: class "item box-episodio epiItem")
 *       <span class="name" data-tiptip="tip-SLUG"><a href="/anime/SLUG" title="TITLE">TITLE</a></span>
 *       <span class="num-episodio">EPISODE COUNT</span>   (latest: the episode number)
 *       <span class="views">12.345</span>                 (views, '.' between thousands)
 *       <img class="cover" src="ABSOLUTE COVER URL"></p>
 *   </div>
 *   <div class="tips" style="display:none">
 *     <div class="tip" id="tip-SLUG"><img id="tiptip-content-SLUG" src="ABSOLUTE COVER URL">
 *       <div class="info">TYPE | STATUS | YEAR | GENRE NAMES</div><div class="synopsis">DESCRIPTION</div></div>
 *   </div>
 *   <script type="application/json" id="items-json">[{"title":..,"anime_url":"/anime/SLUG",
 *       "url_image":"ABSOLUTE COVER URL","episode":"12"}, ...]</script>   (the rows again, as JSON)
 *   On B/latest the row link is "/anime/SLUG/N", its text and title "TITLE – Episode N" (an en dash),
 *   the JSON title and anime_url likewise, and the tip ids "tip-SLUG-N" / "tiptip-content-SLUG-N".
 *
 * DETAIL PAGE B/anime/<slug>:
 *   <div class="detail" data-slug="SLUG">
 *     <h1 class="title">TITLE</h1>  <img class="cover" src="ABSOLUTE COVER URL">
 *     <div class="description">DESCRIPTION</div>
 *     <div class="info"><span class="type">TV</span> <span class="status">Ongoing</span>
 *       <span class="year">2024</span> <span class="date">DATE OF THE LATEST EPISODE, yyyy-MM-dd</span>
 *       <span class="views">12.345</span> <span class="episode-count">12</span>
 *       <a class="author" href="/author?name=AUTHOR+NAME&page=1">AUTHOR NAME</a>
 *       <span class="genres"><a class="genre" href="/list?genre=KEY&page=1">Name</a> ...</span></div>
 *     <ul class="episodes">  (NEWEST FIRST)
 *       <li><a class="episode" href="/anime/SLUG/N" title="TITLE – Episode N">TITLE Episode N</a>
 *           <span class="date">yyyy-MM-dd</span></li> ...</ul>
 *     <div class="related_list"><h4><a href="ABSOLUTE DETAIL URL">OTHER TITLE</a></h4> ...</div>
 *   </div>           (related: other titles sharing a genre; pt SearchRelated reads .related_list h4 a)
 *
 * EPISODE PAGE B/anime/<slug>/<n>:
 *   <div class="episode-page" data-slug="SLUG" data-episode="N"><h1 class="title">TITLE Episode N</h1>
 *     <a class="video" href="S/media/SLUG-N.mp4">Direct</a>                (direct video link)
 *     <iframe class="embed" src="B/embed/SLUG/N"></iframe>                   (player page)
 *     <a class="prev" href="/anime/SLUG/N-1"> / <a class="next" href="/anime/SLUG/N+1"> (when they exist)
 *     <a class="back" href="/anime/SLUG">TITLE</a></div>
 * EMBED PAGE B/embed/<slug>/<n>: <video><source src="S/media/SLUG-N.mp4" type="video/mp4"></video>
 *   and <script>var file = "S/media/SLUG-N.mp4";</script>
 *
 * THE APP'S OWN SERVER (plain text answers, UTF-8; empty body = nothing there):
 *   S/app/notice/<AppKey>            number of notices for that app (AppKey e.g. AnimeIndo, AnimeOnline)
 *   S/app/notice/<AppKey>/<Title>    notice text for a title (spaces in the title as '-')
 *                                    -> AppConfig.baseUrl = S + "/app/notice/"
 *   S/app/<package>.msg              announcement: line 1 title, line 2 text, line 3 version (shown only
 *                                    to app versions below it)  -> AppConfig.messageBaseUrl = S + "/app/"
 *   S/app/adfree/<package>           ad-free e-mail addresses, one a line (the list is empty)
 *                                    -> AppConfig.adFreeListUrl = S + "/app/adfree/%s"
 *   GET  S/app/sources?app=<AppKey>&title=<anime>&episode=<episode>&url=<episode url>
 *                                    the stream sources stored for app+title+episode (url ignored)
 *                                    -> AppConfig.searchFormat = S + "/app/sources?app=%s&title=%s&episode=%s&url=%s"
 *   POST S/app/sources?app=..&title=..&episode=..   body = the sources text; kept in memory; answers "OK"
 *   Anything else: 404.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class SiteServer {
    static final List<String> LANGS = Arrays.asList(
            "ar", "de", "en", "es", "fr", "id", "it", "pl", "pt", "ru", "th", "tr", "vi");
    static final int PAGE_SIZE = 8;

    /** One row of kind "title" of the data file. */
    static class Title {
        String slug, title, author, type, status, description;
        List<String> genres;
        int year, views, episodes;

        /** Episode n (1 = first) comes out a week after episode n - 1. */
        LocalDate episodeDate(int n) {
            return LocalDate.of(year, 1, 6).plusWeeks(n - 1);
        }
    }

    private final HttpServer server;
    private final List<Title> titles = new ArrayList<>();
    private final List<String[]> notices = new ArrayList<>();
    private final Map<String, String[]> announcements = new HashMap<>();
    private final List<String> adFree = new ArrayList<>();
    private final Map<String, String> sources = new ConcurrentHashMap<>();

    private SiteServer(int port, File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "title":
                    Title t = new Title();
                    t.slug = f[1];
                    t.title = f[2];
                    t.author = f[3];
                    t.genres = Arrays.asList(f[4].split(","));
                    t.type = f[5];
                    t.status = f[6];
                    t.year = Integer.parseInt(f[7]);
                    t.views = Integer.parseInt(f[8]);
                    t.episodes = Integer.parseInt(f[9]);
                    t.description = f[10];
                    titles.add(t);
                    break;
                case "notice":
                    notices.add(new String[]{f[1], f[2], f[3]});
                    break;
                case "announce":
                    announcements.put(f[1], new String[]{f[2], f[3], f[4]});
                    break;
                case "adfree":
                    adFree.add(f[1]);
                    break;
                default:
                    throw new IOException("unknown row kind in " + data + ": " + f[0]);
            }
        }
        titles.sort(Comparator.comparingInt((Title t) -> -t.views));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "site-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the default data file. */
    public static SiteServer start(int port) throws IOException {
        return new SiteServer(port, new File(System.getProperty("calbeno.catalogue", "stubs/site/catalogue.tsv")));
    }

    /** args: [port [data file]]; runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SiteServer site = args.length > 1 ? new SiteServer(port, new File(args[1])) : start(port);
        System.out.println("Site stand-in at " + site.url());
        Thread.currentThread().join();
    }

    /** "http://127.0.0.1:<port>", the value for the system property calbeno.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String[] seg = path.substring(1).split("/", -1);
            if (seg[0].equals("app")) {
                app(ex, seg, query);
            } else if (seg[0].equals("media") && seg.length == 2 && seg[1].endsWith(".mp4")) {
                send(ex, 200, "video/mp4", mp4(seg[1]));
            } else if (LANGS.contains(seg[0])) {
                site(ex, seg[0], Arrays.copyOfRange(seg, 1, seg.length), query);
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void site(HttpExchange ex, String lang, String[] seg, Map<String, String> q) throws IOException {
        String base = url() + "/" + lang;
        String first = seg.length > 0 ? seg[0] : "";
        int page = parsePage(q.get("page"));
        List<Title> rows = new ArrayList<>();
        switch (first) {
            case "":
            case "list":
                for (Title t : titles) {
                    if (matches(q.get("type"), t.type) && matches(q.get("status"), t.status)
                            && (empty(q.get("genre")) || t.genres.contains(q.get("genre").toLowerCase(Locale.ROOT)))) {
                        rows.add(t);
                    }
                }
                if ("title".equals(q.get("order"))) rows.sort(Comparator.comparing((Title t) -> t.title));
                if ("year".equals(q.get("order"))) rows.sort(Comparator.comparingInt((Title t) -> -t.year));
                html(ex, listPage(base, "Catalogue", "/list?" + keep(q, "type", "status", "genre", "order") + "page=", rows, page));
                return;
            case "search":
                for (Title t : titles) {
                    if (contains(t.title, q.get("q"))) rows.add(t);
                }
                html(ex, listPage(base, "Search: " + nz(q.get("q")), "/search?" + keep(q, "q") + "page=", rows, page));
                return;
            case "author":
                for (Title t : titles) {
                    if (contains(t.author, q.get("name"))) rows.add(t);
                }
                html(ex, listPage(base, "Author: " + nz(q.get("name")), "/author?" + keep(q, "name") + "page=", rows, page));
                return;
            case "all":
                html(ex, listPage(base, "All titles", null, titles, 1));
                return;
            case "latest":
                html(ex, latestPage(base, page));
                return;
            case "genres":
                html(ex, genresPage());
                return;
            case "cover":
                if (seg.length == 2 && seg[1].endsWith(".png") && find(seg[1].replace(".png", "")) != null) {
                    send(ex, 200, "image/png", png(find(seg[1].replace(".png", ""))));
                    return;
                }
                break;
            case "anime":
            case "embed":
                Title t = seg.length > 1 ? find(seg[1]) : null;
                if (t == null) break;
                if (first.equals("anime") && seg.length == 2) {
                    html(ex, detailPage(base, t));
                    return;
                }
                int n = seg.length == 3 ? parsePage(seg[2]) : 0;
                if (n < 1 || n > t.episodes) break;
                html(ex, first.equals("anime") ? episodePage(base, t, n) : embedPage(t, n));
                return;
            default:
                break;
        }
        notFound(ex);
    }

    private void app(HttpExchange ex, String[] seg, Map<String, String> q) throws IOException {
        String body = null;
        if (seg.length == 3 && seg[1].equals("notice")) {
            int count = 0;
            for (String[] notice : notices) {
                if (notice[0].equals("*") || notice[0].equals(seg[2])) count++;
            }
            body = String.valueOf(count);
        } else if (seg.length == 4 && seg[1].equals("notice")) {
            StringBuilder sb = new StringBuilder();
            for (String[] notice : notices) {
                if ((notice[0].equals("*") || notice[0].equals(seg[2]))
                        && notice[1].replaceAll(" ", "-").equalsIgnoreCase(seg[3])) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(notice[2]);
                }
            }
            body = sb.toString();
        } else if (seg.length == 2 && seg[1].endsWith(".msg")) {
            String[] a = announcements.get(seg[1].substring(0, seg[1].length() - 4));
            body = a == null ? "" : String.join("\n", a);
        } else if (seg.length == 3 && seg[1].equals("adfree")) {
            body = String.join("\n", adFree);
        } else if (seg.length == 2 && seg[1].equals("sources")) {
            String key = nz(q.get("app")) + "|" + nz(q.get("title")) + "|" + nz(q.get("episode"));
            if (ex.getRequestMethod().equals("POST")) {
                sources.put(key, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                body = "OK";
            } else {
                body = sources.getOrDefault(key, "");
            }
        }
        if (body == null) {
            notFound(ex);
        } else {
            send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- pages

    private String listPage(String base, String heading, String pageLink, List<Title> all, int page) {
        List<String[]> rows = new ArrayList<>();
        int from = pageLink == null ? 0 : (page - 1) * PAGE_SIZE;
        int to = pageLink == null ? all.size() : Math.min(all.size(), from + PAGE_SIZE);
        for (int i = from; i < to; i++) {
            Title t = all.get(i);
            rows.add(new String[]{t.slug, "/anime/" + t.slug, t.title, String.valueOf(t.episodes), t.slug});
        }
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return rowsPage(base, heading, pageLink, pages, rows, "aniItem");
    }

    private String latestPage(String base, int page) {
        List<Object[]> episodes = new ArrayList<>();
        for (Title t : titles) {
            for (int n = 1; n <= t.episodes; n++) episodes.add(new Object[]{t, n});
        }
        episodes.sort(Comparator.comparing((Object[] e) -> ((Title) e[0]).episodeDate((Integer) e[1])).reversed());
        List<String[]> rows = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(episodes.size(), page * PAGE_SIZE); i++) {
            Title t = (Title) episodes.get(i)[0];
            int n = (Integer) episodes.get(i)[1];
            rows.add(new String[]{t.slug, "/anime/" + t.slug + "/" + n, t.title + " \u2013 Episode " + n,
                    String.valueOf(n), t.slug + "-" + n});
        }
        int pages = Math.max(1, (episodes.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return rowsPage(base, "Latest episodes", "/latest?page=", pages, rows, "epiItem");
    }

    /** rows: slug, href, link title, episode text, tip id suffix. */
    private String rowsPage(String base, String heading, String pageLink, int pages, List<String[]> rows, String rowClass) {
        StringBuilder sb = head(heading);
        sb.append("<h1 class=\"heading\">").append(esc(heading)).append("</h1>\n");
        if (pageLink != null) {
            sb.append("<div id=\"paginacao\" class=\"paging-new paginacao\">");
            for (int p = 1; p <= pages; p++) {
                sb.append("<a href=\"").append(esc(pageLink + p)).append("\">").append(p).append("</a> ");
            }
            sb.append("</div>\n");
        }
        StringBuilder tips = new StringBuilder("<div class=\"tips\" style=\"display:none\">\n");
        StringBuilder json = new StringBuilder("[");
        sb.append("<div class=\"list ultimos-episodios\" id=\"galeria-animes\">\n")
                .append("<div class=\"list-header\"><span>Title</span> <span>Episodes</span> <span>Views</span></div>\n");
        for (String[] r : rows) {
            Title t = find(r[0]);
            String cover = base + "/cover/" + t.slug + ".png";
            sb.append("<p class=\"item box-episodio ").append(rowClass).append("\" data-slug=\"").append(t.slug).append("\">")
                    .append("<span class=\"name\" data-tiptip=\"tip-").append(r[4]).append("\"><a href=\"").append(r[1])
                    .append("\" title=\"").append(esc(r[2])).append("\">").append(esc(r[2])).append("</a></span> ")
                    .append("<span class=\"num-episodio\">").append(r[3]).append("</span> ")
                    .append("<span class=\"views\">").append(views(t.views)).append("</span> ")
                    .append("<img class=\"cover\" src=\"").append(cover).append("\"></p>\n");
            tips.append("<div class=\"tip\" id=\"tip-").append(r[4]).append("\"><img id=\"tiptip-content-").append(r[4])
                    .append("\" src=\"").append(cover).append("\"><div class=\"info\">").append(esc(info(t)))
                    .append("</div><div class=\"synopsis\">").append(esc(t.description)).append("</div></div>\n");
            json.append(json.length() > 1 ? "," : "").append("{\"title\":\"").append(jsonEsc(r[2]))
                    .append("\",\"anime_url\":\"").append(r[1]).append("\",\"url_image\":\"").append(cover)
                    .append("\",\"episode\":\"").append(r[3]).append("\"}");
        }
        sb.append("</div>\n").append(tips).append("</div>\n")
                .append("<script type=\"application/json\" id=\"items-json\">").append(json).append("]</script>\n");
        return sb.append("</body></html>\n").toString();
    }

    private String genresPage() {
        StringBuilder sb = head("Genres").append("<ul class=\"genres\">\n");
        for (String g : genreKeys()) {
            sb.append("<li><a class=\"genre\" href=\"/list?genre=").append(g).append("&amp;page=1\">")
                    .append(esc(genreName(g))).append("</a></li>\n");
        }
        return sb.append("</ul>\n</body></html>\n").toString();
    }

    private String detailPage(String base, Title t) {
        StringBuilder sb = head(t.title);
        sb.append("<div class=\"detail\" data-slug=\"").append(t.slug).append("\">\n")
                .append("<h1 class=\"title\">").append(esc(t.title)).append("</h1>\n")
                .append("<img class=\"cover\" src=\"").append(base).append("/cover/").append(t.slug).append(".png\">\n")
                .append("<div class=\"description\">").append(esc(t.description)).append("</div>\n")
                .append("<div class=\"info\"><span class=\"type\">").append(typeName(t.type)).append("</span> ")
                .append("<span class=\"status\">").append(cap(t.status)).append("</span> ")
                .append("<span class=\"year\">").append(t.year).append("</span> ")
                .append("<span class=\"date\">").append(t.episodeDate(t.episodes)).append("</span> ")
                .append("<span class=\"views\">").append(views(t.views)).append("</span> ")
                .append("<span class=\"episode-count\">").append(t.episodes).append("</span>\n")
                .append("<a class=\"author\" href=\"/author?name=").append(enc(t.author)).append("&amp;page=1\">")
                .append(esc(t.author)).append("</a>\n<span class=\"genres\">");
        for (String g : t.genres) {
            sb.append("<a class=\"genre\" href=\"/list?genre=").append(g).append("&amp;page=1\">")
                    .append(esc(genreName(g))).append("</a> ");
        }
        sb.append("</span></div>\n<ul class=\"episodes\">\n");
        for (int n = t.episodes; n >= 1; n--) {
            sb.append("<li><a class=\"episode\" href=\"/anime/").append(t.slug).append("/").append(n)
                    .append("\" title=\"").append(esc(t.title)).append(" \u2013 Episode ").append(n).append("\">")
                    .append(esc(t.title)).append(" Episode ").append(n).append("</a> <span class=\"date\">")
                    .append(t.episodeDate(n)).append("</span></li>\n");
        }
        sb.append("</ul>\n<div class=\"related_list\">\n");
        for (Title o : titles) {
            if (o != t && o.genres.stream().anyMatch(t.genres::contains)) {
                sb.append("<h4><a href=\"").append(base).append("/anime/").append(o.slug).append("\">")
                        .append(esc(o.title)).append("</a></h4>\n");
            }
        }
        return sb.append("</div>\n</div>\n</body></html>\n").toString();
    }

    private String episodePage(String base, Title t, int n) {
        StringBuilder sb = head(t.title + " Episode " + n);
        sb.append("<div class=\"episode-page\" data-slug=\"").append(t.slug).append("\" data-episode=\"").append(n).append("\">\n")
                .append("<h1 class=\"title\">").append(esc(t.title)).append(" Episode ").append(n).append("</h1>\n")
                .append("<a class=\"video\" href=\"").append(mediaUrl(t, n)).append("\">Direct</a>\n")
                .append("<iframe class=\"embed\" src=\"").append(base).append("/embed/").append(t.slug).append("/").append(n)
                .append("\"></iframe>\n");
        if (n > 1) {
            sb.append("<a class=\"prev\" href=\"/anime/").append(t.slug).append("/").append(n - 1).append("\">Previous</a>\n");
        }
        if (n < t.episodes) {
            sb.append("<a class=\"next\" href=\"/anime/").append(t.slug).append("/").append(n + 1).append("\">Next</a>\n");
        }
        sb.append("<a class=\"back\" href=\"/anime/").append(t.slug).append("\">").append(esc(t.title)).append("</a>\n");
        return sb.append("</div>\n</body></html>\n").toString();
    }

    private String embedPage(Title t, int n) {
        String media = mediaUrl(t, n);
        return head(t.title + " Episode " + n)
                .append("<video controls><source src=\"").append(media).append("\" type=\"video/mp4\"></video>\n")
                .append("<script>var file = \"").append(media).append("\";</script>\n</body></html>\n").toString();
    }

    private StringBuilder head(String title) {
        return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body>\n");
    }

    // ---------------------------------------------------------------- media

    private String mediaUrl(Title t, int n) {
        return url() + "/media/" + t.slug + "-" + n + ".mp4";
    }

    /** An ftyp box, a free box naming the file and a small mdat box: a few hundred bytes. */
    static byte[] mp4(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", concat("isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0},
                "isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
        box(out, "free", name.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[320];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + name.length());
        box(out, "mdat", data);
        return out.toByteArray();
    }

    /** A 120x170 PNG in one plain colour taken from the slug. */
    static byte[] png(Title t) {
        int w = 120, h = 170, rgb = 0x404040 | (t.slug.hashCode() & 0x7f7f7f);
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.writeBytes("PNG\r\n\u001a\n".getBytes(StandardCharsets.US_ASCII));
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] data) {
        out.writeBytes(int32(8 + data.length));
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeData = concat(type.getBytes(StandardCharsets.US_ASCII), data);
        CRC32 crc = new CRC32();
        crc.update(typeData);
        out.writeBytes(int32(data.length));
        out.writeBytes(typeData);
        out.writeBytes(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private Title find(String slug) {
        for (Title t : titles) {
            if (t.slug.equals(slug)) return t;
        }
        return null;
    }

    private List<String> genreKeys() {
        List<String> keys = new ArrayList<>();
        for (Title t : titles) {
            for (String g : t.genres) {
                if (!keys.contains(g)) keys.add(g);
            }
        }
        keys.sort(null);
        return keys;
    }

    private static String genreName(String key) {
        if (key.equals("slice-of-life")) return "Slice of Life";
        StringBuilder sb = new StringBuilder();
        for (String part : key.split("-")) sb.append(sb.length() > 0 ? "-" : "").append(cap(part));
        return sb.toString();
    }

    private static String typeName(String type) {
        return type.equals("tv") ? "TV" : type.equals("ova") ? "OVA" : cap(type);
    }

    private static String info(Title t) {
        List<String> names = new ArrayList<>();
        for (String g : t.genres) names.add(genreName(g));
        return typeName(t.type) + " | " + cap(t.status) + " | " + t.year + " | " + String.join(", ", names);
    }

    private static String views(int views) {
        return String.format(Locale.GERMANY, "%,d", views);
    }

    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static boolean matches(String filter, String value) {
        return empty(filter) || filter.equalsIgnoreCase(value);
    }

    private static boolean contains(String text, String words) {
        return !empty(words) && text.toLowerCase(Locale.ROOT).contains(words.trim().toLowerCase(Locale.ROOT));
    }

    private static int parsePage(String s) {
        try {
            return Math.max(1, Integer.parseInt(s.trim()));
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** The given query parameters again, each followed by '&', for a paging link. */
    private static String keep(Map<String, String> q, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (!empty(q.get(name))) sb.append(name).append('=').append(enc(q.get(name))).append('&');
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String jsonEsc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
