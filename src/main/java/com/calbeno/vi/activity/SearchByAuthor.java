/*
 * Lists anime by the author in AppConfig.authorName. It fetches one HTML result page at a time and
 * appends later pages when the list is scrolled to its bottom. Each AuthorSearchTask downloads
 * query plus page number, raises mMaxPage from the pager links and parses result rows into
 * AnimeItems, dropping hidden titles and URLs already collected. The background thread reads the
 * activity's mResults and writes its mMaxPage directly. On the UI thread, onResultsLoaded appends
 * the page, ends paging on an empty page and steps back on a failed fetch, while mIsLoading allows
 * only one request at a time.
 */
package com.calbeno.vi.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.HtmlSource;
import com.calbeno.SpacingDecoration;
import com.calbeno.vi.common.CommonData;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter2;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    /**
     * Highest page number seen in pager links; it starts at 1, so no further page is requested
     * until a pager shows more.
     */
    private int mMaxPage = 1;
    private int mCurrentPage = 1;
    private ArrayList<AnimeItem> mResults;
    private AnimeListAdapter2 mAdapter;
    /**
     * True while a page request is in flight; it is set before each task starts and cleared in
     * onResultsLoaded.
     */
    private boolean mIsLoading;
    /**
     * URL prefix to which each request appends the page number as text.
     */
    private String mQuery = "";
    private AuthorSearchTask mLoadTask;

    private static class AuthorSearchTask extends AsyncTask<String, Void, List<AnimeItem>> {

        private WeakReference<SearchByAuthor> activity;

        private AuthorSearchTask(SearchByAuthor activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... params) {
            String url;
            Element document = null;
            List<AnimeItem> animeItems = new ArrayList<>();

            List<String> favorites;
            favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");

            try {
                // params[1] is the page number as text, appended directly, so mQuery must end
                // where that number belongs.
                url = params[0] + params[1];
                document = new HtmlSource(url).getDocument();
                // Numeric link texts in the pager raise mMaxPage; links "1", "2", "5" and "Next"
                // take it from 1 to 5.
                Element div = document.getElementsByClass("paging-new").first();
                if (div != null) {
                    Elements spans = div.getElementsByTag("a");
                    for (Element span : spans) {
                        String text = span.text();
                        if (StringUtil.isNumeric(text)) {
                            int page = Integer.parseInt(text);
                            if (activity.get().mMaxPage < page)
                                activity.get().mMaxPage = page;
                        }
                    }
                }
                // The first child of the list container is removed before parsing, and of the rest
                // only <p> rows are read.
                Element list = document.getElementsByClass("list").first();
                ArrayList<Element> fDs = list.children();
                fDs.remove(0);
                for (Element element : fDs) {
                    String tagName = element.tagName().toLowerCase();
                    if (!tagName.equals("p")) {
                        continue;
                    }
                    // A row's first span has a data-tiptip attribute that names the id of a
                    // tooltip element elsewhere in the page, which supplies the image and, in its
                    // last div, the description.
                    Element tipSpan = element.getElementsByTag("span").first();
                    String pId = tipSpan.attr("data-tiptip");
                    Element p = document.getElementById(pId);
                    Element imgView = p.getElementsByTag("img").first();
                    Element aView = element.getElementsByTag("span").first().getElementsByTag("a").first();
                    Elements divs = p.getElementsByTag("div");
                    Element descriptionView = divs.last();
                    // The row's second and third spans give the episode text and the view count.
                    Element episodeView = element.getElementsByTag("span").get(1);
                    Element liviewcount = element.getElementsByTag("span").get(2);
                    String
                            title = aView.text(),
                            link = CommonData.baseUrl + aView.attr("href"),
                            description = descriptionView.text(),
                            episode = AppConfig.getString(R.string.string_episode) + ": "
                                    + episodeView.text(),
                            imageURL = imgView.attr("src"),
                            view = liviewcount.text().replace(".", ",") + " views";
                    String id = imgView.id().replaceAll("tiptip-content-", "");

                    AnimeItem item = new AnimeItem();
                    item.title = title;
                    // Hidden titles are dropped before the remaining fields are filled.
                    if (AppConfig.isFiltered(AppConfig.hiddenTitles, item.title))
                        continue;
                    item.url = link;
                    item.description = description;
                    item.episode = episode;
                    item.imageUrl = imageURL;
                    item.views = view;
                    // Marked favorite when the exact title is in the stored FAVORITES list.
                    item.favorite = favorites.contains(item.title);
                    // Skip items already shown or already collected from this page
                    boolean setContain = false;
                    for (AnimeItem animeItem : activity.get().mResults) {
                        // Duplicates are found by exact URL text, and the scan over mResults runs
                        // on the background thread.
                        if (animeItem.url.contentEquals(item.url)) {
                            setContain = true;
                            break;
                        }
                    }
                    if (!setContain) {
                        for (AnimeItem animeItem : animeItems) {
                            if (animeItem.url.contentEquals(item.url)) {
                                setContain = true;
                                break;
                            }
                        }
                    }
                    if (!setContain) {
                        animeItems.add(item);
                    }
                }
            }
            catch (Throwable e) {
                // A parse failure ends the loop. If the page was fetched, the rows collected so
                // far are returned; only a failed fetch returns null, which onResultsLoaded treats
                // as retryable.
                e.printStackTrace();
                if (document == null)
                    return null;
            }
            return animeItems;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> animeItems) {
            try {
                // If the activity is gone, get() returns null and the failure is printed and
                // dropped.
                activity.get().onResultsLoaded(animeItems);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        if (AppConfig.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo",
                    0);
            String stringCollection = prefs.getString("ANIME-SOURCE", "")
                    .toLowerCase();
            AppConfig.initSource(getApplicationContext(), stringCollection);
            AppConfig.animeSource = stringCollection;
        }
        setContentView(R.layout.frag_search);
        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        // AppConfig.authorName must already be set by the screen that opens this one.
        actionbar.setTitle(AppConfig.getString(R.string.value_author) + " " + AppConfig.authorName);
        mCurrentPage = 1;
        mMaxPage = 1;
        // Set before the first request so that scroll events during the initial load cannot start
        // a second one.
        mIsLoading = true;
        mRecyclerView = findViewById(R.id.lstDetail);
        mResults = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.tooltipRelativeLayout);
        mAdapter = new AnimeListAdapter2(this, mResults, -1, toolTipRelativeLayout);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Load the next page once the list is scrolled to the bottom
                if (!recyclerView.canScrollVertically(1)) {

                    // With mCurrentPage 1, mMaxPage 3 and no load running, reaching the bottom
                    // requests page 2; at page 3, further scrolling does nothing.
                    if (!mIsLoading) {
                        if (mMaxPage > mCurrentPage) {
                            mIsLoading = true;
                            mCurrentPage++;
                            createLoadTask().executeOnExecutor(AppConfig.executor, mQuery, String.valueOf(mCurrentPage));
                        }
                    }
                }
            }
        });
        AppConfig.getInstance().attachAdapter(this, mRecyclerView, mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerDecoration(this, 0));
        mRecyclerView.addItemDecoration(new SpacingDecoration(2));
        // The author name is encoded before it is formatted into the search URL.
        mQuery = String.format(CommonData.authorSearchUrl, AppConfig.encode(AppConfig.authorName));
        createLoadTask().executeOnExecutor(AppConfig.executor, mQuery, String.valueOf(mCurrentPage));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so a load still running at destroy never
        // reaches onResultsLoaded.
        AppConfig.getInstance().releaseAdapter(mRecyclerView.getAdapter());
        if(mLoadTask != null)
            mLoadTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private AuthorSearchTask createLoadTask() {
        return mLoadTask = new AuthorSearchTask(this);
    }

    private void onResultsLoaded(List<AnimeItem> results) {
        // The page could not be fetched: step back so a later scroll retries it.
        if (results == null) {
            // If page 3 fails, the counter returns to 2, and the next scroll to the bottom asks
            // for page 3 again.
            mCurrentPage--;
            mIsLoading = false;
            return;
        }
        if (results.isEmpty()) {
            // An empty page ends paging; if page 4 returns nothing, mMaxPage becomes 4. The toast
            // also shows for empty later pages.
            mMaxPage = mCurrentPage;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No anime found!", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            mResults.addAll(results);
        }
        // The loading footer is hidden once no further page is expected; a single-page author has
        // mMaxPage 1, so it hides after the first load.
        if (mCurrentPage >= mMaxPage) {
            mAdapter.showLoadingFooter = false;
        }
        mAdapter.notifyDataSetChanged();
        // Cleared last so the scroll listener may request the next page only after this one is
        // shown.
        mIsLoading = false;
    }
}
