/*
 * Shows downloaded anime as swipeable RecyclerView rows and handles their per-row actions: mark
 * read or unread, delete, start or stop a download, open details, and multi-select. Rows are bound
 * from the shared `episodes` list, plus one loading footer row while `hasMore` is true. A row
 * whose item has an empty `url` starts an `EpisodeInfoTask`, which fills the item in the
 * background and then asks the adapter to rebind that position. Click handlers look up the
 * holder's position at click time and act on the list, AppConfig and AnimeRepository. Deletion
 * removes the row at once and does the file and database cleanup on a separate thread.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.de.activity.Detail;
import com.calbeno.de.common.AnimeInfoFetcher;
import com.calbeno.de.common.ImageLoadTask;
import com.calbeno.de.common.ListSyncCallback;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter12 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list reference handed to the constructor is stored as-is, so removals in onDeleteClicked
     * also change the caller's list.
     */
    private List<AnimeItem> episodes;
    private Context context;
    /**
     * The row painted with the highlight colour when not in selection mode; setHighlightedPosition
     * changes it without repainting other rows.
     */
    private int highlightedPosition;

    /**
     * Selection is keyed by title, so two items with the same title are checked and unchecked
     * together.
     */
    public List<String> selectedIds;
    /**
     * Titles whose info task has been started, so rebinding a row with an empty url does not start
     * a second task.
     */
    public List<String> loadingIds;
    public boolean selectionMode = false;
    /**
     * When true, getItemCount adds one footer row after the last item.
     */
    public boolean hasMore = true;

    public DownloadAdapter12(Context context, ArrayList<AnimeItem> anime, int highlightedPosition) {
        this.context = context;
        this.episodes = anime;
        this.highlightedPosition = highlightedPosition;
        this.selectedIds = new ArrayList<>();
        this.loadingIds = new ArrayList<>();

    }


    /**
     * Positions past the end of the list are the footer (type 0) and all others are item rows
     * (type 1); with 5 items and hasMore set, position 5 is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= episodes.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * The footer holder gets a null context, which is fine because onBindViewHolder returns before
     * using any row field for footer positions.
     */
    @NonNull
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_download, parent, false);
            return new AnimeViewHolder(context, itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            return new AnimeViewHolder(null, itemView);
        }


    }


    /**
     * Resets every view the holder shows, because holders are recycled and would otherwise keep
     * the previous item's icons, tags, alpha and listeners.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int _position) {

        AnimeViewHolder viewHolder = (AnimeViewHolder) holder;
        final int position = holder.getAbsoluteAdapterPosition();
        // Footer positions have nothing to bind.
        if (position >= episodes.size()) {
            return;
        }

        // Click handlers read the holder's current position at click time. Each one rechecks it
        // against the list bounds, since the list can shrink before a click.
        viewHolder.position = position;

        final AnimeItem anime = episodes.get(position);
        if (anime == null ) return;

        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        viewHolder.swipeLayout.setClickToClose(true);
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.itemView.findViewById(R.id.bottom_wrapper));
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, viewHolder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = viewHolder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnMarkAsWatched = viewHolder.swipeLayout.findViewById(R.id.btnRead);


        // Without this, each rebind of a recycled holder would add another listener, and opening
        // the row would play the animations once per bind.
        viewHolder.swipeLayout.removeAllSwipeListener();
        viewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnDelete));

                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnRead));
            }
        });


        // A row counts as watched only if every episode is watched; with an empty episode list the
        // loop leaves this true, but the size check below still shows it as unread.
        boolean isWatched = true;
        for (AnimeItem.Episode2 e : anime.episodes) {
            if (!e.watched) {
                isWatched = false;
            }
        }

        if (isWatched && anime.episodes.size() > 0) {
            btnMarkAsWatched.setImageResource(R.drawable.read_icon);
            // The tag records the current state for onToggleRead: 1 means read and 0 means unread.
            btnMarkAsWatched.setTag(1);
            viewHolder.container.setAlpha(0.6f);
        } else {
            btnMarkAsWatched.setImageResource(R.drawable.unread_icon);
            btnMarkAsWatched.setTag(0);
            viewHolder.container.setAlpha(1f);
        }

        if (selectionMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setChecked(selectedIds.contains(anime.title));

        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        // Only the &amp; entity is unescaped.
        viewHolder.titleText.setText(anime.title.replaceAll("&amp;","&"));


        if (anime.date != null && !anime.date.isEmpty()) {
            viewHolder.dateText.setVisibility(View.VISIBLE);
            viewHolder.dateText.setText(anime.date);
        } else {
            viewHolder.dateText.setVisibility(View.INVISIBLE);
        }


        // An empty url means the item's info is not loaded yet, so the row fills its text fields
        // only after the task rebinds it.
        if ((anime.url.isEmpty()) && !loadingIds.contains(anime.title)) {


            EpisodeInfoTask episodeInfoTask = new EpisodeInfoTask(this, episodes.get(position), position);
            episodeInfoTask.executeOnExecutor(AppConfig.executor);
            loadingIds.add(anime.title);


        } else {

            viewHolder.episodeCountText.setText(context.getString(R.string.string_episode) + ": " + anime.episodes.size());
            viewHolder.descriptionText.setText(anime.description);

            String coverName = anime.title + ".jpg";

            // Uses the cover cached as "<title>.jpg" in the cover folder; if there is none,
            // ImageLoadTask downloads it from imageUrl under that name.
            Bitmap coverBitmap = AppConfig.getInstance().loadBitmap(coverName, AppConfig.coverPath);
            if (coverBitmap != null) {
                viewHolder.coverImage.setImageBitmap(coverBitmap);
            } else {
                new ImageLoadTask(viewHolder.coverImage).executeOnExecutor(AppConfig.executor, anime.imageUrl, coverName, AppConfig.coverPath);
            }

            new AppConfig.DetailLoadTask(viewHolder.progressBar, viewHolder.progressView, viewHolder.sizeText).executeOnExecutor(AppConfig.executor, anime);


            // Play button tags read by onPlayPauseClicked: 0 shows play, 1 shows pause, and 2
            // shows the queued icon when AppConfig reports the title as queued.
            if (anime.downloading && !AppConfig.getInstance().isDownloading(anime.title)) {

                if (AppConfig.getInstance().isQueued(anime.title)) {
                    viewHolder.playButton.setTag(2);
                    viewHolder.playButton.setImageResource(R.drawable.queue_icon);
                } else {
                    viewHolder.playButton.setTag(1);
                    viewHolder.playButton.setImageResource(R.drawable.pause_icon);
                }

            } else {
                viewHolder.playButton.setTag(0);
                viewHolder.playButton.setImageResource(R.drawable.play_icon);
            }

        }


        if (anime.unread) {
            viewHolder.newBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newBadge.setVisibility(View.INVISIBLE);
        }

        // Both theme colours are resolved on every bind; the handlers set below capture them so
        // they can repaint the row later.
        final Resources.Theme theme = context.getTheme();
        final TypedValue background = new TypedValue();
        final TypedValue highlighted = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, background, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, highlighted, true);

        final int bgColor = background.data;
        final int hlColor = highlighted.data;


        if (!selectionMode) {
            if (position == highlightedPosition) {
                viewHolder.container.setBackgroundColor(hlColor);
            } else {
                viewHolder.container.setBackgroundColor(bgColor);
            }

        } else {

            // The checkbox listener is only set in selection mode, where the checkbox is visible.
            viewHolder.checkBox.setOnClickListener(v -> onCheckChanged(viewHolder.getAbsoluteAdapterPosition(), hlColor, bgColor,v));

            if (viewHolder.checkBox.isChecked()) {
                viewHolder.container.setBackgroundColor(hlColor);
            } else {
                viewHolder.container.setBackgroundColor(bgColor);
            }

        }

        // Each handler reads getAbsoluteAdapterPosition when clicked, not the bound position, so
        // rows that moved after a deletion still act on the right item.
        btnMarkAsWatched.setOnClickListener((v) -> onToggleRead(viewHolder.getAbsoluteAdapterPosition(),viewHolder,v));
        btnDelete.setOnClickListener((v) -> onDeleteClicked(viewHolder.getAbsoluteAdapterPosition(),v));
        viewHolder.playButton.setOnClickListener(v -> onPlayPauseClicked(viewHolder.getAbsoluteAdapterPosition(),v));
        viewHolder.container.setOnClickListener(v -> onItemClicked(viewHolder,viewHolder.getAbsoluteAdapterPosition(),hlColor, bgColor,v));

        // On TV, focus stands in for touch feedback: the focused row takes the highlight colour.
        if(AppConfig.isTvMode()) {
            viewHolder.container.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(hlColor);
                } else {
                    v.setBackgroundColor(bgColor);
                }
            });
        }
    }

    /**
     * The checkbox has already changed state by the time this runs; its direct parent is the view
     * that gets repainted.
     */
    private void onCheckChanged(int position, @ColorInt int hlColor, @ColorInt int bgColor, View v) {
        if (position < 0 || position >= episodes.size()) {
            return;
        }

        final AnimeItem anime = episodes.get(position);


        final CheckBox b = (CheckBox) v;
        if (b.isChecked()) {
            selectedIds.add(anime.title);
            ((View)v.getParent()).setBackgroundColor(hlColor);
        } else {
            selectedIds.remove(anime.title);
            ((View)v.getParent()).setBackgroundColor(bgColor);
        }

    }

    /**
     * The shake plays before the bounds check, so every tap animates even if the row is gone.
     */
    private void onToggleRead(int position, AnimeViewHolder viewHolder, View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);

        if (position < 0 || position >= episodes.size()) {
            return;
        }


       final AppConfig config = AppConfig.getInstance();
        final AnimeItem anime = episodes.get(position);

        config.updateItem(anime);

        final ImageButton button = (ImageButton) v;

        // Tag 0 (unread) marks the item and all its episodes as read; tag 1 does the reverse.
        if ((Integer) button.getTag() == 0) {
            button.setImageResource(R.drawable.read_icon);
            button.setTag(1);
            viewHolder.newBadge.setVisibility(View.INVISIBLE);
            anime.unread = false;
            for (AnimeItem.Episode2 e : anime.episodes) {
                e.watched = true;
            }


            // Marking read goes through markRead, while marking unread goes through save.
            AnimeRepository.markRead(anime);

            viewHolder.container.setAlpha(0.6f);
        } else {
            button.setImageResource(R.drawable.unread_icon);
            button.setTag(0);
            viewHolder.newBadge.setVisibility(View.VISIBLE);
            anime.unread = true;
            for (AnimeItem.Episode2 e : anime.episodes) {
                e.watched = false;
            }
            AnimeRepository.save(anime);
            viewHolder.container.setAlpha(1f);
        }
    }

    /**
     * The row disappears at once, while deleteDownload runs on its own thread against the item
     * captured here.
     */
    private void onDeleteClicked(int position, View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);

        if (position < 0 || position >= episodes.size()) {
            return;
        }


        final AnimeItem episode = episodes.get(position);


        Thread t = new Thread(() -> {
            deleteDownload(episode);
        });
        t.start();

        episodes.remove(position);
        notifyItemRemoved(position);

    }

    /**
     * Acts on the item AnimeRepository returns for the row's title, not on the list entry itself;
     * if the repository has no such item, only the animation happens.
     */
    private void onPlayPauseClicked(int position, View v) {
        YoYo.with(Techniques.Tada)
                .duration(500)
                .playOn(v);

        if (position < 0 || position >= episodes.size()) {
            return;
        }

        ImageButton button = (ImageButton) v;

        AnimeItem anime = AnimeRepository.find(episodes.get(position).title);

        if(anime==null) return;

        // Tag 0 starts the download; the icon is chosen after startDownload, since only then does
        // isQueued tell whether the download is running or waiting.
        if (button.getTag().equals(0)) {
            anime.downloading = true;
            AnimeRepository.save(anime);
            AppConfig.getInstance().startDownload(anime.title, new ListSyncCallback(anime.title));

            if (AppConfig.getInstance().isQueued(anime.title)) {
                button.setTag(2);
                button.setImageResource(R.drawable.queue_icon);
            } else {
                button.setTag(1);
                button.setImageResource(R.drawable.pause_icon);
            }
        } else {

            // Any non-zero tag, pause or queued, stops the download and resets the button to play.
            AppConfig.getInstance().stopDownload(anime.title);
            AppConfig.getInstance().processQueue();
            anime.downloading = false;
            AnimeRepository.save(anime);
            button.setTag(0);
            button.setImageResource(R.drawable.play_icon);
        }
    }

    /**
     * Outside selection mode a tap opens the detail screen; inside it, a tap toggles the row's
     * checkbox the same way onCheckChanged does.
     */
    private void onItemClicked(AnimeViewHolder viewHolder, int position, @ColorInt int hlColor, @ColorInt int bgColor,View v) {

        YoYo.with(Techniques.Shake)
                .duration(200)
                .playOn(viewHolder.itemView);

        if (position < 0 || position >= episodes.size()) {
            return;
        }

        final AnimeItem anime = episodes.get(position);

        if (!selectionMode) {
            // Only this row is repainted; the previously highlighted row keeps its colour until it
            // is rebound.
            setHighlightedPosition(position);
            viewHolder.container.setBackgroundColor(hlColor);
            // The intent carries no extras, so the chosen item is passed through the static
            // AppConfig.selectedItem.
            AppConfig.selectedItem = anime;
            Intent myIntent = new Intent(context, Detail.class);
            context.startActivity(myIntent);

        } else {

            viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
            if (viewHolder.checkBox.isChecked()) {
                selectedIds.add(anime.title);
                viewHolder.container.setBackgroundColor(hlColor);
            } else {
                selectedIds.remove(anime.title);
                viewHolder.container.setBackgroundColor(bgColor);
            }

        }


    }


    /**
     * Clearing loadingIds too means any item that still has an empty url starts a fresh info task
     * on its next bind.
     */
    public void clearSelection() {
        selectedIds.clear();
        loadingIds.clear();
    }

    /**
     * Runs off the main thread. It stops the download, resets each episode's state, progress and
     * segments, deletes the folder, and removes the title from the stored "DOWNLOAD" list.
     */
    private void deleteDownload(AnimeItem selectedAnime) {

        if (selectedAnime != null) {
            AppConfig.getInstance().stopDownload(selectedAnime.title);
            selectedAnime.downloading = false;
            for (AnimeItem.Episode2 e : selectedAnime.episodes) {
                e.state = 0;
                e.progress = 0;
                e.segments.clear();
            }
            selectedAnime.downloadPath = "";

            String path = AppConfig.storePath + "/" + selectedAnime.title;
            // Drops every run of characters outside the allowed set; for example, a title "A: B!"
            // becomes the folder name "AB".
            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

            File fileOrDirectory = new File(path);

            try {
                // The folder is deleted only if it lies inside the local store folder; any failure
                // is printed and the cleanup goes on.
                if (DownloadAdapter11.isInsideDir(new File(AppConfig.localPath(AppConfig.storePath)), fileOrDirectory)) {
                    FileUtils.delete(fileOrDirectory);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


            // Reading, changing and writing back the "DOWNLOAD" list is done under one class-wide
            // lock, so two deletes running at once cannot overwrite each other's removal.
            synchronized (DownloadAdapter12.class) {
                ArrayList<String> l = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                l.remove(selectedAnime.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", l);
            }

            AppConfig.getInstance().setDataChanged(context,true);

            AnimeRepository.save(selectedAnime);


        }
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }



    /**
     * With 10 items and hasMore set this returns 11; the extra row is the footer.
     */
    @Override
    public int getItemCount() {
        return episodes.size() + (hasMore ? 1 : 0);
    }

    public void setHighlightedPosition(int position) {
        this.highlightedPosition = position;
    }



    /**
     * Runs on AppConfig.executor. It loads or fetches full info for one item, merges it into that
     * item, and marks episodes whose files are already on disk.
     */
    private static class EpisodeInfoTask extends AsyncTask<Void, Void, Void> {

        /**
         * The adapter is held weakly so a pending task does not keep it alive; if it has been
         * collected, the exception from get() returning null is caught in onPostExecute.
         */
        WeakReference<DownloadAdapter12> adapterRef;
        AnimeItem episode;
        int position;

        private EpisodeInfoTask(DownloadAdapter12 adapter, AnimeItem episode, int position) {
            this.adapterRef = new WeakReference<>(adapter);

            this.episode = episode;
            this.position = position;

        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                AnimeItem anime = AnimeRepository.find(episode.title);

                // A stored copy is used if it has a url; otherwise the info is fetched over the
                // network.
                if (anime == null || anime.url.isEmpty()) {
                    anime = AnimeInfoFetcher.getInstance().fetch(episode.title);
                }

                if (anime != null && !anime.url.isEmpty()) {
                    AppConfig.getInstance().mergeItem(episode, anime);
                    // The merged date is saved per title in the "AnimeGermanInfo" preferences,
                    // under the key "DATE-" plus the title.
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + episode.title, episode.date).apply();

                    // Set only if a file is found while the item is not yet downloading, so the
                    // save and startDownload below happen at most once per run.
                    boolean updated = false;
                    for (AnimeItem.Episode2 e : episode.episodes) {
                        if (e.state == 0 && AppConfig.fileExists(episode.title + "/" + e.fileName, AppConfig.storePath)) {
                            e.state = 1;

                            if (!episode.downloading)
                                updated = true;

                            episode.downloading = true;
                        }
                    }
                    if (updated) {

                        AnimeRepository.save(episode);
                        AppConfig.getInstance().startDownload(episode.title, new ListSyncCallback(episode.title));
                    }


                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Rebinds just the one position the task was created for.
         */
        @Override
        protected void onPostExecute(Void unused) {
            try {
                adapterRef.get().notifyItemRangeChanged(position, 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


}
