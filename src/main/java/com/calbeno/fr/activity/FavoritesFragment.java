/*
 * Shows the titles stored under "FAVORITES" in a RecyclerView and lets the user remove selected
 * ones. A FavoritesLoadTask, run on AppConfig.executor, reads that list in the background. It
 * drops overlong entries and, while showUpdates is on, titles without updates, then sorts by the
 * "OTHER_SORT" preference. It hands the result to applyItems on the main thread. The menu toggles
 * the update filter and the adapter's edit mode; on confirm it rewrites the stored list without
 * the selected titles and starts a new load.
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

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeAdapter;
import app.settings.AnimeItem;

/**
 * Shows the titles stored under "FAVORITES", optionally narrowed to those with updates, and lets the
 * user select titles and remove them from that stored list.
 */
public class FavoritesFragment extends Fragment {
  private AnimeAdapter adapter;
  private FavoritesLoadTask loadTask;
  private RecyclerView recyclerView;

  /**
   * Passed to the adapter when it is built; later code clears and refills this same list instead
   * of assigning a new one.
   */
  private ArrayList<AnimeItem> items;

  /**
   * Toggled from the menu and read by the load task on its background thread; the icon shows it as
   * alpha 255 when on and 100 when off.
   */
  private boolean showUpdates = false;

  public static FavoritesFragment newInstance() {
    return new FavoritesFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    ((Main) activity).setTitleForPosition(2);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.frag_favorites, container, false);

    setHasOptionsMenu(true);

    ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

    recyclerView = view.findViewById(R.id.animeList);
    items = new ArrayList<>();
    adapter = new AnimeAdapter(getActivity(), items, -1, null);
    adapter.editMode = false;
    adapter.deletable = true;

    AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);

    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
    recyclerView.addItemDecoration(new SpacingDecoration(2));

    return view;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    ArrayList<String> list;
    int j = menuItem.getItemId();

    if (j == R.id.action_showUpdate) {
      // XOR with true flips the flag.
      showUpdates ^= true;

      if (showUpdates) {
        menuItem.getIcon().setAlpha(255);
      } else {
        menuItem.getIcon().setAlpha(100);
      }

      reloadItems();
    }

    if (j == R.id.action_edit) {
      adapter.editMode = true;
    }

    if (j == R.id.action_cancel) {
      adapter.editMode = false;
    }

    // List.remove drops only the first match, so a title stored twice keeps one copy after
    // removal.
    if (j == R.id.action_ok) {
      list = AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES");

      for (String title : adapter.selectedTitles) {
            list.remove(title);
      }

      AppConfig.getInstance().getDatabase(getActivity()).putList("FAVORITES", list);
      AppConfig.getInstance().setDataChanged(getContext(), true);

      adapter.editMode = false;
      adapter.deletable = true;

      // The shown items stay until the new task finishes, when applyItems replaces them.
      createLoadTask().executeOnExecutor(AppConfig.executor);
    }

    // Runs for every menu item, including the edit and cancel actions, so a changed editMode is
    // redrawn.
    adapter.notifyDataSetChanged();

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

    if(menuItem != null) {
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

    // Once cancelled, the task's onPostExecute is not called, so no result reaches a detached
    // fragment.
    if (loadTask != null) {
      loadTask.cancel(true);
    }
  }

  @Override
  public void onResume() {
    // Loads only when nothing is shown yet. Returning to the fragment keeps the current list, but
    // an empty favorites list triggers a load on every resume.
    if (items.size() == 0) {
      createLoadTask().executeOnExecutor(AppConfig.executor);
    }

    adapter.notifyDataSetChanged();

    super.onResume();
  }

  /**
   * Only the newest task is kept, so onDetach cancels that one alone.
   */
  private FavoritesLoadTask createLoadTask() {
    loadTask = new FavoritesLoadTask(this);
    return loadTask;
  }

  private void applyItems(ArrayList<AnimeItem> newItems) {
    items.clear();
    items.addAll(newItems);

    adapter.loading = false;
    adapter.notifyDataSetChanged();
  }

  private void reloadItems() {
    items.clear();
    adapter.reset();
    adapter.notifyDataSetChanged();
    createLoadTask().executeOnExecutor(AppConfig.executor);
  }

  /**
   * Holds the fragment weakly so a running load does not keep it alive. If it is gone, get()
   * yields null and the resulting exception is caught below.
   */
  private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<AnimeItem>> {
    private WeakReference<FavoritesFragment> fragmentRef;

    private FavoritesLoadTask(FavoritesFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected ArrayList<AnimeItem> doInBackground(String... params) {
      ArrayList<AnimeItem> data = new ArrayList<>();
      AnimeItem item;

      try {
        for (String str : AppConfig.getInstance().getDatabase().getList("FAVORITES")) {

          // Entries longer than 100 characters are skipped.
          if (str.length() > 100) {
            continue;
          }

          item = new AnimeItem();
          item.title = str;

          if (fragmentRef.get().showUpdates && !AnimeRepository.hasUpdate(str)) {
            continue;
          }

          data.add(item);
        }

        SharedPreferences sharedPreferences = MyApplication.getAppContext().getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);

        // 1 sorts by title, 2 by the stored date (newest first), anything else keeps the stored order
        int mBookmarkOrder = sharedPreferences.getInt("OTHER_SORT", 3);

        // With no stored preference the default 3 takes neither branch, leaving the stored order.
        if (mBookmarkOrder == 1) {
          // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
          Collections.sort(data, (item1, item2) -> item1.title.compareTo(item2.title));

        } else if (mBookmarkOrder == 2) {
          // Taken once, so every title without a parsable date compares equal to the others in
          // that group.
          final Date now = new Date();
          Collections.sort(data, (item1, item2) -> {
            // Dates are stored per title as "dd/MM/yyyy HH:mm". A missing or unparsable value
            // becomes the time the sort started, so that title sorts among the newest.
            final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String dateText1 = sharedPreferences.getString(item1.title, "");
            String dateText2 = sharedPreferences.getString(item2.title, "");

            Date date;
            Date date2;

            try {
              date = mSimpleDateFormat.parse(dateText1);
            } catch (ParseException exception) {
              date = now;
              exception.printStackTrace();
            }

            try {
              date2 = mSimpleDateFormat.parse(dateText2);
            } catch (ParseException exception) {
              date2 = now;
              exception.printStackTrace();
            }

            // The arguments are reversed, so the later date sorts first; a negative result puts
            // item1 ahead when its date is newer.
            return date2 == null || date == null ? 0 : date2.compareTo(date);
          });
        }
      } catch (Throwable exception) {
        exception.printStackTrace();
      }

      return data;
    }

    @Override
    protected void onPostExecute(ArrayList<AnimeItem> list) {

      try {
        // Runs on the main thread, where the adapter may be touched.
        fragmentRef.get().applyItems(list);

      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }
}
