/*
 * Lists the anime by one author, fetched page by page from an HTML listing. Each AuthorSearchTask
 * downloads authorUrl with a page number appended, raises maxPage from the page's paging links,
 * and parses the list entries into AnimeItems. It leaves out hidden titles and any URL already
 * shown or already in the batch. onResultsLoaded appends the batch, or on failure steps
 * currentPage back, and clears the loading flag. Scrolling to the bottom starts the next page only
 * while no load is running and currentPage is below maxPage.
 */
package com.calbeno.id.activity;

import android.content.Context;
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
import com.calbeno.id.common.ApiClient;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter8;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {
	private ArrayList<AnimeItem> results;
	private AnimeListAdapter8 adapter;
	private RecyclerView resultsList;
	private AuthorSearchTask searchTask;
	/**
	 * True while a page request runs; the scroll listener starts no other request in the meantime.
	 */
	private boolean loading;
	/**
	 * Highest page number seen in the paging links, raised by the task from its background thread.
	 * It is lowered to currentPage when a page returns no entries.
	 */
	private int maxPage = 1;
	private int currentPage = 1;
	/**
	 * Author listing URL without the page number.
	 */
	private String authorUrl = "";

	private AuthorSearchTask newSearchTask() {
		searchTask = new AuthorSearchTask(this);
		return searchTask;
	}

	/**
	 * For example, if page 3 fails, currentPage goes back to 2. If maxPage is 4 and page 2 comes
	 * back empty, maxPage becomes 2, which ends paging and hides the footer.
	 */
	private void onResultsLoaded(List<AnimeItem> newResults) {
		if (newResults == null) {
			// A failed load steps back one page so the next scroll to the bottom requests it again.
			currentPage--;
			if (getApplicationContext() != null)
				Toast.makeText(getApplicationContext(), "Failed to load anime!",
						Toast.LENGTH_SHORT).show();
			loading = false;
			return;
		}
		if (newResults.isEmpty()) {
			maxPage = currentPage;
			if (getApplicationContext() != null)
				Toast.makeText(getApplicationContext(), "No anime found!",
						Toast.LENGTH_SHORT).show();
		} else {
			results.addAll(newResults);
		}
		if (currentPage >= maxPage) {
			adapter.showLoadingFooter = false;
		}
		adapter.notifyDataSetChanged();
		loading = false;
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
		setContentView(R.layout.frag_search);
		try {
			setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
		} catch (Throwable mThrowable) {
			mThrowable.printStackTrace();
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(AppConfig.getString(R.string.value_author)+" "+AppConfig.authorName);
		currentPage = 1;
		maxPage = 1;
		// Set before the first task runs, so the scroll listener cannot start a second request for
		// page 1.
		loading = true;
		resultsList = findViewById(R.id.lstDetail);
		results = new ArrayList<>();
		ToolTipRelativeLayout tooltipRelativeLayout = this.findViewById(R.id.tooltipRelativeLayout);
		adapter = new AnimeListAdapter8(this, results, -1, tooltipRelativeLayout);
		resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				// Load the next page once the list is scrolled to the bottom
				if (!recyclerView.canScrollVertically(1)) {
					if (!loading) {
						if (maxPage > currentPage) {
							loading = true;
							currentPage++;
							newSearchTask().executeOnExecutor(AppConfig.executor, authorUrl, String.valueOf(currentPage));
						}
					}
				}
			}

		});

		AppConfig.getInstance().attachAdapter(this, resultsList, adapter);
		resultsList.setLayoutManager(new LinearLayoutManager(this));
		resultsList.addItemDecoration(new DividerDecoration(this, 0));
		resultsList.addItemDecoration(new SpacingDecoration(2));
		String author = AppConfig.encode(AppConfig.authorName);
		// The encoded author name fills authorUrlFormat; the page number is appended on each
		// request.
		authorUrl = String.format(ApiClient.authorUrlFormat, author);
		newSearchTask().executeOnExecutor(AppConfig.executor, authorUrl, String.valueOf(currentPage));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_author, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is released and any running task is cancelled when the activity ends.
		AppConfig.getInstance().releaseAdapter(resultsList.getAdapter());
		if (searchTask != null) {
			searchTask.cancel(true);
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

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * It also reads maxPage and results from the activity during doInBackground, through the weak
	 * reference.
	 */
	private static class AuthorSearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
		private WeakReference<SearchByAuthor> activityRef;

		@Override
		protected List<AnimeItem> doInBackground(String... params) {
			List<AnimeItem> results = new ArrayList<>();
			// Favorite names; an entry is marked as a favorite when its title is in this list.
			List<String> bookmark = AppConfig.getInstance().getDatabase().getList("FAVORITES");
			try {
				// For example, authorUrl followed by "2" for the second page.
				String url = params[0]+params[1];
				Element document = new HtmlSource(url).getDocument();

				Element pagingDiv = document.getElementsByClass("paging-new").first();
				if (pagingDiv != null) {
					Elements pages = pagingDiv.getElementsByTag("a");
					for (Element e : pages) {
						String page = e.text();
						// Only numeric link texts count, so other link labels are ignored; links
						// 1, 2 and 3 give a maxPage of 3.
						if (StringUtil.isNumeric(page)) {
							int currentPage = Integer.parseInt(page);
							if (activityRef.get().maxPage < currentPage) {
								activityRef.get().maxPage = currentPage;
							}
						}
					}
				}

				Element contentDiv = document.getElementsByClass("list").first();
				ArrayList<Element> animeItems = contentDiv.children();
				// The first child is dropped, and after that only <p> children are parsed as
				// entries.
				animeItems.remove(0);
				for (Element animeItem : animeItems) {
					if (!animeItem.tagName().toLowerCase().equals("p")) {
						continue;
					}
					// Each entry's details sit in a separate tooltip element whose id is the first
					// span's data-tiptip value. Image and description come from the tooltip, title
					// and link from the first span, and episode and view count from the second and
					// third spans.
					Element tooltip = document.getElementById(animeItem.getElementsByTag("span").first().attr("data-tiptip"));
					Element image = tooltip.getElementsByTag("img").first();
					Element title = animeItem.getElementsByTag("span").first().getElementsByTag("a").first();
					Element div = tooltip.getElementsByTag("div").last();
					Element episode = animeItem.getElementsByTag("span").get(1);
					Element date = animeItem.getElementsByTag("span").get(2);
					String name = title.text();
					String url1 = ApiClient.baseUrl + title.attr("href");
					String genres = div.text();
					String episodes = AppConfig.getString(R.string.string_episode) + ": " + episode.text();
					String imageUrl = image.attr("src");
					// Dots become commas: "1.234" gives "1,234 views".
					String release = date.text().replace(".", ",") + " views";
					image.id().replaceAll("tiptip-content-", "");
					AnimeItem item = new AnimeItem();
					item.title = name;
					// Hidden titles are skipped before the rest of the item is filled in.
					if (AppConfig.isFiltered(AppConfig.hiddenTitles, name)) {
						continue;
					}
					item.url = url1;
					item.description = genres;
					item.episode = episodes;
					item.imageUrl = imageUrl;
					item.views = release;
					item.favorite = bookmark.contains(name);
					boolean duplicatedInCurrentResults = false;
					// An item is kept only if its URL is neither in the list already shown nor
					// earlier in this batch.
					for (AnimeItem shown : activityRef.get().results) {
						if (shown.url.contentEquals(item.url)) {
							duplicatedInCurrentResults = true;
							break;
						}
					}
					if (!duplicatedInCurrentResults) {
						boolean duplicatedInNewResults = false;
						for (AnimeItem pending : results) {
							if (pending.url.contentEquals(item.url)) {
								duplicatedInNewResults = true;
								break;
							}
						}
						if (!duplicatedInNewResults)
							results.add(item);
					}
				}
			} catch (Throwable mThrowable) {
				// Any parse error stops the loop. If nothing was collected, null is returned so
				// onResultsLoaded steps back a page; otherwise the entries parsed before the error
				// are kept.
				mThrowable.printStackTrace();
				if (results.isEmpty()) return null;
			}
			return results;
		}

		@Override
		protected void onPostExecute(List<AnimeItem> result) {
			try {
				// A collected activity gives null here; the resulting exception is caught and
				// printed.
				activityRef.get().onResultsLoaded(result);
			} catch (Throwable mThrowable) {
				mThrowable.printStackTrace();
			}
		}

		private AuthorSearchTask(SearchByAuthor activity) {
			activityRef = new WeakReference<>(activity);
		}
	}
}
