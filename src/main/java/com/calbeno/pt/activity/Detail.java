/*
 * Shows one anime's details and episodes, and edits the favorite, follow and download lists from
 * its buttons. onCreate takes the item from AppConfig.selectedItem, or from the title and link
 * saved in the bundle, and swaps in the stored copy when one exists. It draws that copy at once
 * through showDetails and starts DetailTask. The task fills the same AnimeItem from the detail
 * page off the UI thread, saves it if the title is already stored, and returns the author;
 * showDetails then redraws. refresh and startDownloads keep the adapter in step with the
 * repository copy whenever episode states change.
 */
package com.calbeno.pt.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.pt.common.CoverLoadTask;
import com.calbeno.pt.common.DownloadTask;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.DownloadAdapter2;
import app.settings.EpisodeListAdapter;

/**
 * Details of the anime handed over in AppConfig.selectedItem: cover, synopsis, author and the
 * episode list (newest first, EpisodeListAdapter; a tap opens Episode). The stored copy is shown
 * first; the detail page then refreshes it. Favorite and follow buttons edit the FAVORITES and
 * FOLLOW lists; the download button queues the chosen episodes; the author opens SearchByAuthor and
 * "related" SearchRelated with the detail page (its related list).
 */
public class Detail extends AppCompatActivity {
    private AnimeItem anime;
    /**
     * Null until DetailTask returns an author. While it is null, showDetails hides the author row
     * and openAuthor does nothing.
     */
    private String author;
    private EpisodeListAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView coverView;
    private TextView dateView, descriptionView, authorView;
    private ImageButton favoriteButton, followButton;
    private View progressBar;
    private DetailTask detailTask;

    /**
     * Reads the detail page off the UI thread; the activity is held weakly.
     */
    private static class DetailTask extends AsyncTask<Void, Void, String> {
        private WeakReference<Detail> activityRef;
        /**
         * This is the same object as the activity's anime when the task is built, so the details
         * fetchDetails writes into it are what showDetails later draws.
         */
        private AnimeItem anime;

        private DetailTask(Detail activity) {
            activityRef = new WeakReference<>(activity);
            anime = activity.anime;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Fills anime in place from its page. Any failure ends the task with null, which
                // onPostExecute turns into the connection toast.
                com.calbeno.pt.common.AnimeRepository.getInstance().fetchDetails(anime.title, anime, anime.url);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
            // A title already kept (favorite, follow, recent, download) keeps its new episodes.
            if (AnimeRepository.exists(anime.title)) {
                AppConfig.getInstance().updateItem(anime);
                AnimeRepository.save(anime);
            }
            // Read from the pt repository after fetchDetails, so the author reflects the page just
            // loaded.
            return com.calbeno.pt.common.AnimeRepository.getInstance().getAuthor(anime.title);
        }

        @Override
        protected void onPostExecute(String author) {
            Detail activity = activityRef.get();
            // The task can outlive the activity, so the UI work is skipped once the activity is
            // collected or closing.
            if (activity == null || activity.isFinishing()) return;
            if (author == null) {
                Toast.makeText(activity, "Can't load details. Please check your connection!", Toast.LENGTH_SHORT).show();
            } else {
                // A null result keeps any author already shown. showDetails runs in both cases, so
                // the progress bar is always hidden.
                activity.author = author;
            }
            activity.showDetails();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        // When the process restarts straight into this screen, the source is restored from the
        // lower-cased "RootInfo" preference before anything reads AppConfig.
        if (AppConfig.animeSource == null) {
            String source = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }
        anime = AppConfig.selectedItem;
        // Recreated after the process ended: the title and link kept by onSaveInstanceState.
        if (anime == null && savedInstanceState != null) {
            anime = new AnimeItem();
            anime.title = savedInstanceState.getString("title");
            anime.url = savedInstanceState.getString("url");
        }
        // With neither a handed-over item nor saved state there is nothing to show, so the
        // activity closes before any view is set up.
        if (anime == null) {
            finish();
            return;
        }
        // The stored copy carries the episode states and flags. It takes the incoming link when
        // its own is missing, so DetailTask still has a page to load.
        AnimeItem stored = AnimeRepository.find(anime.title);
        if (stored != null) {
            if (AppConfig.isNullOrEmpty(stored.url)) stored.url = anime.url;
            anime = stored;
        }
        setContentView(R.layout.pt_act_detail);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(anime.title);

        coverView = findViewById(R.id.coverView);
        dateView = findViewById(R.id.dateView);
        descriptionView = findViewById(R.id.descriptionView);
        authorView = findViewById(R.id.pt_author);
        favoriteButton = findViewById(R.id.btnFavorites);
        followButton = findViewById(R.id.btnFollow);
        progressBar = findViewById(R.id.progressBar);
        ((TextView) findViewById(R.id.titleView)).setText(anime.title);
        favoriteButton.setOnClickListener(v -> toggleList("FAVORITES", v));
        followButton.setOnClickListener(v -> toggleList("FOLLOW", v));
        authorView.setOnClickListener(this::openAuthor);
        findViewById(R.id.pt_download).setOnClickListener(this::chooseDownloads);
        findViewById(R.id.pt_related).setOnClickListener(this::openRelated);

        recyclerView = findViewById(R.id.lstDetail);
        adapter = new EpisodeListAdapter(this, anime, -1);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        // Draws the stored data right away. The progress bar shown next stays visible until
        // DetailTask's onPostExecute calls showDetails again, which hides it.
        showDetails();
        progressBar.setVisibility(View.VISIBLE);
        detailTask = new DetailTask(this);
        detailTask.executeOnExecutor(AppConfig.executor);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the title and link are kept, matching what onCreate reads back when selectedItem is
        // gone.
        outState.putString("title", anime.title);
        outState.putString("url", anime.url);
    }

