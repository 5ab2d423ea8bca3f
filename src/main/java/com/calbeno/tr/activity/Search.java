/*
 * Shows every anime from the current source and filters the list as the user types. onCreate
 * starts SearchTask at once; it shows a progress dialog, fetches the full list off the main thread
 * and hands it to updateResults, which refills the list behind the adapter. The search field
 * exists only after onCreateOptionsMenu, where setupSearchView registers this activity as query
 * listener. Each text change rebuilds the shown list from AppConfig.animeList, not from the list
 * the task returned.
 */
package com.calbeno.tr.activity;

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
import com.calbeno.tr.common.AnimeSources;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.SearchResultsAdapter2;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {
  private SearchView searchView;
  
  /**
   * The same list object handed to the adapter, so it is cleared and refilled in place rather than
   * replaced.
   */
  private ArrayList<AnimeItem> results;
  
  private SearchTask searchTask;
  
  private SearchResultsAdapter2 adapter;
  
  private RecyclerView recyclerView;
  
  /**
   * Only a focus loss acts: the soft keyboard is hidden through the search field's window token.
   */
  private void hideKeyboardOnFocusLost(View paramView, boolean paramBoolean) {
    if (!paramBoolean) {
      ((InputMethodManager)getSystemService("input_method")).hideSoftInputFromWindow(
          searchView.getWindowToken(), 0);
      return;
    } 
  }
  
  /**
   * Kept in a field so onDestroy can cancel the task and dismiss its dialog.
   */
  private SearchTask startSearchTask() {
    searchTask = new SearchTask(this);
    return searchTask;
  }
  
  private void setupSearchView() {
    // Keeps the field expanded instead of collapsing it to an icon.
    searchView.setIconifiedByDefault(false);
    searchView.setOnQueryTextListener(this);
    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
          public void onFocusChange(View param1View, boolean param1Boolean) {
            Search.this.hideKeyboardOnFocusLost(param1View, param1Boolean);
          }
        });
  }
  
  private void updateResults(List<AnimeItem> paramList) {
    results.clear();
    results.addAll(paramList);
    // Clears the adapter's loading state before the redraw.
    adapter.loading = false;
    adapter.notifyDataSetChanged();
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
    setContentView(R.layout.act_search);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(AppConfig.getString(R.string.string_search));
    recyclerView = findViewById(R.id.lstDetail);
    results = new ArrayList<AnimeItem>();
    adapter = new SearchResultsAdapter2(this, results, -1);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(new DividerDecoration(this, 0));
    recyclerView.addItemDecoration(new SpacingDecoration(2));
    // An empty argument array; doInBackground ignores its parameters.
    startSearchTask().executeOnExecutor(AppConfig.executor, new String[0]);
  }
  
  public boolean onCreateOptionsMenu(Menu paramMenu) {
    getMenuInflater().inflate(R.menu.search, paramMenu);
    MenuItem menuItem = paramMenu.findItem(R.id.action_search);
    searchView = (SearchView)menuItem.getActionView();
    searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));
    setupSearchView();
    return true;
  }
  
  protected void onDestroy() {
    super.onDestroy();
    if (searchTask != null) {
      searchTask.cancel(true); 
      // Dismisses a still-visible dialog so it does not outlive the activity.
      if (searchTask.progressDialog != null && searchTask.progressDialog.isShowing())
        searchTask.progressDialog.dismiss(); 
    } 
  }
  
  public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
    if (paramMenuItem.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    } 
    return super.onOptionsItemSelected(paramMenuItem);
  }
  
  public boolean onQueryTextChange(String paramString) {
    ArrayList<AnimeItem> arrayList = new ArrayList<AnimeItem>();
    // Lower-casing with a fixed English locale keeps matching independent of the device language.
    // An empty query shows the whole list; otherwise a case-insensitive substring match applies,
    // e.g. "ONE" becomes "one" and matches any title containing it in any case.
    String str = paramString.toLowerCase(new Locale("en"));
    if (str.length() == 0) {
      arrayList.addAll(AppConfig.animeList);
    } else {
      // Iterates over a copy of the shared list; the contains check keeps equal entries from being
      // added twice.
      for (AnimeItem animeItem : new ArrayList<AnimeItem>(AppConfig.animeList)) {
        if (animeItem.title.toLowerCase(new Locale("en")).contains(str) && 
          !arrayList.contains(animeItem))
          arrayList.add(animeItem); 
      } 
    } 
    results.clear();
    results.addAll(arrayList);
    adapter.notifyDataSetChanged();
    // Returning false leaves the default SearchView handling in place.
    return false;
  }
  
  protected void onResume() {
    super.onResume();
    adapter.notifyDataSetChanged();
    try {
      setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    } 
  }
  
  public boolean onQueryTextSubmit(String paramString) {
    return false;
  }
  
  private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
    /**
     * A weak reference so a running task does not keep the activity alive.
     */
    private WeakReference<Search> activityRef;
    
    private ProgressDialog progressDialog;
    
    private SearchTask(Search param1Search) {
      activityRef = new WeakReference<Search>(param1Search);
    }
    
    protected List<AnimeItem> doInBackground(String... param1VarArgs) {
      return AnimeSources.getInstance().getAllAnime();
    }
    
    protected void onPostExecute(List<AnimeItem> param1List) {
      try {
        if (progressDialog != null && progressDialog.isShowing())
          progressDialog.dismiss(); 
        // If the activity has been collected, get() returns null and the resulting exception is
        // caught and printed.
        activityRef.get().updateResults(param1List);
        return;
      } catch (Throwable throwable) {
        throwable.printStackTrace();
        return;
      } 
    }
    
    protected void onPreExecute() {
      // Shows a loading dialog that onPostExecute or onDestroy dismisses.
      progressDialog = ProgressDialog.show(activityRef.get(), AppConfig.getString(R.string.string_loading), AppConfig.getString(R.string.msg_wait));
    }
  }
}
