/*
 * Lists anime by a single author, one page at a time. onCreate builds the author search URL from
 * AppConfig.authorName and loads page 1. After that, a scroll listener requests the next page
 * whenever the list cannot scroll further down, no load is running, and lastPage exceeds
 * currentPage. Each AuthorLoadTask parses the document for the URL plus the page number, raises
 * the activity's lastPage from the paging links, and builds AnimeItems, skipping hidden titles and
 * duplicate URLs. showResults then appends them on the main thread. The loading flag is the only
 * guard between scroll events and a running task.
 */
package com.calbeno.pl.activity;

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
import com.calbeno.pl.common.AnimeRepository;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter6;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;

public class SearchByAuthor extends AppCompatActivity {

    /**
     * Only the most recent task is kept, and onDestroy cancels it.
     */
    private AuthorLoadTask loadTask;
    /**
     * The author search URL without a page number; each request appends the page number to it.
     */
    private String query = "";
    /**
     * The highest page number seen so far. It starts at 1, so no scroll-triggered load happens
     * until a parsed page raises it. doInBackground writes it from the background thread.
     */
    private int lastPage = 1;
    /**
     * True from the moment a load is queued until showResults has handled the result; onCreate
     * sets it for the first page.
     */
    private boolean loading;
    private RecyclerView recyclerView;
    private AnimeListAdapter6 adapter;
    private ArrayList<AnimeItem> results;
    /**
     * The page most recently requested.
     */
    private int currentPage = 1;

    private AuthorLoadTask createLoadTask() {
        loadTask = new AuthorLoadTask(this);
        return loadTask;
    }

