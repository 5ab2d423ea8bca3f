/*
 * Lets the user search anime by title. onCreate starts a SearchTask that shows a progress dialog,
 * fetches the full list from AppServices on a background thread and hands it to showResults.
 * showResults replaces the contents of results, the list backing the adapter. Each change to the
 * query text then rebuilds results by filtering AppConfig.animeList, not the task's result.
 * onDestroy cancels the task and dismisses its dialog.
 */
package com.calbeno.en.activity;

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
import com.calbeno.en.common.AppServices;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.SearchResultAdapter;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private ArrayList<AnimeItem> results;
    private SearchResultAdapter adapter;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private SearchTask searchTask;

    /**
     * Static, and holds the activity only through a WeakReference, so a pending task does not keep
     * a destroyed activity alive. If the activity is gone, activityRef.get() returns null, and the
     * resulting exception in onPostExecute is caught.
     */
    private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<Search> activityRef;
        private ProgressDialog progressDialog;

        private SearchTask(Search context) {
            super();
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... params) {
            return AppServices.getInstance().getAnimeList();
        }

        @Override
        protected void onPostExecute(List<AnimeItem> result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A cancelled task never reaches onPostExecute, so a task cancelled in onDestroy
                // does not touch the finished activity.
                activityRef.get().showResults(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog stays visible for the
            // whole fetch.
            progressDialog = ProgressDialog.show(activityRef.get(),
                    AppConfig.getString(R.string.string_loading), AppConfig.getString(R.string.msg_wait));
        }
    }

    private void onSearchFocusChanged(View view, boolean hasFocus) {
        // Hides the keyboard whenever the search view is no longer focused.
        if (!hasFocus) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    private SearchTask createSearchTask() {
        searchTask = new SearchTask(this);
        return searchTask;
    }

    private void setupSearchView() {
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener((view, hasFocus)->{
            onSearchFocusChanged(view, hasFocus);
        });
    }

    /**
     * Replaces the shown list rather than appending to it, and clears the adapter's loading flag
     * before redrawing.
     */
    private void showResults(List<AnimeItem> items) {
        results.clear();
        results.addAll(items);
        adapter.loading = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, so the inflated views pick it up.
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        // Loads the content source from the "RootInfo" preferences when AppConfig has none yet.
        if (AppConfig.animeSource == null) {
            String source = getSharedPreferences("RootInfo",
                    Context.MODE_PRIVATE)
                    .getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }

        setContentView(R.layout.act_search);

        // Enable the back button in the header.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppConfig.getString(R.string.string_search));
        // init custom adapter
        recyclerView = (RecyclerView) findViewById(R.id.lstDetail);
        results = new ArrayList<>();
        adapter = new SearchResultAdapter(this, results, -1);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        // The task starts only after the adapter is attached, because showResults fills results
        // and notifies that adapter.
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        // start the task that loads the anime list
        createSearchTask().executeOnExecutor(AppConfig.executor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        // Get the search view and set custom properties
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // searchView exists only after the menu is inflated, so the listeners and focus handling
        // depend on onCreateOptionsMenu having run.
        searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));

        setupSearchView();

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel the running async task
        if(searchTask != null) {
            searchTask.cancel(true);
            // Once the task is cancelled, onPostExecute will not dismiss the dialog, so it is
            // dismissed here.
            if (searchTask.progressDialog != null && searchTask.progressDialog.isShowing()) {
                searchTask.progressDialog.dismiss();
            }
        }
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
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The query and each title are both lowercased with an English locale, so matching does
        // not depend on the device locale; "NARUTO" and "naruto" find the same titles.
        newText = newText.toLowerCase(new Locale("en"));
        List<AnimeItem> newList = new ArrayList<>();
        // filter the results
        if (newText.length() == 0) {
            // If the search query is empty, load all items.
            newList.addAll(AppConfig.animeList);
        } else {
            // Copy the current data into a new list.
            final List<AnimeItem> copiedList = new ArrayList<>(AppConfig.animeList);
            // Iterates a copy of AppConfig.animeList and skips items already added, so each
            // matching item appears once, in list order.
            for (AnimeItem item : copiedList){
                if(item.title.toLowerCase(new Locale("en")).
                        contains(newText) && !newList.contains(item)) newList.add(item);
            }
        }
        results.clear();
        results.addAll(newList);
        adapter.notifyDataSetChanged();
        // Returns false so the SearchView's default text-change handling also runs.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the current results each time the activity returns, then reapplies the
        // configured orientation; a failure there is only printed.
        adapter.notifyDataSetChanged();
        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
