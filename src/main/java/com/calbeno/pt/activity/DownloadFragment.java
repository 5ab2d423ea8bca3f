/*
 * Shows the titles stored under the "DOWNLOAD" list in a RecyclerView, optionally filtered to
 * titles with updates and sorted by a saved preference. A DownloadLoadTask builds the list on a
 * background thread and passes it to showItems, which refills the list the adapter was created
 * with. onResume starts a load when that list is empty, the update toggle calls reload, and
 * confirming a selection deletes each chosen download's records and folder before loading again.
 * The loader field holds the latest task so onDetach can cancel it.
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AnimeItem;
import app.settings.DownloadListAdapter;
import app.settings.FileUtils;

@SuppressWarnings("rawtypes")
public class DownloadFragment extends Fragment {
	/**
	 * Created in onCreateView and handed to the adapter, so it is refilled in place rather than
	 * replaced; onResume reads it, so onCreateView must have run first.
	 */
	private ArrayList<AnimeItem> items;
	private DownloadListAdapter adapter;
	private RecyclerView recyclerView;
	private DownloadLoadTask loader;
	/**
	 * Read by the background task through its weak reference, so flipping it only affects the next
	 * load.
	 */
	private boolean showUpdates = false;

	/**
	 * Stores the new task in loader before returning it, so onDetach always cancels the most
	 * recent load.
	 */
	private DownloadLoadTask createLoader() {
		loader = new DownloadLoadTask(this);
		return loader;
	}

	public static DownloadFragment newInstance() {
		return new DownloadFragment();
	}

	/**
	 * Static and holding only a weak reference, so a pending load does not keep a closed fragment
	 * in memory.
	 */
	private static class DownloadLoadTask extends AsyncTask<String, Void, ArrayList<AnimeItem>> {
		private WeakReference<DownloadFragment> fragmentRef;

		private DownloadLoadTask(DownloadFragment context) {
			fragmentRef = new WeakReference<>(context);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected ArrayList<AnimeItem> doInBackground(String... params) {
			int sort = 3;
            ArrayList<AnimeItem> result = new ArrayList<>();
			try{
                // Read fresh on every load; entries keep database order unless one of the sorts
                // below applies.
                List<String> titlesList = (List<String>) AppConfig.getInstance().getDatabase().getList("DOWNLOAD");

                for (String title : titlesList) {
                    // Titles longer than 150 characters are skipped.
                    if (title.length() > 150) continue;
                    AnimeItem item = new AnimeItem();
                    item.title = title;
					// Without the filter every title is kept; with it, only titles for which
					// AnimeRepository.hasUpdate returns true.
					if (!fragmentRef.get().showUpdates) result.add(item);
					else {
                        if (AnimeRepository.hasUpdate(title)) result.add(item);
					}
				}

                SharedPreferences pref = MyApplication.getAppContext()
						.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
				// The default of 3 matches no case below, so the list keeps database order unless
				// the preference is 1 or 2.
				sort = pref.getInt("OTHER_SORT", 3);

				switch (sort) {
                case 1:
                    // String.compareTo orders by character code, so for example "Zeta" sorts
                    // before "alpha".
                    Collections.sort(result, (item1, item2) -> item1.title.compareTo(item2.title));
                    break;
                case 2:
                    // newest saved date first
                    final Date now = new Date();
                    Collections.sort(
							result,
							(item1, item2)
                                    -> {
								SimpleDateFormat formatter
										= new SimpleDateFormat("dd/MM/yyyy HH:mm");
								// Each title's saved date is stored in the same preferences, with
								// the title itself as the key.
								String dateStr1 = pref.getString(item1.title, "");
								String dateStr2 = pref.getString(item2.title, "");
								Date date1;
								try {
									date1 = formatter.parse(dateStr1);
								} catch (ParseException e) {
									// A missing or unparsable date counts as the sort's start time, so
									// such titles sort ahead of those with earlier saved dates.
									date1 = now;
									e.printStackTrace();
								}

								Date date2;
								try {
									date2 = formatter.parse(dateStr2);
								} catch (ParseException e) {
									date2 = now;
									e.printStackTrace();
								}
								if (date2 != null && date1 != null) {
									// The reversed arguments give descending order: if item1's
									// date is later, date2.compareTo(date1) is negative and item1
									// comes first.
									return date2.compareTo(date1);
								}
								return 0;
							});
					break;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<AnimeItem> result) {
			try {
				// Runs on the main thread; if the fragment is gone, the catch absorbs the failure
				// and nothing is shown.
				fragmentRef.get().showItems(result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the whole content and hides the adapter's loading row once results arrive.
	 */
	private void showItems(ArrayList<AnimeItem> result) {
		items.clear();
		items.addAll(result);
		adapter.showLoadingRow = false;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);
		((Main) activity).setTitleForSection(4);
	}
	/**
	 * Empties the list and selection first, so the old rows disappear while the new load runs.
	 */
	private void reload() {
		items.clear();
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
		createLoader().executeOnExecutor(AppConfig.executor);
	}
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		View rootView = inflater.inflate(R.layout.frag_download, container, false);
		// Enables the menu handled by onOptionsItemSelected; the next step drops tasks still
		// queued on the shared executor, so loads left waiting from earlier screens do not run
		// ahead of this one.
		setHasOptionsMenu(true);

		((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

		recyclerView = rootView.findViewById(R.id.animeList);
		items = new ArrayList<>();
		adapter = new DownloadListAdapter(getActivity(), items, -1);
        // The list starts in browse mode; action_edit switches it to selection.
        adapter.selectionMode = false;
        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
		recyclerView.addItemDecoration(new SpacingDecoration(2));

		return rootView;
	}

	@Override
	public void onDestroy() {
        // onDestroyView releases the adapter as well, so both lifecycle ends hand it back to
        // AppConfig.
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
		
		// cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips
		// onPostExecute, so a late result is not pushed into a detached fragment.
		if (loader != null) loader.cancel(true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// The ids are tested one after another; only one matches a given click, and the redraw
		// below runs for every item.
		if (itemId == R.id.action_showUpdate) {
            // toggles the filter that shows only updated titles
            showUpdates = !showUpdates;
            if (showUpdates) item.getIcon().setAlpha(255);
			else item.getIcon().setAlpha(100);
            reload();
		}
		if (itemId == R.id.action_edit) {
            adapter.selectionMode = true;
		}
		if (itemId == R.id.action_cancel) {
            adapter.selectionMode = false;
		}
		if (itemId == R.id.action_ok) {

            // Loaded once, shortened for each selected title, then written back in a single
            // putList.
            List<String> titlesList = AppConfig.getInstance().getDatabase(getActivity()).getList("DOWNLOAD");
            for (String title : adapter.selectedIds) {
                AppConfig.getInstance().removeDownload(title);
                AnimeItem anime = AnimeRepository.find(title);
                if (anime != null) {
                    // Resets the stored anime so it no longer counts as downloaded: every episode
                    // returns to state 0 with no bytes or segments, and the path is emptied before
                    // saving.
                    anime.downloaded = false;

                    for (AnimeItem.Episode2 episode: anime.episodes) {
                        episode.state = 0;
                        episode.downloadedBytes = 0;
                        episode.segments.clear();
                    }
                    anime.downloadPath = "";
                    AnimeRepository.save(anime);
                }

                String path = AppConfig.storePath
                        + "/" + title;
                // Removes every run of characters other than word characters, the two listed
                // Unicode letter ranges, digits, underscore, slash, dot and hyphen; for example a
                // title "My Show!" gives the folder name "MyShow".
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File animeDir = new File(path);
                try {
					// A failed delete is only logged, and the title is still removed from the list
					// below.
					FileUtils.delete(animeDir);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // List.remove(Object) drops only the first matching entry.
                titlesList.remove(title);
            }
            AppConfig.getInstance().getDatabase(getActivity()).putList("DOWNLOAD", titlesList);
            AppConfig.getInstance().setDataChanged(getContext(), true);

            adapter.selectionMode = false;
            createLoader().executeOnExecutor(AppConfig.executor);
		}
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.action_showUpdate);
		if(menuItem != null) {
			// The menu can be rebuilt, so the icon's alpha is re-derived from showUpdates: 255
			// while filtering, 100 otherwise.
			menuItem.getIcon().setAlpha(showUpdates ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}
    
	@Override
	public void onResume() {
		// Only an empty list triggers a load, so returning to a filled list just redraws it; a
		// load that found nothing runs again on each resume.
		if (items.size() == 0) {
			createLoader().executeOnExecutor(AppConfig.executor);
		} else {
		    adapter.notifyDataSetChanged();
		}
		super.onResume();
	}
}
