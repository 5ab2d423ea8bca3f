/*
 * Shows a searchable list of anime titles. On creation a background task fetches the full list
 * from ChannelManager behind a progress dialog. Each change to the query text rebuilds the shown
 * list from AppConfig.animeList by case-insensitive substring match on the title. Both paths
 * refill the single results list the adapter was given and then notify it. The task keeps only a
 * weak reference to the activity, and onDestroy cancels it and closes its dialog.
 */
package com.calbeno.es.activity;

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

import com.calbeno.es.common.ChannelManager;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.settings.SearchResultsAdapter;
import app.settings.AnimeItem;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    private SearchResultsAdapter adapter;
    /**
     * Given to the adapter once and refilled in place, never replaced, so the adapter keeps
     * reading the same list.
     */
    private ArrayList<AnimeItem> results;
    private SearchTask searchTask;
    private SearchView searchView;


    /**
     * Hides the soft keyboard when the search field loses focus.
     */
    private void hideKeyboardOnFocusLost(View view, boolean hasFocus) {
        if (!hasFocus) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
        }
    }

    private SearchTask createSearchTask() {
        this.searchTask = new SearchTask(this);
        return this.searchTask;
    }

    private void setupSearchView() {
        this.searchView.setIconifiedByDefault(false);
        this.searchView.setOnQueryTextListener(this);
        this.searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> hideKeyboardOnFocusLost(view, hasFocus));
    }

    /**
     * Replaces the shown items with the fetched list and turns off the adapter's footer.
     */
    private void updateResults(List<AnimeItem> list) {
        this.results.clear();
        this.results.addAll(list);
        this.adapter.showFooter = false;
        this.adapter.notifyDataSetChanged();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme is applied before setContentView so the inflated layout uses it.
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));

        if (AppConfig.animeSource == null) {
            String channel = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();

            AppConfig.initSource(getApplicationContext(), channel);
            AppConfig.animeSource = channel;
        }

        setContentView(R.layout.act_search);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(AppConfig.getString(R.string.string_search));
        this.recyclerView = findViewById(R.id.lstDetail);
        this.results = new ArrayList<>();
        this.adapter = new SearchResultsAdapter(this, this.results, -1);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        this.recyclerView.addItemDecoration(new SpacingDecoration(2));
        // Loading starts at once on the shared AppConfig executor; the query listener is attached
        // later, in onCreateOptionsMenu.
        createSearchTask().executeOnExecutor(AppConfig.executor, new String[0]);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        this.searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        this.searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));
        setupSearchView();
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
            // Closing the dialog here keeps it from outliving the activity window; cancel(true)
            // also means onPostExecute will not run.
            if (this.searchTask.progressDialog != null && this.searchTask.progressDialog.isShowing()) {
                this.searchTask.progressDialog.dismiss();
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    /**
     * Rebuilds the shown list for query str, lowercasing both sides with an English locale, so
     * "nar" matches a title "Naruto". An empty query shows every item in AppConfig.animeList.
     * Otherwise the loop walks a copy of that list and skips items already added, a check that
     * uses AnimeItem's equals.
     */
    public boolean onQueryTextChange(String str) {
        String lowerCase = str.toLowerCase(new Locale("en"));
        ArrayList<AnimeItem> arrayList = new ArrayList<>();
        if (lowerCase.length() == 0) {
            arrayList.addAll(AppConfig.animeList);
        } else {
            Iterator<AnimeItem> it = new ArrayList<>(AppConfig.animeList).iterator();
            while (true) {
                if (it.hasNext()) {
                    AnimeItem next = it.next();
                    if (next.title.toLowerCase(new Locale("en")).contains(lowerCase) && !arrayList.contains(next)) {
                        arrayList.add(next);
                    }
                } else {
                    break;
                }
            }
        }
        this.results.clear();
        this.results.addAll(arrayList);
        this.adapter.notifyDataSetChanged();
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    public boolean onQueryTextSubmit(String str) {
        // Nothing extra happens on submit, because filtering already follows every text change.
        return false;
    }

    protected void onResume() {
        super.onResume();
        // Redraws rows on return to the screen; a failure to set the orientation is only printed.
        this.adapter.notifyDataSetChanged();

        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the anime list off the main thread. Through the weak reference the activity can be
     * collected while the task runs; if it is, the failing call in onPostExecute is caught and
     * printed.
     */
    private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<Search> activityRef;
        /**
         * Created in onPreExecute and read by the activity in onDestroy so it can be dismissed
         * there.
         */
        private ProgressDialog progressDialog;

        protected List<AnimeItem> doInBackground(String... strArr) {
            return ChannelManager.getInstance().getAnimeList();
        }

        protected void onPostExecute(List<AnimeItem> list) {
            try {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                this.activityRef.get().updateResults(list);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        protected void onPreExecute() {
            this.progressDialog = ProgressDialog.show(this.activityRef.get(), AppConfig.getString(R.string.string_loading), AppConfig.getString(R.string.msg_wait));
        }

        private SearchTask(Search search) {
            this.activityRef = new WeakReference<>(search);
        }
    }
}
