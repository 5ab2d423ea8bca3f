/*
 * Lists an author's anime one page at a time, loading the next page when the list reaches the
 * bottom. onCreate builds the author URL from AppConfig.authorName and starts page 1. Each
 * SearchByAuthorTask fetches that URL with the page number appended, parses it with jsoup and
 * returns new items; showResults appends them and decides whether more pages remain. currentPage,
 * maxPage and isLoading are shared by the scroll listener, the task and showResults, and the task
 * writes maxPage and reads results from its background thread.
 */
package com.calbeno.tr.activity;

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
import com.calbeno.tr.common.AnimeSources;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AuthorResultsAdapter;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;

public class SearchByAuthor extends AppCompatActivity {
  private AuthorResultsAdapter adapter;
  
  private boolean isLoading;
  
  /**
   * maxPage starts at 1 and is raised by the task from the page's paging links; loading continues
   * only while currentPage is below it.
   */
  private int maxPage = 1, currentPage = 1;
  
  private String query = "";
  
  private ArrayList<AnimeItem> results;
  
  private SearchByAuthorTask searchTask;
  
  private RecyclerView recyclerView;
  
  private SearchByAuthorTask newSearchTask() {
    searchTask = new SearchByAuthorTask(this);
    return searchTask;
  }
  
  /**
   * null marks a failed request, an empty list marks the end. With maxPage 4, once page 4 arrives
   * currentPage equals maxPage and hasMore is turned off; an empty page 2 sets maxPage to 2 and
   * does the same.
   */
  private void showResults(List<AnimeItem> paramList) {
    if (paramList == null) {
      // A failed load steps back one page so the next scroll to the bottom requests it again.
      currentPage--;
      isLoading = false;
      if (getApplicationContext() != null)
        Toast.makeText(getApplicationContext(), "Could not load results", Toast.LENGTH_SHORT).show();
      return;
    }
    if (paramList.isEmpty()) {
      maxPage = currentPage;
      if (getApplicationContext() != null)
        Toast.makeText(getApplicationContext(), "No anime found!", Toast.LENGTH_SHORT).show(); 
    } else {
      results.addAll(paramList);
    } 
    if (currentPage >= maxPage)
      adapter.hasMore = false; 
    adapter.notifyDataSetChanged();
    // Cleared only after the page is applied; the scroll listener starts no request while it is
    // set.
    isLoading = false;
  }
  
