/*
 * Lists the titles saved under DOWNLOAD and deletes downloads on request. load starts a
 * SavedListTask on AppConfig.executor with the OTHER_SORT order and the updates filter, and the
 * task hands its result back through showItems. The menu toggles the filter, turns selection mode
 * on and off, and on OK passes the ticked titles to deleteDownloads. deleteDownloads stops each
 * download, resets its stored episodes, removes its folder and drops it from DOWNLOAD; reload then
 * empties the list and loads it again. items is shared with the adapter, so it is always edited in
 * place.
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

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.DownloadAdapter7;
import app.settings.FileUtils;
import app.settings.DownloadAdapter11;

/**
 * The DOWNLOAD titles, sorted by OTHER_SORT; the menu filters updated titles and deletes the
 * downloads ticked in edit mode.
 */
public class DownloadFragment extends Fragment implements SavedListTask.Receiver {
    /**
     * The adapter holds this same list, so it is cleared and refilled and never replaced.
     */
    private ArrayList<AnimeItem> items;
    private DownloadAdapter7 adapter;
    private RecyclerView recyclerView;
    /**
     * Kept so onDetach can cancel a load that is still running.
     */
    private SavedListTask loader;
    /**
     * Passed to each SavedListTask; the menu flips it and reloads.
     */
    private boolean showUpdates = false;

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    private void load() {
        // The default of 3 is the same one Main uses when it ticks the sort menu.
        int sort = getActivity().getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
        loader = new SavedListTask(this, getActivity(), "DOWNLOAD", showUpdates, sort);
        loader.executeOnExecutor(AppConfig.executor);
    }

    @Override
    public void showItems(ArrayList<AnimeItem> result) {
        items.clear();
        items.addAll(result);
        // The loading footer goes as soon as any result has arrived, even an empty one.
        adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        ((Main) activity).setSectionTitle(4);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_download, container, false);
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();
        adapter = new DownloadAdapter7(getActivity(), items, -1);
        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        return rootView;
    }

    /**
     * Stops the download, resets every episode, deletes the title's folder and drops the title from
     * DOWNLOAD.
     */
    private void deleteDownloads(ArrayList<String> titles) {
        ArrayList<String> downloads = AppConfig.getInstance().getDatabase(getActivity()).getList("DOWNLOAD");
        for (String title : titles) {
            // The running download is stopped before its stored state is reset, so it cannot write
            // progress back afterwards.
            AppConfig.getInstance().removeDownload(title);
            AnimeItem item = AnimeRepository.find(title);
            if (item != null) {
                item.downloading = false;
                item.downloaded = false;
                // Each episode goes back to idle with no progress or segments, so a new download
                // starts from nothing.
                for (AnimeItem.Episode2 episode : item.episodes) {
                    episode.state = 0;
                    episode.progress = 0;
                    episode.downloadedBytes = 0;
                    episode.segments.clear();
                }
                item.downloadPath = "";
                AnimeRepository.save(item);
            }
            // Downloads are kept under the title without the characters a path drops.
            String path = (AppConfig.storePath + "/" + title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            try {
                File target = new File(path);
                // The folder is deleted only when isInsideDir places it within the store root;
                // otherwise it stays on disk.
                if (DownloadAdapter11.isInsideDir(new File(AppConfig.localPath(AppConfig.storePath)), target)) {
                    FileUtils.delete(target);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The title leaves DOWNLOAD even when its folder could not be deleted.
            downloads.remove(title);
        }
        // The list is written once, after every title has been handled.
        AppConfig.getInstance().getDatabase(getActivity()).putList("DOWNLOAD", downloads);
        AppConfig.getInstance().setDataChanged(getContext(), true);
    }

    private void reload() {
        items.clear();
        // The selection is cleared so that keys of removed titles do not stay ticked after the
        // reload.
        adapter.clearSelection();
        load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_showUpdate) {
            showUpdates = !showUpdates;
            // Full opacity marks the filter as on and 100 as off; onPrepareOptionsMenu repeats
            // this when the menu is rebuilt.
            item.getIcon().setAlpha(showUpdates ? 255 : 100);
            reload();
        } else if (itemId == R.id.action_edit) {
            // Main's menu listeners only switch the buttons; the adapter's mode is set here.
            adapter.selectionMode = true;
        } else if (itemId == R.id.action_cancel) {
            adapter.selectionMode = false;
            adapter.clearSelection();
        } else if (itemId == R.id.action_ok) {
            // A copy is passed because reload clears the adapter's selection.
            deleteDownloads(new ArrayList<>(adapter.selectedKeys));
            adapter.selectionMode = false;
            reload();
        }
        // Every branch ends with a redraw, so the checkboxes appear or disappear at once.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_showUpdate);
        if (menuItem != null) menuItem.getIcon().setAlpha(showUpdates ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list that is already filled is kept when the screen returns; only an empty one is
        // loaded again.
        if (items.isEmpty()) load();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Paired with attachAdapter in onCreateView.
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loader != null) loader.cancel(true);
    }
}
