/*
 * Shows the titles stored under FOLLOW and lets the user drop some of them. A SavedListTask built
 * by load reads and sorts the list on the shared executor and returns rows through showItems,
 * which refills the adapter's list. The menu switches the updates-only filter or, in edit mode,
 * writes the list back without the selected names and reloads.
 */
package com.calbeno.id.activity;

import android.app.Activity;
import android.content.Context;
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
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter8;

/**
 * The FOLLOW titles, sorted by OTHER_SORT; the menu filters updated titles and removes the
 * titles ticked in edit mode.
 */
public class FollowFragment extends Fragment implements SavedListTask.Receiver {
    /**
     * The adapter is created over this list, so it is refilled in place and never reassigned after
     * onCreateView.
     */
    private ArrayList<AnimeItem> items;
    private AnimeListAdapter8 adapter;
    private RecyclerView recyclerView;
    /**
     * Replaced on each load; onDetach cancels whichever task was started last.
     */
    private SavedListTask loader;
    private boolean showUpdates = false;

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    private void load() {
        // OTHER_SORT is read per load with 3 as the default, so a new sort order applies on the
        // next reload.
        int sort = getActivity().getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
        loader = new SavedListTask(this, getActivity(), "FOLLOW", showUpdates, sort);
        loader.executeOnExecutor(AppConfig.executor);
    }

    @Override
    public void showItems(ArrayList<AnimeItem> result) {
        items.clear();
        items.addAll(result);
        // Removes the loading footer once rows, or none, have arrived.
        adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        ((Main) activity).setTitleForSection(3);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_follow, container, false);
        // The menu is enabled; next, tasks still queued on the shared executor from another
        // section are discarded before this one loads.
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();
        adapter = new AnimeListAdapter8(getActivity(), items, -1, null);
        // The same adapter class as Favorites, with this flag set instead.
        adapter.followingOnly = true;
        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_showUpdate) {
            showUpdates = !showUpdates;
            item.getIcon().setAlpha(showUpdates ? 255 : 100);
            // Clearing the rows and the selection first means the list shows nothing old while the
            // filtered reload runs.
            items.clear();
            adapter.clearSelection();
            load();
        }
        if (itemId == R.id.action_edit) {
            adapter.selectionMode = true;
        }
        if (itemId == R.id.action_cancel) {
            adapter.selectionMode = false;
            adapter.clearSelection();
        }
        if (itemId == R.id.action_ok) {
            ArrayList<String> titles = AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW");
            // Every occurrence of each selected name leaves the stored list, which is saved and
            // flagged as changed before selection mode ends and the rows reload.
            titles.removeAll(adapter.selectedNames);
            AppConfig.getInstance().getDatabase(getActivity()).putList("FOLLOW", titles);
            AppConfig.getInstance().setDataChanged(getContext(), true);
            adapter.selectionMode = false;
            adapter.clearSelection();
            load();
        }
        // Shared by all menu items, so switching edit mode on or off also redraws the rows.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_showUpdate);
        // When the menu is rebuilt the icon alpha is set from showUpdates again; a missing item is
        // skipped.
        if (menuItem != null) menuItem.getIcon().setAlpha(showUpdates ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume reloads only when no rows are held.
        if (items.isEmpty()) load();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter registered in onCreateView.
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the task cancelled, its onPostExecute never calls showItems after detach.
        if (loader != null) loader.cancel(true);
    }
}
