/*
 * Shows every anime listed for AppConfig.authorName, one site page at a time. Each page URL is
 * built from AnimeRepository.authorSearchUrl with the encoded name and the page number.
 * AuthorSearchTask downloads and parses that page with jsoup, raises maxPage from the pagination
 * links, drops hidden titles and duplicate URLs, and hands the new items to onResultsLoaded. Page
 * 1 loads in onCreate, and the scroll listener requests the next page when the list reaches its
 * bottom. isLoading stays true from a request until its result arrives, so scrolling never starts
 * a second fetch while one is running.
 */
package com.calbeno.pt.activity;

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
import com.calbeno.pt.common.AnimeRepository;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter3;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {
	/**
	 * Highest page number seen so far; the background task raises it and never lowers it.
	 */
	private int maxPage = 1;
	private ArrayList<AnimeItem> results;
	private AnimeListAdapter3 adapter;
	/**
	 * Page being loaded or last loaded; it is rolled back by one when a fetch fails.
	 */
	private int currentPage = 1;
	private boolean isLoading;
	private RecyclerView recyclerView;
	private AuthorSearchTask searchTask;
	private String url = "";

	private AuthorSearchTask createSearchTask() {
		searchTask = new AuthorSearchTask(this);
		return searchTask;
	}

	/**
	 * Null means the page could not be fetched, so currentPage steps back and the next bottom
	 * scroll asks for the same page; a failed page 3 returns currentPage to 2. An empty page ends
	 * paging by setting maxPage to the current page.
	 */
	private void onResultsLoaded(List<AnimeItem> newResults) {
		if (newResults == null) {
			currentPage--;
			isLoading = false;
			return;
		}
		if (newResults.isEmpty()) {
			maxPage = currentPage;
			if (getApplicationContext() != null) {
				Toast.makeText(getApplicationContext(), "No anime found!", Toast.LENGTH_SHORT).show();
			}
		} else {
			results.addAll(newResults);
		}

		// Hides the loading footer once the last known page is shown.
		if (currentPage >= maxPage) {
			adapter.showLoadingFooter = false;
		}

		adapter.notifyDataSetChanged();
		isLoading = false;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
		if (AppConfig.animeSource == null) {
			final SharedPreferences preferences = getSharedPreferences("RootInfo", MODE_PRIVATE);
			final String suffix = preferences.getString("ANIME-SOURCE", "").toLowerCase();
			AppConfig.initSource(getApplicationContext(), suffix);
			AppConfig.animeSource = suffix;
		}
		setContentView(R.layout.frag_search);
		try {
			setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(AppConfig.getString(R.string.value_author) + " " + AppConfig.authorName);

		currentPage = 1;
		maxPage = 1;
		// Blocks the scroll listener until the first page arrives.
		isLoading = true;

		recyclerView = findViewById(R.id.lstDetail);
		results = new ArrayList<>();

		ToolTipRelativeLayout toolTipLayout = findViewById(R.id.tooltipRelativeLayout);
		adapter = new AnimeListAdapter3(this, results, -1, toolTipLayout);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView1, int newState) {
				// Fires when the list cannot scroll further down, nothing is loading and pages
				// remain; with maxPage 5 and currentPage 2 it fetches page 3.
				if (!recyclerView1.canScrollVertically(1) && !isLoading && maxPage > currentPage) {
					isLoading = true;
					currentPage++;
					String escapedParam = AppConfig.encode(AppConfig.authorName);
					// Formatted with an English locale regardless of the device locale.
					url = String.format(new Locale("en"), AnimeRepository.authorSearchUrl, escapedParam, currentPage);
					createSearchTask().executeOnExecutor(AppConfig.executor, url);
				}
			}
		});
		// attaches the adapter to the list
		AppConfig.getInstance().attachAdapter(this, recyclerView, adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerDecoration(this, 0));
		recyclerView.addItemDecoration(new SpacingDecoration(2));
		// Requests page 1.
		String escapedParam = AppConfig.encode(AppConfig.authorName);
		url = String.format(new Locale("en"), AnimeRepository.authorSearchUrl, escapedParam, currentPage);
		createSearchTask().executeOnExecutor(AppConfig.executor, url);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.search_author, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the adapter registered through attachAdapter and cancels any page still
		// loading.
		AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
		if (searchTask != null) {
			searchTask.cancel(true);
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
	public void onResume() {
		super.onResume();
	}

	private static class AuthorSearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
		private WeakReference<SearchByAuthor> activityRef;

		private AuthorSearchTask(final SearchByAuthor searchActivity) {
			activityRef = new WeakReference<>(searchActivity);
		}

		@Override
		protected List<AnimeItem> doInBackground(String... params) {
			List<AnimeItem> list = new ArrayList<>();
			// Read once per page; an item is marked favorite when its exact name is in this list.
			final List<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
			try {
				final String query = params[0];
				final Element doc;
				try {
					doc = new HtmlSource(query).getDocument();
				} catch (Throwable e) {
					e.printStackTrace();
					// A failed download returns null, which onResultsLoaded treats as a page to
					// retry.
					return null;
				}
				// Numeric link texts in the pagination block are page numbers, and any that
				// exceeds maxPage raises it.
				final Element pagination = doc.getElementById("paginacao");
				if (pagination != null) {
					final Elements pages = pagination.getElementsByTag("a");
					for (Element page : pages) {
						final String number = page.text();
						if (StringUtil.isNumeric(number)) {
							int num = Integer.parseInt(number);
							// Writes the activity's field from the background thread.
							if (activityRef.get().maxPage < num) {
								activityRef.get().maxPage = num;
							}
						}
					}
				}
				// Tries the ultimos-episodios container, then the galeria-animes element; items
				// are read from box-episodio boxes, or from box-detalhes-animes boxes when there
				// are none.
				Element container = doc.getElementsByClass("ultimos-episodios").first();
				container = container != null ? container : doc.getElementById("galeria-animes");
				Elements elements = container.getElementsByClass("box-episodio");
				elements = elements.size() == 0 ? container.getElementsByClass("box-detalhes-animes") : elements;
				for (Element element : elements) {
					final Element link = element.getElementsByTag("a").first();
					final Element image = element.getElementsByTag("img").first();
					final Element numEpisode = element.getElementsByClass("num-episodio").first();
					final String title = link.text().trim();
					final String urlSegment = link.attr("href").trim();
					final String url = AppConfig.resolveUrl(AnimeRepository.baseUrl, urlSegment);
					final String imageSegment = image.attr("src").trim();
					final String imageUrl = AppConfig.resolveUrl(AnimeRepository.baseUrl, imageSegment);
					String episodeSuffix = "";
					if (numEpisode != null) {
						// Strips leading digits from the episode label and cuts what remains off
						// the end of the title. The label "12 ABC" leaves " ABC" (4 characters),
						// so "Show ABC" becomes "Show"; a label of only digits leaves the title
						// unchanged.
						episodeSuffix = numEpisode.text().trim().replaceAll("^\\d+", "");
					}
					String name = title;
					if (episodeSuffix.length() > 0) {
						name = title.substring(0, title.length() - episodeSuffix.length()).trim();
					}
					final AnimeItem model = new AnimeItem();
					model.title = name;
					// Skip titles on the block list
					if (AppConfig.isFiltered(AppConfig.hiddenTitles, name)) {
						continue;
					}
					model.url = url;
					model.imageUrl = imageUrl;
					model.favorite = favorites.contains(name);
					boolean first = false;
					// Skips an item whose URL is already shown, read from the activity's list on
					// this background thread, or already collected from this page.
					for (AnimeItem item : activityRef.get().results) {
						if (item.url.contentEquals(model.url)) {
							first = true;
							break;
						}
					}
					if (!first) {
						boolean second = false;
						for (AnimeItem item : list) {
							if (item.url.contentEquals(model.url)) {
								second = true;
								break;
							}
						}
						if (!second) {
							list.add(model);
						}
					}
				}
			} catch (Throwable e2) {
				e2.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(final List<AnimeItem> model) {
			try {
				// Runs on the UI thread; any exception, including one from a collected activity,
				// is printed.
				activityRef.get().onResultsLoaded(model);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
