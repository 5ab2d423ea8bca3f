/*
 * Lists anime items and filters them as the user types. onCreate links a RecyclerView to the
 * results list and starts a background SearchTask, which loads the full list from SyncManager
 * behind a progress dialog and fills results through updateResults. Each query change rebuilds
 * results from AppConfig.animeList, so both paths write the list the adapter shows. The search
 * field only exists after onCreateOptionsMenu, which attaches this activity as its query listener.
 * onDestroy cancels the task and dismisses its dialog.
 */
package com.calbeno.th.activity;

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
import com.calbeno.th.common.SyncManager;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.SearchAdapter2;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private SearchTask searchTask;
    private SearchView searchView;
    private RecyclerView recyclerView;
    /**
     * Handed to the adapter once; it is cleared and refilled in place, never replaced, so the
     * adapter keeps showing this list.
     */
    private ArrayList<AnimeItem> results;
    private SearchAdapter2 adapter;

    /**
     * The keyboard is hidden whenever hasFocus reports that the search field no longer has focus.
     */
    private void hideKeyboardOnFocusLost(View view, boolean hasFocus) {
        // The view argument is unused; the window token comes from searchView.
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    private SearchTask createSearchTask() {
        // Stored in searchTask so onDestroy can cancel it and close its dialog.
        searchTask = new SearchTask(this);

        return searchTask;
    }

    private void setupSearchView() {
        // The field is shown expanded rather than as an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> hideKeyboardOnFocusLost(view, hasFocus));
    }

    private void updateResults(List<AnimeItem> updatedResults) {
        results.clear();
        results.addAll(updatedResults);

        // Clears the adapter's loading flag before the refresh.
        adapter.loading = false;

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));

        // Same lazy source setup as the drawer: the stored "ANIME-SOURCE" value, lowercased, is
        // passed to initSource and cached while animeSource is null.
        if (AppConfig.animeSource == null) {
            SharedPreferences sp = getSharedPreferences(
                    "RootInfo", Context.MODE_PRIVATE);
            String str = sp.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), str);
            AppConfig.animeSource = str;
        }

        setContentView(R.layout.act_search);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(AppConfig.getString(R.string.string_search));

        recyclerView = findViewById(R.id.lstDetail);

        results = new ArrayList<>();

        adapter = new SearchAdapter2(this, results, -1);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addItemDecoration(new DividerDecoration(this,
                LinearLayoutManager.HORIZONTAL));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        // Runs on AppConfig.executor instead of AsyncTask's default serial executor; it starts
        // before the search field exists, and its result replaces results whatever the query is.
        createSearchTask().executeOnExecutor(AppConfig.executor);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));
        setupSearchView();

        return true;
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
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit action; filtering happens only on
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Both query and titles are lowercased with an English locale, so matching is a
        // case-insensitive substring test: "SKY" becomes "sky" and matches a title "Blue Sky".
        final String text = query.toLowerCase(new Locale("en"));
        final List<AnimeItem> updatedAnimeItems = new ArrayList<>();

        if (text.length() == 0) {
            // An empty query shows every item.
            updatedAnimeItems.addAll(AppConfig.animeList);
        } else {
            // A copy of the shared list is iterated.
            final List<AnimeItem> queryAnimes = new ArrayList<AnimeItem>(
                    AppConfig.animeList);

            for (AnimeItem item : queryAnimes) {
                if (item.title.toLowerCase(
                        new Locale("en")).contains(text)) {
                    // Skips any item equal to one already added.
                    if (!updatedAnimeItems.contains(item)) {
                        updatedAnimeItems.add(item);
                    }
                }
            }
        }

        results.clear();
        results.addAll(updatedAnimeItems);
        adapter.notifyDataSetChanged();

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        adapter.notifyDataSetChanged();

        try {
            // Orientation comes from the app settings; any failure is printed and ignored.
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (searchTask != null) {
            // cancel(true) interrupts the background load; the dialog is closed here because
            // onPostExecute is not called for a cancelled task.
            searchTask.cancel(true);
            if (searchTask.progressDialog != null && searchTask.progressDialog.isShowing()) {
                searchTask.progressDialog.dismiss();
            }
        }

    }

    /**
     * Static and holding only a WeakReference, so the pending task does not keep the activity
     * alive; if the activity is collected, get() in onPostExecute returns null and the resulting
     * exception is caught and printed.
     */
    private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {

        private ProgressDialog progressDialog;
        private WeakReference<Search> activityRef;

        private SearchTask(Search activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... strings) {
            // The input strings are ignored; the full list is always loaded.
            return SyncManager.getInstance().getAnimeList();
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before loading starts.
            progressDialog = ProgressDialog.show(activityRef.get(), AppConfig.getString(R.string.string_loading),
                    AppConfig.getString(R.string.msg_wait));
        }

        @Override
        protected void onPostExecute(List<AnimeItem> result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                activityRef.get().updateResults(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

    }

}
