/*
 * Lists the titles recorded in the DOWNLOAD list and lets the user remove their downloads.
 * DownloadLoadTask builds the rows on the executor from that list and AnimeRepository, filtered
 * and sorted, and applyItems swaps them into the shared items list. reloadItems first empties the
 * rows and shows the loading row. The menu toggles the updates filter and enters or leaves
 * selection mode; on confirm it passes the selected titles to deleteDownloads and reloads.
 * onResume loads only when there are no rows.
 */
package com.calbeno.fr.activity;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.MyApplication;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.DownloadAdapter;
import app.settings.FileUtils;
import app.settings.DownloadAdapter11;

/**
 * Shows the titles stored under "DOWNLOAD" (sorted by OTHER_SORT, optionally only those with
 * updates); in edit mode the ticked titles' downloads are deleted.
 */
public class DownloadFragment extends Fragment {
  private DownloadAdapter adapter;
  private DownloadLoadTask loadTask;
  private RecyclerView recyclerView;
  private ArrayList<AnimeItem> items;
  /**
   * DownloadLoadTask reads this flag when it starts, so a toggle takes effect on the next load.
   */
  private boolean showUpdates = false;

  public static DownloadFragment newInstance() {
    return new DownloadFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ((Main) activity).setTitleForPosition(4);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.frag_download, container, false);
    setHasOptionsMenu(true);
    ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

    recyclerView = view.findViewById(R.id.animeList);
    items = new ArrayList<>();
    adapter = new DownloadAdapter(getActivity(), items, -1);
    AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
    recyclerView.addItemDecoration(new SpacingDecoration(2));
    return view;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    if (id == R.id.action_showUpdate) {
      // XOR with true flips the flag. The icon is fully opaque (255) when the filter is on and
      // dimmed (100) when it is off.
      showUpdates ^= true;
      menuItem.getIcon().setAlpha(showUpdates ? 255 : 100);
      reloadItems();
    }
    if (id == R.id.action_edit) {
      adapter.selectionMode = true;
    }
    if (id == R.id.action_cancel) {
      adapter.selectionMode = false;
      adapter.clearSelection();
    }
    if (id == R.id.action_ok) {
      // The selection is copied before reloadItems clears it.
      deleteDownloads(new ArrayList<>(adapter.selectedIds));
      adapter.selectionMode = false;
      reloadItems();
    }
    // Runs for every menu item, handled or not, and the item then also goes to the superclass.
    adapter.notifyDataSetChanged();
    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * Stops each title's download, resets its episodes, deletes its folder and drops it from
   * DOWNLOAD.
   */
  private void deleteDownloads(ArrayList<String> titles) {
    ArrayList<String> downloads = AppConfig.getInstance().getDatabase(getActivity()).getList("DOWNLOAD");
    for (String title : titles) {
      // AppConfig drops the title's download before its state and files are reset.
      AppConfig.getInstance().removeDownload(title);
      AnimeItem item = AnimeRepository.find(title);
      if (item != null) {
        item.downloading = false;
        item.downloaded = false;
        // Each episode returns to state 0 with no progress or segments, so the detail page can
        // queue it again.
        for (AnimeItem.Episode2 episode : item.episodes) {
          episode.state = 0;
          episode.progress = 0;
          episode.downloadedBytes = 0;
          episode.segments.clear();
        }
        item.downloadPath = "";
        AnimeRepository.save(item);
      }
      try {
        File target = new File(AppConfig.storePath, AppConfig.localPath(title));
        // Deletes only when DownloadAdapter11.isInsideDir accepts the target against storePath.
        // Any failure is logged, and the title still leaves the list.
        if (DownloadAdapter11.isInsideDir(new File(AppConfig.storePath), target)) {
          FileUtils.delete(target);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
      downloads.remove(title);
    }
    // The list is written once, after the loop, with every removed title gone.
    AppConfig.getInstance().getDatabase(getActivity()).putList("DOWNLOAD", downloads);
    AppConfig.getInstance().setDataChanged(getContext(), true);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.action_showUpdate);
    // Restores the dimmed or full icon whenever the menu is rebuilt, matching showUpdates.
    if (menuItem != null) menuItem.getIcon().setAlpha(showUpdates ? 255 : 100);
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    // Only an empty list triggers a load, so returning to this screen keeps the rows already
    // loaded; notifyDataSetChanged still redraws them.
    if (items.isEmpty()) {
      createLoadTask().executeOnExecutor(AppConfig.executor);
    }
    adapter.notifyDataSetChanged();
    super.onResume();
  }

  @Override
  public void onDestroyView() {
    AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cancels the load that createLoadTask stored last. A cancelled load does not reach
    // applyItems.
    if (loadTask != null) loadTask.cancel(true);
  }

  private DownloadLoadTask createLoadTask() {
    loadTask = new DownloadLoadTask(this);
    return loadTask;
  }

  private void applyItems(ArrayList<AnimeItem> newItems) {
    items.clear();
    items.addAll(newItems);
    // Hides the loading row that reloadItems showed.
    adapter.showLoadingRow = false;
    adapter.notifyDataSetChanged();
  }

  private void reloadItems() {
    items.clear();
    adapter.clearSelection();
    adapter.showLoadingRow = true;
    adapter.notifyDataSetChanged();
    createLoadTask().executeOnExecutor(AppConfig.executor);
  }

  /**
   * The stored copy of each title (its name alone when none is stored: the row loads the details).
   */
  private static class DownloadLoadTask extends AsyncTask<Void, Void, ArrayList<AnimeItem>> {
    private WeakReference<DownloadFragment> fragmentRef;

    private DownloadLoadTask(DownloadFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected ArrayList<AnimeItem> doInBackground(Void... voids) {
      ArrayList<AnimeItem> data = new ArrayList<>();
      try {
        // The filter is read once at the start. If the fragment is gone, this line throws and the
        // task returns an empty list.
        boolean showUpdates = fragmentRef.get().showUpdates;
        for (String title : AppConfig.getInstance().getDatabase().getList("DOWNLOAD")) {
          // With the filter on, titles without an update in the repository are skipped.
          if (showUpdates && !AnimeRepository.hasUpdate(title)) continue;
          AnimeItem item = AnimeRepository.find(title);
          if (item == null) {
            item = new AnimeItem();
            item.title = title;
          }
          data.add(item);
        }
        // 1 sorts by title, 2 by the date of the latest episode (newest first), else the stored order.
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
        // The default 3 keeps DOWNLOAD's own order, which is most recently added first because
        // titles are inserted at the front.
        int order = preferences.getInt("OTHER_SORT", 3);
        if (order == 1) {
          // Titles compare as case-sensitive strings, so "Zeta" sorts before "alpha".
          Collections.sort(data, (item1, item2) -> item1.title.compareTo(item2.title));
        } else if (order == 2) {
          // Dates compare as text, with item2 before item1 for descending order. This order is
          // newest first only when the dates are written year first.
          Collections.sort(data, (item1, item2) -> item2.date.compareTo(item1.date));
        }
      } catch (Throwable e) {
        // Any failure returns the rows gathered up to that point.
        e.printStackTrace();
      }
      return data;
    }

    @Override
    protected void onPostExecute(ArrayList<AnimeItem> list) {
      try {
        // If the fragment is gone, get() gives null and the resulting exception is caught and
        // logged.
        fragmentRef.get().applyItems(list);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }
}
