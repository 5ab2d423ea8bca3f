/*
 * Shows the anime of one author, page by page, by scraping the author's listing. onCreate builds
 * the URL from AppConfig.authorName and starts an AuthorSearchTask for page 1. The task parses the
 * HTML off the main thread, raises maxPage from the pagination links and returns new items, which
 * onResultsLoaded appends. A scroll listener requests the next page when the list reaches its
 * bottom, and isLoading allows only one request at a time. A null result means the page failed,
 * and it is requested again on the next scroll.
 */
package com.calbeno.de.activity;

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
import com.calbeno.de.common.AnimeInfoFetcher;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter9;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {
    /**
     * The background task raises maxPage from the pagination links; currentPage is the last page
     * requested.
     */
    private int maxPage = 1, currentPage = 1;
    private ArrayList<AnimeItem> results;
    private AnimeListAdapter9 adapter;
    private RecyclerView recyclerView;
    private AuthorSearchTask searchTask;
    /**
     * True from the start of a request until its result is handled; it keeps the scroll listener
     * from starting another request.
     */
    private boolean isLoading;
    /**
     * Author URL without a page number; each task appends the page number as text.
     */
    private String authorQuery = "";

    private AuthorSearchTask createSearchTask() {
        searchTask = new AuthorSearchTask(this);
        return searchTask;
    }

    /**
     * An empty final page is taken as the end: a toast is shown. isLoading is cleared last so the
     * scroll listener may start the next page.
     */
    private void onResultsLoaded(List<AnimeItem> results) {
        if (results == null) {
            // Loading failed: step back so the same page is requested again on the next scroll.
            currentPage--;
            isLoading = false;
            return;
        }
        // An empty page at or past the last known page counts as no result and shows a toast; an
        // empty earlier page simply adds nothing. With maxPage 3, an empty page 3 shows the toast.
        if (results.isEmpty() && currentPage >= maxPage) {
            if (getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "No anime found!", Toast.LENGTH_SHORT).show();
        } else {
            this.results.addAll(results);
        }

        // Если больше нет страниц, то отключить "прогресс загрузки"
        if (currentPage >= maxPage) adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();

        isLoading = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));

        if (AppConfig.animeSource == null) {
            SharedPreferences sp = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String anime_source = sp.getString("ANIME-SOURCE", "");
            anime_source = anime_source.toLowerCase();
            AppConfig.initSource(this.getApplicationContext(), anime_source);
            AppConfig.animeSource = anime_source;
        }

        this.setContentView(R.layout.frag_search);
        try {
            // Orientation errors are printed and ignored.
            this.setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppConfig.getString(R.string.value_author) + " " + AppConfig.authorName);
        currentPage = 1;
        maxPage = 1;
        // isLoading starts true, so no scroll can request page 2 before page 1 is back.
        isLoading = true;

        this.recyclerView = findViewById(R.id.lstDetail);
        this.results = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.tooltipRelativeLayout);
        this.adapter = new AnimeListAdapter9(this, this.results, -1, toolTipRelativeLayout);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Fires when scrolling stops with the list at its bottom. If page 1 reports
                // maxPage 3, reaching the bottom requests page 2 and then page 3, after which
                // maxPage > currentPage fails. If page 1 failed, currentPage is 0, and the next
                // bottom reach asks for page 1 again.
                if (!recyclerView.canScrollVertically(1))
                    if (!isLoading) {
                        if (maxPage > currentPage) {
                            isLoading = true;
                            currentPage++;
                            createSearchTask().executeOnExecutor(AppConfig.executor, authorQuery, String.valueOf(currentPage));
                        }
                    }
            }
        });
        // The adapter is attached through AppConfig here and released in onDestroy.
        AppConfig.getInstance().attachAdapter(this, this.recyclerView, this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        this.recyclerView.addItemDecoration(new SpacingDecoration(2));

        // Spaces in the author name become '+' before the name goes into the search URL template.
        authorQuery = String.format(AnimeInfoFetcher.authorSearchUrl, AppConfig.authorName.replaceAll(" ", "+"));
        createSearchTask().executeOnExecutor(AppConfig.executor, authorQuery, String.valueOf(currentPage));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the adapter attached in onCreate and stops any running page request.
        AppConfig.getInstance().releaseAdapter(this.recyclerView.getAdapter());
        if (this.searchTask != null) this.searchTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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

    /**
     * Static, with a weak reference, so the task does not keep the activity alive; params are the
     * author URL and the page number.
     */
    private static class AuthorSearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<SearchByAuthor> activityRef;

        private AuthorSearchTask(SearchByAuthor activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... params) {
            List<AnimeItem> listResults = new ArrayList<>();

            // Список избранного
            List<String> listFavoritesStatus = AppConfig.getInstance().getDatabase().getList("FAVORITES");

            try {
                // Скачать html страницы автора
                String url = params[0] + params[1];
                // The request URL is the author URL followed directly by the page number.
                HtmlSource ps = new HtmlSource(url);
                Element mainContent = ps.getDocument();

                // Получить все элементы постраничной навигации
                Element pagination = mainContent.getElementsByClass("paging-new").first();
                // Without pagination, maxPage stays as it is, so a single-page author stops after
                // page 1. Non-numeric link texts are skipped, and maxPage only grows.
                if (pagination != null) {
                    for (Element page : pagination.getElementsByTag("a")) {
                        String pageNum = page.text();
                        if (StringUtil.isNumeric(pageNum)) {
                            int pageNumInt = Integer.parseInt(pageNum);
                            if (this.activityRef.get().maxPage < pageNumInt)
                                this.activityRef.get().maxPage = pageNumInt;
                        }
                    }
                }

                // Элементы списка, первый пропускается
                Elements animeNodes = mainContent.getElementsByClass("list").first().children();
                // The first child of the list container is dropped before parsing.
                animeNodes.remove(0);
                for (Element node : animeNodes) {
                    // Обрабатываются только элементы <p>
                    if (!node.tagName().toLowerCase().equals("p")) continue;
                    // The first span's data-tiptip value is the id of the tooltip element, which
                    // holds the cover image and, in its last div, the description.
                    String idData = node.getElementsByTag("span").first().attr("data-tiptip");
                    Element tooltipHolder =  mainContent.getElementById(idData);
                    Element img = tooltipHolder.getElementsByTag("img").first();
                    Element hrefWithTitle = node.getElementsByTag("span").first().getElementsByTag("a").first();
                    Element dataHolder = tooltipHolder.getElementsByTag("div").last();
                    // The second and third spans hold the episode text and the view count.
                    Element episode = node.getElementsByTag("span").get(1);
                    Element views = node.getElementsByTag("span").get(2);

                    String title = hrefWithTitle.text();
                    String href = AnimeInfoFetcher.baseUrl + hrefWithTitle.attr("href");
                    String synop = dataHolder.text();
                    String episodeNumber = AppConfig.getString(R.string.string_episode) + ": " + episode.text();
                    String image = img.attr("src");
                    // Dots in the view count become commas, so "1.234" becomes "1,234 views".
                    String view = views.text().replace(".", ",") + " views";
                    img.id().replaceAll("tiptip-content-", "");
                    AnimeItem item = new AnimeItem();
                    item.title = title;

                    // Пропустить исключённые названия
                    boolean barbs = AppConfig.isFiltered(AppConfig.hiddenTitles, item.title);
                    // Titles matched by the hidden-titles filter are left out.
                    if (barbs) continue;

                    item.url = href;
                    item.description = synop;
                    item.episode = episodeNumber;
                    item.imageUrl = image;
                    item.views = view;
                    // Favorite status is judged by title against the FAVORITES list, which is
                    // loaded once per page.
                    item.favorite = listFavoritesStatus.contains(title);

                    // Если уже добавлен в список, то пропустить
                    boolean alredyAdded = false;
                    // An item is skipped when its URL is already shown from an earlier page or is
                    // already in this page's results.
                    for (AnimeItem ri : this.activityRef.get().results) {
                        if (ri.url.contentEquals(item.url)) {
                            alredyAdded = true;
                            break;
                        }
                    }

                    if (!alredyAdded) {
                        for (AnimeItem ri : listResults) {
                            if (ri.url.contentEquals(item.url)) {
                                alredyAdded = true;
                                break;
                            }
                        }
                        if (!alredyAdded) listResults.add(item);
                    }
                } // for
            } catch (Throwable t) {
                t.printStackTrace();
                // If a failure happens before any item is parsed, the task returns null, which
                // onResultsLoaded treats as a retry; otherwise it keeps the items already parsed.
                if (listResults.isEmpty()) return null;
            }
            return listResults;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> results) {
            try {
                // A collected activity makes get() return null; the exception is caught and
                // printed.
                this.activityRef.get().onResultsLoaded(results);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }
}