    /**
     * A failed load lowers currentPage by one, so a bottom scroll requests that page again. For
     * example, if page 2 fails, currentPage returns to 1 and the next bottom scroll asks for 2
     * again, as long as lastPage is still above 1.
     */
    private void showResults(List<AnimeItem> newResults) {
        // A failed load steps back one page so the next scroll to the bottom requests it again.
        if (newResults == null) {
            currentPage--;
            loading = false;
            return;
        }
        // An empty page sets lastPage to currentPage, which stops paging. For example, an empty
        // page 3 with lastPage 5 makes lastPage 3, and the listener's test 3 > 3 then fails.
        if (newResults.isEmpty()) {
            lastPage = currentPage;
            if (getApplicationContext() != null) Toast.makeText(getApplicationContext(), "No anime found!", Toast.LENGTH_SHORT).show();
        }
        else {
            results.addAll(newResults);
        }
        // The footer is hidden once the last known page has loaded, for example when currentPage
        // is 5 and lastPage is 5.
        if (currentPage >= lastPage) adapter.showFooter = false;
        adapter.notifyDataSetChanged();
        loading = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));

        if (AppConfig.animeSource == null) {
            SharedPreferences sp = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String source = sp.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }

        setContentView(R.layout.frag_search);

        try {
            // Adaptar a tela
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppConfig.getString(R.string.value_author) +
                " " +
                AppConfig.authorName
        );

        // Page counters start at 1, and loading is true because the first load is issued at the
        // end of onCreate.
        currentPage = 1;
        lastPage = 1;
        loading = true;

        recyclerView = findViewById(R.id.lstDetail);

        results = new ArrayList<>();
        ToolTipRelativeLayout fl = findViewById(R.id.tooltipRelativeLayout);
        adapter = new AnimeListAdapter6(this, results, -1, fl);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) returns false when the list sits at its bottom; this
                // check runs on every change of scroll state.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loading) {
                        // For example, after page 1 raised lastPage to 4, reaching the bottom sets
                        // currentPage to 2 and requests the query with "2" appended.
                        if (lastPage > currentPage) {
                            loading = true;
                            currentPage += 1;
                            createLoadTask().executeOnExecutor(
                                    AppConfig.executor,
                                    query,
                                    String.valueOf(currentPage)
                            );
                        }
                    }
                }
            }
        });
        // The adapter attached here is released in onDestroy by passing recyclerView.getAdapter().
        AppConfig.getInstance().attachAdapter(this, recyclerView, adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        // Fills the repository's author URL template with the encoded author name; the page number
        // is appended for each request.
        query = String.format(
                AnimeRepository.authorSearchUrl,
                AppConfig.encode(AppConfig.authorName)
        );
        createLoadTask().executeOnExecutor(
                AppConfig.executor,
                query,
                String.valueOf(currentPage)
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflar o menu; este adiciona itens para barra de ação, se estiver presente
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        AsyncTask task = loadTask;
        if (task != null) {
            task.cancel(true);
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

    private static class AuthorLoadTask extends AsyncTask<String, Void, List<AnimeItem>> {

        private WeakReference<SearchByAuthor> activityRef;

        private AuthorLoadTask(SearchByAuthor activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... params) {
            List<AnimeItem> items = new ArrayList<>();

            // Titles in the "FAVORITES" list mark matching items as favorites.
            List fv = AppConfig.getInstance().getDatabase().getList("FAVORITES");

            // Any parse failure ends the page with the items gathered so far; with none gathered the
            // load counts as failed (null), so showResults lets the page be requested again.
            try {
                // The URL and page number are joined without a separator, for example the query
                // followed by "2".
                String html = params[0] + params[1];

                HtmlSource source = new HtmlSource(html);
                Element doc = source.getDocument();

                // Each numeric link text in the paging block can only raise lastPage. For example,
                // the links "1", "2", "5" and "Next" leave lastPage at 5 if it was lower.
                Element page = doc.getElementsByClass("paging-new").first();
                if (page != null) {
                    for (Element e : page.getElementsByTag("a")) {
                        String p = e.text();
                        if (StringUtil.isNumeric(p)) {
                            int pp = Integer.parseInt(p);
                            if (activityRef.get().lastPage < pp) activityRef.get().lastPage = pp;
                        }
                    }
                }

                // The first child of the first "list" element is removed before the loop, and only
                // <p> children are treated as entries.
                ArrayList<Element> list = doc.getElementsByClass("list").first().children();
                list.remove(0);

                for (Element e : list) {
                    if (!e.tagName().toLowerCase().equals("p")) continue;

                    // The first span of each entry has a data-tiptip attribute naming the id of a
                    // separate element; that element supplies the image and, from its last div,
                    // the description.
                    Element a = doc.getElementById(
                            e.getElementsByTag("span")
                                    .first()
                                    .attr("data-tiptip")
                    );

                    Element img = a.getElementsByTag("img").first();
                    Element lk = e.getElementsByTag("span")
                            .first()
                            .getElementsByTag("a").first();
                    Element des = a.getElementsByTag("div").last();
                    // The second span holds the episode text and the third the view count. Dots in
                    // the count become commas, so "1.234" yields "1,234 views".
                    Element type = e.getElementsByTag("span").
                            get(1);

                    Element view = e.getElementsByTag("span")
                            .get(2);

                    String name = lk.text(),
                            link = AnimeRepository.baseUrl + lk.attr("href"),
                            description = des.text(),
                            episode = AppConfig.getString(R.string.string_episode) + ": " + type.text(),
                            image = img.attr("src"),
                            views = view.text().replace(".", ",") + " views";

                    img.id().replaceAll("tiptip-content-", "");

                    AnimeItem item = new AnimeItem();
                    item.title = name;

                    // Titles matched by hiddenTitles are skipped before their remaining fields are
                    // filled.
                    if (AppConfig.isFiltered(AppConfig.hiddenTitles, name)) {
                        continue;
                    }

                    item.url = link;
                    item.description = description;
                    item.episode = episode;
                    item.imageUrl = image;
                    item.views = views;
                    item.favorite = fv.contains(name);

                    boolean exists = false;

                    // An item is dropped if its URL already appears in the displayed results or
                    // earlier on this page.
                    for (AnimeItem existing : activityRef.get().results) {
                        if (existing.url.contentEquals(item.url)) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        for (AnimeItem pending : items) {
                            if (pending.url.contentEquals(item.url)) {
                                exists = true;
                                break;
                            }
                        }
                    }

                    if (!exists) {
                        items.add(item);
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
                if (items.isEmpty()) return null;
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> results) {
            try {
                // If the activity is gone, get() returns null, the resulting exception is caught
                // and logged, and the page is discarded.
                activityRef.get().showResults(results);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
}
