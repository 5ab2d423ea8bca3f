/*
 * Lists an author's titles page by page by scraping the site's author search pages. onCreate
 * builds searchUrl from AppConfig.authorName and starts an AuthorSearchTask for page 1. The task
 * parses that page's HTML into AnimeItems and raises totalPages from the pagination links, and
 * showResults appends the items. A scroll listener requests the next page when the list reaches
 * its end, guarded by isLoading. currentPage, totalPages and isLoading are shared by the listener,
 * the task and showResults.
 */
package com.calbeno.en.activity;

import android.content.Context;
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
import com.calbeno.en.common.AppServices;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AuthorResultAdapter;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {
    private ArrayList<AnimeItem> results;
    private AuthorResultAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * totalPages starts at 1 and only grows while pages are parsed; showResults lowers it to
     * currentPage when a page comes back empty.
     */
    private int totalPages = 1, currentPage = 1;
    /**
     * True from a page request until its results are shown, which keeps the scroll listener from
     * starting a second request.
     */
    private boolean isLoading;
    /**
     * Holds AppServices.authorSearchUrl formatted with the encoded author name; each request
     * appends a page number to it.
     */
    private String searchUrl = "";
    private AuthorSearchTask searchTask;

    /**
     * Reads the activity's results and writes its totalPages from the background thread.
     */
    private static class AuthorSearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<SearchByAuthor> activityRef;

        private AuthorSearchTask(SearchByAuthor context) {
            super();
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... params) {
            List<AnimeItem> searchResult = new ArrayList<>();
            // Results whose title is in the FAVORITES list are marked as favorites below.
            List<?> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
            try {
                // The request URL is the search URL with the page number appended; page 2 adds
                // "2".
                String url = params[0] + params[1];
                HtmlSource html = new HtmlSource(url);

                Element document = html.getDocument();
                // Extract pagination from HTML source.
                Element pagination = document.getElementsByClass("paging-new").first();
                if (pagination != null) {
                    // Each numeric link text raises totalPages to the largest page number seen;
                    // links "1", "2", "5" and "Next" leave totalPages at 5 if it was lower.
                    for (Element link : pagination.getElementsByTag("a")) {
                        String text = link.text();
                        if (StringUtil.isNumeric(text)) {
                            int page = Integer.parseInt(text);
                            if (activityRef.get().totalPages < page) {
                                activityRef.get().totalPages = page;
                            }
                        }
                    }
                }
                // Extract list of search result from HTML source.
                Elements movies = document.getElementsByClass("list").first().children();
                // The first child of the list container is dropped before parsing, and below only
                // paragraph elements are read as entries.
                movies.remove(0);
                for (Element movie : movies) {

                    if(!movie.tagName().toLowerCase().equals("p")){
                        continue;
                    }

                    // The first span's data-tiptip value is the id of a separate element that
                    // holds the entry's image and description.
                    String id = movie.getElementsByTag("span").first().attr("data-tiptip");
                    Element movieDataId = document.getElementById(id);
                    Element img = movieDataId.getElementsByTag("img").first();

                    Element a =  movie.getElementsByTag("span").first().getElementsByTag("a").first();
                    Element description = movieDataId.getElementsByTag("div").last();
                    // The second span is read as the episode text and the third as the view count.
                    Element duration = movie.getElementsByTag("span").get(1);
                    Element views = movie.getElementsByTag("span").get(2);

                    String name = a.text();
                    String linkUrl = AppServices.baseUrl + a.attr("href");
                    String desc = description.text();
                    String episode = AppConfig.getString(R.string.string_episode) + ": " + duration.text();
                    String srcImg = img.attr("src");
                    // Dots in the view count become commas, so "1.234" becomes "1,234 views".
                    String countView = views.text().replace(".", ",") + " views";
                    String idTipTip = img.id().replaceAll("tiptip-content-", "");

                    AnimeItem item = new AnimeItem();
                    item.title = name;
                    // Titles matching AppConfig.hiddenTitles are skipped before the rest of the
                    // item is filled in.
                    if (AppConfig.isFiltered(AppConfig.hiddenTitles, name)) {
                        continue;
                    }

                    item.url = linkUrl;
                    item.description = desc;
                    item.episode = episode;
                    item.imageUrl = srcImg;
                    item.views = countView;
                    item.favorite = favorites.contains(name);

                    // An item is kept only if its url appears neither in the results already shown
                    // nor earlier on this page, so overlapping pages add no duplicates.
                    boolean isExist = false;
                    for (AnimeItem searchItem : activityRef.get().results) {
                        if (searchItem.url.contentEquals(item.url)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        // If new item, so add the item to search result.
                        for (AnimeItem searchItem : searchResult) {
                            if (searchItem.url.contentEquals(item.url)) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            searchResult.add(item);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // A parse error returns null when nothing was gathered, which showResults treats
                // as a failed page; items parsed before the error are still returned.
                if (searchResult.isEmpty()) {
                    return null;
                }
            }
            // On any failure, the items gathered so far are returned, or null if there are none.
            return searchResult;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> result) {
            try {
                // Runs on the main thread; an exception, such as one from a collected activity, is
                // only printed.
                activityRef.get().showResults(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private AuthorSearchTask createSearchTask() {
        searchTask = new AuthorSearchTask(this);
        return searchTask;
    }

    private void showResults(List<AnimeItem> items) {
        // A failed page is not counted, so the next scroll to the end requests it again.
        if (items == null) {
            // If page 3 fails, currentPage goes back to 2, and the next scroll to the end requests
            // page 3 again.
            currentPage--;
            isLoading = false;
            if (getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "Could not load results.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (items.isEmpty()) {
            // An empty page means nothing lies past it, so totalPages is cut to the current page,
            // which stops further requests.
            totalPages = currentPage;
            if (getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "No anime found!", Toast.LENGTH_SHORT).show();
        } else {
            results.addAll(items);
        }
        // Tells the adapter that no more pages follow once the last known page is shown; with 3
        // total pages, this happens after page 3.
        if (currentPage >= totalPages) {
            adapter.hasMorePages = false;
        }
        adapter.notifyDataSetChanged();
        // Cleared only after the adapter is updated, so the next scroll to the bottom can start
        // the following page.
        isLoading = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        if (AppConfig.animeSource == null) {
            SharedPreferences sharedPref = getSharedPreferences(
                    "RootInfo", Context.MODE_PRIVATE);
            String source = sharedPref.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }
        setContentView(R.layout.frag_search);

        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        }catch (Throwable e){
            e.printStackTrace();
        }

        // Enable the back button in the header.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppConfig.getString(R.string.value_author) + " " + AppConfig.authorName);
        currentPage = 1;
        totalPages = 1;
        // Set before the first request, so a scroll during the first load does not start page 2
        // early.
        isLoading = true;
        // Init custom adapter.
        recyclerView = findViewById(R.id.lstDetail);
        results = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.tooltipRelativeLayout);
        adapter = new AuthorResultAdapter(this, results, -1, toolTipRelativeLayout);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false when the list cannot move further down; the next
                // page is then fetched, but only if one is known to exist.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!isLoading) {
                        if (totalPages > currentPage) {
                            // Load next page.
                            isLoading = true;
                            // currentPage advances before the request; showResults steps it back
                            // if that page fails.
                            currentPage++;
                            createSearchTask().executeOnExecutor(AppConfig.executor, searchUrl, String.valueOf(currentPage));
                        }
                    }
                }
            }
        });
        AppConfig.getInstance().attachAdapter(this, recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        // Load the first page.
        String authorName = AppConfig.encode(AppConfig.authorName);
        searchUrl = String.format(AppServices.authorSearchUrl, authorName);
        // Page 1 is requested with isLoading already true; showResults clears the flag.
        createSearchTask().executeOnExecutor(AppConfig.executor, searchUrl, String.valueOf(currentPage));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the adapter through AppConfig and cancels any pending page request, so its
        // onPostExecute does not run.
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        if(searchTask != null) searchTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
