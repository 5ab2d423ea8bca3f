/*
 * Lists the titles of one stored list. onCreateView builds the adapter over the items list, and
 * onResume loads that list when it is empty. reload then runs a LoadTask on the shared executor;
 * the task reads the stored list through loadItems off the main thread and gives the rows to
 * showItems. Menu actions change showUpdates or the stored list through removeTitles, then call
 * reload. Subclasses only supply the list key, title number, layout and whether sorting applies.
 */
package com.calbeno.tr.activity;

import android.app.Activity;
import android.content.SharedPreferences;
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

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.AuthorResultsAdapter;

/**
 * A screen listing the titles of one stored list (FAVORITES, FOLLOW or RECENT). The menu's
 * update button keeps only titles with unread episodes; the edit mode removes the checked titles
 * from the list. Lists with a sort setting ("OTHER_SORT": 1 A-Z, 2 latest episode date, else list
 * order) are sorted.
 */
abstract class TitleListFragment extends Fragment {
    /**
     * The list handed to the adapter in onCreateView; showItems and reload change its contents in
     * place and never assign a new list.
     */
    private ArrayList<AnimeItem> items;
    private AuthorResultsAdapter adapter;
    private RecyclerView recyclerView;
    private LoadTask loader;
    /**
     * Read only when a LoadTask is built, so a change takes effect on the next reload.
     */
    private boolean showUpdates = false;

    /** Key of the stored list. */
    abstract String listKey();

    /** Title number for Main.setTitleForSection. */
    abstract int titlePosition();

    /**
     * Inflated in onCreateView; it must contain R.id.animeList.
     */
    abstract int layout();

    /** Whether "OTHER_SORT" applies. */
    abstract boolean sorted();

    /**
     * The rows of the list: the stored copy of each title, or a bare item that the adapter fills.
     */
    static ArrayList<AnimeItem> loadItems(String key, boolean updatesOnly, int sort) {
        // Runs on the loader's background thread. When updatesOnly is set, titles without an
        // update are skipped. A title with no stored copy becomes an item holding only its title.
        ArrayList<AnimeItem> result = new ArrayList<>();
        for (String title : AppConfig.getInstance().getDatabase().getList(key)) {
            if (updatesOnly && !AnimeRepository.hasUpdate(title)) continue;
            AnimeItem item = AnimeRepository.find(title);
            if (item == null) {
                item = new AnimeItem();
                item.title = title;
            }
            result.add(item);
        }
        // With sort 1, "bleach" comes before "Naruto" because case is ignored. Any value other
        // than 1 or 2, such as the default 3, keeps the stored list's order.
        if (sort == 1) {
            Collections.sort(result, (a, b) -> a.title.compareToIgnoreCase(b.title));
        } else if (sort == 2) {
            // Newest first; "yyyy-MM-dd" dates compare as text, missing ones go last.
            Collections.sort(result, (a, b) -> b.date.compareTo(a.date));
        }
        return result;
    }

    /**
     * Static, holding the fragment weakly, so a pending load does not keep a closed screen alive.
     */
    private static class LoadTask extends AsyncTask<Void, Void, ArrayList<AnimeItem>> {
        private WeakReference<TitleListFragment> fragmentRef;
        private String key;
        private boolean updatesOnly;
        private int sort;

        /**
         * Built on the main thread in reload, so the key, filter and sort are read here and the
         * background step never touches the fragment. Unsorted lists force 3, which means list
         * order.
         */
        private LoadTask(TitleListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            key = fragment.listKey();
            updatesOnly = fragment.showUpdates;
            SharedPreferences prefs = fragment.requireActivity().getSharedPreferences("AnimeTurkishInfo", Activity.MODE_PRIVATE);
            sort = fragment.sorted() ? prefs.getInt("OTHER_SORT", 3) : 3;
        }

        @Override
        protected ArrayList<AnimeItem> doInBackground(Void... voids) {
            // Any failure gives an empty list, shown as an empty screen.
            try {
                return loadItems(key, updatesOnly, sort);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeItem> result) {
            try {
                // If the fragment has been collected, get() returns null; that exception, like any
                // failure in showItems, is caught below.
                fragmentRef.get().showItems(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The whole list arrives in one load, so adapter.hasMore is cleared.
     */
    private void showItems(ArrayList<AnimeItem> result) {
        items.clear();
        items.addAll(result);
        adapter.hasMore = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows and selection are cleared before the new load, so old rows are not shown meanwhile;
     * loader keeps the latest task for onDetach.
     */
    private void reload() {
        items.clear();
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        loader = new LoadTask(this);
        loader.executeOnExecutor(AppConfig.executor);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // The host must be Main; any other activity fails this cast.
        super.onAttach(activity);
        ((Main) activity).setTitleForSection(titlePosition());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layout(), container, false);
        // The menu is enabled so the two options callbacks run. The next line empties the shared
        // executor's queue, so tasks queued earlier never start; tasks already running are not
        // affected.
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();
        adapter = new AuthorResultsAdapter(getActivity(), items, -1, null);
        // Only FAVORITES and FOLLOW set these flags; RECENT sets neither.
        adapter.removeWhenUnfavorited = listKey().equals("FAVORITES");
        adapter.removeWhenUnfollowed = listKey().equals("FOLLOW");
        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume loads the list. Later resumes only redraw, so row changes made
        // elsewhere are shown. A list that loaded empty reloads on every resume.
        if (items.isEmpty()) reload();
        else adapter.notifyDataSetChanged();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem update = menu.findItem(R.id.action_showUpdate);
        // Alpha 100: filter off, 255: on.
        if (update != null) update.getIcon().setAlpha(showUpdates ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_showUpdate) {
            // Turning the filter on reloads with only updated titles; turning it off reloads all
            // of them.
            showUpdates = !showUpdates;
            item.getIcon().setAlpha(showUpdates ? 255 : 100);
            reload();
        } else if (itemId == R.id.action_edit) {
            adapter.selectionMode = true;
        } else if (itemId == R.id.action_cancel) {
            adapter.selectionMode = false;
        } else if (itemId == R.id.action_ok) {
            // Removes the checked titles from the stored list, leaves edit mode, then reloads.
            removeTitles(adapter.selectedTitles);
            adapter.selectionMode = false;
            reload();
        } else if (itemId == R.id.action_clear) {
            removeTitles(AppConfig.getInstance().getDatabase(getActivity()).getList(listKey()));
            reload();
        }
        // Redraws for every action, including the edit and cancel toggles, which do not reload.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    private void removeTitles(List<String> titles) {
        List<String> list = AppConfig.getInstance().getDatabase(getActivity()).getList(listKey());
        // Copying titles first keeps removeAll correct even when titles is the same list being
        // edited, as with action_clear.
        list.removeAll(new ArrayList<>(titles));
        AppConfig.getInstance().getDatabase(getActivity()).putList(listKey(), list);
        // Marks the stored data as changed after the list is saved.
        AppConfig.getInstance().setDataChanged(getContext(), true);
    }

    @Override
    public void onDestroyView() {
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) interrupts a running load, and AsyncTask then skips onPostExecute.
        if (loader != null) loader.cancel(true);
    }
}
