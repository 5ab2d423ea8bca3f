/*
 * Binds a list of AnimeItem entries to download rows in a RecyclerView, with one extra loading row
 * at the end while showLoadingFooter is set. A row whose item has no url starts a LoadEpisodeTask
 * in the background; that task merges the fetched data into the item and then asks the adapter to
 * rebind the row. Swipe buttons toggle read state and delete the download, and the play button
 * starts or stops it. Tapping a row either opens the detail screen or, in selection mode, toggles
 * its checkbox. selectedTitles holds the checked titles, and pendingLoads holds titles whose load
 * has already started.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.calbeno.en.activity.Detail;
import com.calbeno.en.common.AppServices;
import com.calbeno.en.common.DownloadCallback;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter9
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When true, rows show a checkbox and taps toggle it instead of opening Detail. The flag is
     * read at bind time, so rows that are already bound keep their look until they are rebound.
     */
    public boolean selectionMode = false;
    /**
     * Adds one row past the last item. getItemViewType gives it type 0, and that inflates the
     * loading layout.
     */
    public boolean showLoadingFooter = true;
    private Context context;
    /**
     * The row drawn with the selected color outside selection mode. onItemClick changes it without
     * rebinding other rows, so a previously selected row keeps its color until it is redrawn.
     */
    private int selectedPosition;
    public List<String> selectedTitles;
    private List<AnimeItem> episodes;
    /**
     * Titles whose LoadEpisodeTask has started. A title in this list is bound as if it were
     * loaded, so rebinding the row does not start a second task.
     */
    public List<String> pendingLoads;

    /**
     * The list is kept by reference, so onDeleteClick's removals also change the caller's list.
     */
    public DownloadAdapter9(Context context, ArrayList<AnimeItem> episodes, int selectedPosition) {
        this.context = context;
        this.episodes = episodes;
        this.selectedPosition = selectedPosition;
        this.selectedTitles = new ArrayList<>();
        this.pendingLoads = new ArrayList<>();
    }

    /**
     * Runs on a background thread from onDeleteClick. It stops the transfer and resets every
     * part's state, byte count and segments. It then deletes the folder, removes the title from
     * the saved DOWNLOAD list and saves the item. A failed folder delete is only printed, so the
     * later steps still run.
     */
    private void deleteDownload(AnimeItem anmItem) {
        if (anmItem == null) {
            return;
        }
        AppConfig.getInstance().stopDownload(anmItem.title);
        anmItem.downloading = false;
        for (AnimeItem.Episode2 part : anmItem.episodes) {
            part.state = 0;
            part.downloadedBytes = 0L;
            part.segments.clear();
        }
        anmItem.downloadPath = "";
        // The filter applies to the whole path, storePath included, and strips every run of
        // characters other than word characters, Cyrillic letters, slash, dot and hyphen. For
        // example, a title "A: B" becomes folder "AB".
        String path = (AppConfig.storePath + "/" + anmItem.title)
                .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        File dir = new File(path);
        try {
            FileUtils.delete(dir);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Locking on the class keeps concurrent deletions from interleaving their
        // read-modify-write of the DOWNLOAD list, which could otherwise lose a removal.
        synchronized (DownloadAdapter9.class) {
            ArrayList<String> downloads = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
            downloads.remove(anmItem.title);
            AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", downloads);
        }
        AppConfig.getInstance().setDataChanged(context, true);
        AnimeRepository.save(anmItem);
    }

    /**
     * With 3 items and the footer on, the count is 4 and position 3 is the footer.
     */
    @Override
    public int getItemCount() {
        return showLoadingFooter ? (episodes.size() + 1) : episodes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the end of the list are the footer, type 0. onCreateViewHolder
        // inflates the loading layout for any type other than 1.
        if (position >= this.episodes.size()) {
            return 0;
        }
        return 1;
    }

    /**
     * Clearing pendingLoads as well means rows that still have no url start a fresh load the next
     * time they are bound.
     */
    public void clearSelection() {
        this.selectedTitles.clear();
        this.pendingLoads.clear();
    }

    /**
     * Called by the checkbox click listener after the checkbox has already toggled itself, so its
     * new isChecked value decides whether the title is added or removed. Only the checkbox's
     * direct parent view is recolored.
     */
    private void onCheckChanged(int position, @ColorInt int bgSelectedColor, @ColorInt int backgroundColor, View buttonView) {
        // The position is read when tapped: -1 for a row leaving the list.
        if (position < 0 || position >= episodes.size()) return;
        AnimeItem item = episodes.get(position);
        if (((CheckBox) buttonView).isChecked()) {
            selectedTitles.add(item.title);
            ((View) buttonView.getParent()).setBackgroundColor(bgSelectedColor);
        } else {
            selectedTitles.remove(item.title);
            ((View) buttonView.getParent()).setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Loads the details of an item that has no url, running on AppConfig.executor. The adapter is
     * held weakly so that a pending task does not keep it alive.
     */
    private static class LoadEpisodeTask extends AsyncTask<Void, Void, Void> {
        WeakReference<DownloadAdapter9> adapterRef;
        int position;
        AnimeItem episode;

        private LoadEpisodeTask(DownloadAdapter9 adapter, AnimeItem episode, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.episode = episode;
            this.position = position;
        }

        /**
         * Every failure is caught and printed, and onPostExecute still refreshes the row even when
         * nothing was loaded.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Tries the local repository first and calls AppServices only when the stored copy
                // is missing or its url is empty. If both fail, the task stops here.
                AnimeItem loadedItem = AnimeRepository.find(episode.title);
                if (loadedItem == null || loadedItem.url.isEmpty()) {
                    loadedItem = AppServices.getInstance().fetchItem(episode.title);
                }
                if (loadedItem == null || loadedItem.url.isEmpty()) return null;
                AppConfig.getInstance().mergeItem(episode, loadedItem);
                Activity act = AppConfig.getInstance().getCurrentActivity();
                // If getCurrentActivity gives null, this line throws; the catch below then skips
                // saving the date and the download check.
                SharedPreferences prefs = act.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
                prefs.edit().putString("DATE-" + episode.title, episode.date).apply();
                // Set only when a part found on disk changes an item that was not yet downloading.
                // The item is then saved and its download started once, no matter how many parts
                // matched.
                boolean finished = false;
                for (AnimeItem.Episode2 part : episode.episodes) {
                    // A part still in state 0 whose file already exists under storePath moves to
                    // state 1.
                    if (part.state == 0 && AppConfig.fileExists(episode.title + "/" + part.title, AppConfig.storePath)) {
                        part.state = 1;
                        if (!episode.downloading) finished = true;
                        episode.downloading = true;
                    }
                }
                if (finished) {
                    AnimeRepository.save(episode);
                    AppConfig.getInstance().startDownload(episode.title, new DownloadCallback(episode.title));
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }

        /**
         * If the adapter has been collected, adapterRef.get() is null and the resulting exception
         * is caught and printed. The row index is the one captured when the task was created.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                adapterRef.get().notifyItemRangeChanged(position, 1);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Type 1 gets a download cell that receives the adapter's context. The footer gets the loading
     * layout and a null context.
     */
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_download, parent, false);
            return new AnimeViewHolder(context, view);
        } else {
            View loading = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading, parent, false);
            return new AnimeViewHolder(null, loading);
        }
    }

    /**
     * Uses the holder's current adapter position rather than the argument. The footer, or any
     * position past the list end, returns early and leaves the loading row as it was inflated.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AnimeViewHolder vh = (AnimeViewHolder) holder;
        int pos = holder.getAbsoluteAdapterPosition();
        if (pos >= episodes.size()) return;
        vh.position = pos;
        AnimeItem item = episodes.get(pos);
        if (item == null) {
            return;
        }
        // Holders are reused for different items, so swipe settings are reapplied on every bind.
        // removeAllSwipeListener stops listeners from piling up across binds.
        vh.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        vh.swipeLayout.setClickToClose(true);
        vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, vh.itemView.findViewById(R.id.bottom_wrapper));
        vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vh.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton delBtn = vh.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton readBtn = vh.swipeLayout.findViewById(R.id.btnRead);
        vh.swipeLayout.removeAllSwipeListener();
        vh.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });
        // An item counts as read only when it has at least one part and every part is watched, so
        // an item with no parts shows as unread. The read button's tag stores 1 for read and 0 for
        // unread, and onReadToggle relies on it.
        boolean allRead = true;
        for (AnimeItem.Episode2 part : item.episodes) {
            if (!part.watched) allRead = false;
        }
        if (allRead && item.episodes.size() > 0) {
            readBtn.setImageResource(R.drawable.read_icon);
            readBtn.setTag(1);
            vh.container.setAlpha(0.6f);
        } else {
            readBtn.setImageResource(R.drawable.unread_icon);
            readBtn.setTag(0);
            vh.container.setAlpha(1.0f);
        }
        if (selectionMode) {
            vh.checkBox.setVisibility(View.VISIBLE);
            // The check state is restored from selectedTitles so that a reused holder does not
            // keep the previous item's check.
            vh.checkBox.setChecked(selectedTitles.contains(item.title));
        } else {
            vh.checkBox.setVisibility(View.GONE);
        }
        // Only "&amp;" is unescaped.
        vh.titleView.setText(item.title.replaceAll("&amp;", "&"));
        if (item.date != null && !item.date.isEmpty()) {
            vh.dateView.setVisibility(View.VISIBLE);
            vh.dateView.setText(item.date);
        } else {
            vh.dateView.setVisibility(View.INVISIBLE);
        }
        // Items with a url, or with a load already started, are drawn from their data. Any other
        // item starts LoadEpisodeTask and is added to pendingLoads, so the next bind of that row
        // takes the first branch even before the load finishes.
        if (!item.url.isEmpty() || pendingLoads.contains(item.title)) {
            vh.episodeCountView.setText(context.getString(R.string.string_episode) + ": " + item.episodes.size());
            vh.descriptionView.setText(item.description);
            String imgName = item.title + ".jpg";
            // The cover file is the title plus ".jpg" in coverPath. When it is missing,
            // ImageLoadTask fetches imageUrl and is given the same name and folder.
            Bitmap img = AppConfig.getInstance().loadBitmap(imgName, AppConfig.coverPath);
            if (img != null) {
                vh.coverView.setImageBitmap(img);
            } else {
                new com.calbeno.en.common.ImageLoadTask(vh.coverView)
                        .executeOnExecutor(AppConfig.executor, item.imageUrl, imgName, AppConfig.coverPath);
            }
            new AppConfig.DetailLoadTask(vh.progressBar, vh.progressText, vh.sizeText)
                    .executeOnExecutor(AppConfig.executor, item);
            // The play button tag is 0 for the play icon, 1 for pause and 2 for queue. An item
            // flagged downloading that isDownloading does not report as active gets 2 if queued,
            // otherwise 1. Every other case gets 0, including an item that is actively
            // downloading.
            if (item.downloading && !AppConfig.getInstance().isDownloading(item.title)) {
                if (AppConfig.getInstance().isQueued(item.title)) {
                    vh.playButton.setTag(2);
                    vh.playButton.setImageResource(R.drawable.queue_icon);
                } else {
                    vh.playButton.setTag(1);
                    vh.playButton.setImageResource(R.drawable.pause_icon);
                }
            } else {
                vh.playButton.setTag(0);
                vh.playButton.setImageResource(R.drawable.play_icon);
            }
        } else {
            new LoadEpisodeTask(this, episodes.get(pos), pos)
                    .executeOnExecutor(AppConfig.executor);
            pendingLoads.add(item.title);
        }
        if (item.unread) {
            vh.newBadge.setVisibility(View.VISIBLE);
        } else {
            vh.newBadge.setVisibility(View.INVISIBLE);
        }
        // Theme colors are resolved on every bind and captured by the listeners below.
        Resources.Theme theme = context.getTheme();
        TypedValue bgColor = new TypedValue();
        TypedValue selColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selColor, true);
        int bg = bgColor.data;
        int sel = selColor.data;
        // These listeners read the holder's position when tapped, and each handler checks it
        // against the list size.
        if (selectionMode) {
            vh.checkBox.setOnClickListener(v -> onCheckChanged(vh.getAbsoluteAdapterPosition(), sel, bg, v));
            if (vh.checkBox.isChecked()) vh.container.setBackgroundColor(sel);
            else vh.container.setBackgroundColor(bg);
        } else {
            // Outside selection mode, only the row at selectedPosition gets the selected color.
            if (pos == selectedPosition) vh.container.setBackgroundColor(sel);
            else vh.container.setBackgroundColor(bg);
        }
        readBtn.setOnClickListener(v -> onReadToggle(vh.getAbsoluteAdapterPosition(), vh, v));
        delBtn.setOnClickListener(v -> onDeleteClick(vh.getAbsoluteAdapterPosition(), v));
        vh.playButton.setOnClickListener(v -> onPlayClick(vh.getAbsoluteAdapterPosition(), v));
        vh.container.setOnClickListener(v -> onItemClick(vh, vh.getAbsoluteAdapterPosition(), sel, bg, v));
        // In TV mode, focus moves the highlight: the focused row gets the selected color and a row
        // that loses focus gets the background color.
        if (AppConfig.isTvMode()) {
            vh.container.setOnFocusChangeListener((v, focus) -> {
                if (focus) v.setBackgroundColor(sel);
                else v.setBackgroundColor(bg);
            });
        }
    }

    /**
     * Decides by the button's tag, not by the item's data. Tag 0 marks every part watched, clears
     * unread and saves through markRead. Any other tag reverses these and saves through save.
     * updateItem runs before either branch, and the shake animation plays even when the position
     * is out of range.
     */
    private void onReadToggle(int position, AnimeViewHolder vh, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position < 0 || position >= episodes.size()) return;
        AppConfig.getInstance().updateItem(episodes.get(position));
        AnimeItem item = episodes.get(position);
        ImageButton btn = (ImageButton) view;
        if ((int) btn.getTag() == 0) {
            btn.setImageResource(R.drawable.read_icon);
            btn.setTag(1);
            vh.newBadge.setVisibility(View.INVISIBLE);
            item.unread = false;
            for (AnimeItem.Episode2 part : item.episodes) part.watched = true;
            AnimeRepository.markRead(item);
            vh.container.setAlpha(0.6f);
        } else {
            btn.setImageResource(R.drawable.unread_icon);
            btn.setTag(0);
            vh.newBadge.setVisibility(View.VISIBLE);
            item.unread = true;
            for (AnimeItem.Episode2 part : item.episodes) part.watched = false;
            AnimeRepository.save(item);
            vh.container.setAlpha(1.0f);
        }
    }

    /**
     * The item is captured before the thread starts because the list entry is removed right
     * afterwards. The row disappears at once while the files are deleted in the background.
     */
    private void onDeleteClick(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position < 0 || position >= episodes.size()) return;
        AnimeItem item = episodes.get(position);
        new Thread(() -> deleteDownload(item)).start();
        episodes.remove(position);
        notifyItemRemoved(position);
        // With 10 items, removing position 3 leaves 9, so rows 3 to 8 (6 rows) are rebound with
        // their new positions.
        notifyItemRangeChanged(position, episodes.size() - position);
    }

    /**
     * Works on the object that AnimeRepository.find returns for the row's title, and returns when
     * there is none.
     */
    private void onPlayClick(int position, View view) {
        YoYo.with(Techniques.Tada).duration(500).playOn(view);
        ImageButton btn = (ImageButton) view;
        if (position < 0 || position >= episodes.size()) return;
        AnimeItem item = AnimeRepository.find(episodes.get(position).title);
        if (item == null) return;
        // Tag 0 starts the download and then shows the queue or pause icon depending on isQueued.
        // Any other tag stops the download, calls processQueue, saves the item and returns the
        // button to play.
        if (btn.getTag().equals(0)) {
            item.downloading = true;
            AnimeRepository.save(item);
            AppConfig.getInstance().startDownload(item.title, new DownloadCallback(item.title));
            if (AppConfig.getInstance().isQueued(item.title)) {
                btn.setTag(2);
                btn.setImageResource(R.drawable.queue_icon);
            } else {
                btn.setTag(1);
                btn.setImageResource(R.drawable.pause_icon);
            }
        } else {
            AppConfig.getInstance().stopDownload(item.title);
            AppConfig.getInstance().processQueue();
            item.downloading = false;
            AnimeRepository.save(item);
            btn.setTag(0);
            btn.setImageResource(R.drawable.play_icon);
        }
    }

    /**
     * Outside selection mode, the tapped item is stored in AppConfig.selectedItem before Detail
     * starts. In selection mode, the checkbox is toggled here and selectedTitles updated directly,
     * because setChecked does not fire the checkbox's click listener.
     */
    private void onItemClick(AnimeViewHolder vh, int position, @ColorInt int bgSelectedColor, @ColorInt int backgroundColor, View view) {
        YoYo.with(Techniques.Shake).duration(200).playOn(vh.itemView);
        if (position < 0 || position >= episodes.size()) return;
        AnimeItem item = episodes.get(position);
        if (!selectionMode) {
            setSelectedPosition(position);
            vh.container.setBackgroundColor(bgSelectedColor);
            AppConfig.selectedItem = item;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        } else {
            vh.checkBox.setChecked(!vh.checkBox.isChecked());
            if (vh.checkBox.isChecked()) {
                selectedTitles.add(item.title);
                vh.container.setBackgroundColor(bgSelectedColor);
            } else {
                selectedTitles.remove(item.title);
                vh.container.setBackgroundColor(backgroundColor);
            }
        }
    }

    public void setSelectedPosition(int i) {
        this.selectedPosition = i;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0L;
    }
}
