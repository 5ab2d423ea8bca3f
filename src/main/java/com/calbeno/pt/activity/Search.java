/*
 * Lets the user search the anime list by title. On opening, SearchTask loads every anime in the
 * background and shows it; after that, each keystroke in the toolbar SearchView filters
 * AppConfig.animeList in memory. The results list is the same object handed to the adapter, so
 * both paths clear and refill it in place and then notify the adapter. SearchTask holds only a
 * weak reference to the activity and owns the progress dialog, which onDestroy dismisses when it
 * cancels the task.
 */
package com.calbeno.pt.activity;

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
import com.calbeno.pt.common.AnimeRepository;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.SearchResultAdapter4;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {
	private ArrayList<AnimeItem> results;
	private SearchResultAdapter4 adapter;
	private SearchView searchView;
	private SearchTask searchTask;
	private RecyclerView recyclerView;

	/**
	 * Hides the keyboard whenever the search box is not focused, as reported by hasFocus.
	 */
	private void onQueryFocusChanged(View view, boolean hasFocus) {
		if (!hasFocus) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}
	}

	/**
	 * Keeps the task in searchTask so that onDestroy can cancel it.
	 */
	private SearchTask createSearchTask() {
		searchTask = new SearchTask(this);
		return searchTask;
	}

	private void setupSearchView() {
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> onQueryFocusChanged(view, hasFocus));
	}

	/**
	 * Refills the list the adapter was built with, instead of replacing it, and turns off the
	 * loading footer.
	 */
	private void updateResults(List<AnimeItem> newResults) {
		results.clear();
		results.addAll(newResults);
		adapter.showLoadingFooter = false;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout inflates with it.
		AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
		if (AppConfig.animeSource == null) {
			final SharedPreferences preferences = getSharedPreferences("RootInfo", MODE_PRIVATE);
			final String suffix = preferences.getString("ANIME-SOURCE", "").toLowerCase();
			AppConfig.initSource(getApplicationContext(), suffix);
			AppConfig.animeSource = suffix;
		}
		setContentView(R.layout.act_search);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(AppConfig.getString(R.string.string_search));

		recyclerView = findViewById(R.id.lstDetail);
		results = new ArrayList<>();
		adapter = new SearchResultAdapter4(this, results, -1);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerDecoration(this, 0));
		recyclerView.addItemDecoration(new SpacingDecoration(2));

		// The task takes no parameters and loads the whole catalogue.
		createSearchTask().executeOnExecutor(AppConfig.executor);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		// The search view exists only after the menu is inflated, so it is stored before
		// setupSearchView reads the field.
		final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		this.searchView = searchView;
		searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));
		setupSearchView();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (searchTask != null) {
			// A cancelled task never reaches onPostExecute, which would otherwise dismiss the
			// dialog, so the dialog is dismissed here.
			searchTask.cancel(true);
			if (searchTask.progressDialog != null && searchTask.progressDialog.isShowing()) {
				searchTask.progressDialog.dismiss();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(final String query) {
		// Matching is case-insensitive under English rules, so "ab" matches the title "Cab Story";
		// an empty query shows the whole list.
		final String lowerCase = query.toLowerCase(new Locale("en"));
		List<AnimeItem> filteredModelList = new ArrayList<>();
		if (lowerCase.length() == 0) {
			filteredModelList.addAll(AppConfig.animeList);
		} else {
			// Iterates over a copy of AppConfig.animeList, and the contains check keeps repeated
			// items out of the results.
			final List<AnimeItem> models = new ArrayList<>(AppConfig.animeList);
			for (AnimeItem model : models) {
				if (model.title.toLowerCase(new Locale("en")).contains(lowerCase) && !filteredModelList.contains(model)) {
					filteredModelList.add(model);
				}
			}
		}
		results.clear();
		results.addAll(filteredModelList);
		adapter.notifyDataSetChanged();
		// Returning false leaves the query to the SearchView's default handling.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(final String query) {
		// Submitting adds nothing, since filtering already happens as the user types.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws the rows on return to the screen; a failure to apply the orientation setting is
		// printed and ignored.
		adapter.notifyDataSetChanged();
		try {
			setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {

		private ProgressDialog progressDialog;
		private WeakReference<Search> activityRef;

		private SearchTask(final Search searchActivity) {
			activityRef = new WeakReference<>(searchActivity);
		}

		@Override
		protected List<AnimeItem> doInBackground(String... params) {
			return AnimeRepository.getInstance().getAllAnime();
		}

		@Override
		protected void onPostExecute(final List<AnimeItem> model) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// If the activity has been collected, get() returns null and the resulting
				// exception is caught and printed.
				activityRef.get().updateResults(model);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before loading starts.
			progressDialog = ProgressDialog.show(activityRef.get(), AppConfig.getString(R.string.string_loading),
					AppConfig.getString(R.string.msg_wait));
		}
	}
}