    private void showDetails() {
        progressBar.setVisibility(View.GONE);
        dateView.setText(anime.date);
        descriptionView.setText(anime.description);
        authorView.setText(author == null ? "" : AppConfig.getString(R.string.value_author) + " " + author);
        authorView.setVisibility(author == null ? View.GONE : View.VISIBLE);
        // The button icons come from the saved lists, not from anime.favorite or anime.followed.
        List<String> favorites = AppConfig.getInstance().getDatabase(this).getList("FAVORITES");
        List<String> follows = AppConfig.getInstance().getDatabase(this).getList("FOLLOW");
        favoriteButton.setImageResource(favorites.contains(anime.title) ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        followButton.setImageResource(follows.contains(anime.title) ? R.drawable.follow_icon : R.drawable.unfollow_icon);
        String imgName = anime.title + ".jpg";
        // Covers are cached as "<title>.jpg" in coverPath. A missing file is downloaded by
        // CoverLoadTask under the same name when an image URL is known; otherwise the view keeps
        // its default image.
        Bitmap img = AppConfig.getInstance().loadBitmap(imgName, AppConfig.coverPath);
        if (img != null) {
            coverView.setImageBitmap(img);
        } else if (!AppConfig.isNullOrEmpty(anime.imageUrl)) {
            new CoverLoadTask(coverView).executeOnExecutor(AppConfig.executor, anime.imageUrl, imgName, AppConfig.coverPath);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads the stored copy after an episode row changed it (download deleted).
     */
    public void refresh() {
        AnimeItem stored = AnimeRepository.find(anime.title);
        // When anime is itself the stored object, there is nothing to copy. Otherwise only the
        // episode list and the download flag are taken over, so details loaded by DetailTask stay
        // in place.
        if (stored != null && stored != anime) {
            anime.episodes = stored.episodes;
            anime.downloading = stored.downloading;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the title to the front of the list or takes it out; an added title is stored.
     */
    private void toggleList(String key, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Removing first keeps the title at most once in the list. With [A, B], toggling B gives
        // [A]; toggling C gives [C, A, B].
        ArrayList<String> list = AppConfig.getInstance().getDatabase(this).getList(key);
        boolean add = !list.contains(anime.title);
        list.remove(anime.title);
        if (add) {
            list.add(0, anime.title);
            // Only an added title is saved to the repository; a removed title keeps its stored
            // copy.
            AppConfig.getInstance().updateItem(anime);
            AnimeRepository.save(anime);
        }
        AppConfig.getInstance().getDatabase(this).putList(key, list);
        // Marks the lists as changed so other screens can reload them.
        AppConfig.getInstance().setDataChanged(this, true);
        if (key.equals("FAVORITES")) {
            anime.favorite = add;
            favoriteButton.setImageResource(add ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        } else {
            anime.followed = add;
            followButton.setImageResource(add ? R.drawable.follow_icon : R.drawable.unfollow_icon);
        }
    }

    private void openAuthor(View view) {
        // Tapping the author does nothing until an author is known.
        if (AppConfig.isNullOrEmpty(author)) return;
        AppConfig.authorName = author;
        startActivity(new Intent(this, SearchByAuthor.class));
    }

    private void openRelated(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        Intent intent = new Intent(this, SearchRelated.class);
        intent.putExtra("RelatedURL", anime.url);
        startActivity(intent);
    }

    /**
     * Episode checklist; OK queues the newly checked episodes (state 1), puts the title at the
     * front of DOWNLOAD and starts its download job.
     */
    private void chooseDownloads(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // With no episodes there is nothing to choose, so no dialog opens.
        if (anime.episodes.isEmpty()) return;
        List<String> selected = new ArrayList<>();
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        // DownloadAdapter2 records the checked episode titles in selected, which the OK button
        // then passes to startDownloads.
        list.setAdapter(new DownloadAdapter2(this, anime, selected, -1));
        new AlertDialog.Builder(this)
                .setTitle(AppConfig.getString(R.string.menu_download))
                .setView(list)
                .setPositiveButton("OK", (dialog, which) -> startDownloads(selected))
                .setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss())
                .show();
    }

    public void startDownloads(List<String> selected) {
        AppConfig.getInstance().updateItem(anime);
        boolean queued = false;
        for (AnimeItem.Episode2 episode : anime.episodes) {
            // Only episodes in state 0 move to queued (state 1). Episodes already queued or
            // finished are left as they are, even if checked.
            if (episode.state == 0 && selected.contains(episode.title)) {
                episode.state = 1;
                queued = true;
            }
        }
        // When nothing is newly queued, no list, repository entry or download job is touched.
        if (!queued) return;
        anime.downloading = true;
        AnimeRepository.save(anime);
        ArrayList<String> downloads = AppConfig.getInstance().getDatabase(this).getList("DOWNLOAD");
        // Removing and then inserting at index 0 moves the title to the front without a duplicate.
        // Main.restoreDownloads reverses this list, so older entries restart first.
        downloads.remove(anime.title);
        downloads.add(0, anime.title);
        AppConfig.getInstance().getDatabase(this).putList("DOWNLOAD", downloads);
        AppConfig.getInstance().setDataChanged(this, true);
        AppConfig.getInstance().startDownload(anime.title, new DownloadTask(anime.title));
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // adapter is null when onCreate finished early, which is why the refresh below is guarded.
        super.onResume();
        try {
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Watched flags change in the player.
        if (adapter != null) refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the detail fetch. If the task still completes, the weak reference and the
        // isFinishing check stop it from touching the closed activity.
        if (detailTask != null) detailTask.cancel(true);
    }
}
