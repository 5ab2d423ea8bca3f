/*
 * Loads the site's list one page at a time and appends each page to the list shown by
 * AnimeListAdapter9. onCreateView resets paging, reads ANIME_SORT and requests page 1. A scroll
 * listener requests the next page when the list can scroll no further down, no load is pending and
 * pages remain. Each HomeLoadTask fetches and parses a page off the main thread, raises maxPage
 * from that page's last-page number and drops titles already shown. onItemsLoaded then appends the
 * rows, re-sorts the list and hides the loading footer after the last page. The loading flag and
 * currentPage are shared between the listener and these callbacks.
 */
package com.calbeno.de.activity;

import android.app.Activity;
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
import com.calbeno.de.common.AnimeInfoFetcher;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.jsoup.nodes.Element;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter9;

/**
 * The site's paged list: the latest episodes, or the catalogue when a type, status or genre filter
 * is set from the drawer or another sort is chosen ("ANIME_SORT"). The next page loads when the
 * list is scrolled to its end.
 */
public class HomeFragment extends Fragment {
    private ArrayList<AnimeItem> items;
    private AnimeListAdapter9 adapter;
    private RecyclerView recyclerView;
    private HomeLoadTask loadTask;
    /**
     * True from loadPage until onItemsLoaded, which blocks a second request in the meantime.
     */
    private boolean loading;
    /**
     * maxPage only grows, from each fetched page's last-page number; currentPage is the page last
     * requested.
     */
    private int maxPage = 1, currentPage = 1;
    /**
     * Sort index from ANIME_SORT, used both in the page URL and when re-sorting.
     */
    private int sort = 3;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<HomeFragment> fragmentRef;

        private HomeLoadTask(HomeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... url) {
            List<AnimeItem> loaded = new ArrayList<>();
            try {
                Element document = new HtmlSource(url[0]).getDocument();
                int last = AnimeInfoFetcher.getInstance().lastPage(document);
                // Example: page 1 reports 7 as its last page, so maxPage goes from 1 to 7 and
                // scrolling may fetch pages 2 to 7.
                if (fragmentRef.get().maxPage < last) fragmentRef.get().maxPage = last;
                // Titles already shown from earlier pages are not repeated.
                for (AnimeItem item : AnimeInfoFetcher.getInstance().parseList(document)) {
                    boolean shown = false;
                    for (AnimeItem other : fragmentRef.get().items) {
                        // Titles are compared as exact strings against every row already in the
                        // list.
                        if (other.title.equals(item.title)) shown = true;
                    }
                    if (!shown) loaded.add(item);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Null, not an empty list, tells onItemsLoaded that the page failed.
                return null;
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> result) {
            try {
                fragmentRef.get().onItemsLoaded(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void onItemsLoaded(List<AnimeItem> loaded) {
        if (loaded == null) {
            // The failed page number is taken back, so the next scroll to the end asks for it
            // again. For example, if page 3 fails, currentPage returns to 2 and the next request
            // is page 3.
            currentPage--;
            loading = false;
            return;
        }
        items.addAll(loaded);
        // The whole list is re-sorted, so new rows may land between old ones.
        AnimeInfoFetcher.getInstance().sortList(items, sort);
        // Once the page numbered maxPage has arrived, the footer row is hidden.
        if (currentPage >= maxPage) adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();
        loading = false;
    }

    private void loadPage(int page) {
        loading = true;
        loadTask = new HomeLoadTask(this);
        loadTask.executeOnExecutor(AppConfig.executor, AnimeInfoFetcher.getInstance().homeUrl(page, sort));
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // A filtered list keeps the filter's name as title.
        if (AppConfig.isNullOrEmpty(AppConfig.typeFilter) && AppConfig.isNullOrEmpty(AppConfig.statusFilter)
                && AppConfig.isNullOrEmpty(AppConfig.genreFilter)) {
            ((Main) activity).setSectionTitle(1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_home, container, false);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        currentPage = 1;
        maxPage = 1;
        // 3 when unset; Main writes this key when a sort is picked and then opens a new
        // HomeFragment.
        sort = requireActivity().getSharedPreferences("AnimeGermanInfo", Activity.MODE_PRIVATE).getInt("ANIME_SORT", 3);
        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();
        ToolTipRelativeLayout toolTipLayout = rootView.findViewById(R.id.tooltipRelativeLayout);
        adapter = new AnimeListAdapter9(getActivity(), items, -1, toolTipLayout);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the bottom is reached; the page counter is
                // raised before the request is made.
                if (!recyclerView.canScrollVertically(1) && !loading && maxPage > currentPage) {
                    currentPage++;
                    loadPage(currentPage);
                }
            }
        });
        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        loadPage(currentPage);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling the load keeps onItemsLoaded from running for a page that arrives after the
        // view is gone.
        if (loadTask != null) loadTask.cancel(true);
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }
}
