/*
 * Shows the titles stored in the database's "RECENT" list, in stored order, in a RecyclerView. A
 * background task reads the list, skipping titles without updates while the update filter is on,
 * and passes the result to displayItems on the main thread. The options menu toggles that filter
 * or empties the stored list. onResume starts a load only while the list is empty.
 */
package com.calbeno.pt.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeListAdapter3;
import app.settings.AnimeItem;

public class RecentFragment extends Fragment {
    private RecentLoadTask loadTask;
    private AnimeListAdapter3 adapter;
    private ArrayList<AnimeItem> items;
    /**
     * When true, only titles for which AnimeRepository.hasUpdate is true are kept; flipped from
     * the menu.
     */
    private boolean showUpdates = false;
    private RecyclerView recyclerView;

    private RecentLoadTask createLoadTask() {
        loadTask = new RecentLoadTask(this);
        return loadTask;
    }

    public static RecentFragment newInstance() {
        RecentFragment fragment = new RecentFragment();
        return fragment;
    }

    /**
     * Refills the list the adapter was built on rather than replacing it, so the adapter's
     * reference stays valid.
     */
    private void displayItems(ArrayList<AnimeItem> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment only through a weak reference. No sorting is done, and an error returns
     * the titles gathered so far.
     */
    private static class RecentLoadTask extends AsyncTask<String, Void, ArrayList<AnimeItem>> {
        private WeakReference<RecentFragment> owner;

        @Override
        protected ArrayList<AnimeItem> doInBackground(String... url) {
            ArrayList<AnimeItem> items = new ArrayList<>();
            try {
                ArrayList<String> recents = AppConfig.getInstance().getDatabase().getList("RECENT");
                for (String recent : recents) {
                    // Stored entries longer than 150 characters are never shown.
                    if (recent.length() > 150) {
                        continue;
                    }
                    AnimeItem item = new AnimeItem();
                    item.title = recent;
                    if (owner.get().showUpdates && !AnimeRepository.hasUpdate(recent)) {
                        continue;
                    }
                    items.add(item);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeItem> items) {
            try {
                // If the fragment is gone, the exception is printed and the result dropped.
                owner.get().displayItems(items);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private RecentLoadTask(RecentFragment owner) {
            this.owner = new WeakReference<>(owner);
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // Needs the host activity to be Main, or the cast throws ClassCastException.
        super.onAttach(activity);
        ((Main) activity).setTitleForSection(5);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_recent, container, false);
        // Needed for this fragment's menu callbacks to run.
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();

        adapter = new AnimeListAdapter3(this.getActivity(), items, -1, null);

        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerDecoration offset = new DividerDecoration(getContext(), 0);
        recyclerView.addItemDecoration(offset);
        SpacingDecoration divider = new SpacingDecoration(2);
        recyclerView.addItemDecoration(divider);
        return rootView;
    }


    private void reloadList() {
        // Empties the list and clears selections before loading, so the filter change shows at
        // once.
        items.clear();
        adapter.clearSelections();
        adapter.notifyDataSetChanged();
        createLoadTask().executeOnExecutor(AppConfig.executor);
    }

    @Override
    public void onDestroy() {
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelled tasks skip onPostExecute, so a late result is not shown.
        if (loadTask != null) loadTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_showUpdate) {
            showUpdates = !showUpdates;
            if (showUpdates) {
                // Alpha 255 shows the filter on, 100 shows it off.
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            reloadList();
        }

        if (id == R.id.action_clear) {
            // Stores an empty list and flags the change; the rows are cleared locally without
            // running a load.
            AppConfig.getInstance().getDatabase(getActivity()).putList("RECENT", new ArrayList<>());
            AppConfig.getInstance().setDataChanged(getContext(), true);
            items.clear();
            adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_showUpdate);
        if (item != null) {
            // Reapplies the alpha each time the menu is prepared, so it matches showUpdates.
            item.getIcon().setAlpha(showUpdates ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // With the list empty, for example after clearing it, each resume loads again.
        if (items.size() == 0) {
            createLoadTask().executeOnExecutor(AppConfig.executor);
        }
        adapter.notifyDataSetChanged();
        super.onResume();
    }
}
