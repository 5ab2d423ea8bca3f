/*
 * Lists catalogue entries that match the filters held in AppConfig. onCreateView builds the
 * adapter and starts a SearchLoadTask. The task loads the full catalogue through BackgroundTasks,
 * sorts it by the stored "ANIME_SORT" mode and keeps the entries that pass every filter that is
 * set. applyItems appends the result, shows a toast when nothing at all was found and ends the
 * loading state once the last page is reached. The task holds the fragment weakly and is cancelled
 * in onDetach.
 */
package com.calbeno.fr.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.MyApplication;
import com.calbeno.SpacingDecoration;
import com.calbeno.fr.common.BackgroundTasks;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.settings.AnimeAdapter;
import app.settings.AnimeItem;

public class SearchResultsFragment extends Fragment {
  private AnimeAdapter adapter;
  private Activity activity;
  /**
   * Both reset to 1 in onCreateView; applyItems sets maxPage to currentPage when a batch is empty.
   */
  private int currentPage = 1;
  private int maxPage = 1;
  private SearchLoadTask loadTask;
  private RecyclerView recyclerView;
  private String url = "";

  private ArrayList<AnimeItem> items;

  private SearchLoadTask createLoadTask() {
    loadTask = new SearchLoadTask(this);
    return loadTask;
  }

  public static SearchResultsFragment newInstance() {
    return new SearchResultsFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.act_search, container, false);
    this.currentPage = 1;
    this.maxPage = 1;
    this.activity = getActivity();

    // getActivity can be null here, so the activity tracked by AppConfig is used for the adapter
    // instead.
    if (this.activity == null) {
        this.activity = AppConfig.getInstance().getCurrentActivity();
    }

    this.recyclerView = view.findViewById(R.id.lstDetail);
    this.items = new ArrayList<>();

    adapter = new AnimeAdapter(this.activity, this.items, -1, (ToolTipRelativeLayout) view.findViewById(R.id.tooltipRelativeLayout));

    AppConfig.getInstance().attachAdapter(getActivity(), this.recyclerView, this.adapter);

    this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    this.recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
    this.recyclerView.addItemDecoration(new SpacingDecoration(2));

    url = "https://www.neko-sama.fr";

    createLoadTask().executeOnExecutor(AppConfig.executor, url);

    return view;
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
    if (loadTask != null) {
      loadTask.cancel(true);
    }
  }

  private void applyItems(ArrayList<AnimeItem> newItems) {

    // An empty batch marks the current page as the last, so the check below ends loading. The
    // toast appears only if no rows are shown and the fragment still has a context.
    if (newItems.isEmpty()) {
      maxPage = currentPage;
      if (getContext() != null && this.items.size() == 0) {
         Toast.makeText(getContext(), "No anime found!", Toast.LENGTH_SHORT).show();
      }

    } else {
      this.items.addAll(newItems);
    }

    if (currentPage >= maxPage) {
      this.adapter.loading = false;
    }

    this.adapter.notifyDataSetChanged();
  }

  private static class SearchLoadTask extends AsyncTask<String, Void, ArrayList<AnimeItem>> {
    private WeakReference<SearchResultsFragment> fragmentRef;

    private SearchLoadTask(SearchResultsFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected ArrayList<AnimeItem> doInBackground(String... params) {
      ArrayList<AnimeItem> temp = new ArrayList<>();

      // Settings are loaded from the same preferences file before the sort mode and filters are
      // read.
      AppConfig.getInstance().loadSettings(MyApplication.getAppContext(), "AnimeFrenchInfo");
      int mOrderBy = MyApplication.getAppContext().getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE).getInt("ANIME_SORT", 0);

      try {
        // Mode 0 maps to 1, so this screen uses rating order where the home screen would scrape.
        int i = mOrderBy == 0 ? 1 : mOrderBy;

        // The catalogue lands in the shared AppConfig.animeList, and the sort below reorders that
        // shared list in place.
        BackgroundTasks.getInstance().loadAnimeList();

        final List<AnimeItem> mDataset = AppConfig.animeList;

        if (i == 3) {
            // Descending popularity. A value that does not parse makes Integer.valueOf throw out
            // of the sort; the catch below then returns the empty list, and applyItems shows the
            // not-found toast.
            Collections.sort(mDataset, (item1, item2) -> Integer.valueOf(item2.popularity).compareTo(Integer.valueOf(item1.popularity)));
        } else if (i == 1) {
            // Descending rating, with the same result when a rating does not parse.
            Collections.sort(mDataset, (item1, item2) -> Float.valueOf(item2.rating).compareTo(Float.valueOf(item1.rating)));
        } else {
            // Plain String order, so it is case-sensitive.
            Collections.sort(mDataset, (item1, item2) -> item1.title.compareTo(item2.title));
        }

        if (AppConfig.isNullOrEmpty(AppConfig.titleFilter) && AppConfig.isNullOrEmpty(AppConfig.genreFilter) &&
            AppConfig.isNullOrEmpty(AppConfig.typeFilter) && AppConfig.isNullOrEmpty(AppConfig.statusFilter))                          {
            temp.addAll(mDataset);
        } else {
            for (AnimeItem anime : mDataset) {
                // An empty filter passes every entry, and each filter that is set must match its
                // own field.
                if ((AppConfig.isNullOrEmpty(AppConfig.titleFilter) || AppConfig.matchesFilter(anime.title, AppConfig.titleFilter))
                    && (AppConfig.isNullOrEmpty(AppConfig.genreFilter) || AppConfig.matchesFilter(anime.genres, AppConfig.genreFilter))
                    && (AppConfig.isNullOrEmpty(AppConfig.typeFilter) || AppConfig.matchesFilter(anime.type, AppConfig.typeFilter))
                    && (AppConfig.isNullOrEmpty(AppConfig.statusFilter) || AppConfig.matchesFilter(anime.status, AppConfig.statusFilter))) {
                    temp.add(anime);
                }
            }
       }
      } catch (Throwable exception) {
        // A failure at any step returns whatever temp already holds.
        exception.printStackTrace();
      }

      return temp;
    }

    @Override
    protected void onPostExecute(ArrayList<AnimeItem> list) {
      try {
        // Runs on the UI thread. If the fragment has been collected, the exception is caught and
        // the result is dropped.
        fragmentRef.get().applyItems(list);
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }
}
