/*
 * Lists the catalogue titles that have a non-empty comment text on the server. When the view is
 * built, a background task walks the catalogue and fetches one comment URL per title in turn. It
 * hands the matching items to showItems, which replaces the adapter's rows and hides its loading
 * footer. The task holds the fragment weakly and is cancelled on detach.
 */
package com.calbeno.vi.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.vi.common.CommonData;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeListAdapter2;

/**
 * The comment board: the titles of the catalogue that have comments on the app's server
 * (AppConfig.baseUrl + "AnimeViet/" + title with '-' for spaces); each row shows its comment.
 */
public class CommentFragment extends Fragment {
    /**
     * Backing list shared with the adapter; showItems edits it in place so the adapter sees the
     * change.
     */
    private ArrayList<AnimeItem> items;
    private AnimeListAdapter2 adapter;
    private RecyclerView recyclerView;
    private CommentTask commentTask;

    public static CommentFragment newInstance() {
        return new CommentFragment();
    }

    private void showItems(List<AnimeItem> result) {
        items.clear();
        items.addAll(result);
        adapter.showLoadingFooter = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment weakly so a running request does not keep a closed screen in memory.
     */
    private static class CommentTask extends AsyncTask<Void, Void, List<AnimeItem>> {
        private WeakReference<CommentFragment> fragmentRef;

        private CommentTask(CommentFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<AnimeItem> doInBackground(Void... voids) {
            List<AnimeItem> result = new ArrayList<>();
            // Works on a copy of the shared catalogue; when that copy is empty, the list from
            // CommonData is used instead.
            List<AnimeItem> catalogue = new ArrayList<>(AppConfig.animeList);
            if (catalogue.isEmpty()) catalogue = CommonData.getInstance().getAnimeList();
            for (AnimeItem item : catalogue) {
                // Titles are fetched one at a time, each space becoming a dash, so "One Piece"
                // asks for baseUrl + "AnimeViet/One-Piece".
                String comment = AppConfig.fetchText(AppConfig.baseUrl + "AnimeViet/" + item.title.replaceAll(" ", "-"));
                // A null or empty answer drops the title from the board.
                if (!AppConfig.isNullOrEmpty(comment)) result.add(item);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<AnimeItem> result) {
            try {
                // If the fragment is gone, get() yields null; the exception is caught and printed
                // and the result is dropped.
                fragmentRef.get().showItems(result);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        ((Main) activity).setCurrentTab(7);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_recent, container, false);
        recyclerView = rootView.findViewById(R.id.animeList);
        items = new ArrayList<>();
        adapter = new AnimeListAdapter2(getActivity(), items, -1, null);
        AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        // The task starts each time the view is built, so returning to the tab fetches every title
        // again.
        commentTask = new CommentTask(this);
        commentTask.executeOnExecutor(AppConfig.executor);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with attachAdapter in onCreateView.
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled AsyncTask does not call onPostExecute, so no rows arrive after detach.
        if (commentTask != null) commentTask.cancel(true);
    }
}
