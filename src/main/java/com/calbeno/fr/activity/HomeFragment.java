/*
 * Shows the main anime list, filled by a HomeLoadTask that onCreateView starts with the base URL.
 * Depending on the stored "ANIME_SORT" value and the shared filters in AppConfig, the task either
 * parses entries out of the fetched home page or sorts and filters the catalogue loaded by
 * BackgroundTasks. It marks favourite and followed titles from the stored lists. applyItems
 * appends each batch to the adapter's list on the UI thread. The task keeps only a weak reference
 * to the fragment and is cancelled in onDetach.
 */
package com.calbeno.fr.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.HtmlSource;
import com.calbeno.MyApplication;
import com.calbeno.SpacingDecoration;
import com.calbeno.fr.common.BackgroundTasks;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeAdapter;
import app.settings.AnimeItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
  private AnimeAdapter adapter;
  private Activity activity;
  /**
   * currentPage and maxPage are reset to 1 in onCreateView and compared in applyItems to decide
   * when the adapter stops showing its loading state.
   */
  private int currentPage = 1;
  private int maxPage = 1;
  private HomeLoadTask loadTask;
  private RecyclerView recyclerView;
  private String url = "";

  private ArrayList<AnimeItem> items;

  private HomeLoadTask createLoadTask() {
    loadTask = new HomeLoadTask(this);
    return loadTask;
  }

  public static HomeFragment newInstance() {
    return new HomeFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    String s = AppConfig.titleFilter;

    // The title for position 1 is set only when no type, status, genre or title filter is active;
    // otherwise the activity's title is left unchanged.
    if (AppConfig.typeFilter.isEmpty()
        && (AppConfig.statusFilter.isEmpty())
        && (AppConfig.genreFilter.isEmpty())
        && (s.isEmpty())) {
      ((Main) activity).setTitleForPosition(1);
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.frag_home, container, false);

    ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

    // After pending executor tasks are dropped, paging restarts at page 1 of 1 for the new view.
    currentPage = 1;
    maxPage = 1;

    activity = getActivity();

    // getActivity can be null at this point, so the activity tracked by AppConfig is used instead.
    if (activity == null) {
      activity = AppConfig.getInstance().getCurrentActivity();
    }

    recyclerView = view.findViewById(R.id.animeList);
    items = new ArrayList<>();
    adapter = new AnimeAdapter(activity, items, -1, (ToolTipRelativeLayout) view.findViewById(R.id.tooltipRelativeLayout));

    AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);

    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
    recyclerView.addItemDecoration(new SpacingDecoration(2));

    url = BackgroundTasks.baseUrl;

    // The URL is the task's only parameter; doInBackground reads it as params[0] when it scrapes
    // the page.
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

  /**
   * Appends rather than replaces, so rows already shown stay; the task has already removed entries
   * whose URL matches them.
   */
  private void applyItems(List<AnimeItem> newItems) {

    if (!newItems.isEmpty()) {
      items.addAll(newItems);
    }

    // Loading ends on the last page or when a batch has 10 entries or fewer. With both counters
    // left at 1, the first test holds on every call.
    if (currentPage >= maxPage || newItems.size() <= 10) {
      adapter.loading = false;
    }

    if (currentPage == 1) {
      // The adapter is attached again after the first page arrives.
      AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
    }

    adapter.notifyDataSetChanged();
  }

  private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeItem>> {
    private WeakReference<HomeFragment> fragmentRef;
    /**
     * A snapshot of the rows on screen, used for the duplicate check off the UI thread.
     */
    private List<AnimeItem> shownItems;

    private HomeLoadTask(HomeFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected void onPreExecute() {
      shownItems = new ArrayList<>(fragmentRef.get().items);
    }

    @Override
    protected List<AnimeItem> doInBackground(String... params) {
      AnimeItem item;
      ArrayList<AnimeItem> arrayList = new ArrayList<>();
      // Settings are loaded from the same preferences file before the filters and sort mode are
      // read.
      AppConfig.getInstance().loadSettings(MyApplication.getAppContext(), "AnimeFrenchInfo");

      List<String> favorites = AppConfig.getInstance().getDatabase().getList("FAVORITES");
      List<String> follow = AppConfig.getInstance().getDatabase().getList("FOLLOW");
      // 0 scrapes the home page; 1 sorts the catalogue by rating, 3 by popularity, and any other
      // value by title.
      int mOrderBy = MyApplication.getAppContext().getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE).getInt("ANIME_SORT", 0);

      // An active filter needs the local catalogue, so the scraped home page cannot be used
      if (mOrderBy == 0) {
          if (!AppConfig.isNullOrEmpty(AppConfig.titleFilter) || !AppConfig.isNullOrEmpty(AppConfig.genreFilter) || !AppConfig.isNullOrEmpty(AppConfig.typeFilter) || !AppConfig.isNullOrEmpty(AppConfig.statusFilter)) {
              // With a filter set, mode 0 therefore falls back to rating order.
              mOrderBy = 1;
          }
      }

      try {
          if (mOrderBy == 0) {
              String url = params[0];
              // The text between the "[{" and "}]" markers of the fetched page is parsed as a JSON
              // array of entries, each with title, anime_url, url_image and episode fields.
              String jsonFormat = AppConfig.extractBetween(new HtmlSource(url).getContent(), "[{", "}]", true);
              JSONArray jsonArray = new JSONArray(jsonFormat);

              for (int j = 0; j < jsonArray.length(); j++) {
                  JSONObject jsonObject = jsonArray.getJSONObject(j);
                  String title = jsonObject.getString("title");
                  // Link and image values go through AppConfig.resolveUrl with the page URL as
                  // base.
                  String link = AppConfig.resolveUrl(url, jsonObject.getString("anime_url"));
                  String image = AppConfig.resolveUrl(url, jsonObject.getString("url_image"));
                  String episode = jsonObject.getString("episode");
                  item = new AnimeItem();
                  item.title = title;
                  // Hidden titles are dropped before any other field is filled.
                  if (AppConfig.isFiltered(AppConfig.hiddenTitles, title)) {
                      continue;
                  }

                  item.url = link;
                  item.imageUrl = image;
                  item.episode = episode;
                  // The flags come from exact title matches against the stored favourite and
                  // follow lists.
                  item.favorite = favorites.contains(title);
                  item.followed = follow.contains(title);

                  // Skip entries already shown or already collected in this batch
                  boolean isDuplicated = false;
                  // Entries are matched by URL against a copy of the items on screen, taken on the
                  // UI thread before the task started.
                  for (AnimeItem animeItem : shownItems) {
                      if (animeItem.url.contentEquals(item.url)) {
                          isDuplicated = true;
                          break;
                      }
                  }

                  // The batch is checked only when no shown row matched. For example, a URL listed
                  // twice on the page is kept once, at its first position.
                  if (!isDuplicated) {
                      for (AnimeItem animeItem : arrayList) {
                          if (animeItem.url.contentEquals(item.url)) {
                              isDuplicated = true;
                              break;
                          }
                      }

                      if (!isDuplicated) {
                          arrayList.add(item);
                      }
                  }
              }
          } else {
              // The catalogue lands in the shared AppConfig.animeList, and the sorts below reorder
              // that shared list in place.
              BackgroundTasks.getInstance().loadAnimeList();
              List<AnimeItem> animeList = AppConfig.animeList;

              if (mOrderBy == 3) {
                  // Descending popularity. A value that does not parse counts as 0, so "10", "3"
                  // and "x" come out as 10, 3, x.
                  Collections.sort(animeList, (item1, item2) -> {
                      Integer num1 = 0;
                      Integer num2 = 0;
                      try {
                          num2 = Integer.valueOf(item1.popularity);
                      } catch (Throwable e) {
                          e.printStackTrace();
                      }
                      try {
                          num1 = Integer.valueOf(item2.popularity);
                      } catch (Throwable e) {
                          e.printStackTrace();
                      }
                      return num1.compareTo(num2);
                  });
              } else if (mOrderBy == 1) {
                  // Descending rating with the same fallback: an unparseable rating counts as 0
                  // and sorts after every positive rating.
                  Collections.sort(animeList, (item1, item2) -> {
                      Float float1 = 0f;
                      Float float2 = 0f;
                      try {
                          float2 = Float.valueOf(item1.rating);
                      } catch (Throwable e) {
                          e.printStackTrace();
                      }
                      try {
                          float1 = Float.valueOf(item2.rating);
                      } catch (Throwable e) {
                          e.printStackTrace();
                      }
                      return float1.compareTo(float2);
                  });
              } else {
                  // Plain String order, so it is case-sensitive and uppercase letters sort before
                  // lowercase ones.
                  Collections.sort(animeList, (item1, item2) -> item1.title.compareTo(item2.title));
              }

              if (AppConfig.isNullOrEmpty(AppConfig.titleFilter) && AppConfig.isNullOrEmpty(AppConfig.genreFilter) && AppConfig.isNullOrEmpty(AppConfig.typeFilter) && AppConfig.isNullOrEmpty(AppConfig.statusFilter)) {
                  arrayList.addAll(animeList);
              } else {
                  for (AnimeItem anime : animeList) {
                      // The flags are written onto the shared catalogue objects themselves.
                      anime.favorite = favorites.contains(anime.title);
                      anime.followed = follow.contains(anime.title);

                      // An empty filter passes every entry, and each filter that is set must match
                      // its own field; with genre and status both set, both matchesFilter calls
                      // must be true.
                      boolean matches = (AppConfig.isNullOrEmpty(AppConfig.titleFilter) || AppConfig.matchesFilter(anime.title, AppConfig.titleFilter))
                          && (AppConfig.isNullOrEmpty(AppConfig.genreFilter) || AppConfig.matchesFilter(anime.genres, AppConfig.genreFilter))
                          && (AppConfig.isNullOrEmpty(AppConfig.typeFilter) || AppConfig.matchesFilter(anime.type, AppConfig.typeFilter))
                          && (AppConfig.isNullOrEmpty(AppConfig.statusFilter) || AppConfig.matchesFilter(anime.status, AppConfig.statusFilter));
                      if (matches) {
                          arrayList.add(anime);
                      }
                  }
              }
          }
      } catch (Throwable e) {
          // Any failure returns the entries gathered before it, so a partly parsed page still
          // shows.
          e.printStackTrace();
      }

      return arrayList;
    }

    @Override
    protected void onPostExecute(List<AnimeItem> list) {

      try {
        // Runs on the UI thread. If the fragment has been collected, the exception is caught and
        // the batch is dropped.
        fragmentRef.get().applyItems(list);

      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }
}
