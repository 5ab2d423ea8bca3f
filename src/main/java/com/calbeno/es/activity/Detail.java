/*
 * Shows one title, taken from AppConfig.selectedItem or rebuilt from the saved title and link.
 * When a stored copy exists, that copy is merged and used. onCreate draws what is known at once
 * and starts DetailTask, which loads the details through ChannelManager and then redraws.
 * refreshEpisodes rereads the stored copy, so download states written elsewhere show up. onResume
 * repeats it once the task has finished. The buttons edit FAVORITES and FOLLOW, and the dialog
 * queues ticked episodes for a DownloadCallback job.
 */
package com.calbeno.es.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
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
import com.calbeno.es.common.ChannelManager;
import com.calbeno.es.common.CoverLoader;
import com.calbeno.es.common.DownloadCallback;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.DownloadAdapter2;
import app.settings.EpisodeListAdapter2;

/**
 * Page of the title in AppConfig.selectedItem: its details, loaded through the crawler, its
 * episodes (a tap opens Episode), favorite/follow toggles, the author's titles and downloads.
 */
public class Detail extends AppCompatActivity {
    /**
     * DetailTask fills this same object in place. showDetails and the episode adapter read it.
     */
    private AnimeItem anime;
    private RecyclerView episodeList;
    /**
     * Kept so onResume can check whether the task is FINISHED and onDestroy can cancel it.
     */
    private DetailTask detailTask;

    /**
     * Loads the detail page (or, without a link, finds the title first); a stored copy is saved
     * again with the new episodes.
     */
    private static class DetailTask extends AsyncTask<Void, Void, AnimeItem> {
        private WeakReference<Detail> activityRef;
        /**
         * This is the activity's anime at construction, filled on the background thread.
         */
        private AnimeItem item;

        private DetailTask(Detail activity) {
            activityRef = new WeakReference<>(activity);
            item = activity.anime;
        }

