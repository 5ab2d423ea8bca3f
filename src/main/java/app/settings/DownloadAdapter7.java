/*
 * A RecyclerView adapter that shows anime items as swipeable download cells, with an optional
 * loading row after the last item. When a row is bound and its item has no URL yet, an
 * EpisodeLoader fetches the item's details once in the background. The loader merges the details,
 * stores the date, marks episodes whose files already exist and may start a download, then asks
 * for that row to be redrawn. Row actions (mark read, delete, start or stop a download, open
 * details, toggle selection) look up the holder's current position when clicked. Selection and
 * in-flight fetches are tracked by title in two shared lists.
 */
package app.settings;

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
import com.calbeno.it.activity.Detail;
import com.calbeno.it.common.BackgroundServiceHelper;
import com.calbeno.it.common.CoverLoadTask;
import com.calbeno.it.common.QueueTask;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter7 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * When true, bound rows show checkboxes and a row click toggles selection instead of opening
     * details; bind reads this flag, so rows must be rebound after it changes.
     */
    public boolean selectionMode = false;
    /**
     * Adds one extra row after the last item; getItemCount and getItemViewType both depend on it.
     */
    public boolean showLoadingFooter = true;
    /**
     * Keyed by title rather than position, so two items with the same title share one selection
     * state.
     */
    public List<String> selectedKeys;
    /**
     * Titles whose EpisodeLoader has already been launched, so a rebind does not start a second
     * fetch while the URL is still empty; only clearSelection empties it.
     */
    public List<String> loadingKeys; // Tracks items currently being fetched

    private Context context;
    private List<AnimeItem> items;
    /**
     * Outside selection mode, the row at this position is painted with the selected color.
     */
    private int highlightedPosition;

    /**
     * Keeps the caller's list itself, so removals made here change the caller's list as well.
     */
    public DownloadAdapter7(Context context, ArrayList<AnimeItem> list, int highlightedPosition) {
        super();
        this.context = context;
        items = list;
        this.highlightedPosition = highlightedPosition;
        selectedKeys = new ArrayList<>();
        loadingKeys = new ArrayList<>();
    }

    /**
     * Fetches one item's details off the main thread, holding the adapter only weakly so a pending
     * task does not keep it alive.
     */
    private static class EpisodeLoader extends AsyncTask<Void, Void, Void> {
        WeakReference<DownloadAdapter7> adapterRef;
        AnimeItem item;
        /**
         * The position captured at launch, used as-is for the refresh even if rows have moved
         * since.
         */
        int position;

        private EpisodeLoader(DownloadAdapter7 adapter, AnimeItem item, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.item = item;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // The local repository is tried first; the background service helper is asked only
                // when nothing is found or the stored copy has an empty URL.
                AnimeItem loaded = AnimeRepository.find(item.title);
                if (loaded == null || loaded.url.isEmpty()) {
                    loaded = BackgroundServiceHelper.getInstance().fetchItem(item.title);
                }
                // Only a result with a non-empty URL is merged; otherwise the item keeps its empty
                // URL, and because its title stays in loadingKeys, bind will not retry until that
                // list is cleared.
                if (loaded != null && !loaded.url.isEmpty()) {
                    AppConfig.getInstance().mergeItem(item, loaded);
                    AppConfig appMgr = AppConfig.getInstance();
                    SharedPreferences prefs = appMgr.getCurrentActivity()
                        .getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
                    // The item's date is stored in the "AnimeItalianInfo" preferences under
                    // "DATE-" plus the title.
                    prefs.edit().putString("DATE-" + item.title, item.date).apply();
                    boolean needEnqueue = false;
                    // Each episode still in state 0 whose file already exists under
                    // storePath/title moves to state 1; e.g. with two such episodes both change,
                    // but the downloading flag and needEnqueue are set only once, and only if the
                    // item was not already downloading.
                    for (AnimeItem.Episode2 part : item.episodes) {
                        if (part.state == 0 &&
                            AppConfig.fileExists(item.title + "/" + part.fileName, AppConfig.storePath)) {
                            part.state = 1;
                            if (!item.downloading) {
                                item.downloading = true;
                                needEnqueue = true;
                            }
                        }
                    }
                    // The item is saved with its new states and flag, and then a QueueTask is
                    // started for its title.
                    if (needEnqueue) {
                        AnimeRepository.save(item);
                        AppConfig mgr = AppConfig.getInstance();
                        mgr.startDownload(item.title, new QueueTask(item.title));
                    }
                }
            } catch (Throwable t) {
                // Any failure here is only logged; onPostExecute still runs and redraws the row.
                t.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                DownloadAdapter7 adapter = adapterRef.get();
                // Redraws only the captured row, so bind runs again and now takes the display
                // branch because the URL is set; if the adapter is gone, get() returns null and
                // the exception is caught below.
                adapter.notifyItemRangeChanged(position, 1);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Clearing loadingKeys as well lets items that still lack a URL be fetched again on their next
     * bind.
     */
    public void clearSelection() {
        selectedKeys.clear();
        loadingKeys.clear();
    }

    @Override
    public int getItemCount() {
        // For example, 10 items with the footer on give 11 rows, and position 10 is the footer.
        int count = items.size();
        if (showLoadingFooter) {
            ++count;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the loading footer and 1 is an item cell; onCreateViewHolder inflates a
        // different layout for each.
        return position >= items.size() ? 0 : 1;
    }

    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater;
        View view;
        AnimeViewHolder holder;
        if (viewType == 1) {
            inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.cell_download, parent, false);
            holder = new AnimeViewHolder(context, view);
        } else {
            inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.loading, parent, false);
            // The footer holder gets no context; bind returns before touching item views for
            // footer positions.
            holder = new AnimeViewHolder(null, view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder_, int idx) {
        final AnimeViewHolder holder = (AnimeViewHolder) holder_;
        // The holder's absolute position is used instead of the passed index.
        final int position = holder.getAbsoluteAdapterPosition();
        if (position >= items.size()) return;
        holder.boundPosition = position;
        AnimeItem anime = items.get(position);

        if (anime == null) return;

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        // The left edge reveals bottom_wrapper and the right edge reveals bottom_wrapper2.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left,
            holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right,
            holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton del  = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton read = holder.swipeLayout.findViewById(R.id.btnRead);

        // Holders are recycled, so old listeners are removed first; otherwise each rebind would
        // add another listener and repeat the animation.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500)
                    .playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500)
                    .playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // The row counts as read only when every episode is watched and there is at least one; an
        // empty list keeps allRead true but still shows the unread state. The tag set here (1
        // read, 0 unread) is what onMarkReadToggled later reads.
        boolean allRead = true;
        for (AnimeItem.Episode2 part : anime.episodes) {
            if (!part.watched) allRead = false;
        }
        if (allRead && anime.episodes.size() > 0) {
            read.setImageResource(R.drawable.read_icon);
            read.setTag(1);
            holder.container.setAlpha(0.6f);
        } else {
            read.setImageResource(R.drawable.unread_icon);
            read.setTag(0);
            holder.container.setAlpha(1.0f);
        }

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            boolean isSelected = selectedKeys.contains(anime.title);
            holder.checkBox.setChecked(isSelected);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Only the "&amp;" entity is turned back into "&"; other entities are shown as they are.
        holder.titleView.setText(anime.title.replaceAll("&amp;", "&"));
        if (anime.date != null && !anime.date.isEmpty()) {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(anime.date);
        } else {
            holder.subtitleView.setVisibility(View.INVISIBLE);
        }

        // The fetch branch leaves the episode count, cover, details and play button untouched, so
        // a recycled holder shows its previous values until the loader's refresh. An item with an
        // empty URL whose fetch is already running takes the else branch instead.
        if (anime.url.isEmpty() && !loadingKeys.contains(anime.title)) {
            // First load — fetch the item's details in the background
            AnimeItem target = items.get(position);
            EpisodeLoader task = new EpisodeLoader(this, target, position);
            task.executeOnExecutor(AppConfig.executor);
            loadingKeys.add(anime.title);
        } else {
            holder.episodesView.setText(context.getString(R.string.string_episode)
                + ": " + anime.episodes.size());
            holder.infoView.setText(anime.description);

            // Covers are cached as the title plus ".jpg" under coverPath; on a cache miss,
            // CoverLoadTask is given the image URL, that file name and the folder.
            String coverFilename = anime.title + ".jpg";
            Bitmap cached = AppConfig.getInstance().loadBitmap(coverFilename, AppConfig.coverPath);
            if (cached != null) {
                holder.coverView.setImageBitmap(cached);
            } else {
                CoverLoadTask ct = new CoverLoadTask(holder.coverView);
                ct.executeOnExecutor(AppConfig.executor,
                    anime.imageUrl, coverFilename, AppConfig.coverPath);
            }

            // Genres, studio and rating are loaded by a new task on every bind of a loaded row.
            AppConfig.DetailLoadTask detail = new AppConfig.DetailLoadTask(
                holder.genresView, holder.studioView, holder.ratingView);
            detail.executeOnExecutor(AppConfig.executor, anime);

            // Tag 2 (queue icon) means flagged as downloading and queued but not active, and tag 1
            // (pause icon) means flagged but neither active nor queued. Every other case,
            // including an active download, gets tag 0 and the play icon. onDownloadButtonClicked
            // starts a download on tag 0 and stops it on any other tag.
            if (anime.downloading && !AppConfig.getInstance().isDownloading(anime.title)) {
                if (AppConfig.getInstance().isQueued(anime.title)) {
                    holder.playButton.setTag(2);
                    holder.playButton.setImageResource(R.drawable.queue_icon);
                } else {
                    holder.playButton.setTag(1);
                    holder.playButton.setImageResource(R.drawable.pause_icon);
                }
            } else {
                holder.playButton.setTag(0);
                holder.playButton.setImageResource(R.drawable.play_icon);
            }
        }

        if (anime.unread) {
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.INVISIBLE);
        }

        // Both colors are resolved from theme attributes on every bind; the data field holds the
        // resolved color int.
        Resources.Theme theme = context.getTheme();
        final TypedValue unselectedColor = new TypedValue();
        final TypedValue selectedColor   = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, unselectedColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selectedColor,   true);

        if (!selectionMode) {
            if (position == highlightedPosition) {
                holder.container.setBackgroundColor(selectedColor.data);
            } else {
                holder.container.setBackgroundColor(unselectedColor.data);
            }
        } else {
            // The checkbox listener is attached only in selection mode; a click has already
            // flipped the checkbox when it runs, so isChecked is the new state.
            holder.checkBox.setOnClickListener((View v) ->
                onCheckboxToggled(holder.getAbsoluteAdapterPosition(), selectedColor.data,
                    unselectedColor.data, v));
            if (holder.checkBox.isChecked()) {
                holder.container.setBackgroundColor(selectedColor.data);
            } else {
                holder.container.setBackgroundColor(unselectedColor.data);
            }
        }

        // All listeners read the holder's current position when clicked.
        read.setOnClickListener((View v) -> onMarkReadToggled(holder.getAbsoluteAdapterPosition(), holder, v));
        // Position -1 means the holder is no longer bound; each handler checks for it before using
        // items.
        del.setOnClickListener ((View v) -> onDeleteClicked(holder.getAbsoluteAdapterPosition(), v));
        holder.playButton.setOnClickListener((View v) ->
            onDownloadButtonClicked(holder.getAbsoluteAdapterPosition(), v));
        holder.container.setOnClickListener((View v) ->
            onItemClicked(holder, holder.getAbsoluteAdapterPosition(), selectedColor.data, unselectedColor.data, v));

        // In TV mode focus repaints the container, replacing any highlight or selection color
        // while the row has focus.
        if (AppConfig.isTvMode()) {
            holder.container.setOnFocusChangeListener((View v, boolean gained) -> {
                if (gained) {
                    v.setBackgroundColor(selectedColor.data);
                } else {
                    v.setBackgroundColor(unselectedColor.data);
                }
            });
        }
    }

    private void onCheckboxToggled(int position, @ColorInt int selColor,
                                   @ColorInt int unselColor, View v) {
        // On a valid position, the checkbox's direct parent is painted to match the new checked
        // state.
        if (position < 0 || position >= items.size()) return;
        AnimeItem anime = items.get(position);
        CheckBox box = (CheckBox) v;
        if (box.isChecked()) {
            selectedKeys.add(anime.title);
            ((View) v.getParent()).setBackgroundColor(selColor);
        } else {
            selectedKeys.remove(anime.title);
            ((View) v.getParent()).setBackgroundColor(unselColor);
        }
    }

    private void onMarkReadToggled(int position, AnimeViewHolder holder, View v) {
        // The shake plays before the bounds check, so it runs even on a stale row.
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        if (position < 0 || position >= items.size()) return;
        AppConfig appMgr = AppConfig.getInstance();
        AnimeItem anime = items.get(position);
        // updateItem receives the item before the read state below is changed.
        appMgr.updateItem(anime);
        ImageButton btn = (ImageButton) v;
        // Tag 0 marks every episode watched and persists through markRead; tag 1 marks every
        // episode unwatched, sets the item unread and persists through save.
        if ((Integer) btn.getTag() == 0) {
            btn.setImageResource(R.drawable.read_icon);
            btn.setTag(1);
            holder.badgeView.setVisibility(View.INVISIBLE);
            anime.unread = false;
            for (AnimeItem.Episode2 part : anime.episodes) {
                part.watched = true;
            }
            AnimeRepository.markRead(anime);
            holder.container.setAlpha(0.6f);
        } else {
            btn.setImageResource(R.drawable.unread_icon);
            btn.setTag(0);
            holder.badgeView.setVisibility(View.VISIBLE);
            anime.unread = true;
            for (AnimeItem.Episode2 part : anime.episodes) {
                part.watched = false;
            }
            AnimeRepository.save(anime);
            holder.container.setAlpha(1.0f);
        }
    }

    /**
     * The row is removed and notified at once on the main thread, while file and database cleanup
     * for the captured item runs on a new thread.
     */
    private void onDeleteClicked(int position, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        if (position < 0 || position >= items.size()) return;
        AnimeItem target = items.get(position);
        new Thread(() -> deleteDownload(target)).start();
        items.remove(position);
        notifyItemRemoved(position);
    }

    private void onDownloadButtonClicked(int position, View v) {
        YoYo.with(Techniques.Tada).duration(500).playOn(v);
        ImageButton btn = (ImageButton) v;
        if (position < 0) return;
        if (position >= items.size()) return;
        // The repository's copy, found by title, is the one updated, not the list item; a title
        // missing from the repository makes the click do nothing.
        AnimeItem anime = AnimeRepository.find(items.get(position).title);
        if (anime == null) return;
        if (btn.getTag().equals(0)) {
            anime.downloading = true;
            AnimeRepository.save(anime);
            AppConfig appMgr = AppConfig.getInstance();
            appMgr.startDownload(anime.title, new QueueTask(anime.title));
            // The queue is checked right after startDownload to choose between the queue icon and
            // the pause icon.
            if (AppConfig.getInstance().isQueued(anime.title)) {
                btn.setTag(2);
                btn.setImageResource(R.drawable.queue_icon);
            } else {
                btn.setTag(1);
                btn.setImageResource(R.drawable.pause_icon);
            }
        } else {
            // After stopping, processQueue runs so another queued title can start; then the flag
            // is cleared and saved.
            AppConfig.getInstance().stopDownload(anime.title);
            AppConfig.getInstance();
            AppConfig.processQueue();
            anime.downloading = false;
            AnimeRepository.save(anime);
            btn.setTag(0);
            btn.setImageResource(R.drawable.play_icon);
        }
    }

    private void onItemClicked(AnimeViewHolder holder, int position,
                               @ColorInt int selColor, @ColorInt int unselColor, View v) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        if (position < 0) return;
        if (position >= items.size()) return;
        final AnimeItem anime = items.get(position);
        // The previously highlighted row is not rebound here, so it keeps its selected color until
        // it is bound again.
        if (!selectionMode) {
            setHighlightedPosition(position);
            holder.container.setBackgroundColor(selColor);
            // The item is put in the static selectedItem before the Detail activity starts.
            AppConfig.selectedItem = anime;
            Intent detailIntent = new Intent(context, Detail.class);
            context.startActivity(detailIntent);
        } else {
            // In selection mode the checkbox is flipped in code, which does not fire its click
            // listener, so selectedKeys and the background are updated here directly.
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            if (holder.checkBox.isChecked()) {
                selectedKeys.add(anime.title);
                holder.container.setBackgroundColor(selColor);
            } else {
                selectedKeys.remove(anime.title);
                holder.container.setBackgroundColor(unselColor);
            }
        }
    }

    /**
     * Runs on a worker thread; it resets every episode's state, byte count and segments and clears
     * downloadPath before removing files.
     */
    private void deleteDownload(AnimeItem anime) {
        if (anime == null) return;
        AnimeItem target = anime;
        AppConfig appMgr = AppConfig.getInstance();
        appMgr.stopDownload(anime.title);
        target.downloading = false;
        for (AnimeItem.Episode2 part : target.episodes) {
            part.state = 0;
            part.downloadedBytes = 0;
            part.segments.clear();
        }
        target.downloadPath = "";
        String rawPath = AppConfig.storePath + "/" + target.title;
        // Strip characters that are not allowed in the download path
        String safePath = rawPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        File targetFile = new File(safePath);
        try {
            // The folder is deleted only when its canonical path lies strictly below storePath. A
            // title of ".." resolves outside and is skipped, and so is an empty title that leaves
            // storePath itself.
            if (isInsideDownloadDir(targetFile)) {
                FileUtils.delete(targetFile);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The class-level lock serializes the read-modify-write of the "DOWNLOAD" list when
        // several deletes run at once; remove drops only the first matching title.
        synchronized (DownloadAdapter7.class) {
            ArrayList<String> titles = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
            titles.remove(target.title);
            AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", titles);
        }
        // The data is flagged as changed, and the reset item is saved.
        AppConfig.getInstance().setDataChanged(context, true);
        AnimeRepository.save(target);
    }

    /**
     * Only stores the position; the caller must rebind rows for the highlight to move.
     */
    public void setHighlightedPosition(int pos) {
        highlightedPosition = pos;
    }

    private static boolean isInsideDownloadDir(File file) throws IOException {
        String basePath = new File(AppConfig.storePath + "/").getCanonicalPath();
        // The trailing separator stops a sibling folder from matching, e.g. a storePath of "/a/dl"
        // must not accept "/a/dl2/x"; getCanonicalPath may throw IOException, which deleteDownload
        // catches.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath) && filePath.length() > basePath.length();
    }
}
