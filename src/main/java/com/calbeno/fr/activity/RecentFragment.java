/*
 * Shows recently viewed titles from the stored "RECENT" list in stored order, loaded by a
 * RecentLoadTask whenever the screen resumes with an empty list. The menu toggles a filter to
 * titles with updates, which clears the rows and reloads, or erases the stored history. applyItems
 * replaces the list contents on the UI thread. The task holds the fragment weakly, and onDetach
 * cancels the latest one.
 */
package com.calbeno.fr.activity;

import android.app.Activity;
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
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeAdapter;
import app.settings.AnimeItem;

public class RecentFragment extends Fragment {

  private AnimeAdapter adapter;
  private RecyclerView recyclerView;
  private ArrayList<AnimeItem> items;
  /**
   * Read by RecentLoadTask on its background thread.
   */
  private boolean showUpdates = false;
  /**
   * Overwritten by each createLoadTask call, so onDetach cancels only the newest task.
   */
  private RecentLoadTask loadTask;

  public static RecentFragment newInstance() {
    return new RecentFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    ((Main) activity).setTitleForPosition(5);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.frag_recent, container, false);

    // Enables the menu callbacks. The next statement empties the shared executor's queue of
    // waiting tasks and needs the executor to be a ThreadPoolExecutor.
    setHasOptionsMenu(true);

    ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

    recyclerView = view.findViewById(R.id.animeList);
    items = new ArrayList<>();
    adapter = new AnimeAdapter(getActivity(), items, -1, null);
    AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
    recyclerView.addItemDecoration(new SpacingDecoration(2));

    return view;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int i = menuItem.getItemId();

    if (i == R.id.action_showUpdate) {
      // XOR with true flips the flag; the icon is opaque (255) when the filter is on and dimmed to
      // 100 when it is off.
      showUpdates ^= true;
      if (showUpdates) {
        menuItem.getIcon().setAlpha(255);
      } else {
        menuItem.getIcon().setAlpha(100);
      }
      reloadItems();
    }

    if (i == R.id.action_clear) {
      // Stores an empty history, flags the change and empties the rows directly, without starting
      // a reload.
      AppConfig.getInstance().getDatabase(getActivity()).putList("RECENT", new ArrayList<>());
      AppConfig.getInstance().setDataChanged(getContext(), true);
      items.clear();
      adapter.notifyDataSetChanged();
    }

    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onDestroy() {
    AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());

    super.onDestroy();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    final MenuItem menuItem = menu.findItem(R.id.action_showUpdate);
    if (menuItem != null) {
        // Re-applies the icon alpha when the menu is rebuilt, so it keeps matching showUpdates.
        menuItem.getIcon().setAlpha(showUpdates ? 255 : 100);
    }

    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDestroyView() {

    AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());

    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();

    if (loadTask != null) {
      // true allows the running work to be interrupted; a cancelled task skips onPostExecute.
      loadTask.cancel(true);
    }
  }

  @Override
  public void onResume() {
    // Loads only while no rows are shown; otherwise the current rows are just redrawn.
    if (items.size() == 0) {
      createLoadTask().executeOnExecutor(AppConfig.executor);
    }

    adapter.notifyDataSetChanged();

    super.onResume();
  }

  /**
   * A new task is needed for each load because an AsyncTask runs only once.
   */
  private RecentLoadTask createLoadTask() {
    loadTask = new RecentLoadTask(this);
    return loadTask;
  }

  /**
   * Replaces the contents of the adapter's own list and ends its loading state, even when the
   * result is empty.
   */
  private void applyItems(ArrayList<AnimeItem> newItems) {
    items.clear();
    items.addAll(newItems);

    adapter.loading = false;
    adapter.notifyDataSetChanged();
  }

  /**
   * Empties the rows and resets the adapter before fetching with the new filter.
   */
  private void reloadItems() {
    items.clear();
    adapter.reset();
    adapter.notifyDataSetChanged();
    createLoadTask().executeOnExecutor(AppConfig.executor);
  }

  /**
   * Holds the fragment only weakly, so a pending load does not keep a destroyed fragment alive.
   */
  private static class RecentLoadTask extends AsyncTask<String, Void, ArrayList<AnimeItem>> {
    private WeakReference<RecentFragment> fragmentRef;

    private RecentLoadTask(RecentFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected ArrayList<AnimeItem> doInBackground(String... params) {
      ArrayList<AnimeItem> data = new ArrayList<>();

      AnimeItem item;

      try {
        for (String str : AppConfig.getInstance().getDatabase().getList("RECENT")) {

          // Entries longer than 150 characters are skipped.
          if (str.length() > 150) {
            continue;
          }

          item = new AnimeItem();
          item.title = str;

          // With the filter on, only titles for which AnimeRepository.hasUpdate returns true are
          // kept.
          if (fragmentRef.get().showUpdates && !AnimeRepository.hasUpdate(str)) {
            continue;
          }

          data.add(item);
        }
      } catch (Throwable exception) {
        // A failure leaves the titles gathered so far, and the task still delivers them.
        exception.printStackTrace();
      }

      return data;
    }

    @Override
    protected void onPostExecute(ArrayList<AnimeItem> list) {

      try {
        // If the fragment has been collected, the exception is caught and printed and the result
        // is dropped.
        fragmentRef.get().applyItems(list);

      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }
}