  protected void onCreate(Bundle paramBundle) {
    String str;
    super.onCreate(paramBundle);
    AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
    if (AppConfig.animeSource == null) {
      str = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
      AppConfig.initSource(getApplicationContext(), str);
      AppConfig.animeSource = str;
    } 
    setContentView(R.layout.frag_search);
    try {
      setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    } 
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(AppConfig.getString(R.string.value_author) + " " + AppConfig.authorName);
    // Marks a load in progress before the first request, so the scroll listener cannot start a
    // second one alongside it.
    currentPage = 1;
    maxPage = 1;
    isLoading = true;
    this.recyclerView = findViewById(R.id.lstDetail);
    this.results = new ArrayList<AnimeItem>();
    ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.tooltipRelativeLayout);
    this.adapter = new AuthorResultsAdapter(this, this.results, -1, toolTipRelativeLayout);
    this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(@NonNull RecyclerView param1RecyclerView, int param1Int) {
            // Load the next page once the list is scrolled to the bottom
            if (!param1RecyclerView.canScrollVertically(1) && 
              !SearchByAuthor.this.isLoading && 
              maxPage > currentPage) {
              // Example: after page 1 with maxPage 4, reaching the bottom sets currentPage to 2
              // and requests query followed by "2". isLoading is set first so further scroll
              // events are ignored until showResults clears it.
              isLoading = true;
              currentPage++;
              SearchByAuthor.this.newSearchTask().executeOnExecutor(AppConfig.executor, new String[] { query, String.valueOf(currentPage) });
            } 
          }
        });
    // The adapter is handed to AppConfig rather than set here; onDestroy passes whatever adapter
    // the list then holds to releaseAdapter.
    AppConfig.getInstance().attachAdapter(this, this.recyclerView, this.adapter);
    this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
    this.recyclerView.addItemDecoration(new DividerDecoration(this, 0));
    this.recyclerView.addItemDecoration(new SpacingDecoration(2));
    // The format receives the URL-encoded author name; every request appends a page number to this
    // string.
    this.query = String.format(AnimeSources.authorSearchUrl, new Object[] { AppConfig.encode(AppConfig.authorName) });
    newSearchTask().executeOnExecutor(AppConfig.executor, new String[] { this.query, String.valueOf(this.currentPage) });
  }
  
  public boolean onCreateOptionsMenu(Menu paramMenu) {
    getMenuInflater().inflate(R.menu.search_author, paramMenu);
    return true;
  }
  
  protected void onDestroy() {
    super.onDestroy();
    AppConfig.getInstance().releaseAdapter(this.recyclerView.getAdapter());
    // A cancelled AsyncTask does not deliver its result through onPostExecute.
    if (this.searchTask != null)
      this.searchTask.cancel(true); 
  }
  
  public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
    if (paramMenuItem.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    } 
    return super.onOptionsItemSelected(paramMenuItem);
  }
  
  public void onResume() {
    super.onResume();
  }
  
  private static class SearchByAuthorTask extends AsyncTask<String, Void, List<AnimeItem>> {
    private WeakReference<SearchByAuthor> activityRef;
    
    private SearchByAuthorTask(SearchByAuthor param1SearchByAuthor) {
      activityRef = new WeakReference<SearchByAuthor>(param1SearchByAuthor);
    }
    
    /**
     * Returns the new items of one page, or null when it fails before collecting any. Favourites
     * are read once per call from the database's "FAVORITES" list.
     */
    protected List<AnimeItem> doInBackground(String... param1VarArgs) {
      ArrayList<AnimeItem> arrayList = new ArrayList<AnimeItem>();
      List list = AppConfig.getInstance().getDatabase().getList("FAVORITES");
      try {
        // The page number is concatenated directly, so the query must end where a page number
        // belongs.
        String str = param1VarArgs[0] + param1VarArgs[1];
        Element doc = (new HtmlSource(str)).getDocument();
        Element element = doc.getElementsByClass("paging-new").first();
        // Each numeric link in the "paging-new" block can raise the activity's maxPage;
        // non-numeric link texts are skipped.
        if (element != null)
          for (Element pageLink : element.getElementsByTag("a")) {
            String pageText = pageLink.text();
            if (StringUtil.isNumeric(pageText)) {
              int j = Integer.parseInt(pageText);
              if (activityRef.get().maxPage < j)
                activityRef.get().maxPage = j; 
            } 
          }  
        // The first child of the "list" block is dropped, and only p children are parsed as
        // entries.
        ArrayList<Element> entries = doc.getElementsByClass("list").first().children();
        entries.remove(0);
        for (Element element3 : entries) {
          if (!element3.tagName().toLowerCase().equals("p"))
            continue; 
          // Each entry's first span names, in data-tiptip, the id of a tooltip element holding the
          // image and, in its last div, the description.
          Element element4 = doc.getElementById(element3.getElementsByTag("span").first()
              .attr("data-tiptip"));
          Element image = element4.getElementsByTag("img").first();
          Element titleLink = element3.getElementsByTag("span").first().getElementsByTag("a").first();
          element4 = element4.getElementsByTag("div").last();
          // The second span holds the episode text and the third the view count.
          Element episodeSpan = element3.getElementsByTag("span").get(1);
          element3 = element3.getElementsByTag("span").get(2);
          String title = titleLink.text();
          String animeUrl = AnimeSources.baseUrl + titleLink.attr("href");
          String description = element4.text();
          String episodeText = AppConfig.getString(R.string.string_episode) + ": " + episodeSpan.text();
          String imageUrl = image.attr("src");
          // Dots become commas, e.g. "1.234" becomes "1,234 views".
          String views = element3.text().replace(".", ",") + " views";
          image.id().replaceAll("tiptip-content-", "");
          AnimeItem animeItem = new AnimeItem();
          animeItem.title = title;
          // Titles matched by the hidden-titles filter are dropped before the remaining fields are
          // set.
          if (AppConfig.isFiltered(AppConfig.hiddenTitles, title))
            continue; 
          animeItem.url = animeUrl;
          animeItem.description = description;
          animeItem.episode = episodeText;
          animeItem.imageUrl = imageUrl;
          animeItem.views = views;
          animeItem.favorite = list.contains(title);
          // Skip entries already shown or already collected on this page
          boolean bool = false;
          // Compares URLs by text against the activity's shown results, read here from the
          // background thread.
          for (AnimeItem existing : activityRef.get().results) {
            if (existing.url.contentEquals(animeItem.url)) {
              bool = true;
              break;
            } 
          } 
          if (!bool) {
            for (AnimeItem pending : arrayList) {
              if (pending.url.contentEquals(animeItem.url)) {
                bool = true;
                break;
              } 
            } 
            if (!bool)
              arrayList.add(animeItem); 
          } 
        } 
      } catch (Throwable throwable) {
        throwable.printStackTrace();
        // A failed request returns null; what was read before a failure is still shown.
        if (arrayList.isEmpty()) return null;
      } 
      return arrayList;
    }
    
    protected void onPostExecute(List<AnimeItem> param1List) {
      try {
        // A missing activity or any exception from showResults is caught and printed.
        activityRef.get().showResults(param1List);
        return;
      } catch (Throwable throwable) {
        throwable.printStackTrace();
        return;
      } 
    }
  }
}
