/*
 * Shows a searchable list of anime titles. onCreate starts SearchTask, which loads the list off
 * the main thread behind a progress dialog and passes it to showResults. Each change of the query
 * text then rebuilds results from AppConfig.animeList by case-insensitive substring match. results
 * is the list handed to the adapter, so both paths clear it, refill it and notify the adapter. The
 * SearchView exists only after onCreateOptionsMenu inflates the menu.
 */
package com.calbeno.ru.activity;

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
import com.calbeno.ru.common.AnimeRepository;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.SearchResultAdapter5;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    private ArrayList<AnimeItem> results;
    private SearchResultAdapter5 adapter;
    private SearchView searchView;
    private SearchTask searchTask;

    /**
     * Hides the soft keyboard when the search field loses focus.
     */
    private void onSearchFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    /**
     * Keeps the task in searchTask so that onDestroy can cancel it and close its dialog.
     */
    private SearchTask createSearchTask() {
        return searchTask = new SearchTask(this);
    }

    private void setupSearchView() {
        // Keeps the field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> onSearchFocusChange(view, hasFocus));
    }

    private void showResults(List<AnimeItem> searchResults) {
        results.clear();
        results.addAll(searchResults);
        // The list is complete after this single load, so the adapter's loading footer is turned
        // off.
        adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout uses the chosen theme.
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        // When no source is set yet, initialises it from the lowercased "ANIME-SOURCE" value in
        // the RootInfo preferences.
        if (AppConfig.animeSource == null) {
            String sourceId = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "")
                    .toLowerCase();
            AppConfig.initSource(getApplicationContext(), sourceId);
            AppConfig.animeSource = sourceId;
        }

        setContentView(R.layout.act_search);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppConfig.getString(R.string.string_search));

        recyclerView = findViewById(R.id.lstDetail);
        results = new ArrayList<>();
        adapter = new SearchResultAdapter5(this, results, -1);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        // Runs on AppConfig.executor with no parameters, which doInBackground does not read.
        createSearchTask().executeOnExecutor(AppConfig.executor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));
        setupSearchView();

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchTask != null) {
            // Cancelling stops onPostExecute from running against the destroyed activity, so the
            // dialog that onPostExecute would have closed is dismissed here.
            searchTask.cancel(true);
            if (searchTask.progressDialog != null && searchTask.progressDialog.isShowing()) {
                searchTask.progressDialog.dismiss();
            }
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
    public boolean onQueryTextChange(String query) {
        // An English locale keeps lowercasing the same whatever the device language; titles are
        // lowercased the same way below.
        query = query.toLowerCase(new Locale("en"));
        List<AnimeItem> filteredResults = new ArrayList<>();

        if (query.length() == 0) {
            // An empty query shows the whole list.
            filteredResults.addAll(AppConfig.animeList);
        } else {
            // Iterates a copy, so changes to the shared list during the loop do not disturb it.
            // For example, the query "one" matches both "One Piece" and "Someone".
            for (AnimeItem item : new ArrayList<>(AppConfig.animeList)) {
                if (item.title.toLowerCase(new Locale("en")).contains(query)) {
                    // Drops duplicates as judged by AnimeItem.equals.
                    if (!filteredResults.contains(item)) {
                        filteredResults.add(item);
                    }
                }
            }
        }

        results.clear();
        results.addAll(filteredResults);
        adapter.notifyDataSetChanged();
        // Returning false leaves the SearchView's default handling in place; the results are
        // already shown without a separate submit step.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        try {
            // Orientation comes from the app settings; any error is printed and the current
            // orientation is kept.
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity weakly, so a running load does not keep a closed screen in memory.
     */
    private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {

        private WeakReference<Search> activityRef;
        private ProgressDialog progressDialog;

        private SearchTask(Search activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... params) {
            // Runs on a background thread and gets the whole list from the repository in one call.
            return AnimeRepository.getInstance().loadAnimeList();
        }

        @Override
        protected void onPostExecute(List<AnimeItem> searchResults) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // If the reference has been cleared, the next call throws; the catch prints that
                // along with any other error.
                Search activity = activityRef.get();
                activity.showResults(searchResults);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the load starts, and dismissed in onPostExecute or
            // onDestroy.
            progressDialog = ProgressDialog.show(activityRef.get(), AppConfig.getString(R.string.string_loading),
                    AppConfig.getString(R.string.msg_wait));
        }
    }
}
