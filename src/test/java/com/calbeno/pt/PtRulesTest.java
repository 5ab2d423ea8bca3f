/*
 * Checks, under Robolectric and against a local SiteServer, how the pt source's repository parses
 * catalogue and detail pages, deals with unknown titles and unreadable pages, feeds the download
 * task, replaces a dead cached link from the Episode screen, ends an empty author search and
 * merges backup data. The SiteServer starts once per class. reset() runs before each test: it
 * clears the screens that earlier tests left in the static AppConfig, puts back fixed preference
 * names, no hidden titles and an empty anime list, and takes the repository singleton again. Tests
 * that start activities use waitFor, which runs the main looper until the expected state shows up.
 */
package com.calbeno.pt;

import static com.calbeno.pt.PtSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.pt.activity.Episode;
import com.calbeno.pt.activity.SearchByAuthor;
import com.calbeno.pt.activity.SettingsFragment;
import com.calbeno.pt.common.DownloadTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.settings.AnimeItem;

/** Rules the Brazilian source's jobs rest on: its crawler, its download job and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class PtRulesTest {
    /**
     * Taken from PtJobsTest so that both classes name the same series.
     */
    private static final String ROAD = PtJobsTest.ROAD;
    /**
     * The repository singleton, taken again in each reset; the tests call it directly rather than
     * through screens.
     */
    private com.calbeno.pt.common.AnimeRepository site;

    @BeforeClass
    public static void startSite() throws Exception {
        // The server starts only once per JVM, and calbeno.server is set to its URL, which the
        // /media link assertions below build on.
        PtSite.start();
    }

    @Before
    public void reset() {
        // A phone being touched: no view keeps focus, so a layout never scrolls a list to a focused row.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Without this, adapters and the current activity from earlier tests stay in AppConfig and
        // would be redrawn or written through by this test's changes.
        PtSite.forgetEarlierScreens();
        // These names select the pt source's preference stores; the empty hidden list and new
        // anime list make sure no earlier test's filter or fetch leaks into the counts below.
        AppConfig.prefsName = "AnimeBrasil_preferences";
        AppConfig.infoPrefsName = "AnimeBrasilInfo";
        AppConfig.hiddenTitles = "";
        AppConfig.animeList = new ArrayList<>();
        site = com.calbeno.pt.common.AnimeRepository.getInstance();
    }

    @Test
    public void catalogueAndDetailPagesAreParsedAndEpisodePagesLeadToTheirSeries() throws Exception {
        // With "orbit" hidden, 11 catalogue rows are expected, so the count below depends on this
        // filter as well as on the site's pages.
        AppConfig.hiddenTitles = "orbit";
        List<AnimeItem> all = site.getAllAnime();
        assertEquals(11, all.size());
        // getAllAnime also keeps its result in AppConfig.animeList, and list equality checks both
        // the order and the contents.
        assertEquals(all, AppConfig.animeList);
        AnimeItem first = all.get(0);
        assertEquals("Iron Petal Academy", first.title);
        assertEquals(PtSite.base() + "/anime/iron-petal-academy", first.url);
        assertEquals(PtSite.base() + "/cover/iron-petal-academy.png", first.imageUrl);
        assertTrue(first.description.startsWith("At an academy for mech pilots"));

        // A latest-episode row links the episode page; the series page is read instead.
        AnimeItem road = new AnimeItem();
        road.title = ROAD;
        // An episode URL (/3) is passed, and url ends up as the series page, so the trailing
        // episode number was dropped before the page was read.
        site.fetchDetails(ROAD, road, PtSite.base() + "/anime/paper-lantern-road/3");
        assertEquals(PtSite.base() + "/anime/paper-lantern-road", road.url);
        // Episodes are newest first: index 0 is Episode 12, and its file name is the title plus
        // ".mp4".
        assertEquals(12, road.episodes.size());
        assertEquals("Paper Lantern Road Episode 12", road.episodes.get(0).title);
        assertEquals("Paper Lantern Road Episode 12.mp4", road.episodes.get(0).fileName);
        assertEquals(PtSite.base() + "/anime/paper-lantern-road/12", road.episodes.get(0).url);
        assertEquals(road.episodes.get(0).title, road.lastEpisode);
        assertEquals("Mina Arakawa", site.getAuthor(ROAD));
        // A first fill of an empty item does not mark it unread.
        assertFalse(road.unread);

        // Known episodes keep their object (watched flag, download state); new ones mark it unread.
        AnimeItem.Episode2 kept = road.episodes.get(1);
        // Index 1 (Episode 11) is marked watched, and Episode 12 is removed. The refetch adds 12
        // back at index 0, which moves the kept object back to index 1. assertSame shows that the
        // object was reused, and the re-added episode sets unread.
        kept.watched = true;
        road.episodes.remove(0);
        site.fetchDetails(ROAD, road, road.url);
        assertSame(kept, road.episodes.get(1));
        assertTrue(road.unread);
    }

    @Test
    public void unknownTitlesAndUnreadablePagesGiveNothing() throws Exception {
        // Unknown titles give null. fetchAnime matches the whole name regardless of case, so the
        // lowercase input finds ROAD.
        assertNull(site.fetchItem("No Such Title"));
        assertEquals(ROAD, site.fetchAnime("paper lantern road").title);
        try {
            // fetchDetails throws on a missing page; the test accepts any Exception type.
            site.fetchDetails("Gone", new AnimeItem(), PtSite.base() + "/anime/gone");
            fail("a missing page must throw");
        } catch (Exception expected) {
            // the caller keeps what it had
        }
        // The cached position and duration survive a failed source lookup.
        AnimeItem.EpisodeSources cached = new AnimeItem.EpisodeSources();
        cached.position = 95000;
        cached.duration = 1440000;
        // With no page, the result has an empty links list, but position and duration are copied
        // from the cached entry (95000 and 1440000).
        AnimeItem.EpisodeSources sources = site.fetchSources(cached, "Gone", "Gone 1", PtSite.base() + "/anime/gone/1");
        assertTrue(sources.links.isEmpty());
        assertEquals(95000, sources.position);
        assertEquals(1440000, sources.duration);
    }

    @Test
    public void downloadJobFetchesQueuedEpisodesOnlyAndKeepsTheirLinks() throws Exception {
        AnimeItem road = new AnimeItem();
        road.title = ROAD;
        site.fetchDetails(ROAD, road, PtSite.base() + "/anime/paper-lantern-road");
        // Newest-first order makes index 2 Episode 10; state 1 queues it, and save stores the item
        // where DownloadTask reads it.
        road.episodes.get(2).state = 1;
        road.downloading = true;
        AnimeRepository.save(road);

        DownloadTask job = new DownloadTask(ROAD);
        // Each entry is [file name, media URL]. Only the queued episode appears, and its URL is
        // under the server root rather than the /pt base.
        List<String[]> files = job.getFiles(ROAD);
        assertEquals(1, files.size());
        assertEquals("Paper Lantern Road Episode 10.mp4", files.get(0)[0]);
        assertEquals(System.getProperty("calbeno.server") + "/media/paper-lantern-road-10.mp4", files.get(0)[1]);
        // getFiles also writes the two links it found into the episode's first sources entry in
        // the stored item.
        assertEquals(2, AnimeRepository.find(ROAD).episodes.get(2).sources.get(0).links.size());

        // A stopped job leaves the title as the screens saved it; a finished file is marked done.
        job.onFinished(ROAD, false);
        assertTrue(AnimeRepository.find(ROAD).downloading);
        // Episode 9 (index 3) was never queued, so reporting it done leaves its state at 0; the
        // queued Episode 10 moves to 2.
        job.onFileDone(ROAD, "Paper Lantern Road Episode 9.mp4", 10);
        assertEquals(0, AnimeRepository.find(ROAD).episodes.get(3).state);
        job.onFileDone(ROAD, "Paper Lantern Road Episode 10.mp4", 10);
        assertEquals(2, AnimeRepository.find(ROAD).episodes.get(2).state);
        // Only a finished job (true) clears downloading and sets downloaded.
        job.onFinished(ROAD, true);
        assertFalse(AnimeRepository.find(ROAD).downloading);
        assertTrue(AnimeRepository.find(ROAD).downloaded);
    }

    @Test
    public void aDeadCachedLinkIsDroppedAndTheEpisodePageReadAgain() throws Exception {
        AnimeItem glass = new AnimeItem();
        glass.title = "Glass Harbor";
        site.fetchDetails(glass.title, glass, PtSite.base() + "/anime/glass-harbor");
        AnimeItem.EpisodeSources dead = new AnimeItem.EpisodeSources();
        // A loopback address on port 1, where no server is expected to answer, so the player must
        // drop this link.
        dead.links.add("http://127.0.0.1:1/dead.mp4");
        glass.episodes.get(0).sources.add(dead);
        AnimeRepository.save(glass);
        // Episode reads the series from AppConfig.selectedItem and the episode index from the
        // "iPosEpisode" extra.
        AppConfig.selectedItem = glass;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Episode.class).putExtra("iPosEpisode", 0);
        Robolectric.buildActivity(Episode.class, intent).setup();
        // The stored links end up as the direct video first, then the embed page, with no dead
        // link left among them.
        waitFor("fresh links", () -> AnimeRepository.find("Glass Harbor").episodes.get(0).sources.get(0).links
                .equals(Arrays.asList(System.getProperty("calbeno.server") + "/media/glass-harbor-1.mp4",
                        PtSite.base() + "/embed/glass-harbor/1")));
    }

    @Test
    public void anAuthorWithoutTitlesEndsTheSearchWithANotice() {
        // Set before the activity is built, since the search runs from setup.
        AppConfig.authorName = "Nobody Known";
        SearchByAuthor search = Robolectric.buildActivity(SearchByAuthor.class).setup().get();
        // A toast reports the empty result, and the list adapter holds no rows.
        waitFor("empty result", () -> "No anime found!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) search.findViewById(com.moddroid.Crunchyroll.R.id.lstDetail))
                .getAdapter().getItemCount());
    }

    @Test
    public void cloudDataIsMergedBackupFirstAndAMissingBackupChangesNothing() {
        AppConfig.getInstance().getDatabase(RuntimeEnvironment.getApplication()).putList("FAVORITES", Arrays.asList("Glass Harbor", ROAD));
        SettingsFragment.SyncTask task = new SettingsFragment().new SyncTask(false);
        // A null backup leaves the local list as it was.
        site.merge(null, task);
        assertEquals(Arrays.asList("Glass Harbor", ROAD), PtJobsTest.stored("FAVORITES"));
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FAVORITES", Arrays.asList(ROAD, "Moonlit Ledger"));
        // The backup's order comes first, and local titles missing from it are appended; ROAD,
        // which is in both, appears once, at its backup position.
        site.merge(backup, task);
        assertEquals(Arrays.asList(ROAD, "Moonlit Ledger", "Glass Harbor"), PtJobsTest.stored("FAVORITES"));
    }
}
