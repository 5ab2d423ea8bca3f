/*
 * Shows a searchable list of anime titles. On creation it loads the full list from CommonData in
 * the background behind a progress dialog, then filters locally as the user types in the
 * action-bar SearchView. mAnimeList is the list bound to the adapter. updateResults refills it
 * when loading finishes, and onQueryTextChange rebuilds it on every keystroke from
 * AppConfig.animeList.
 */
package com.calbeno.vi.activity;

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
import com.calbeno.vi.common.CommonData;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.SearchResultAdapter3;

public class Search extends AppCompatActivity implements  SearchView.OnQueryTextListener {


    private RecyclerView mRecyclerView;
    private ArrayList<AnimeItem> mAnimeList;
    private SearchResultAdapter3 mAdapter;

    private SearchView mSearchView;
    /**
     * Kept so that onDestroy can cancel the load and dismiss its dialog.
     */
    private AnimeLoadTask mLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that inflated views pick it up.
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        // Lazy static source setup from the "RootInfo" preferences, as in the other screens.
        if (AppConfig.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo",
                    0);
            String stringCollection = prefs.getString("ANIME-SOURCE", "")
                    .toLowerCase();
            AppConfig.initSource(getApplicationContext(), stringCollection);
            AppConfig.animeSource = stringCollection;
        }
        setContentView(R.layout.act_search);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(AppConfig.getString(R.string.string_search));
        mRecyclerView = findViewById(R.id.lstDetail);
        mAnimeList = new ArrayList<>();
        mAdapter = new SearchResultAdapter3(this, mAnimeList, -1);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerDecoration(this, 0));
        mRecyclerView.addItemDecoration(new SpacingDecoration(2));
        // Runs on AppConfig.executor instead of AsyncTask's default serial executor.
        createLoadTask().executeOnExecutor(AppConfig.executor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchMenu = menu.findItem(R.id.action_search);
        // The SearchView exists only after menu inflation, so query callbacks cannot arrive before
        // this point.
        mSearchView = (SearchView) searchMenu.getActionView();
        mSearchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));
        setupSearchView();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the result delivery, and dismissing keeps the progress dialog from
        // outliving its window.
        if(mLoadTask != null) {
            mLoadTask.cancel(true);
            if (mLoadTask.dialog != null && mLoadTask.dialog.isShowing())
                mLoadTask.dialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Lowercasing with English rules keeps matching independent of the device locale; for
        // example, the query "nar" matches the title "Naruto".
        newText = newText.toLowerCase(new Locale("en"));
        ArrayList<AnimeItem> _Tem = new ArrayList<>();

        // An empty query restores the full title list.
        if (newText.length() == 0) {
            _Tem.addAll(AppConfig.animeList);
        } else {
            // Iterates over a snapshot copy rather than the shared list itself.
            ArrayList<AnimeItem> nList = new ArrayList<>(AppConfig.animeList);
            for (AnimeItem anime : nList) {
                String title = anime.title.toLowerCase(new Locale("en"));
                if (title.contains(newText)) {
                    // Each contains call is a linear scan of the matches so far, and it drops
                    // repeated entries.
                    if (! _Tem.contains(anime))
                        _Tem.add(anime);
                }
            }
        }
        mAnimeList.clear();
        mAnimeList.addAll(_Tem);
        mAdapter.notifyDataSetChanged();
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing, because results are already filtered as the user types.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
        try {
            // Orientation errors are only printed, so the screen still opens.
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private AnimeLoadTask createLoadTask() {
        return mLoadTask = new AnimeLoadTask(this);
    }

    private static class AnimeLoadTask extends AsyncTask<String, Void, List<AnimeItem>> {

        private ProgressDialog dialog;
        /**
         * Held weakly so the task does not keep a finished activity alive; if it is gone, get()
         * returns null and the catch in onPostExecute absorbs the failure.
         */
        private WeakReference<Search> activity;

        private AnimeLoadTask(Search activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... params) {
            List<AnimeItem> animeItems = CommonData.getInstance().getAnimeList();
            return animeItems;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> animeItems) {
            try {
                if (null != this.dialog && this.dialog.isShowing()){
                    this.dialog.dismiss();
                }
                this.activity.get().updateResults(animeItems);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; the activity is still live here because
            // the task starts in onCreate.
            this.dialog = ProgressDialog.show(activity.get(),
                    AppConfig.getString(R.string.string_loading), AppConfig.getString(R.string.msg_wait));
        }
    }

    private void setupSearchView() {
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        // Leaving the search field hides the soft keyboard.
        mSearchView.setOnQueryTextFocusChangeListener((v, h) -> onSearchFocusChange(v, h));
    }

    private void onSearchFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    private void updateResults(List<AnimeItem> results) {
        mAnimeList.clear();
        mAnimeList.addAll(results);
        // Clears the adapter's loading flag before redrawing with the loaded list.
        mAdapter.loading = false;
        mAdapter.notifyDataSetChanged();
    }
}
