/*
 * Lists the titles kept in DOWNLOAD and deletes the downloads of the titles chosen in edit mode.
 * onResume starts LoadTask, which reads the list through TitleListFragment.loadItems using the
 * current updates filter and the saved sort; showItems then puts the result into the list the
 * adapter was built on. The menu switches the updates filter, enters or leaves edit mode, and on
 * OK runs deleteDownloads on adapter.selectedIds and reloads.
 */
package com.calbeno.tr.activity;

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

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.DownloadAdapter6;
import app.settings.FileUtils;
import app.settings.DownloadAdapter11;

/**
 * Titles of the DOWNLOAD list with their download rows (start, pause, delete by swipe). The edit
 * mode deletes the checked titles' downloads.
 */
public class DownloadFragment extends Fragment {
    private ArrayList<AnimeItem> items;
    private DownloadAdapter6 adapter;
    private RecyclerView recyclerView;
    private LoadTask loader;
    /**
     * When true, the list is loaded with updatesOnly and the menu icon is drawn at full alpha
     * (255) instead of 100.
     */
    private boolean showUpdates = false;

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    private static class LoadTask extends AsyncTask<Void, Void, ArrayList<AnimeItem>> {
        private WeakReference<DownloadFragment> fragmentRef;
        private boolean updatesOnly;
        private int sort;

        private LoadTask(DownloadFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            // The filter and sort are read when the task is created, so a later change applies on
            // the next reload. The sort is 3 when OTHER_SORT is unset.
            updatesOnly = fragment.showUpdates;
            sort = fragment.requireActivity().getSharedPreferences("AnimeTurkishInfo", Activity.MODE_PRIVATE).getInt("OTHER_SORT", 3);
        }

        @Override
        protected ArrayList<AnimeItem> doInBackground(Void... voids) {
            try {
                // A failure gives an empty list, so showItems still runs and clears the screen.
                return TitleListFragment.loadItems("DOWNLOAD", updatesOnly, sort);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(ArrayList<AnimeItem> result) {
            try {
                // If the fragment has been collected, get() is null; the exception is caught and
                // printed, and nothing is shown.
                fragmentRef.get().showItems(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void showItems(ArrayList<AnimeItem> result) {
        items.clear();
        items.addAll(result);
        // No footer row is shown, because all rows arrive at once.
        adapter.hasFooter = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows and the selection are cleared first, so old checks don't carry over to the new list.
     */
    private void reload() {
        items.clear();
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        loader = new LoadTask(this);
        loader.executeOnExecutor(AppConfig.executor);
    }

    /**
     * Stops each title's download, resets its episodes, deletes its folder and takes it out of
     * DOWNLOAD.
     */
    private void deleteDownloads(List<String> titles) {
        List<String> downloads = AppConfig.getInstance().getDatabase(getActivity()).getList("DOWNLOAD");
        // Iterates a copy of titles, so changes made to the passed list during the loop don't
        // affect the iteration.
        for (String title : new ArrayList<>(titles)) {
            // Stops the title's job before its files and episode data are reset.
            AppConfig.getInstance().removeDownload(title);
            AnimeItem item = AnimeRepository.find(title);
            if (item != null) {
                item.downloading = false;
                item.downloaded = false;
                // Every episode goes back to state 0 with no bytes or segments, the same as an
                // episode that was never queued.
                for (AnimeItem.Episode2 episode : item.episodes) {
                    episode.state = 0;
                    episode.downloadedBytes = 0;
                    episode.segments.clear();
                }
                item.downloadPath = "";
                AnimeRepository.save(item);
            }
            // The folder is storePath + "/" + localPath(title). It is deleted only when
            // isInsideDir places it under storePath; otherwise it is left on disk.
            String path = AppConfig.storePath + "/" + AppConfig.localPath(title);
            try {
                File target = new File(path);
                if (DownloadAdapter11.isInsideDir(new File(AppConfig.storePath), target)) {
                    FileUtils.delete(target);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The title leaves DOWNLOAD even if deleting the folder failed.
            downloads.remove(title);
        }
        // The list is written once, after the loop, with every deleted title removed.
        AppConfig.getInstance().getDatabase(getActivity()).putList("DOWNLOAD", downloads);
        AppConfig.getInstance().setDataChanged(getContext(), true);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        ((Main) activity).setTitleForSection(4);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_download, container, false);
        setHasOptionsMenu(true);
        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();
        adapter = new DownloadAdapter6(getActivity(), items, -1);
        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem update = menu.findItem(R.id.action_showUpdate);
        // The icon's alpha mirrors showUpdates: 255 when it is on, 100 when it is off.
        if (update != null) update.getIcon().setAlpha(showUpdates ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_showUpdate) {
            // Flips the filter, updates the icon at once, and reloads with the new filter.
            showUpdates = !showUpdates;
            item.getIcon().setAlpha(showUpdates ? 255 : 100);
            reload();
        } else if (itemId == R.id.action_edit) {
            adapter.selectionMode = true;
        } else if (itemId == R.id.action_cancel) {
            adapter.selectionMode = false;
        } else if (itemId == R.id.action_ok) {
            // Deletes first, then leaves edit mode and reloads, so the deleted titles drop off the
            // list.
            deleteDownloads(adapter.selectedIds);
            adapter.selectionMode = false;
            reload();
        }
        // Runs after every menu item, so a change of selection mode redraws the rows.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter that attachAdapter set up in onCreateView.
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels any running load, so onPostExecute won't run for it.
        if (loader != null) loader.cancel(true);
    }
}
