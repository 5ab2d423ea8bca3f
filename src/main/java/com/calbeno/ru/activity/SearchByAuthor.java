/*
 * Lists the anime of one author, fetched page by page from the site's author search pages.
 * onCreate builds the query URL from AppConfig.authorName and starts AuthorSearchTask for page 1.
 * The task parses the HTML page, raises lastPage from the pagination links and returns new items,
 * which showResults appends. Scrolling to the bottom requests the next page while loading is false
 * and currentPage is below lastPage. The scroll listener, the task and showResults share
 * currentPage, lastPage and loading; loading is set before each request and cleared when its
 * result is handled.
 */
package com.calbeno.ru.activity;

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

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.HtmlSource;
import com.calbeno.SpacingDecoration;
import com.calbeno.ru.common.AnimeRepository;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter10;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ArrayList<AnimeItem> results;
    private AnimeListAdapter10 adapter;
    /**
     * Highest page number seen in the pagination links so far. It only grows while pages load, and
     * it is lowered to currentPage when the last requested page is empty.
     */
    private int lastPage = 1;
    private int currentPage = 1;
    /**
     * True while a page request is in flight, which stops the scroll listener from starting
     * another.
     */
    private boolean loading;
    /**
     * Search URL without the page number; the task appends the page number as text.
     */
    private String authorQuery = "";
    private AuthorSearchTask searchTask;

    /**
     * Keeps the latest task so that onDestroy can cancel it.
     */
    private AuthorSearchTask createAuthorSearchTask() {
        return searchTask = new AuthorSearchTask(this);
    }

    private void showResults(List<AnimeItem> searchResults) {
        // A failed load is undone so that scrolling can request the same page again.
        if (searchResults == null) {
            currentPage--;
            loading = false;
            return;
        }
        // An empty page before the last known page is skipped and the next page is fetched.
        if (searchResults.isEmpty() && currentPage < lastPage) {
            currentPage++;
            // loading stays true during this chained request. With lastPage 5, an empty page 3
            // leads straight to a request for page 4.
            createAuthorSearchTask().executeOnExecutor(AppConfig.executor, authorQuery, String.valueOf(currentPage));
            return;
        }
        if (searchResults.isEmpty()) {
            // An empty final page marks the end, so no further pages are requested.
            lastPage = currentPage;
            Toast toast;
            // The toast appears for any empty last page, including one that follows pages which
            // did have results.
            if (getApplicationContext() != null) {
                toast = Toast.makeText(getApplicationContext(), "No anime found!", Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            results.addAll(searchResults);
        }
        // The loading footer is hidden once the last known page has been handled; nothing here
        // turns it back on.
        if (currentPage >= lastPage) {
            adapter.showLoadingFooter = false;
        }
        adapter.notifyDataSetChanged();
        loading = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        if (AppConfig.animeSource == null) {
            String sourceId = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "")
                    .toLowerCase();
            AppConfig.initSource(getApplicationContext(), sourceId);
            AppConfig.animeSource = sourceId;
        }

        setContentView(R.layout.frag_search);
        try {
            // Orientation comes from the settings; a failure is printed and ignored.
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppConfig.getString(R.string.value_author) + " " + AppConfig.authorName);

        currentPage = 1;
        lastPage = 1;
        // Set before the first request so the scroll listener cannot start a second request while
        // page 1 is loading.
        loading = true;

        recyclerView = findViewById(R.id.lstDetail);
        results = new ArrayList<>();
        ToolTipRelativeLayout tooltip = findViewById(R.id.tooltipRelativeLayout);
        adapter = new AnimeListAdapter10(this, results, -1, tooltip);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down. With
                // currentPage 1 and lastPage 3, reaching the end fetches page 2.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loading && lastPage > currentPage) {
                        loading = true;
                        currentPage++;
                        createAuthorSearchTask().executeOnExecutor(AppConfig.executor, authorQuery, String.valueOf(currentPage));
                    }
                }
            }
        });

        // Paired with releaseAdapter in onDestroy.
        AppConfig.getInstance().attachAdapter(this, recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        // The encoded author name fills the URL template; the page number is added for each
        // request.
        authorQuery = String.format(AnimeRepository.authorSearchUrl, AppConfig.encode(AppConfig.authorName));
        createAuthorSearchTask().executeOnExecutor(AppConfig.executor, authorQuery, String.valueOf(currentPage));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onPostExecute, and so showResults, from running after the activity is
        // gone.
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static class AuthorSearchTask extends AsyncTask<String, Void, List<AnimeItem>> {

        /**
         * Weak, so a pending page load does not hold a finished activity.
         */
        private WeakReference<SearchByAuthor> activityRef;

        private AuthorSearchTask(SearchByAuthor activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... params) {
            List<AnimeItem> results = new ArrayList<>();
            // Titles in the FAVORITES list are used below to mark items as favorites.
            List<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
            try {
                // For page 2, the URL is authorQuery followed by "2".
                String url = params[0] + params[1];
                HtmlSource source = new HtmlSource(url);
                Element document = source.getDocument();
                // Each numeric link in the pagination block can raise the activity's lastPage, and
                // other links are ignored; links 1, 2 and 3 plus a non-numeric link give lastPage
                // 3.
                Element pagination = document.getElementsByClass("paging-new").first();
                if (pagination != null) {
                    Elements pages = pagination.getElementsByTag("a");
                    for (Element page : pages) {
                        String number = page.text();
                        if (StringUtil.isNumeric(number)) {
                            int pageNum = Integer.parseInt(number);
                            if (activityRef.get().lastPage < pageNum) {
                                activityRef.get().lastPage = pageNum;
                            }
                        }
                    }
                }
                Element listElement = document.getElementsByClass("list").first();
                ArrayList<Element> entries = listElement.children();
                // The first child of the list block is dropped; after that, only <p> children are
                // read as entries.
                entries.remove(0);
                for (Element entry : entries) {
                    if (!entry.tagName().toLowerCase().equals("p")) {
                        continue;
                    }
                    // The first span's data-tiptip attribute names the id of a tooltip element
                    // elsewhere in the page. That element holds the image and, in its last div,
                    // the description.
                    String idHref = entry.getElementsByTag("span").first().attr("data-tiptip");
                    Element tooltip = document.getElementById(idHref);
                    Element image = tooltip.getElementsByTag("img").first();
                    Element link = entry.getElementsByTag("span").first().getElementsByTag("a").first();
                    Element description = tooltip.getElementsByTag("div").last();
                    // The second and third spans hold the episode and the view count. Dots in the
                    // view count become commas, so "1.234" becomes "1,234 views".
                    Element episode = entry.getElementsByTag("span").get(1);
                    Element views = entry.getElementsByTag("span").get(2);
                    String title = link.text();
                    String uri = AnimeRepository.baseUrl + link.attr("href");
                    String descText = description.text();
                    String epNum = AppConfig.getString(R.string.string_episode) + ": " + episode.text();
                    String imgUrl = image.attr("src");
                    String viewsStr = views.text().replace(".", ",") + " views";
                    String id = image.id().replaceAll("tiptip-content-", "");
                    AnimeItem item = new AnimeItem();
                    item.title = title;
                    // Titles matching AppConfig.hiddenTitles are skipped.
                    if (AppConfig.isFiltered(AppConfig.hiddenTitles, title)) {
                        continue;
                    }
                    item.url = uri;
                    item.description = descText;
                    item.episode = epNum;
                    item.imageUrl = imgUrl;
                    item.views = viewsStr;
                    item.favorite = favorites.contains(title);
                    // An item is added only if its URL is not already in the activity's results or
                    // earlier on this page.
                    boolean exists = false;
                    for (AnimeItem existing : activityRef.get().results) {
                        if (existing.url.contentEquals(item.url)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        for (AnimeItem existing : results) {
                            if (existing.url.contentEquals(item.url)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            results.add(item);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // After a failure, any items already parsed from this page are still returned.
                // With none, null tells showResults to undo the page increment.
                if (results.isEmpty()) return null;
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> searchResults) {
            try {
                SearchByAuthor activity = activityRef.get();
                // Runs on the main thread. If the reference has been cleared, this throws, and the
                // catch prints that along with any other error.
                activity.showResults(searchResults);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
