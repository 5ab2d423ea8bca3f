/*
 * Shows a searchable list of anime. onCreate starts SearchTask, which fetches the list from
 * ApiClient on AppConfig.executor behind a progress dialog and passes it to showResults. Each
 * change to the query text then rebuilds the shown list by case-insensitive substring matching on
 * titles taken from AppConfig.animeList. Both paths write into the single results list given to
 * the adapter, then notify it.
 */
package com.calbeno.id.activity;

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
import com.calbeno.id.common.ApiClient;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.SearchResultsAdapter3;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {
	private ArrayList<AnimeItem> results;
	private SearchResultsAdapter3 resultsAdapter;
	private RecyclerView resultsList;
	private SearchView searchView;
	/**
	 * Kept so onDestroy can cancel the running task and close its dialog.
	 */
	private SearchTask searchTask;

	/**
	 * Reads hasFocus, which reports the query text field's focus, and hides the keyboard whenever
	 * the field is not focused.
	 */
	private void onSearchFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}
	}

	private SearchTask newSearchTask() {
		searchTask = new SearchTask(this);
		return searchTask;
	}

	/**
	 * The search field is expanded by default, and text changes arrive in onQueryTextChange.
	 */
	private void setupSearchView() {
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> onSearchFocusChange(v, hasFocus));
	}

	/**
	 * Refills the list the adapter was built with instead of replacing it, and hides the loading
	 * footer once the fetched list has arrived.
	 */
	private void showResults(List<AnimeItem> newResults) {
		results.clear();
		results.addAll(newResults);
		resultsAdapter.showLoadingFooter = false;
		resultsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
		if (AppConfig.animeSource == null) {
			String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "")
					.toLowerCase();
			AppConfig.initSource(getApplicationContext(), source);
			AppConfig.animeSource = source;
		}
		setContentView(R.layout.act_search);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(AppConfig.getString(R.string.string_search));
		resultsList = findViewById(R.id.lstDetail);
		results = new ArrayList<>();
		resultsAdapter = new SearchResultsAdapter3(this, results, -1);
		resultsList.setAdapter(resultsAdapter);
		resultsList.setLayoutManager(new LinearLayoutManager(this));
		resultsList.addItemDecoration(new DividerDecoration(this, 0));
		resultsList.addItemDecoration(new SpacingDecoration(2));
		// No parameters are passed, and doInBackground does not read any.
		newSearchTask().executeOnExecutor(AppConfig.executor, new String[0]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// searchView exists only once the menu is created, so it is configured from here.
		searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));
		setupSearchView();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (searchTask != null) {
			searchTask.cancel(true);
			// Dismissed here so the progress dialog does not outlive the activity.
			if (searchTask.progressDialog != null && searchTask.progressDialog.isShowing()) {
				searchTask.progressDialog.dismiss();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An empty query restores the full list. Otherwise titles are lowercased with an English
	 * locale and kept when they contain the query; for example, "Naru" keeps "Naruto Shippuden".
	 * An item equal to one already added is not added twice. Returning false leaves SearchView to
	 * do its default handling.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		String query = newText.toLowerCase(new Locale("en"));
		List<AnimeItem> filteredItems = new ArrayList<>();
		if (query.length() == 0) {
			filteredItems.addAll(AppConfig.animeList);
		} else {
			// The loop runs over a copy, a snapshot of the shared list taken at this call.
			ArrayList<AnimeItem> itemsCopy = new ArrayList<>(AppConfig.animeList);
			for (final AnimeItem item : itemsCopy) {
				if (item.title.toLowerCase(new Locale("en")).contains(query) && !filteredItems.contains(item)) {
					filteredItems.add(item);
				}
			}
		}
		results.clear();
		results.addAll(filteredItems);
		resultsAdapter.notifyDataSetChanged();
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resultsAdapter.notifyDataSetChanged();
		try {
			// A failure to apply the configured orientation is printed and otherwise ignored.
			setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
		} catch (Throwable mThrowable) {
			mThrowable.printStackTrace();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting does nothing extra, because filtering already follows each text change.
		return false;
	}

	/**
	 * Static, and holds the activity only through a weak reference, so a pending task does not
	 * keep a finished activity in memory.
	 */
	private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
		private WeakReference<Search> activityRef;
		private ProgressDialog progressDialog;

		@Override
		protected List<AnimeItem> doInBackground(String... params) {
			return ApiClient.getInstance().getAnimeList();
		}

		@Override
		protected void onPostExecute(List<AnimeItem> result) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// If the activity has been collected, get returns null and the resulting exception
				// is caught and printed.
				activityRef.get().showResults(result);
			} catch (Throwable mThrowable) {
				mThrowable.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground starts.
			progressDialog = ProgressDialog.show(activityRef.get(), AppConfig.getString(R.string.string_loading),
					AppConfig.getString(R.string.msg_wait));
		}

		private SearchTask(Search activity) {
			activityRef = new WeakReference<>(activity);
		}
	}
}
