/*
 * Shows a searchable list of anime titles. On creation, a background SearchLoadTask fetches the
 * anime list from AnimeRepository while a progress dialog is shown, and then fills the results
 * list, which is the same list instance the adapter displays. Each change of text in the
 * action-bar SearchView refilters that list in place against AppConfig.animeList by
 * case-insensitive substring. The SearchView only exists after onCreateOptionsMenu, so the focus
 * and keyboard handling depend on the menu having been built.
 */
package com.calbeno.pl.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.calbeno.pl.common.AnimeRepository;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.SearchListAdapter;

public class Search extends AppCompatActivity
        implements SearchView.OnQueryTextListener {

    private SearchLoadTask loadTask;
    private SearchListAdapter adapter;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private ArrayList<AnimeItem> results;

    /**
     * Hides the soft keyboard as soon as the search field loses focus. It uses searchView's window
     * token, so searchView must already have been set in onCreateOptionsMenu.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    /**
     * Keeps the newest task in loadTask so that onDestroy can cancel it and dismiss its dialog;
     * each call replaces the earlier reference.
     */
    private SearchLoadTask createLoadTask() {
        loadTask = new SearchLoadTask(this);
        return loadTask;
    }

    /**
     * Keeps the field expanded instead of collapsing it to an icon, and routes query text events
     * to this activity's onQueryTextChange and onQueryTextSubmit.
     */
    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(Search.this);
        searchView.setOnQueryTextFocusChangeListener((view, hasFocus) ->  {
            onSearchFocusChanged(view, hasFocus);
        });
    }

    /**
     * Refills the existing list instead of assigning a new one, because the adapter was built over
     * this same instance. hasMore is set to false because the whole list arrives in one load.
     */
    private void showResults(List<AnimeItem> newResults) {
        results.clear();
        results.addAll(newResults);
        adapter.hasMore = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));

        // When the static source is null, it is read back from "RootInfo", lowercased (empty if
        // absent), and passed to initSource before the field is set.
        if (AppConfig.animeSource == null) {
            SharedPreferences sp = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String source = sp.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }

        setContentView(R.layout.act_search);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppConfig.getString(R.string.string_search));

        recyclerView = findViewById(R.id.lstDetail);

        results = new ArrayList<>();
        // The adapter shares the results list, so every later clear and addAll on it is what gets
        // displayed.
        adapter = new SearchListAdapter(this, results, -1);
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        // The task is started without parameters; doInBackground does not read them.
        createLoadTask().executeOnExecutor(AppConfig.executor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // searchView is assigned only here. Until the menu is created, the focus listener and
        // keyboard hiding are not wired.
        searchView = (SearchView) searchItem.getActionView();

        searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));

        setupSearchView();

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the load, allowing interruption, and closes its progress dialog if it is still
        // showing.
        AsyncTask task = loadTask;
        if (task != null) {
            task.cancel(true);
            if (loadTask.progressDialog != null && loadTask.progressDialog.isShowing()) {
                loadTask.progressDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The query and each title are both lowercased with an English locale, so "NAR" becomes
        // "nar" and matches "Naruto" through "naruto".contains("nar").
        final String text = newText.toLowerCase(new Locale("en"));
        ArrayList<AnimeItem> filteredList = new ArrayList<>();

        // An empty query shows every item of AppConfig.animeList.
        if (text.length() == 0) {
            filteredList.addAll(AppConfig.animeList);
        }
        else {
            // Iterates over a copy instead of over AppConfig.animeList itself.
            ArrayList<AnimeItem> items = new ArrayList<>(AppConfig.animeList);

            for (AnimeItem item : items) {
                String name = item.title.toLowerCase(new Locale("en"));

                if (name.contains(text)) {
                    // An item already in the filtered list, judged by equals, is not added a
                    // second time.
                    if (!filteredList.contains(item)) {
                        filteredList.add(item);
                    }
                }
            }
        }

        results.clear();
        results.addAll(filteredList);
        adapter.notifyDataSetChanged();

        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();

        try {
            // Adaptar a tela
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, since filtering already happens on every text change.
        return false;
    }

    /**
     * Holds the activity through a WeakReference, so the task does not keep a destroyed activity
     * reachable.
     */
    private static class SearchLoadTask extends AsyncTask<String, Void, List<AnimeItem>> {

        private WeakReference<Search> activityRef;
        private ProgressDialog progressDialog;

        private SearchLoadTask(Search activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... params) {
            List<AnimeItem> items = AnimeRepository.getInstance().getAnimeList();
            return items;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> results) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Search activity = activityRef.get();
                // If the activity has been collected, get() returns null, the call throws, the
                // catch logs it, and the results are dropped.
                activity.showResults(results);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Search activity = activityRef.get();
            // The dialog is created on the main thread before the background work starts. It is
            // stored on the task so that onPostExecute and the activity's onDestroy can dismiss
            // it.
            progressDialog = ProgressDialog.show(
                    activity,
                    AppConfig.getString(R.string.string_loading),
                    AppConfig.getString(R.string.msg_wait)
            );
        }
    }

}