        @Override
        protected AnimeItem doInBackground(Void... voids) {
            try {
                // With no link, the title is found by name and the result is merged into item.
                // Otherwise the page at item.url fills it.
                if (AppConfig.isNullOrEmpty(item.url)) {
                    AppConfig.getInstance().mergeItem(item, ChannelManager.getInstance().findByName(item.title));
                } else {
                    ChannelManager.getInstance().loadDetails(item.title, item, item.url);
                }
                // Only a title already stored is saved again. Browsing alone creates no record;
                // toggleList and startDownload do.
                if (AnimeRepository.exists(item.title)) AnimeRepository.save(item);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The item is returned even after a failure, so the screen redraws whatever was
            // filled.
            return item;
        }

        @Override
        protected void onPostExecute(AnimeItem result) {
            Detail activity = activityRef.get();
            // A closed or finishing activity has nothing to draw.
            if (activity == null || activity.isFinishing()) return;
            activity.showDetails();
            // Runs after the save in doInBackground, so newly loaded episodes come from the stored
            // copy.
            activity.refreshEpisodes();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.applyTheme(this, AppConfig.getInstance().getThemeIndex(this));
        // When the process starts straight into this screen, the source is restored from
        // "ANIME-SOURCE", lowercased, before any use.
        if (AppConfig.animeSource == null) {
            String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getApplicationContext(), source);
            AppConfig.animeSource = source;
        }
        setContentView(R.layout.es_detail);
        anime = AppConfig.selectedItem;
        // Recreated after the process ended: the title and link kept by onSaveInstanceState.
        if (anime == null && savedInstanceState != null) {
            anime = new AnimeItem();
            anime.title = savedInstanceState.getString("title");
            anime.url = savedInstanceState.getString("url");
        }
        // The stored object becomes anime after the incoming fields are merged into it. The screen
        // then shares the record that saves and downloads update.
        AnimeItem stored = AnimeRepository.find(anime.title);
        if (stored != null) {
            AppConfig.getInstance().mergeItem(stored, anime);
            anime = stored;
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(anime.title);

        findViewById(R.id.detailFavorite).setOnClickListener(v -> toggleList("FAVORITES"));
        findViewById(R.id.detailFollow).setOnClickListener(v -> toggleList("FOLLOW"));
        findViewById(R.id.detailDownload).setOnClickListener(v -> showDownloadDialog());
        findViewById(R.id.detailAuthor).setOnClickListener(v -> openAuthor());

        episodeList = findViewById(R.id.lstDetail);
        episodeList.setLayoutManager(new LinearLayoutManager(this));
        episodeList.addItemDecoration(new DividerDecoration(this, 0));
        episodeList.addItemDecoration(new SpacingDecoration(2));
        // The known episodes show before DetailTask returns.
        episodeList.setAdapter(new EpisodeListAdapter2(this, anime, -1));
        showDetails();

        // Created after anime is settled, so the task captures the merged object.
        detailTask = new DetailTask(this);
        detailTask.executeOnExecutor(AppConfig.executor);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", anime.title);
        outState.putString("url", anime.url);
    }

    private void showDetails() {
        ((TextView) findViewById(R.id.detailTitle)).setText(anime.title);
        // Three lines: type, status and date, then genres, then views. trim drops blanks and
        // newlines only at the ends.
        String info = anime.type + "  " + anime.status + "  " + anime.date + "\n" + anime.genres + "\n" + anime.views;
        ((TextView) findViewById(R.id.detailInfo)).setText(info.trim());
        ((TextView) findViewById(R.id.detailDescription)).setText(anime.description);
        // An empty author blanks the label, and openAuthor then does nothing.
        String author = ChannelManager.getInstance().getAuthor(anime.title);
        ((TextView) findViewById(R.id.detailAuthor)).setText(author.isEmpty() ? "" : AppConfig.getString(R.string.value_author) + " " + author);
        ImageView cover = findViewById(R.id.detailCover);
        // The cached "<title>.jpg" in coverPath is tried first. Otherwise CoverLoader gets that
        // same name and folder.
        Bitmap bitmap = AppConfig.getInstance().loadBitmap(anime.title + ".jpg", AppConfig.coverPath);
        if (bitmap != null) {
            cover.setImageBitmap(bitmap);
        } else if (!AppConfig.isNullOrEmpty(anime.imageUrl)) {
            new CoverLoader(cover).executeOnExecutor(AppConfig.executor, anime.imageUrl, anime.title + ".jpg", AppConfig.coverPath);
        }
        // Both icons are recomputed from the lists on each call, so toggleList only has to call
        // showDetails.
        boolean favorite = AppConfig.getInstance().getDatabase(this).getList("FAVORITES").contains(anime.title);
        ((ImageButton) findViewById(R.id.detailFavorite)).setImageResource(favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        boolean follow = AppConfig.getInstance().getDatabase(this).getList("FOLLOW").contains(anime.title);
        ((ImageButton) findViewById(R.id.detailFollow)).setImageResource(follow ? R.drawable.follow_icon : R.drawable.unfollow_icon);
    }

    /**
     * Adds the title in front of the list (and stores it), or removes it.
     */
    private void toggleList(String key) {
        ArrayList<String> list = AppConfig.getInstance().getDatabase(this).getList(key);
        if (list.contains(anime.title)) {
            list.remove(anime.title);
        } else {
            // New entries go to the front. Adding also saves the title's record, while removing
            // leaves the record in place.
            list.add(0, anime.title);
            AnimeRepository.save(anime);
        }
        AppConfig.getInstance().getDatabase(this).putList(key, list);
        // Marks the lists as changed after putList has stored the edited list.
        AppConfig.getInstance().setDataChanged(this, true);
        showDetails();
    }

    private void openAuthor() {
        String author = ChannelManager.getInstance().getAuthor(anime.title);
        if (author.isEmpty()) return;
        AppConfig.authorName = author;
        startActivity(new Intent(this, SearchByAuthor.class));
    }

    /**
     * Checklist of the episodes; the new ticks are queued (state 1) and the title's download
     * starts, with the title put in DOWNLOAD.
     */
    private void showDownloadDialog() {
        // selected is handed to DownloadAdapter2 and read only when Yes is pressed.
        List<String> selected = new ArrayList<>();
        RecyclerView list = new RecyclerView(this);
        list.setId(R.id.lstDetail);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new DownloadAdapter2(this, anime, selected, -1));
        new AlertDialog.Builder(this)
                .setTitle(AppConfig.getString(R.string.es_download_title))
                .setView(list)
                .setPositiveButton(AppConfig.getString(R.string.msg_yes), (dialog, which) -> startDownload(selected))
                .setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void startDownload(List<String> selected) {
        boolean queued = false;
        for (AnimeItem.Episode2 episode : anime.episodes) {
            // Only episodes in state 0 are queued. Example: ticks on episodes in states 0 and 2
            // turn only the first into 1.
            if (episode.state == 0 && selected.contains(episode.title)) {
                episode.state = 1;
                queued = true;
            }
        }
        // Nothing newly queued means no save, no job and no toast.
        if (!queued) return;
        anime.downloading = true;
        // Saved before the job starts, so the queued states are in the stored copy that
        // refreshEpisodes reads.
        AnimeRepository.save(anime);
        ArrayList<String> downloads = AppConfig.getInstance().getDatabase(this).getList("DOWNLOAD");
        // The title is added to DOWNLOAD once, at the front.
        if (!downloads.contains(anime.title)) {
            downloads.add(0, anime.title);
            AppConfig.getInstance().getDatabase(this).putList("DOWNLOAD", downloads);
            AppConfig.getInstance().setDataChanged(this, true);
        }
        AppConfig.getInstance().startDownload(anime.title, new DownloadCallback(anime.title));
        Toast.makeText(this, AppConfig.getString(R.string.es_download_started), Toast.LENGTH_SHORT).show();
        refreshEpisodes();
    }

    /**
     * Lists the episodes again from the stored copy (after the details load, a download or a
     * return from Episode).
     */
    private void refreshEpisodes() {
        // The stored copy may hold states written by the download job. anime is merged into it and
        // replaced by it.
        AnimeItem stored = AnimeRepository.find(anime.title);
        if (stored != null) {
            AppConfig.getInstance().mergeItem(stored, anime);
            anime = stored;
        }
        // A new adapter is built because anime may now be a different object.
        episodeList.setAdapter(new EpisodeListAdapter2(this, anime, -1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only after the first load. Until then, DetailTask refreshes the list itself when it
        // completes.
        if (detailTask != null && detailTask.getStatus() == AsyncTask.Status.FINISHED) refreshEpisodes();
        try {
            // A failure to apply the orientation setting is logged, and the screen stays as it is.
            setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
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
    protected void onDestroy() {
        super.onDestroy();
        // A task finishing after this finds isFinishing() true and draws nothing.
        if (detailTask != null) detailTask.cancel(true);
    }
}
