/*
 * Lists the anime of the author in AppConfig.authorName, one result page at a time. onCreate
 * builds the search URL from the encoded name and starts AuthorSearchTask for page 1. The task
 * appends the page number, parses the HTML with jsoup, raises maxPage from the pager links and
 * returns the new items that are not duplicates. onResultsLoaded appends them or rolls the page
 * back on failure, and a scroll listener asks for the next page when the list reaches its bottom.
 * isLoading, currentPage and maxPage are shared across these steps so only one request runs at a
 * time.
 */
package com.calbeno.es.activity;

import android.content.Context;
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

import com.calbeno.HtmlSource;
import com.calbeno.es.common.ChannelManager;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeListAdapter4;
import app.settings.AnimeItem;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {
    private ArrayList<AnimeItem> results;
    private AnimeListAdapter4 adapter;
    /**
     * True while a page request runs. It is set before each task starts and cleared in
     * onResultsLoaded, so the scroll listener cannot start a second request.
     */
    private boolean isLoading;
    private RecyclerView recyclerView;
    /**
     * Highest page number seen in the pager; the task raises it, and an empty page lowers it to
     * currentPage.
     */
    private int maxPage = 1;
    private int currentPage = 1;
    /**
     * URL prefix for the author's results; the task appends the page number to it.
     */
    private String searchUrl = "";
    private AuthorSearchTask searchTask;

    private AuthorSearchTask createSearchTask() {
        searchTask = new AuthorSearchTask(this);
        return searchTask;
    }

    /**
     * Applies one page's outcome. null means failure: currentPage goes back one so the next bottom
     * scroll retries it. Example: with maxPage 4, a scroll moves currentPage from 2 to 3; if page
     * 3 fails it drops to 2, and the next scroll asks for 3 again. An empty page sets maxPage to
     * currentPage, which ends paging, and the footer hides once currentPage reaches maxPage.
     */
    private void onResultsLoaded(List<AnimeItem> list) {
        if (list == null) {
            this.currentPage--;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "Failed to load results!", Toast.LENGTH_SHORT).show();
            }
            this.isLoading = false;
            return;
        }
        if (list.isEmpty()) {
            this.maxPage = this.currentPage;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No anime found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            this.results.addAll(list);
        }
        if (this.currentPage >= this.maxPage) {
            this.adapter.showFooter = false;
        }
        this.adapter.notifyDataSetChanged();
        this.isLoading = false;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme is applied before setContentView so the inflated layout uses it.
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));

        if (AppConfig.animeSource == null) {
            String channel = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), channel);
            AppConfig.animeSource = channel;
        }

        setContentView(R.layout.frag_search);
        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(AppConfig.getString(R.string.value_author) + " " + AppConfig.authorName);
        this.currentPage = 1;
        this.maxPage = 1;
        // Marked as loading before page 1 starts, so scrolling cannot request page 2 early.
        this.isLoading = true;
        this.recyclerView = findViewById(R.id.lstDetail);
        this.results = new ArrayList<>();

        ToolTipRelativeLayout mToolTipFrameLayout = findViewById(R.id.tooltipRelativeLayout);
        this.adapter = new AnimeListAdapter4(this, this.results, -1, mToolTipFrameLayout);
        // canScrollVertically(1) is false once the list cannot move further down, and maxPage >
        // currentPage stops paging after the last known page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Load the next page once the list is scrolled to the bottom
                if (!recyclerView.canScrollVertically(1)
                        && !isLoading
                        && maxPage > currentPage) {
                    isLoading = true;
                    currentPage++;
                    createSearchTask().executeOnExecutor(AppConfig.executor, searchUrl, String.valueOf(currentPage));
                }
            }
        });
        AppConfig.getInstance().attachAdapter(this, this.recyclerView, this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        this.recyclerView.addItemDecoration(new SpacingDecoration(2));
        // The author name is encoded before it goes into the URL format.
        String oldChar = AppConfig.encode(AppConfig.authorName);
        this.searchUrl = String.format(ChannelManager.authorSearchUrl, oldChar);
        createSearchTask().executeOnExecutor(AppConfig.executor, this.searchUrl, String.valueOf(this.currentPage));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Releases the adapter through AppConfig and cancels any running task.
        AppConfig.getInstance().releaseAdapter(this.recyclerView.getAdapter());
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * strArr holds the URL prefix and the page number as text; the parsed items go back to
     * onResultsLoaded on the main thread.
     */
    private static class AuthorSearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<SearchByAuthor> activityRef;

        /**
         * Parses one result page. Any exception ends parsing and returns the items collected so
         * far, or null if none were collected.
         */
        protected List<AnimeItem> doInBackground(String... strArr) {
            List<AnimeItem> pageItems = new ArrayList<>();
            // Titles in the FAVORITES list get the favorite flag below.
            List<String> favoritesList = AppConfig.getInstance().getDatabase().getList("FAVORITES");

            try {
                // The page number is appended to the prefix as it stands.
                String url = strArr[0] + strArr[1];
                Element document = new HtmlSource(url).getDocument();

                // Read the highest page number from the pager
                Element paging = document.getElementsByClass("paging-new").first();
                if (paging != null) {
                    // Only link texts that are numbers count, and maxPage only grows. Example:
                    // links "1", "2", "7" and one with other text raise maxPage from 1 to 7.
                    Elements items = paging.getElementsByTag("a");
                    for (Element item : items) {
                        String lastPage = item.text();
                        if (StringUtil.isNumeric(lastPage)) {
                            int lastPageInt = Integer.parseInt(lastPage);
                            if (activityRef.get().maxPage < lastPageInt)
                                activityRef.get().maxPage = lastPageInt;
                        }
                    }
                }
                // The container's first child is a header and is dropped; of the rest, only <p>
                // rows become items.
                Element info = document.getElementsByClass("list").first();
                ArrayList<Element> elements = info.children();
                elements.remove(0); //remove header

                for (Element e : elements) {
                    if (!e.tagName().toLowerCase().equals("p")) continue;

                    // The first span's data-tiptip attribute is the id of the element that holds
                    // the cover image and the synopsis, its last div.
                    String tipTipClass = e.getElementsByTag("span").first().attr("data-tiptip");
                    Element tipContent = document.getElementById(tipTipClass);

                    Element image = tipContent.getElementsByTag("img").first();
                    Element link = e.getElementsByTag("span").first().getElementsByTag("a").first();
                    Element synopsis = tipContent.getElementsByTag("div").last();

                    // The second span gives the episode text and the third the count shown as
                    // views.
                    Element episode = e.getElementsByTag("span").get(1);
                    Element date = e.getElementsByTag("span").get(2);

                    String title = link.text();
                    String detailUrl = ChannelManager.baseUrl + link.attr("href");
                    String overview = synopsis.text();
                    String release = AppConfig.getString(R.string.string_episode) + ": " + episode.text();
                    String imgUrl = image.attr("src");
                    // Dots become commas, so "1.234" is shown as "1,234 views".
                    String views = date.text().replace(".", ",") + " views";

                    image.id().replaceAll("tiptip-content-", "");
                    AnimeItem item = new AnimeItem();
                    item.title = title;

                    // Titles matched by AppConfig.hiddenTitles are dropped before the rest of the
                    // item is filled in.
                    if (AppConfig.isFiltered(AppConfig.hiddenTitles, title)) continue;
                    item.url = detailUrl;
                    item.description = overview;
                    item.episode = release;
                    item.imageUrl = imgUrl;
                    item.views = views;
                    item.favorite = favoritesList.contains(title);

                    // An item is kept only if its URL appears neither among the results already
                    // shown nor among this page's earlier items.
                    boolean isDuplicated = false;
                    for (AnimeItem shown : activityRef.get().results) {
                        if (shown.url.contentEquals(item.url)) {
                            isDuplicated = true;
                            break;
                        }
                    }

                    if (!isDuplicated) {
                        for (AnimeItem added : pageItems) {
                            if (added.url.contentEquals(item.url)) {
                                isDuplicated = true;
                                break;
                            }
                        }
                    }

                    if (!isDuplicated) pageItems.add(item);

                }
            } catch (Throwable e) {
                // Returning null here makes onResultsLoaded roll currentPage back, while a partial
                // page is still appended.
                e.printStackTrace();
                if (pageItems.isEmpty()) return null;
            }
            return pageItems;
        }

        /**
         * Runs on the main thread; if the activity was collected, get() returns null and the
         * resulting exception is only printed.
         */
        protected void onPostExecute(List<AnimeItem> list) {
            try {
                this.activityRef.get().onResultsLoaded(list);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private AuthorSearchTask(SearchByAuthor searchByAuthor) {
            this.activityRef = new WeakReference<>(searchByAuthor);
        }
    }
}
