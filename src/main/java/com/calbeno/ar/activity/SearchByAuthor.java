/*
 * Lists anime by the author named in AppConfig.authorName, loading the author's result pages one
 * at a time. onCreate builds authorQuery from AnimeFetcher.authorSearchUrl and starts
 * AuthorSearchTask for page 1; the task fetches authorQuery followed by the page number, scrapes
 * the rows and the pager with jsoup, and hands the new items to showResults on the main thread. A
 * scroll listener requests the next page once the list cannot scroll further down, guarded by
 * isLoading and by lastPage, which the task raises from the pager links.
 */
package com.calbeno.ar.activity;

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
import com.calbeno.ar.common.AnimeFetcher;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;

public class SearchByAuthor extends AppCompatActivity {
  /**
   * Highest page number found in the pager; starting at 1, no further page is requested until a
   * response raises it.
   */
  private int lastPage = 1;
  /**
   * Number of the last page requested.
   */
  private int currentPage = 1;
  private ArrayList<AnimeItem> results;
  private RecyclerView recyclerView;
  private AnimeListAdapter adapter;
  private AuthorSearchTask searchTask;
  private String authorQuery = "";
  /**
   * True from a request until showResults; blocks further scroll-triggered loads meanwhile.
   */
  private boolean isLoading;

  /**
   * Keeps the task in searchTask so onDestroy can cancel it.
   */
  private AuthorSearchTask createSearchTask() {
    return searchTask = new AuthorSearchTask(this);
  }

