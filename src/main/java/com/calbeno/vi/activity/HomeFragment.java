/*
 * Loads the site's list one page at a time into a single growing list. onCreateView resets paging,
 * clears the shared executor's queue and loads page 1. The scroll listener asks for the next page
 * when the list cannot scroll further, no load is running and lastPage is higher than the current
 * page. Each HomeLoadTask parses a page, raises lastPage from the page's own pager and skips
 * titles already shown. onItemsLoaded then appends and re-sorts the rows and clears the loading
 * flag, or steps the page back on failure.
 */
package com.calbeno.vi.activity;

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
import com.calbeno.vi.common.CommonData;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.jsoup.nodes.Element;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter2;

/**
 * The site's paged list: the latest episodes, or the catalogue when a status or genre filter is
 * set or another sort is chosen ("ANIME_SORT": 0 A-Z, 1 most viewed, 2 newest year, 3 latest
 * episodes). The next page loads when the list is scrolled to its end.
 */
public class HomeFragment extends Fragment {
    private ArrayList<AnimeItem> items;
    private AnimeListAdapter2 adapter;
    private RecyclerView recyclerView;
    private HomeLoadTask loadTask;
    /**
     * True while a page request is out, which keeps the scroll listener from sending a second one.
     */
    private boolean loading;
    /**
     * lastPage only grows, taken from each page's pager; currentPage is the last page requested.
     */
    private int lastPage = 1, currentPage = 1;
    /**
     * The ANIME_SORT value, used both for the page URL and for the local sort.
     */
    private int sort = 3;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /** A-Z by title, or newest year first (the year in the row's info text). */
    static void sortItems(List<AnimeItem> list, int sort) {
        // Sorts 1 and 3 keep the order in which the pages arrived.
        if (sort == 0) {
            Collections.sort(list, (a, b) -> a.title.compareToIgnoreCase(b.title));
        } else if (sort == 2) {
            // Years compare as text, which matches numeric order for four-digit years.
            Collections.sort(list, (a, b) -> year(b).compareTo(year(a)));
        }
    }

    private static String year(AnimeItem item) {
        // Example: "Spring 2019, 12 eps" gives "2019"; a date with no 19xx or 20xx year stays
        // whole and sorts by its full text.
        return item.date.replaceAll(".*\\b((19|20)\\d{2})\\b.*", "$1");
    }

    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<HomeFragment> owner;

        private HomeLoadTask(HomeFragment fragment) {
            owner = new WeakReference<>(fragment);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... url) {
            List<AnimeItem> loaded = new ArrayList<>();
            try {
                Element document = new HtmlSource(url[0]).getDocument();
                int last = CommonData.getInstance().lastPage(document);
                // Set from the worker thread and only ever raised, so a page that reports fewer
                // pages does not end paging early.
                if (owner.get().lastPage < last) owner.get().lastPage = last;
                // Titles already shown from earlier pages are not repeated.
                for (AnimeItem item : CommonData.getInstance().parseList(document)) {
                    boolean shown = false;
                    // Example: if page 2 lists a title already shown from page 1, it is left out.
                    for (AnimeItem other : owner.get().items) {
                        if (other.title.equals(item.title)) shown = true;
                    }
                    if (!shown) loaded.add(item);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Returning null rather than an empty list tells onItemsLoaded that the request
                // failed.
                return null;
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> result) {
            try {
                // A collected fragment makes get() return null; the exception is caught and the
                // result is dropped.
                owner.get().onItemsLoaded(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void onItemsLoaded(List<AnimeItem> loaded) {
        if (loaded == null) {
            // Steps back so the next scroll to the end requests the same page again.
            currentPage--;
            loading = false;
            return;
        }
        items.addAll(loaded);
        // The whole list is re-sorted, so under A-Z or year order new rows can land among earlier
        // ones.
        sortItems(items, sort);
        // The footer hides once the last known page has loaded.
        if (currentPage >= lastPage) adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();
        loading = false;
    }

    private void loadPage(int page) {
        loadTask = new HomeLoadTask(this);
        loadTask.executeOnExecutor(AppConfig.executor, CommonData.getInstance().homeUrl(page, sort));
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // A filtered list keeps the filter's name as title.
        if (AppConfig.isNullOrEmpty(AppConfig.statusFilter) && AppConfig.isNullOrEmpty(AppConfig.genreFilter)) {
            ((Main) activity).setCurrentTab(1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_home, container, false);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        currentPage = 1;
        lastPage = 1;
        // Starts true so a scroll before page 1 arrives cannot request page 2.
        loading = true;
        sort = requireActivity().getSharedPreferences("AnimeVietInfo", Activity.MODE_PRIVATE).getInt("ANIME_SORT", 3);
        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();
        ToolTipRelativeLayout toolTipLayout = rootView.findViewById(R.id.tooltipRelativeLayout);
        adapter = new AnimeListAdapter2(getActivity(), items, -1, toolTipLayout);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) being false means the list is at its bottom.
                if (!recyclerView.canScrollVertically(1) && !loading && lastPage > currentPage) {
                    loading = true;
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
        // Cancelled here and again on detach; cancelling a task that is finished or already
        // cancelled does nothing.
        if (loadTask != null) loadTask.cancel(true);
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) loadTask.cancel(true);
    }
}
