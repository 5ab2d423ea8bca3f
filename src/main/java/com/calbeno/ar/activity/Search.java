/*
 * Lets the user filter the app's anime list by title. onCreate shows a progress dialog while
 * SearchTask loads the list through AnimeFetcher on AppConfig.executor, and its result replaces
 * the contents of results, the list SearchResultAdapter2 was built with. Each text change in the
 * SearchView then rebuilds results from AppConfig.animeList with a case-insensitive substring
 * match. onDestroy cancels the task and closes its dialog.
 */
package com.calbeno.ar.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.ar.common.AnimeFetcher;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.SearchResultAdapter2;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {
  private RecyclerView recyclerView;
  private SearchTask searchTask;
  private SearchView searchView;
  /**
   * The same instance is given to the adapter, so it is only changed in place with clear and
   * addAll, never reassigned.
   */
  private ArrayList<AnimeItem> results;
  private SearchResultAdapter2 adapter;

  /**
   * The focus state is read from hasFocus, which reports the query text field's focus.
   */
  private void onSearchFocusChanged(View v, boolean hasFocus) {
    // Losing focus hides the soft keyboard, using the search field's window token.
    if (!hasFocus) {
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }
  }

  /**
   * Keeps the task in searchTask so onDestroy can cancel it and dismiss its dialog.
   */
  private SearchTask createSearchTask() {
    return searchTask = new SearchTask(this);
  }

  /**
   * Must run after onCreateOptionsMenu has assigned searchView; turning off iconified-by-default
   * keeps the text field expanded.
   */
  private void setupSearchView() {
    searchView.setIconifiedByDefault(false);
    searchView.setOnQueryTextListener(this);
    searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);
  }

  private void updateResults(List<AnimeItem> results) {
    this.results.clear();
    this.results.addAll(results);
    // Clears the adapter's loading flag once the first list arrives.
    this.adapter.loading = false;
    this.adapter.notifyDataSetChanged();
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

    this.setContentView(R.layout.act_search);

    ActionBar actionBar = this.getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(AppConfig.getString(R.string.string_search));
    this.recyclerView = this.findViewById(R.id.lstDetail);
    this.results = new ArrayList<>();
    this.adapter = new SearchResultAdapter2(this, this.results, -1);
    this.recyclerView.setAdapter(this.adapter);
    this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
    this.recyclerView.addItemDecoration(new DividerDecoration(this, 0));
    this.recyclerView.addItemDecoration(new SpacingDecoration(2));
    // No parameters are passed; doInBackground does not read them.
    this.createSearchTask().executeOnExecutor(AppConfig.executor);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.search, menu);
    // The SearchView is the action view of the menu item, so it exists only after the menu is
    // inflated.
    this.searchView = (SearchView) menu.findItem(R.id.action_search)
        .getActionView();
    this.searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));
    this.setupSearchView();
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // After cancel(true), onPostExecute is not delivered, so the dialog is dismissed here and no list
    // update happens on a destroyed activity.
    if (this.searchTask != null) {
      this.searchTask.cancel(true);
      if (this.searchTask.progressDialog != null && this.searchTask.progressDialog.isShowing())
        this.searchTask.progressDialog.dismiss();
    }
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
  public boolean onQueryTextChange(String newText) {
    String query;
    List<AnimeItem> filteredList;

    // Lowercasing with a fixed English locale keeps matching independent of the device language.
    query = newText.toLowerCase(new Locale("en"));
    filteredList = new ArrayList<>();
    // An empty query shows the whole list.
    if (query.length() == 0) {
      filteredList.addAll(AppConfig.animeList);
    } else {
      // Iterates a copy, so a change to AppConfig.animeList during the loop cannot break the
      // iteration. Example: "one" matches "One Piece" and "Someone"; an item already in
      // filteredList is not added again.
      for (AnimeItem anime : new ArrayList<>(AppConfig.animeList)) {
        if (anime.title.toLowerCase(new Locale("en")).contains(query)
            && !filteredList.contains(anime))
          filteredList.add(anime);
      }
    }
    this.results.clear();
    this.results.addAll(filteredList);
    this.adapter.notifyDataSetChanged();

    // Returning false leaves the SearchView's default handling in place.
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    adapter.notifyDataSetChanged();
    try {
      // Orientation is reapplied on every resume; a failure is printed and ignored.
      setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Submitting adds nothing beyond the filtering already done while typing.
    return false;
  }

  /**
   * Holds the activity weakly, so a running task does not keep it from being garbage-collected.
   */
  private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {

    private ProgressDialog progressDialog;
    private WeakReference<Search> activityRef;

    @Override
    protected List<AnimeItem> doInBackground(String... params) {
      return AnimeFetcher.getInstance().getAnimeList();
    }

    @Override
    protected void onPostExecute(List<AnimeItem> newResults) {
      try {
        if (progressDialog != null && progressDialog.isShowing())
          progressDialog.dismiss();
        // If the activity has been collected, get() returns null and the exception is caught and
        // printed.
        activityRef.get().updateResults(newResults);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    @Override
    protected void onPreExecute() {
      progressDialog = ProgressDialog.show(activityRef.get(),
          AppConfig.getString(R.string.string_loading), AppConfig.getString(R.string.msg_wait));
    }

    private SearchTask(Search activity) {
      activityRef = new WeakReference<>(activity);
    }
  }
}