  /**
   * An empty final page shows a toast. A failed load steps currentPage back so that scrolling
   * requests the same page again. The footer is hidden once currentPage reaches lastPage. isLoading
   * is released last so that scrolling may trigger the next load.
   */
  private void showResults(List<AnimeItem> newResults) {
    if (newResults == null) {
      // Example: with lastPage 3, a failed page 2 sets currentPage back to 1, so the next scroll
      // to the bottom asks for page 2 again.
      currentPage--;
      isLoading = false;
      return;
    }
    if (newResults.isEmpty() && currentPage >= lastPage) {
      if (getApplicationContext() != null)
        Toast.makeText(getApplicationContext(), "No anime found!",
                Toast.LENGTH_SHORT).show();
    } else {
      // Appends to the same list the adapter holds.
      results.addAll(newResults);
    }

    if (currentPage >= lastPage)
      adapter.showFooter = false;
    adapter.notifyDataSetChanged();
    isLoading = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
    if (AppConfig.animeSource == null) {
      String Host = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
              .getString("ANIME-SOURCE", "").toLowerCase();
      AppConfig.initSource(this.getApplicationContext(), Host);
      AppConfig.animeSource = Host;
    }
    this.setContentView(R.layout.frag_search);
    try {
      this.setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
    } catch (Throwable t) {
      t.printStackTrace();
    }
    ActionBar actionBar = this.getSupportActionBar();

    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(AppConfig.getString(R.string.value_author) + " " + AppConfig.authorName);
    currentPage = 1;
    lastPage = 1;
    // Set before the first request so scrolling cannot start a second load before page 1 arrives.
    isLoading = true;
    recyclerView = this.findViewById(R.id.lstDetail);
    results = new ArrayList<>();
    ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.tooltipRelativeLayout);
    adapter = new AnimeListAdapter(this, results, -1, toolTipRelativeLayout);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // canScrollVertically(1) is false once the bottom is reached. Example: currentPage 1 and
        // lastPage 3 with no load running request page 2.
        if (!recyclerView.canScrollVertically(1) && !isLoading && lastPage > currentPage) {
          isLoading = true;
          currentPage++;
          createSearchTask().executeOnExecutor(AppConfig.executor, authorQuery, String.valueOf(currentPage));
        }
      }
    });
    AppConfig.getInstance().attachAdapter(this, recyclerView, adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(new DividerDecoration(this, 0));
    recyclerView.addItemDecoration(new SpacingDecoration(2));
    // The name is formatted into authorSearchUrl with spaces turned into '+', e.g. "two words"
    // becomes "two+words".
    authorQuery = String.format(AnimeFetcher.authorSearchUrl, AppConfig.authorName.replaceAll(" ", "+"));
    createSearchTask().executeOnExecutor(AppConfig.executor, authorQuery, String.valueOf(currentPage));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.search_author, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling stops a pending page from being delivered to the destroyed activity.
    AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
    if (searchTask != null)
      searchTask.cancel(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        this.onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Holds the activity weakly, so a running task does not keep it from being garbage-collected.
   */
  private static class AuthorSearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
    private WeakReference<SearchByAuthor> activityRef;

    @Override
    protected List<AnimeItem> doInBackground(String... params) {
      String sourceUrl;
      List<AnimeItem> newResults = new ArrayList<>();
      List<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
      try {
        // The page number is appended to the query, e.g. authorQuery followed by "2".
        sourceUrl = params[0] + params[1];
        Element souped = new HtmlSource(sourceUrl).getDocument();
        // Only numeric link texts in the pager count, and lastPage is only ever raised: links "1",
        // "2", "3", "Next" give lastPage 3.
        Element paging = souped.getElementsByClass("paging-new").first();
        if (paging != null) {
          for (Element a : paging.getElementsByTag("a")) {
            String s = a.text();
            if (!StringUtil.isNumeric(s))
              continue;
            int pageNumber = Integer.parseInt(s);
            if (activityRef.get().lastPage < pageNumber)
              activityRef.get().lastPage = pageNumber;
          }
        }
        // The first child of the "list" element is dropped, and only <p> children are read as
        // rows.
        Element mainDiv = souped.getElementsByClass("list").first();
        ArrayList<Element> trs = mainDiv.children();
        trs.remove(0);

        for (Element tr : trs) {
          if (!tr.tagName().toLowerCase().equals("p"))
            continue;

          // The first span's data-tiptip attribute names the id of the row's tooltip element; rows
          // whose tooltip is not found are skipped.
          Element tooltip = souped.getElementById(tr.getElementsByTag("span")
                  .first().attr("data-tiptip"));
          if (tooltip == null)
            continue;
          Element tooltipImage = tooltip.getElementsByTag("img").first();
          Element titleSpan = tr.getElementsByTag("span").first();
          Element atag = titleSpan.getElementsByTag("a").first();

          Element descriptionDiv = tooltip.getElementsByTag("div").last();
          Element view = tr.getElementsByTag("span").get(1);
          Element rate = tr.getElementsByTag("span").get(2);
          String name = atag.text();
          String relativeLink = atag.attr("href");
          String SourceLink = AnimeFetcher.baseUrl + relativeLink;
          String description = descriptionDiv.text();
          // The second span's text becomes the episode label, and the third span's text becomes
          // the view count with '.' turned into ',', e.g. "1.234" gives "1,234 views".
          String episode = AppConfig.getString(R.string.string_episode) + ": " + view.text();
          String logoUrl = tooltipImage.attr("src");
          String ep = rate.text();
          String viewcount = ep.replace(".", ",") + " views";
          String id = tooltipImage.id().replaceAll("tiptip-content-", "");

          AnimeItem anime = new AnimeItem();
          anime.title = name;

          // Titles matching AppConfig.hiddenTitles are dropped.
          if (AppConfig.isFiltered(AppConfig.hiddenTitles, name))
            continue;

          anime.url = SourceLink;
          anime.description = description;
          anime.episode = episode;
          anime.imageUrl = logoUrl;
          anime.views = viewcount;
          // Marked favorite when the title appears in the database's "FAVORITES" list.
          anime.favorite = favorites.contains(name);
          boolean added = false;

          // Items whose url is already shown or already in this batch are skipped, so overlapping
          // pages add nothing twice.
          for (AnimeItem shown : activityRef.get().results) {
            if (shown.url.contentEquals(anime.url)) {
              added = true;
              break;
            }
          }
          if (!added) {
            for (AnimeItem pending : newResults) {
              if (pending.url.contentEquals(anime.url)) {
                added = true;
                break;
              }
            }
            if (!added)
              newResults.add(anime);
          }
        }
      } catch (Throwable e) {
        e.printStackTrace();
        // A failure before any row was parsed returns null, which showResults treats as a failed
        // page; rows parsed before the failure are still returned.
        if (newResults.isEmpty()) return null;
      }
      return newResults;
    }

    @Override
    protected void onPostExecute(List<AnimeItem> result) {
      try {
        // Errors while showing, including a collected activity, are caught and printed.
        activityRef.get().showResults(result);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    private AuthorSearchTask(SearchByAuthor activity) {
      activityRef = new WeakReference<>(activity);
    }
  }
}
