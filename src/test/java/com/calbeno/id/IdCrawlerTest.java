/*
 * Checks the Indonesian crawler's ApiClient against the local site that IdSite serves: parsing
 * list pages into rows, building home URLs from the drawer filters and sort, filling episodes
 * while keeping known ones, ordering video sources, finding a title by name and merging imported
 * backup data. The api field holds the shared singleton. resetFilters clears the static AppConfig
 * filters and list before each test, since several methods read them, as homeUrl and fetchItem
 * show. Tests call ApiClient methods directly and compare the results with the fixed pages the
 * site serves.
 */
package com.calbeno.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.StreamInfo;
import com.calbeno.id.activity.SettingsFragment2;
import com.calbeno.id.common.ApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AnimeItem;

/** The rules the id crawler rests on, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IdCrawlerTest {
    /**
     * A singleton, so any state it keeps carries between tests.
     */
    private final ApiClient api = ApiClient.getInstance();

    @BeforeClass
    public static void startSite() throws Exception {
        IdSite.start();
    }

    @Before
    public void resetFilters() {
        AppConfig.prefsName = "AnimeIndo_preferences";
        AppConfig.categoryFilter = "";
        AppConfig.genreFilter = "";
        AppConfig.extraFilter = "";
        AppConfig.animeList = new ArrayList<>();
    }

    private static List<String> titles(List<AnimeItem> items) {
        List<String> titles = new ArrayList<>();
        for (AnimeItem item : items) titles.add(item.title);
        return titles;
    }

    @Test
    public void listPagesGiveOneRowPerTitleWithItsDetailPage() throws Exception {
        // Latest episodes: rows link episode pages; each title once, with its detail page.
        org.jsoup.nodes.Document latest = new HtmlSource(ApiClient.baseUrl + "/latest?page=1").getDocument();
        List<AnimeItem> rows = api.parseList(latest);
        assertTrue(api.lastPage(latest) > 1);
        // A set of titles the same size as the list shows that no title appears twice, even though
        // the latest page lists episodes.
        assertEquals(rows.size(), new java.util.HashSet<>(titles(rows)).size());
        AnimeItem first = rows.get(0);
        // The row links the title's detail page, not the episode page it came from.
        assertTrue(first.url, first.url.matches(".*/id/anime/[a-z-]+"));
        // lastEpisode keeps the episode link text, with an en dash before "Episode", while episode
        // stays empty on these rows.
        assertTrue(first.lastEpisode, first.lastEpisode.startsWith(first.title + " \u2013 Episode "));
        assertEquals("", first.episode);

        // Catalogue rows: episode count, views, year as date and the tip's synopsis and genres.
        org.jsoup.nodes.Document fantasy = new HtmlSource(String.format(ApiClient.listUrlFormat, "", "", "fantasy", 1)).getDocument();
        rows = api.parseList(fantasy);
        assertEquals(1, api.lastPage(fantasy));
        assertEquals(Arrays.asList("Paper Lantern Road", "Brass and Bramble", "Foxfire Errands"), titles(rows));
        AnimeItem road = rows.get(0);
        // Joining the four fields with "|" checks them in one assertion.
        assertEquals("Episode: 12|48,213 views|2024|Adventure, Fantasy", road.episode + "|" + road.views + "|" + road.date + "|" + road.genres);
        assertEquals(ApiClient.baseUrl + "/anime/paper-lantern-road", road.url);
        assertTrue(road.imageUrl.endsWith("/cover/paper-lantern-road.png"));
        assertTrue(road.description.startsWith("A lamp-maker's apprentice"));
    }

    @Test
    public void homeUrlTakesTheDrawerFilterBeforeTheSort() {
        // With no filter set, sort 3 gives the latest page for the given page number, sort 1 gives
        // the list URL with empty filters, and sorts 0 and 2 give allUrl whatever the page.
        assertEquals(ApiClient.baseUrl + "/latest?page=2", api.homeUrl(3, 2));
        assertEquals(ApiClient.baseUrl + "/list?type=&status=&genre=&page=1", api.homeUrl(1, 1));
        assertEquals(ApiClient.allUrl, api.homeUrl(0, 1));
        assertEquals(ApiClient.allUrl, api.homeUrl(2, 1));
        AppConfig.genreFilter = "sci-fi";
        AppConfig.categoryFilter = "tv";
        // Once a genre or type is set, sort 3 gives the filtered list URL instead of the latest
        // page.
        assertEquals(ApiClient.baseUrl + "/list?type=tv&status=&genre=sci-fi&page=3", api.homeUrl(3, 3));

        List<AnimeItem> items = new ArrayList<>();
        for (String[] t : new String[][]{{"b", "2019"}, {"C", "2024"}, {"a", "2021"}}) {
            AnimeItem item = new AnimeItem();
            item.title = t[0];
            item.date = t[1];
            items.add(item);
        }
        // Sort 0 ignores case, since plain string order would put "C" before "a"; sort 2 puts the
        // newest date first, 2024, 2021, 2019.
        api.sortList(items, 0);
        assertEquals(Arrays.asList("a", "b", "C"), titles(items));
        api.sortList(items, 2);
        assertEquals(Arrays.asList("C", "a", "b"), titles(items));
    }

    @Test
    public void fillListsEpisodesNewestFirstAndKeepsKnownOnes() {
        AnimeItem item = new AnimeItem();
        api.fill("Paper Lantern Road", item, ApiClient.baseUrl + "/anime/paper-lantern-road");
        assertEquals(12, item.episodes.size());
        AnimeItem.Episode2 newest = item.episodes.get(0);
        assertEquals("Paper Lantern Road Episode 12", newest.title);
        // The stored file name is the episode title itself.
        assertEquals(newest.title, newest.fileName);
        assertEquals(ApiClient.baseUrl + "/anime/paper-lantern-road/12", newest.url);
        assertEquals(newest.title, item.lastEpisode);
        assertEquals("Mina Arakawa", api.getAuthor("Paper Lantern Road"));
        // A first fill does not mark the item unread.
        assertFalse(item.unread);

        // A known episode keeps its object (watched flag, download state); a new one marks unread.
        AnimeItem.Episode2 watched = item.episodes.get(3);
        watched.watched = true;
        // Removing the newest episode makes the next fill find one new episode, which restores the
        // count to 12 and sets unread.
        item.episodes.remove(0);
        api.fill("Paper Lantern Road", item, item.url);
        assertEquals(12, item.episodes.size());
        assertSame(watched, item.episodes.get(3));
        assertTrue(item.unread);

        // A page that is not there leaves the item as it was.
        api.fill("Paper Lantern Road", item, ApiClient.baseUrl + "/anime/no-such-title");
        assertEquals(12, item.episodes.size());
        assertEquals(ApiClient.baseUrl + "/anime/paper-lantern-road", item.url);
    }

    @Test
    public void sourcesPutTheDirectVideoBeforeThePlayerPage() {
        AnimeItem.EpisodeSources saved = new AnimeItem.EpisodeSources();
        // The saved playback position must be carried into the result.
        saved.position = 42000;
        String page = ApiClient.baseUrl + "/anime/glass-harbor/1";
        AnimeItem.EpisodeSources sources = api.fetchSources(saved, "Glass Harbor", "Glass Harbor Episode 1", page);
        assertEquals(2, sources.links.size());
        // The first link is the episode page, then "->", then the direct mp4 URL; the "?" is
        // escaped because the page text is used inside a regex.
        assertTrue(sources.links.get(0), sources.links.get(0).matches(page.replace("?", "\\?") + "->http.*/media/glass-harbor-1\\.mp4"));
        assertTrue(sources.links.get(1).endsWith("/embed/glass-harbor/1"));
        assertEquals(42000, sources.position);

        // resolveStream takes the first link and uses the part before "->" as the referer.
        StreamInfo stream = AppConfig.getInstance().resolveStream(sources.links);
        assertFalse(stream.useWebPlayer);
        assertEquals(page, stream.referer);
        // Link 1 is the embed page, which needs the web player.
        assertTrue(AppConfig.getInstance().resolveStreamAt(sources.links, 1).useWebPlayer);

        // Episode 9 does not exist, so no links come back, even with no saved sources.
        assertTrue(api.fetchSources(null, "x", "x", ApiClient.baseUrl + "/anime/glass-harbor/9").links.isEmpty());
    }

    @Test
    public void fetchItemFindsATitleByNameOnly() {
        // A lower-case name still finds the title, and the search fills AppConfig.animeList along
        // the way.
        AnimeItem item = api.fetchItem("moonlit ledger");
        assertNotNull(item);
        assertEquals("Moonlit Ledger", item.title);
        assertEquals(12, item.episodes.size());
        assertFalse(AppConfig.animeList.isEmpty());
        assertNull(api.fetchItem("No Such Title"));
    }

    @Test
    public void importDataPutsBackupEntriesFirstAndStoresMissingItems() {
        AppConfig.getInstance().getDatabase().putList("FAVORITES", Arrays.asList("A", "B"));
        AnimeItem stored = new AnimeItem();
        stored.title = "B";
        stored.description = "local";
        AnimeRepository.save(stored);
        AnimeItem remoteB = new AnimeItem();
        remoteB.title = "B";
        remoteB.description = "remote";
        AnimeItem remoteC = new AnimeItem();
        remoteC.title = "C";
        HashMap<String, Object> data = new HashMap<>();
        // The backup lists C then A; the merge puts them first in that order and then the local B
        // that the backup lacks.
        data.put("FAVORITES", new ArrayList<>(Arrays.asList("C", "A")));
        // Items travel under "MANGA-" plus the title; B already exists locally and keeps its local
        // description, while C is new and gets stored.
        data.put("MANGA-B", remoteB);
        data.put("MANGA-C", remoteC);

        List<Integer> progress = new ArrayList<>();
        SettingsFragment2 fragment = new SettingsFragment2();
        // The anonymous subclass records progress values instead of showing them.
        SettingsFragment2.SyncDataTask task = fragment.new SyncDataTask(false) {
            @Override
            public void onSyncProgress(int value) {
                progress.add(value);
            }
        };
        api.importData(data, task);
        assertEquals(Arrays.asList("C", "A", "B"), AppConfig.getInstance().getDatabase().getList("FAVORITES"));
        assertEquals("local", AnimeRepository.find("B").description);
        assertTrue(AnimeRepository.exists("C"));
        // The last progress value the import reports is 80.
        assertEquals(Integer.valueOf(80), progress.get(progress.size() - 1));
    }
}
