/*
 * Starts a SiteServer, fetches its English and Portuguese author pages with jsoup, and checks that
 * the markup offers what the scrapers select. On the English page the test reads the paging links,
 * then one line per result row, and checks each row's cover and description. On the Portuguese
 * page it checks the pagination block and the first episode box. It then checks that a page past
 * the end has no rows. The server is stopped in finally, so a failing assertion still shuts it
 * down.
 */
package site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;

/** The author page carries what the first-commit SearchByAuthor parsers (and pt's) select. */
public class SiteServerTest {
    @Test
    public void authorPageParsesWithTheFirstCommitSelectors() throws Exception {
        SiteServer site = SiteServer.start(0);
        try {
            String base = site.url() + "/en";
            // The page number is appended as text to the one-%s pattern.
            Document doc = Jsoup.connect(String.format(base + "/author?name=%s&page=", "mina+arakawa") + "1").get();

            List<String> pages = new ArrayList<>();
            // A single link with text "1" means all results fit on one page.
            for (Element a : doc.getElementsByClass("paging-new").first().getElementsByTag("a")) pages.add(a.text());
            assertEquals("[1]", pages.toString());

            List<Element> rows = doc.getElementsByClass("list").first().children();
            // The first child of .list is not a result row, so it is dropped; the past-last-page
            // check below expects it to be the only child left.
            rows.remove(0);
            List<String> found = new ArrayList<>();
            for (Element row : rows) {
                assertEquals("p", row.tagName());
                // The first span's data-tiptip attribute names the id of a separate tooltip
                // element that holds the cover image and the description.
                Element tip = doc.getElementById(row.getElementsByTag("span").first().attr("data-tiptip"));
                Element img = tip.getElementsByTag("img").first();
                Element a = row.getElementsByTag("span").first().getElementsByTag("a").first();
                // For example, "Paper Lantern
                // Road|/anime/paper-lantern-road|12|48.213|tiptip-content-paper-lantern-road":
                // title, link, second span, third span and tooltip id.
                found.add(a.text() + "|" + a.attr("href") + "|" + row.getElementsByTag("span").get(1).text()
                        + "|" + row.getElementsByTag("span").get(2).text() + "|" + img.id());
                assertTrue(img.attr("src").startsWith(base + "/cover/"));
                // The last div in the tooltip holds the description, which must be longer than 20
                // characters.
                assertTrue(tip.getElementsByTag("div").last().text().length() > 20);
            }
            assertEquals("[Paper Lantern Road|/anime/paper-lantern-road|12|48.213|tiptip-content-paper-lantern-road,"
                    + " Brass and Bramble|/anime/brass-and-bramble|24|27.745|tiptip-content-brass-and-bramble,"
                    + " Foxfire Errands|/anime/foxfire-errands|3|9.870|tiptip-content-foxfire-errands]", found.toString());

            // pt: String.format(url, name, page), #paginacao, .ultimos-episodios .box-episodio, .num-episodio.
            Document pt = Jsoup.connect(String.format(site.url() + "/pt/author?name=%s&page=%d", "Mina+Arakawa", 1)).get();
            assertEquals(1, pt.getElementById("paginacao").getElementsByTag("a").size());
            Element box = pt.getElementsByClass("ultimos-episodios").first().getElementsByClass("box-episodio").first();
            assertEquals("Paper Lantern Road", box.getElementsByTag("a").first().text());
            assertEquals("12", box.getElementsByClass("num-episodio").first().text());
            assertNotNull(box.getElementsByTag("img").first());
            // A page past the last one has no rows.
            Document past = Jsoup.connect(base + "/author?name=mina+arakawa&page=2").get();
            assertEquals(1, past.getElementsByClass("list").first().children().size());
        } finally {
            site.stop();
        }
    }
}
