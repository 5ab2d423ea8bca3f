/*
 * Shows one stored title list and edits it from the options menu; subclasses supply the list key,
 * section number, layout and whether the saved sort applies. onCreateView builds the row list and
 * adapter, and every later step relies on them. load starts a SavedListTask on AppConfig.executor,
 * and the task hands its rows back through showItems. Each menu edit first rewrites the stored
 * list through removeTitles, then reload clears the rows and loads again from storage.
 */
package com.calbeno.it.activity;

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
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter5;

/**
 * A section listing the titles of one stored list (FAVORITES, FOLLOW or RECENT). The menu's update
 * button keeps only titles with new episodes; edit mode removes the ticked titles; the recent menu
 * clears the whole list. A swipe that takes a title off its own list drops its row.
 */
abstract class SavedListFragment extends Fragment implements SavedListTask.Receiver {
    /**
     * Row list owned here and shared with the adapter; it is created in onCreateView and then only
     * cleared and refilled, never replaced, so the adapter keeps showing this same object.
     */
    private ArrayList<AnimeItem> items;
    AnimeListAdapter5 adapter;
    private RecyclerView recyclerView;
    private SavedListTask loader;
    /**
     * Updates filter, off at first; each load passes it to the task, which then keeps only titles
     * with an update.
     */
    private boolean showUpdates = false;

    /** Key of the stored list. */
    abstract String listKey();

    /** Section number for Main.setSectionTitle. */
    abstract int section();

    abstract int layout();

    /** Whether OTHER_SORT applies. */
    abstract boolean sorted();

    private void load() {
        // A fragment whose sorted() is false always passes 3, which the task does not sort, so
        // RecentFragment keeps the stored order; otherwise OTHER_SORT is read, defaulting to 3.
        int sort = sorted() ? getActivity().getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3) : 3;
        // The task is kept so onDetach can cancel it.
        loader = new SavedListTask(this, getActivity(), listKey(), showUpdates, sort);
        loader.executeOnExecutor(AppConfig.executor);
    }

    @Override
    public void showItems(ArrayList<AnimeItem> result) {
        // Replaces the rows in place, so the result is never appended to older rows.
        items.clear();
        items.addAll(result);
        adapter.showFooter = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        ((Main) activity).setSectionTitle(section());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layout(), container, false);
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();
        adapter = new AnimeListAdapter5(getActivity(), items, -1, null);
        // Swiping off a favorite or follow removes the row only in the list of that key; RECENT
        // sets neither flag.
        adapter.removeOnFavorite = listKey().equals("FAVORITES");
        adapter.removeOnFollow = listKey().equals("FOLLOW");
        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        return rootView;
    }

    private void removeTitles(List<String> titles) {
        // Reads the stored list, removes every occurrence of the given titles, stores it back and
        // flags the data as changed.
        ArrayList<String> list = AppConfig.getInstance().getDatabase(getActivity()).getList(listKey());
        list.removeAll(new ArrayList<>(titles));
        AppConfig.getInstance().getDatabase(getActivity()).putList(listKey(), list);
        AppConfig.getInstance().setDataChanged(getContext(), true);
    }

    /**
     * Clears the rows and the selection before loading, so no stale rows stay selected.
     */
    private void reload() {
        items.clear();
        adapter.clearSelection();
        load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_showUpdate) {
            showUpdates = !showUpdates;
            item.getIcon().setAlpha(showUpdates ? 255 : 100);
            reload();
        } else if (itemId == R.id.action_edit) {
            adapter.selectMode = true;
        } else if (itemId == R.id.action_cancel) {
            adapter.selectMode = false;
            adapter.clearSelection();
        } else if (itemId == R.id.action_ok) {
            // The ticked titles are taken out of the stored list before the reload reads it.
            removeTitles(adapter.selectedIds);
            adapter.selectMode = false;
            reload();
        } else if (itemId == R.id.action_clear) {
            // Passes the whole stored list, so removeAll leaves it empty.
            removeTitles(AppConfig.getInstance().getDatabase(getActivity()).getList(listKey()));
            reload();
        }
        // Redraws after every item, so entering or leaving select mode shows at once.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_showUpdate);
        // Alpha 100: filter off, 255: on.
        if (menuItem != null) menuItem.getIcon().setAlpha(showUpdates ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when there are no rows, so coming back keeps the rows already shown; an empty
        // list loads again.
        if (items.isEmpty()) load();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) makes AsyncTask skip onPostExecute, so showItems is not called after
        // detach.
        if (loader != null) loader.cancel(true);
    }
}
