/*
 * Searches the catalogue for titles containing the query held in AppConfig.titleFilter when the
 * view is created. SearchTask reads the catalogue and filters it in the background, then hands the
 * matches to showItems, which appends them to the adapter's list and removes the loading footer.
 */
package com.calbeno.id.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.id.common.ApiClient;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter8;

/**
 * Titles of the catalogue that contain AppConfig.titleFilter, the query submitted in Main.
 */
public class SearchFragment extends Fragment {
    private ArrayList<AnimeItem> items;
    private AnimeListAdapter8 adapter;
    private RecyclerView recyclerView;
    private SearchTask searchTask;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * Appends without clearing, since each view runs a single search into a fresh list.
     */
    private void showItems(List<AnimeItem> result) {
        // The toast needs a context, so it is skipped once the fragment is detached; the rows are
        // still appended.
        if (result.isEmpty() && getContext() != null) {
            Toast.makeText(getContext(), "No anime found!", Toast.LENGTH_SHORT).show();
        }
        items.addAll(result);
        adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();
    }

    private static class SearchTask extends AsyncTask<String, Void, List<AnimeItem>> {
        private WeakReference<SearchFragment> fragmentRef;

        private SearchTask(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<AnimeItem> doInBackground(String... query) {
            List<AnimeItem> result = new ArrayList<>();
            // Fetching the catalogue happens here, off the UI thread.
            List<AnimeItem> catalogue = ApiClient.getInstance().getCatalogue();
            // Both sides are lowercased with an English locale, so the match ignores case in the
            // same way whatever the device locale. For example, "naruto" matches "Boruto: Naruto
            // Next Generations".
            String words = query[0].toLowerCase(new Locale("en"));
            for (AnimeItem item : catalogue) {
                // A plain substring test, so an empty query matches every catalogue title.
                if (item.title.toLowerCase(new Locale("en")).contains(words)) result.add(item);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> result) {
            try {
                // A fragment that is gone makes this call fail; the failure is caught and printed.
                fragmentRef.get().showItems(result);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.act_search, container, false);
        recyclerView = rootView.findViewById(R.id.lstDetail);
        items = new ArrayList<>();
        ToolTipRelativeLayout tooltipLayout = rootView.findViewById(R.id.tooltipRelativeLayout);
        adapter = new AnimeListAdapter8(getActivity(), items, -1, tooltipLayout);
        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        // Kept in a field so onDetach can cancel it; the query is read from AppConfig.titleFilter
        // at this point.
        searchTask = new SearchTask(this);
        searchTask.executeOnExecutor(AppConfig.executor, AppConfig.titleFilter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter registered by attachAdapter.
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling keeps the results from being delivered to a detached fragment.
        if (searchTask != null) searchTask.cancel(true);
    }
}
