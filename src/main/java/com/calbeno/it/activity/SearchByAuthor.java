/*
 * Lists the titles for AppConfig.authorName page by page, parsed from HTML pages at the author
 * search URL. onCreate builds the URL and starts an AuthorSearchTask for page 1. Scrolling to the
 * bottom starts the next page while loading is false and lastPage is greater than currentPage. The
 * task parses one page on AppConfig.executor, raising lastPage from the paging links and returning
 * new entries, and onResultsLoaded merges them, updates paging state and clears loading, so a
 * second task cannot start while one runs.
 */
package com.calbeno.it.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.HtmlSource;
import com.calbeno.SpacingDecoration;
import com.calbeno.it.common.BackgroundServiceHelper;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter5;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;

public class SearchByAuthor extends AppCompatActivity {

	private RecyclerView recyclerView;
	private AnimeListAdapter5 adapter;
	private AuthorSearchTask authorTask;
	private boolean loading;
	/**
	 * lastPage grows as page links are parsed; currentPage is the page most recently requested.
	 */
	private int lastPage = 1, currentPage = 1;
	private ArrayList<AnimeItem> results;
	/**
	 * Author search URL without the page number; each task appends the number.
	 */
	private String authorUrl = "";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_author, menu);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));

		if (AppConfig.animeSource == null) {
			SharedPreferences pre = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String mSource = pre.getString("ANIME-SOURCE", "").toLowerCase();
			AppConfig.initSource(getApplicationContext(), mSource);
			AppConfig.animeSource = mSource;
		}
		setContentView(R.layout.frag_search);

		try {
			setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
		} catch (Throwable e) {
			e.printStackTrace();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(AppConfig.getString(R.string.value_author) + " " + AppConfig.authorName);

		lastPage = 1;
		currentPage = 1;
		// Set before the first task so scrolling cannot start a second request while page 1 loads.
		loading = true;

		recyclerView = findViewById(R.id.lstDetail);
		results = new ArrayList<>();

		ToolTipRelativeLayout mToolTipFrameLayout = findViewById(R.id.tooltipRelativeLayout);
		adapter = new AnimeListAdapter5(this, results, -1, mToolTipFrameLayout);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				// Load the next page once the list is scrolled to the bottom
				if (!recyclerView.canScrollVertically(1)) {
					// Example: with currentPage 1 and lastPage 3, reaching the bottom requests
					// page 2 and blocks further requests until it returns.
					if (!loading && lastPage > currentPage) {
						loading = true;
						currentPage++;
						createTask().executeOnExecutor(
								AppConfig.executor, authorUrl,
								String.valueOf(currentPage));
					}
				}
			}
		});
		AppConfig.getInstance().attachAdapter(this, recyclerView, adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerDecoration(this, 0));
		recyclerView.addItemDecoration(new SpacingDecoration(2));
		// The encoded author name fills the placeholder in authorSearchUrl.
		String author = AppConfig.encode(AppConfig.authorName);
		authorUrl = String.format(BackgroundServiceHelper.authorSearchUrl, author);
		createTask().executeOnExecutor(
				AppConfig.executor, authorUrl, String.valueOf(currentPage));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the adapter given to attachAdapter in onCreate, then cancels any running page
		// load.
		AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
		if (authorTask != null) {
			authorTask.cancel(true);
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
	public void onResume() {
		super.onResume();
	}

	private AuthorSearchTask createTask() {
		return authorTask = new AuthorSearchTask(this);
	}

	private void onResultsLoaded(List<AnimeItem> models) {
		// A failed load steps back one page so the next scroll to the bottom requests it again.
		if (models == null) {
			currentPage--;
			loading = false;
			return;
		}
		// An empty page marks the end: lastPage drops to currentPage so no further pages are
		// requested.
		if (models.isEmpty()) {
			lastPage = currentPage;
			if (getApplicationContext() != null) {
				Toast.makeText(getApplicationContext(), "No anime found!", Toast.LENGTH_SHORT).show();
			}
		} else {
			results.addAll(models);
		}
		// The footer is hidden once the last known page is loaded.
		if (currentPage >= lastPage) {
			adapter.showFooter = false;
		}
		adapter.notifyDataSetChanged();
		// Cleared last so the next scroll can request another page.
		loading = false;
	}

	/**
	 * Loads and parses one page, with params holding the base URL and the page number. The
	 * activity is held weakly, and its lastPage and results are used directly from the background
	 * thread.
	 */
	private static class AuthorSearchTask extends AsyncTask<String, Void, List<AnimeItem>> {

		private WeakReference<SearchByAuthor> activityRef;

		private AuthorSearchTask(SearchByAuthor context) {
			activityRef = new WeakReference<>(context);
		}

		@Override
		protected List<AnimeItem> doInBackground(String... params) {

			List<AnimeItem> models = new ArrayList<>();
			// Favorite titles from the database mark matching entries.
			List<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");

			try {
				// The page number is appended to the base URL, so "2" gives the URL of page 2.
				String url = params[0] + params[1];
				Element doc = new HtmlSource(url).getDocument();

				// Each numeric paging link can raise lastPage to the highest page number shown.
				Element paging = doc.getElementsByClass("paging-new").first();
				if (paging != null) {
					for (Element ul : paging.getElementsByTag("a")) {
						String text = ul.text();
						if (StringUtil.isNumeric(text)) {
							int last = Integer.parseInt(text);
							if (activityRef.get().lastPage < last) {
								activityRef.get().lastPage = last;
							}
						}
					}
				}

				// The first child of the list element is dropped, and only p children count as
				// entries.
				Element body = doc.getElementsByClass("list").first();
				ArrayList<Element> li = body.children();
				li.remove(0);
				for (Element a : li) {
					if (!a.tagName().toLowerCase().equals("p")) {
						continue;
					}
					// Image and description come from a tooltip element found by the id in the
					// first span's data-tiptip attribute; the second and third spans hold the
					// episode and the view count.
					Element tip = doc.getElementById(a.getElementsByTag("span").first().attr("data-tiptip"));
					Element img_anime_ = tip.getElementsByTag("img").first();
					Element linkA = a.getElementsByTag("span").first().getElementsByTag("a").first();
					Element descriptionDiv = tip.getElementsByTag("div").last();
					Element str_episode = a.getElementsByTag("span").get(1);
					Element views = a.getElementsByTag("span").get(2);
					String title = linkA.text();
					String link = BackgroundServiceHelper.baseUrl + linkA.attr("href");
					String description = descriptionDiv.text();
					String episode = AppConfig.getString(R.string.string_episode) + ": " + str_episode.text();
					String image = img_anime_.attr("src");
					// Dots in the view count become commas.
					String viewCount = views.text().replace(".", ",") + " views";
					img_anime_.id().replaceAll("tiptip-content-", "");

					AnimeItem model = new AnimeItem();
					model.title = title;
					// Titles in AppConfig.hiddenTitles are skipped.
					if (AppConfig.isFiltered(AppConfig.hiddenTitles, title)) {
						continue;
					}
					model.url = link;
					model.description = description;
					model.episode = episode;
					model.imageUrl = image;
					model.views = viewCount;
					model.favorite = favorites.contains(title);

					// An entry is kept only if its URL appears neither in the shown results nor
					// earlier on this page.
					boolean exists = false;
					for (AnimeItem existing : activityRef.get().results) {
						if (existing.url.contentEquals(model.url)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						for (AnimeItem pending : models) {
							if (pending.url.contentEquals(model.url)) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							models.add(model);
						}
					}
				}
			} catch (Throwable e) {
				// A parse error ends the page early. Entries collected so far are still returned;
				// with none, the load counts as failed (null) rather than as an empty last page.
				e.printStackTrace();
				if (models.isEmpty()) return null;
			}

			return models;
		}

		@Override
		protected void onPostExecute(List<AnimeItem> models) {
			try {
				// If the activity is gone, get() returns null and the resulting exception is
				// caught and printed.
				activityRef.get().onResultsLoaded(models);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
