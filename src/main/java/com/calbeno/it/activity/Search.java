/*
 * Shows every known anime title and filters it as the user types. onCreate starts a SearchTask
 * that loads the full list in the background behind a progress dialog and hands it to showResults.
 * The search field built in onCreateOptionsMenu then narrows AppConfig.animeList by
 * case-insensitive substring on each keystroke. Both paths clear and refill results in place
 * before notifying the adapter, and onDestroy cancels the task and closes its dialog.
 */
package com.calbeno.it.activity;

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
import com.calbeno.it.common.BackgroundServiceHelper;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.SearchAdapter;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

	private RecyclerView recyclerView;
	private SearchAdapter adapter;
	private ArrayList<AnimeItem> results;
	private SearchView searchView;
	/**
	 * Kept so onDestroy can cancel the running load and dismiss its dialog.
	 */
	private SearchTask searchTask;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);

		// The SearchView exists only after the menu is inflated, so its listeners are attached
		// here rather than in onCreate.
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setQueryHint(AppConfig.getString(R.string.string_input_anime));
		setupSearchView();

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
		// Initialises AppConfig's source from the RootInfo preferences when it has none yet.
		if (AppConfig.animeSource == null) {
			SharedPreferences pre = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String mSource = pre.getString("ANIME-SOURCE", "").toLowerCase();
			AppConfig.initSource(getApplicationContext(), mSource);
			AppConfig.animeSource = mSource;
		}
		setContentView(R.layout.act_search);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(AppConfig.getString(R.string.string_search));
		recyclerView = findViewById(R.id.lstDetail);
		results = new ArrayList<>();
		adapter = new SearchAdapter(this, results, -1);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerDecoration(this, 0));
		recyclerView.addItemDecoration(new SpacingDecoration(2));
		// The full list loads on the shared executor; createTask stores the task for onDestroy.
		createTask().executeOnExecutor(AppConfig.executor);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (searchTask != null) {
			searchTask.cancel(true);
			// An open dialog is dismissed so it does not outlive its window.
			if (searchTask.progressDialog != null && searchTask.progressDialog.isShowing()) {
				searchTask.progressDialog.dismiss();
			}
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
		// Query and titles are both lowercased with the English locale so matching ignores case
		// the same way on every device; for example "nar" matches the title "Narrow Road".
		newText = newText.toLowerCase(new Locale("en"));
		ArrayList<AnimeItem> filteredModelList = new ArrayList<>();
		if (newText.length() == 0) {
			// An empty query shows the whole list.
			filteredModelList.addAll(AppConfig.animeList);
		} else {
			// The loop runs over a copy, so changes to AppConfig.animeList during filtering do not
			// disturb it; titles already added are skipped.
			ArrayList<AnimeItem> cpyCurrentModels = new ArrayList<>(AppConfig.animeList);
			for (AnimeItem model : cpyCurrentModels) {
				if (model.title.toLowerCase(new Locale("en")).contains(newText)) {
					if (!filteredModelList.contains(model)) {
						filteredModelList.add(model);
					}
				}
			}
		}
		results.clear();
		results.addAll(filteredModelList);
		adapter.notifyDataSetChanged();
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
		try {
			setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	private void hideKeyboardOnFocusChange(View view, boolean hasFocus) {
		// Hides the keyboard once the search field loses focus.
		if (!hasFocus) {
			InputMethodManager imm =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}
	}

	private SearchTask createTask() {
		return searchTask = new SearchTask(this);
	}

	private void setupSearchView() {
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setOnQueryTextFocusChangeListener(this::hideKeyboardOnFocusChange);
	}

	private void showResults(List<AnimeItem> models) {
		results.clear();
		results.addAll(models);
		// The whole list arrives in one load, so hasMore is cleared.
		adapter.hasMore = false;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Holds the activity weakly so a pending load does not keep a destroyed screen in memory; if
	 * it is gone, the failure in onPostExecute is caught and printed.
	 */
	private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {

		private WeakReference<Search> activityRef;
		private ProgressDialog progressDialog;

		private SearchTask(Search context) {
			activityRef = new WeakReference<>(context);
		}

		@Override
		protected List<AnimeItem> doInBackground(String... params) {
			BackgroundServiceHelper bgService = BackgroundServiceHelper.getInstance();
			// The parameters are ignored; the result is the helper's full anime list.
			return bgService.getAllAnime();
		}

		@Override
		protected void onPostExecute(List<AnimeItem> models) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Search activity = activityRef.get();
				activity.showResults(models);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog uses the activity as its context, so the activity must still exist when
			// the task starts.
			Context ctx = activityRef.get();
			progressDialog = ProgressDialog.show(
					ctx,
					AppConfig.getString(R.string.string_loading),
					AppConfig.getString(R.string.msg_wait));
		}
	}
}
