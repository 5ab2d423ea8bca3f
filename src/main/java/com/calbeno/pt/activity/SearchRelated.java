/*
 * Scrapes the page given by the "RelatedURL" intent extra for related anime links and lists them.
 * onCreate applies the theme, source and orientation and builds the list, then starts a
 * RelatedLoader whose background step parses the HTML with jsoup and whose result showResults
 * appends. The loading flag and the page counters are shared with a scroll listener that requests
 * another load only at the bottom of the list, while no load is running and more pages remain.
 * Links already listed, or repeated within one batch, are dropped by URL.
 */
package com.calbeno.pt.activity;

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

import com.calbeno.HtmlSource;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeListAdapter3;
import app.settings.AnimeItem;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("rawtypes")
public class SearchRelated extends AppCompatActivity {
	private ArrayList<AnimeItem> items;
	private AnimeListAdapter3 adapter;
	private RecyclerView recyclerView;
	private int totalPages = 1;
	private int currentPage = 1;
	/**
	 * Set before each load and cleared in showResults, so the scroll listener starts at most one
	 * load at a time.
	 */
	private boolean loading;
	private RelatedLoader loader;
	private String relatedUrl = "";

    private RelatedLoader createLoader() {
		loader = new RelatedLoader(this);
		return loader;
	}

	private static class RelatedLoader extends AsyncTask<String, Void, List<AnimeItem>> {
		private WeakReference<SearchRelated> activityRef;

		private RelatedLoader(SearchRelated context) {
			activityRef = new WeakReference<>(context);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected List<AnimeItem> doInBackground(String... params) {
			List<AnimeItem> animeItemList = new ArrayList<>();
            // Favorite titles are read once per load and used to flag matching results.
            List favoritesItems = AppConfig.getInstance().getDatabase().getList("FAVORITES");

			try {
				String url = params[0];
                Element e = new HtmlSource(url).getDocument();
                // Only the first element with class related_list is used; if none exists, the
                // failure falls to the catch and an empty list is returned.
                e = e.getElementsByClass("related_list").first();
				Elements list = e.getElementsByTag("h4");

				for (Element aList : list) {
					e = aList.getElementsByTag("a").first();
					String grupo = e.text().trim();
					// Cleans the link text: "Watch Foo online free" becomes "Watch Foo " after the
					// replace, " Foo " after dropping five characters, and "Foo" after trim.
					grupo = grupo.replace("online free", "");
					if (grupo.startsWith("Watch")) grupo = grupo.substring(5);
					String link = e.attr("href").trim();

					AnimeItem page = new AnimeItem();
					page.title = grupo.trim();
					page.url = link;
					// Matched by exact title against the stored favorites.
					page.favorite = favoritesItems.contains(page.title);

					// skip links already shown or already found on this page
					boolean added = false;
					// Reads the activity's list from the background thread; duplicates are
					// detected by URL content alone.
					for (AnimeItem j : activityRef.get().items) {
						if (j.url.contentEquals(page.url)) {
							added = true;
							break;
						}
					}
					if (!added) {
						for (AnimeItem j : animeItemList) {
							if (j.url.contentEquals(page.url)) {
								added = true;
								break;
							}
						}
					}
					if (!added) animeItemList.add(page);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return animeItemList;
		}

		@Override
		protected void onPostExecute(List<AnimeItem> animeItemList) {
			try {
				// Runs on the main thread; a failure, such as the activity being gone, is logged
				// and the result dropped.
				activityRef.get().showResults(animeItemList);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void showResults(List<AnimeItem> animeItems) {
		if (animeItems.isEmpty()) {
			// An empty batch pins totalPages to the current page, so the scroll listener stops
			// asking for more.
			totalPages = currentPage;
			if (getApplicationContext() != null) {
				Toast.makeText(
						getApplicationContext(),
						"No anime found!",
						Toast.LENGTH_SHORT
				).show();
			}
		} else {
			items.addAll(animeItems);
		}
		// The footer is hidden once no page lies beyond the current one.
		if (currentPage >= totalPages) {
			adapter.showLoadingFooter = false;
		}
		adapter.notifyDataSetChanged();
		// Cleared last, so the listener can start the next load only after this batch is drawn.
		loading = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));

		// Done only when AppConfig has no source yet; the source comes from the "ANIME-SOURCE"
		// preference, lowercased.
		if(AppConfig.animeSource == null) {
            String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "")
                    .toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
			AppConfig.animeSource = source;
		}
		setContentView(R.layout.act_search);
		
		try {
			// A failure to read or apply the orientation is logged and the default is kept.
			setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(AppConfig.getString(R.string.string_related));
		
		currentPage = 1;
		totalPages = 1;
		// Set before the first load so scrolling during it cannot start a second one.
		loading = true;
		items = new ArrayList<>();
		recyclerView = findViewById(R.id.lstDetail);
        ToolTipRelativeLayout rellay = this.findViewById(R.id.tooltipRelativeLayout);
		adapter = new AnimeListAdapter3(this, items, -1, rellay);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(
					@NonNull RecyclerView recyclerView, int scrollState) {
				// canScrollVertically(1) returns false when the list is at its bottom.
				boolean canScroll = recyclerView.canScrollVertically(1);
				
				if (!canScroll && !loading &&
						totalPages > currentPage) {
					loading = true;
					
					currentPage++;
                    createLoader().executeOnExecutor(AppConfig.executor,
                            relatedUrl, String.valueOf(currentPage));
				}
			}
		});
		AppConfig.getInstance().attachAdapter(this, recyclerView, adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerDecoration(this, 0));
		recyclerView.addItemDecoration(new SpacingDecoration(2));

		relatedUrl = getIntent().getStringExtra("RelatedURL");

        // The first load always uses page 1.
        createLoader().executeOnExecutor(
                AppConfig.executor,
                relatedUrl, String.valueOf(currentPage));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_author, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
		// A cancelled task skips onPostExecute, so no late result is appended after destruction.
		if (loader != null) loader.cancel(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow behaves like the back button.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onResume() {
		// Nothing reloads on resume; loads start only from onCreate and the scroll listener.
		super.onResume();
	}
}
