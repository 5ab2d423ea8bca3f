/*
 * Shows the titles stored in the database's "FOLLOW" list in a RecyclerView. A background task
 * builds the list, keeps only titles with updates when that filter is on, and sorts it by the
 * OTHER_SORT preference. On the main thread it passes the result to displayItems, which refills
 * the list the adapter was built on. The options menu toggles the update filter, switches the
 * adapter into selection mode, and on confirm removes the selected titles from the stored list and
 * loads again. onResume starts a load only while the list is empty.
 */
package com.calbeno.pt.activity;

import android.app.Activity;
import android.content.Context;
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

import com.calbeno.MyApplication;
import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeListAdapter3;
import app.settings.AnimeItem;

public class FollowFragment extends Fragment {
    /**
     * Latest task from createLoadTask, kept so onDetach can cancel it; each new load replaces the
     * reference.
     */
    private FollowLoadTask loadTask;
    private AnimeListAdapter3 adapter;
    private RecyclerView recyclerView;
    /**
     * The same instance handed to the adapter in onCreateView; it is only cleared and refilled,
     * never reassigned, so the adapter keeps seeing it.
     */
    private ArrayList<AnimeItem> items;
    /**
     * When true, a load keeps only titles for which AnimeRepository.hasUpdate returns true;
     * flipped by the showUpdate menu action and kept across reloads.
     */
    private boolean showUpdates = false;

    private FollowLoadTask createLoadTask() {
        loadTask = new FollowLoadTask(this);
        return loadTask;
    }

    public static FollowFragment newInstance() {
        FollowFragment fragment = new FollowFragment();
        return fragment;
    }

