/*
 * Shows the site's list one page at a time. onCreateView resets the page counters, reads
 * ANIME_SORT and starts a HomeLoadTask for page 1 with the url from homeUrl. The scroll listener
 * starts the next page when the list reaches its bottom, no load is running and more pages exist.
 * Each task raises lastPage from the page it fetched, parses and sorts its titles, and returns
 * null on failure. onItemsLoaded on the main thread then appends the new titles, or steps the page
 * back, and clears loading.
 */
package com.calbeno.it.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.HtmlSource;
import com.calbeno.SpacingDecoration;
import com.calbeno.it.common.BackgroundServiceHelper;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.jsoup.nodes.Element;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter5;

/**
 * The site's list, page by page as the list is scrolled to the bottom: the latest episodes or the
 * catalogue by ANIME_SORT, or the catalogue narrowed by the drawer's status or genre.
 */
public class HomeFragment extends Fragment {
    /**
     * Only the newest task is kept, and it is the one onDetach cancels.
     */
    private HomeLoadTask loadTask;
    private AnimeListAdapter5 adapter;
    private ArrayList<AnimeItem> items;
    /**
     * True from a request until onItemsLoaded runs, so only one page loads at a time.
     */
    private boolean loading;
    /**
     * The highest page count reported so far; it starts at 1, so no scroll loads begin until page
     * 1 reports more pages.
     */
    private int lastPage = 1;
    /**
     * The page most recently requested.
     */
    private int currentPage = 1;
    /**
     * Read from ANIME_SORT in onCreateView; used both to build the url and to sort each page.
     */
    private int sort = 3;
    private RecyclerView recyclerView;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    private HomeLoadTask createLoadTask() {
        loadTask = new HomeLoadTask(this);
        return loadTask;
    }

    /**
     * Adds a page; titles already shown are skipped. The footer goes once the last page is in.
     */
    private void onItemsLoaded(List<AnimeItem> loaded) {
        // A failed page steps the counter back, so the next scroll to the bottom asks for it
        // again: if page 3 fails, currentPage returns to 2 and 3 is requested next.
        if (loaded == null) {
            currentPage--;
            loading = false;
            return;
        }
        // The check runs against the growing items list, so a title repeated within one page is
        // also added only once.
        for (AnimeItem item : loaded) {
            boolean shown = false;
            for (AnimeItem other : items) {
                if (other.title.equals(item.title)) shown = true;
            }
            if (!shown) items.add(item);
        }
        // With lastPage 5, the footer goes once page 5 has been added.
        if (currentPage >= lastPage) adapter.showFooter = false;
        adapter.notifyDataSetChanged();
        loading = false;
    }

    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<HomeFragment> owner;

        private HomeLoadTask(HomeFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... url) {
            List<AnimeItem> loaded = new ArrayList<>();
            try {
                Element document = new HtmlSource(url[0]).getDocument();
                // Math.max keeps lastPage from ever shrinking when a page reports fewer pages.
                owner.get().lastPage = Math.max(owner.get().lastPage, BackgroundServiceHelper.getInstance().lastPage(document));
                loaded = BackgroundServiceHelper.getInstance().parseList(document);
                // Each page is sorted on its own before it is appended, so the order holds within
                // a page, not across pages.
                BackgroundServiceHelper.getInstance().sortList(loaded, owner.get().sort);
            } catch (Throwable t) {
                t.printStackTrace();
                // null marks a failure; an empty list would be a page with no titles.
                return null;
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> loaded) {
            try {
                // Any exception here, including one from a fragment that is gone, is printed
                // instead of thrown on the main thread.
                owner.get().onItemsLoaded(loaded);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // A drawer filter keeps the title Main took from the drawer row.
        if (AppConfig.statusFilter.isEmpty() && AppConfig.genreFilter.isEmpty())
            ((Main) activity).setSectionTitle(1);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_home, container, false);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        currentPage = 1;
        lastPage = 1;
        // Blocks scroll loads until page 1 has arrived.
        loading = true;
        sort = getActivity().getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).getInt("ANIME_SORT", 3);

        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();
        ToolTipRelativeLayout tooltipLayout = rootView.findViewById(R.id.tooltipRelativeLayout);
        adapter = new AnimeListAdapter5(getActivity(), items, -1, tooltipLayout);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Load the next page once the list is scrolled to the bottom
                if (!recyclerView.canScrollVertically(1) && !loading && lastPage > currentPage) {
                    // Flagged and counted before the task starts, so further scroll events cannot
                    // request the same page.
                    loading = true;
                    currentPage++;
                    createLoadTask().executeOnExecutor(AppConfig.executor, BackgroundServiceHelper.getInstance().homeUrl(sort, currentPage));
                }
            }
        });
        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        // Page 1; later pages come only from the scroll listener.
        createLoadTask().executeOnExecutor(AppConfig.executor, BackgroundServiceHelper.getInstance().homeUrl(sort, currentPage));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the most recent task is cancelled.
        if (loadTask != null) loadTask.cancel(true);
    }
}
