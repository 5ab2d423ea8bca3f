/*
 * Offers a live-filtered list of anime titles. onCreate starts a SearchTask that fetches the full
 * list in the background behind a progress dialog and shows it in the RecyclerView. Each change in
 * the SearchView then rebuilds the shown list from AppConfig.animeList by case-insensitive
 * substring match. Both paths clear and refill results in place, because the adapter renders that
 * same list object. onDestroy cancels the task and dismisses its dialog.
 */
package com.calbeno.de.activity;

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
import com.calbeno.de.common.AnimeInfoFetcher;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter9;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private RecyclerView recyclerView;
    private SearchView searchView;
    /**
     * The list object the adapter renders; it is never reassigned after onCreate.
     */
    private ArrayList<AnimeItem> results;
    private AnimeListAdapter9 adapter;
    private SearchTask searchTask;

    /**
     * Hides the soft keyboard when the search field loses focus.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    /**
     * Keeps the task in searchTask so onDestroy can cancel it and close its dialog.
     */
    private SearchTask createSearchTask() {
        searchTask = new SearchTask(this);
        return searchTask;
    }

    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> onSearchFocusChanged(view, hasFocus));
    }

    /**
     * Called on the main thread from onPostExecute; it also hides the adapter's loading footer,
     * since the full list has arrived.
     */
    private void updateResults(List<AnimeItem> listAnimes) {
        results.clear();
        results.addAll(listAnimes);
        adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));

        // Sets up the anime source from the stored preference when nothing else has done so yet.
        if (AppConfig.animeSource == null) {
            SharedPreferences sp = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String anime_source = sp.getString("ANIME-SOURCE", "");
            anime_source = anime_source.toLowerCase();
            AppConfig.initSource(this.getApplicationContext(), anime_source);
            AppConfig.animeSource = anime_source;
        }

        this.setContentView(R.layout.act_search);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppConfig.getString(R.string.string_search));
        this.recyclerView = findViewById(R.id.lstDetail);
        this.results = new ArrayList<>();
        this.adapter = new AnimeListAdapter9(this, this.results, -1, null);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        this.recyclerView.addItemDecoration(new SpacingDecoration(2));

        // Loading starts at once, before the options menu and its SearchView are created.
        createSearchTask().executeOnExecutor(AppConfig.executor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // The SearchView exists only after the menu is inflated, so its listeners are attached
        // here.
        this.searchView = (SearchView) item.getActionView();
        this.searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));
        this.setupSearchView();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.searchTask != null) {
            // cancel(true) may also interrupt the background fetch; the dialog is dismissed so it
            // does not outlive the activity window.
            this.searchTask.cancel(true);
            if (this.searchTask.progressDialog != null && this.searchTask.progressDialog.isShowing())
                this.searchTask.progressDialog.dismiss();
        }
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
    public boolean onQueryTextChange(String newText) {
        // The query and the titles are both lowercased with an English locale, so matching does
        // not depend on the device language.
        newText = newText.toLowerCase(new Locale("en"));
        ArrayList<AnimeItem> newList = new ArrayList<>();
        // An empty query shows the whole list.
        if (newText.length() == 0) newList.addAll(AppConfig.animeList);
        else {
            // Iterates over a copy of the shared list. The query "one" matches titles containing
            // "One" or "ONE", and items already in newList, as judged by contains, are not added
            // twice.
            ArrayList<AnimeItem> allItems = new ArrayList<>(AppConfig.animeList);
            for (AnimeItem item : allItems) {
                String s = item.title.toLowerCase(new Locale("en"));
                if (((s.contains(newText))) && (!newList.contains(item))) {
                    newList.add(item);
                }
            }
        }

        results.clear();
        results.addAll(newList);
        adapter.notifyDataSetChanged();
        // Returning false lets the SearchView run its default handling as well.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        try {
            // A failure to read or apply the saved orientation is only printed.
            this.setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, because filtering already runs on each change.
        return false;
    }

    /**
     * Static, with a weak reference, so the running task does not keep the activity alive.
     */
    private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<Search> activityRef;
        private ProgressDialog progressDialog;

        private SearchTask(Search activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... params) {
            AnimeInfoFetcher crawler = AnimeInfoFetcher.getInstance();
            // Runs on AppConfig.executor; it uses no parameters.
            return crawler.fetchAnimeList();
        }

        @Override
        protected void onPostExecute(List<AnimeItem> results) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // If the activity has been collected, get() returns null, and the resulting
                // exception is caught and printed.
                this.activityRef.get().updateResults(results);
            } catch (Throwable t){
                t.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch; the dialog is kept so onPostExecute and
            // onDestroy can dismiss it.
            this.progressDialog = ProgressDialog.show(activityRef.get(), AppConfig.getString(R.string.string_loading), AppConfig.getString(R.string.msg_wait));
        }
    }
}