    /**
     * Called from onPostExecute on the main thread. It copies into the existing list instead of
     * replacing it, so the adapter's reference stays valid. The footer goes off because the whole
     * list arrives in one load.
     */
    private void displayItems(ArrayList<AnimeItem> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Static, holding the fragment only through a weak reference, so a pending task does not keep
     * the fragment reachable. Any error in doInBackground is caught, and the items gathered up to
     * that point are returned.
     */
    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<AnimeItem>> {
        private WeakReference<FollowFragment> owner;

        @Override
        protected ArrayList<AnimeItem> doInBackground(String... url) {
            ArrayList<AnimeItem> items = new ArrayList<>();
            try {
                ArrayList<String> follows = AppConfig.getInstance().getDatabase().getList("FOLLOW");
                for (String follow : follows) {
                    // Stored entries longer than 100 characters never appear in the list.
                    if (follow.length() > 100) {
                        continue;
                    }
                    AnimeItem item = new AnimeItem();
                    item.title = follow;
                    if (owner.get().showUpdates && !AnimeRepository.hasUpdate(follow)) {
                        continue;
                    }
                    items.add(item);
                }

                SharedPreferences mPrefs = MyApplication.getAppContext().getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
                // Missing preference gives 3, which like any value other than 1 or 2 keeps the
                // stored order.
                int other_sort = mPrefs.getInt("OTHER_SORT", 3);

                switch (other_sort) {
                    default:
                        break;
                    case 1:
                        // String.compareTo compares char values, so uppercase sorts first: "Zeta"
                        // comes before "alpha".
                        Collections.sort(items, (first, second) -> first.title.compareTo(second.title));
                        break;
                    case 2:
                        // Newest stored date first
                        final Date now = new Date();
                        Collections.sort(items, (first, second) -> {
                            // Dates are stored in preferences under each title as day/month/year
                            // hours:minutes.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            String firstDateText = mPrefs.getString(first.title, "");
                            String secondDateText = mPrefs.getString(second.title, "");
                            Date firstReleaseDate, secondReleaseDate;
                            try {
                                firstReleaseDate = sdf.parse(firstDateText);
                            } catch (ParseException e) {
                                // A missing or unreadable date counts as the sort's start time, so such
                                // titles sort ahead of those with earlier dates.
                                firstReleaseDate = now;
                                e.printStackTrace();
                            }
                            try {
                                secondReleaseDate = sdf.parse(secondDateText);
                            } catch (ParseException e) {
                                secondReleaseDate = now;
                                e.printStackTrace();
                            }
                            // Arguments are swapped for a descending order: if the first title's
                            // date is later, secondReleaseDate.compareTo(firstReleaseDate) is
                            // negative and the first title comes ahead.
                            return (secondReleaseDate == null || firstReleaseDate == null) ? 0 : secondReleaseDate.compareTo(firstReleaseDate);
                        });
                        break;
                }
            } catch (Throwable t) {
                // Stored order is kept when sorting fails, since the error skips the sort and the
                // list is returned as built.
                t.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeItem> items) {
            try {
                // If the fragment is gone, the resulting exception is printed and the result
                // dropped.
                owner.get().displayItems(items);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private FollowLoadTask(FollowFragment owner) {
            this.owner = new WeakReference<>(owner);
        }
    }


    @Override
    public void onAttach(@NonNull Activity activity) {
        // The cast below needs the host activity to be Main, or it throws ClassCastException.
        super.onAttach(activity);
        ((Main) activity).setTitleForSection(3);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_follow, container, false);
        // Needed for onOptionsItemSelected and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

        // Drops tasks still waiting in the shared executor's queue; tasks already running go on.
        recyclerView = rootView.findViewById(R.id.animeList);
        // A new empty list here makes onResume's size check start the first load.
        items = new ArrayList<>();

        adapter = new AnimeListAdapter3(this.getActivity(), items, -1, null);
        adapter.selectionMode = false;
        adapter.followedMode = true;

        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerDecoration offset = new DividerDecoration(getContext(), 0);
        recyclerView.addItemDecoration(offset);
        SpacingDecoration divider = new SpacingDecoration(2);
        recyclerView.addItemDecoration(divider);
        return rootView;
    }

    /**
     * The list is emptied before the task runs, so the screen shows the filter change at once. Any
     * selected titles are also cleared.
     */
    private void reloadList() {
        items.clear();
        adapter.clearSelections();
        adapter.notifyDataSetChanged();
        // No URL is passed; this task ignores its parameters.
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
        // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a late
        // result is not shown.
        if (loadTask != null) loadTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_showUpdate) {
            // Icon alpha shows the filter state: 255 when on, 100 when off.
            showUpdates = !showUpdates;
            if (showUpdates) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            reloadList();
        }
        if (id == R.id.action_edit) {
            // In selection mode the adapter fills selectedTitles, which the ok action reads.
            adapter.selectionMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }
        if (id == R.id.action_ok) {
            // Reads the stored list again and removes each selected title. ArrayList.remove drops
            // only the first match, so a title stored twice keeps one copy. The list is then
            // written back and the change flagged.
            ArrayList<String> follows = AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW");
            for (String followedTitle : adapter.selectedTitles) {
                follows.remove(followedTitle);
            }
            AppConfig.getInstance().getDatabase(getActivity()).putList("FOLLOW", follows);
            AppConfig.getInstance().setDataChanged(getContext(), true);
            adapter.selectionMode = false;
            adapter.followedMode = true;
            // Unlike reloadList, the list is not cleared first; the old rows stay until
            // displayItems replaces them.
            createLoadTask().executeOnExecutor(AppConfig.executor);
        }
        // Runs for every menu item, so selection mode changes redraw the rows.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_showUpdate);
        if (item != null) {
            // Reapplies the alpha whenever the menu is prepared, so a rebuilt menu matches
            // showUpdates.
            item.getIcon().setAlpha(showUpdates ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Returning to the screen keeps the loaded list. If a load found nothing, each resume
        // loads again.
        if (items.size() == 0) {
            createLoadTask().executeOnExecutor(AppConfig.executor);
        }
        adapter.notifyDataSetChanged();
        super.onResume();
    }
}
