/*
 * Shows a list of anime download entries as swipeable RecyclerView rows, with an optional loading
 * row at the end. onBindViewHolder fills each row from the shared item list and starts background
 * work: a ScanTask for entries that have no url yet, cover loading, and a detail/progress task.
 * Tap and swipe-button handlers read the row's position at click time and then change the item,
 * AnimeRepository and AppConfig download state. The handlers and binding share selectionMode,
 * selectedIds, scanningIds and selectedPosition, so changes to those take effect when rows are
 * next bound.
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
import com.calbeno.es.activity.Detail;
import com.calbeno.es.common.ChannelManager;
import com.calbeno.es.common.CoverLoader;
import com.calbeno.es.common.DownloadCallback;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter5 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Titles act as ids. scanningIds keeps each title without a url from being scanned again until
     * clearSelection empties it. selectedIds holds the titles of checked rows.
     */
    public List<String> scanningIds, selectedIds;
    /**
     * When showLoadingFooter is true, getItemCount adds one extra row of view type 0 after the
     * last item.
     */
    public boolean selectionMode = false, showLoadingFooter = true;
    /**
     * This is the row highlighted when selection mode is off. Taps set it through
     * setSelectedPosition.
     */
    private int selectedPosition;
    private List<AnimeItem> items;
    private Context context;

    /**
     * The given list is stored as is, not copied, so deleteItem's removals change the caller's
     * list too.
     */
    public DownloadAdapter5(Context context, ArrayList<AnimeItem> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        selectedIds = new ArrayList<>();
        scanningIds = new ArrayList<>();
    }

    /**
     * This runs on its own thread, started by deleteItem. It stops the download and resets every
     * episode's state, progress and segments. It then deletes the folder, drops the title from the
     * persisted DOWNLOAD list and saves the item. A null item does nothing.
     */
    private void deleteDownload(AnimeItem item) {
        if (item != null) {
            AppConfig.getInstance().stopDownload(item.title);
            item.downloading = false;
            for (AnimeItem.Episode2 p : item.episodes) {
                p.state = 0;
                p.progress = 0;
                p.segments.clear();
            }
            item.downloadPath = "";
            // Each run of characters other than ASCII word characters, Cyrillic letters, slash,
            // dot and hyphen is removed from the whole path. For example, storePath
            // "/sdcard/anime" with title "One Piece: Red" gives "/sdcard/anime/OnePieceRed".
            String path = (AppConfig.storePath + "/" + item.title).replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
            File f = new File(path);
            // A failed delete is printed and ignored, so the database cleanup below still runs.
            try {
                FileUtils.delete(f);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Locking on the class serializes the read-modify-write of the DOWNLOAD list across
            // deletion threads. Otherwise two concurrent deletes could each write back a list that
            // still holds the other's title.
            synchronized (DownloadAdapter5.class) {
                ArrayList<String> files = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                files.remove(item.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", files);
            }
            AppConfig.getInstance().setDataChanged(context, true);
            AnimeRepository.save(item);
        }
    }

    /**
     * By the time this click handler runs, the click has already flipped the checkbox, so
     * isChecked is the new state. The highlight goes on the checkbox's parent view.
     */
    private void toggleSelection(int position, @ColorInt final int selectedColor,
                                 final @ColorInt int normalColor, View view) {
        // Positions are read when the row is tapped; a row that is leaving the list has none (-1),
        // and the handlers return for it.
        if (position < 0 || position >= items.size()) {
            return;
        }
        AnimeItem item = items.get(position);
        CheckBox co = (CheckBox) view;
        if (co.isChecked()) {
            selectedIds.add(item.title);
            ((View) view.getParent()).setBackgroundColor(selectedColor);
        } else {
            selectedIds.remove(item.title);
            ((View) view.getParent()).setBackgroundColor(normalColor);
        }
    }

    /**
     * The read button's tag is 0 for unread and 1 for read, as set in onBindViewHolder, and each
     * tap flips it. For example, tag 0 becomes 1, shows the read icon, hides the badge, marks all
     * episodes watched, calls markRead and dims the row to 0.6.
     */
    private void toggleRead(int position, AnimeViewHolder holder, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        if (position < 0 || position >= items.size()) {
            return;
        }
        AppConfig app = AppConfig.getInstance();
        AnimeItem item = items.get(position);
        app.updateItem(item);
        ImageButton b = (ImageButton) v;
        int type = (Integer) b.getTag();
        if (type == 0) {
            b.setImageResource(R.drawable.read_icon);
            b.setTag(1);
            holder.newBadge.setVisibility(View.INVISIBLE);
            item.unread = false;
            for (AnimeItem.Episode2 s : item.episodes) {
                s.watched = true;
            }
            AnimeRepository.markRead(item);
            holder.container.setAlpha(0.6f);
        } else {
            b.setImageResource(R.drawable.unread_icon);
            b.setTag(0);
            holder.newBadge.setVisibility(View.VISIBLE);
            item.unread = true;
            for (AnimeItem.Episode2 s : item.episodes) {
                s.watched = false;
            }
            AnimeRepository.save(item);
            holder.container.setAlpha(1f);
        }
    }

    /**
     * The row is removed at once on the UI thread while the files are deleted on a new thread. The
     * item is fetched before removal so that thread still holds it.
     */
    private void deleteItem(int position, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        if (position < 0 || position >= items.size()) {
            return;
        }
        AnimeItem item = items.get(position);
        new Thread(() -> deleteDownload(item)).start();
        items.remove(position);
        notifyItemRemoved(position);
        // This rebinds every row after the removed one. For example, with 5 items before removal
        // and position 2 removed, the range is (2, 2), covering new positions 2 and 3.
        notifyItemRangeChanged(position, items.size() - position);
    }

    /**
     * Action button tags are 0 for stopped (play icon), 1 for downloading (pause icon) and 2 for
     * queued (queue icon). Tag 0 starts a download; 1 and 2 both stop it. The item is looked up in
     * AnimeRepository by title, so state changes go to the repository's copy, and a title it
     * doesn't know does nothing.
     */
    private void toggleDownload(int position, View v) {
        YoYo.with(Techniques.Tada).duration(500).playOn(v);
        ImageButton bnt = (ImageButton) v;
        if (position < 0 || position >= items.size()) {
            return;
        }
        AnimeItem item = AnimeRepository.find(items.get(position).title);
        if (item == null) {
            return;
        }
        if (bnt.getTag().equals(0)) {
            item.downloading = true;
            AnimeRepository.save(item);
            AppConfig.getInstance().startDownload(item.title, new DownloadCallback(item.title));
            // The icon is chosen after startDownload, so it shows whether AppConfig queued the
            // title or began it.
            if (AppConfig.getInstance().isQueued(item.title)) {
                bnt.setTag(2);
                bnt.setImageResource(R.drawable.queue_icon);
            } else {
                bnt.setTag(1);
                bnt.setImageResource(R.drawable.pause_icon);
            }
        } else {
            AppConfig.getInstance().stopDownload(item.title);
            AppConfig.getInstance().processQueue();
            item.downloading = false;
            AnimeRepository.save(item);
            bnt.setTag(0);
            bnt.setImageResource(R.drawable.play_icon);
        }
    }

    /**
     * With selection mode off, a tap highlights the row, records its position, puts the item in
     * the static AppConfig.selectedItem and opens Detail. In selection mode the checkbox is
     * flipped in code. setChecked does not fire the checkbox's OnClickListener, so the selection
     * list is updated here rather than in toggleSelection.
     */
    private void onItemClick(AnimeViewHolder holder, int position, final @ColorInt int selectedColor,
                             final @ColorInt int normalColor, View view) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        if (position < 0 || position >= items.size()) {
            return;
        }
        AnimeItem item = items.get(position);
        if (!selectionMode) {
            setSelectedPosition(position);
            holder.container.setBackgroundColor(selectedColor);
            AppConfig.selectedItem = item;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        } else {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            if (holder.checkBox.isChecked()) {
                selectedIds.add(item.title);
                holder.container.setBackgroundColor(selectedColor);
            } else {
                selectedIds.remove(item.title);
                holder.container.setBackgroundColor(normalColor);
            }
        }
    }

    /**
     * Clearing scanningIds as well lets items without a url be scanned again the next time they
     * are bound.
     */
    public void clearSelection() {
        selectedIds.clear();
        scanningIds.clear();
    }

    @Override
    public int getItemCount() {
        // For example, 3 items with the footer on give a count of 4.
        return items.size() + (showLoadingFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 3 of 3 items is the footer (type 0); positions 0 to 2 are items (type 1).
        return (position >= items.size()) ? 0 : 1;
    }

    @NonNull
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The footer holder gets a null context.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_download, parent, false);
            return new AnimeViewHolder(context, v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            return new AnimeViewHolder(null, v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int position) {
        final AnimeViewHolder holder = (AnimeViewHolder) viewHolder;
        // The holder's absolute adapter position replaces the parameter. Footer positions return
        // before any item is read.
        position = viewHolder.getAbsoluteAdapterPosition();
        if (position >= items.size()) {
            return;
        }
        holder.boundPosition = position;
        AnimeItem item = items.get(position);
        if (item == null) {
            return;
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        final ImageButton bnt = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton bnt1 = holder.swipeLayout.findViewById(R.id.btnRead);

        // Recycled holders keep their swipe listeners, so old ones are removed before one is
        // added, keeping one per bind.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // readAll starts true and becomes false at the first unwatched episode. An empty episode
        // list leaves it true, so the size check below shows such items as unread.
        boolean readAll = true;
        for (AnimeItem.Episode2 s : item.episodes) {
            readAll = readAll && s.watched;
        }
        if (readAll && item.episodes.size() > 0) {
            bnt1.setImageResource(R.drawable.read_icon);
            bnt1.setTag(1);
            holder.container.setAlpha(0.6f);
        } else {
            bnt1.setImageResource(R.drawable.unread_icon);
            bnt1.setTag(0);
            holder.container.setAlpha(1f);
        }
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedIds.contains(item.title));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // The title is the id with "&amp;" shown as "&".
        holder.titleView.setText(item.title.replaceAll("&amp;", "&"));
        if (item.date != null && !item.date.isEmpty()) {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(item.date);
        } else {
            holder.subtitleView.setVisibility(View.INVISIBLE);
        }
        // An item with an empty url gets one ScanTask, and its title is recorded so later binds
        // don't start another. Until the scan finishes, the count, description, cover and action
        // button are left as the recycled view had them.
        if (item.url.isEmpty() && !scanningIds.contains(item.title)) {
            new ScanTask(this, items.get(position), position).executeOnExecutor(AppConfig.executor);
            scanningIds.add(item.title);
        } else {
            holder.countView.setText(context.getString(R.string.string_episode) + ": " + item.episodes.size());
            holder.infoView.setText(item.description);
            // Covers are cached under the title plus ".jpg" in coverPath and read from disk first.
            // Only on a miss do imageUrl and the file name go to CoverLoader.
            String coverFileName = item.title + ".jpg";
            Bitmap cb = AppConfig.getInstance().loadBitmap(coverFileName, AppConfig.coverPath);
            if (cb != null) {
                holder.coverView.setImageBitmap(cb);
            } else {
                new CoverLoader(holder.coverView).executeOnExecutor(AppConfig.executor,
                        item.imageUrl, coverFileName, AppConfig.coverPath);
            }
            new AppConfig.DetailLoadTask(holder.progressBar,
                    holder.progressText, holder.speedText).executeOnExecutor(AppConfig.executor, item);
            // When the item is flagged downloading but AppConfig reports no active download for
            // it, the button shows queued (tag 2) if the title is queued, or pause (tag 1). Every
            // other case shows play (tag 0).
            if (item.downloading && !AppConfig.getInstance().isDownloading(item.title)) {
                if (AppConfig.getInstance().isQueued(item.title)) {
                    holder.actionButton.setTag(2);
                    holder.actionButton.setImageResource(R.drawable.queue_icon);
                } else {
                    holder.actionButton.setTag(1);
                    holder.actionButton.setImageResource(R.drawable.pause_icon);
                }
            } else {
                holder.actionButton.setTag(0);
                holder.actionButton.setImageResource(R.drawable.play_icon);
            }
        }
        if (item.unread) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.INVISIBLE);
        }

        // These theme attributes are resolved on every bind. With reference resolving on, data
        // holds the final color int.
        Resources.Theme theme = context.getTheme();
        TypedValue normalColor = new TypedValue();
        TypedValue selectedColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, normalColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selectedColor, true);
        @ColorInt int backgroundColor = normalColor.data;
        @ColorInt int backgroundSelectedColor = selectedColor.data;

        if (!selectionMode) {
            if (position == selectedPosition) {
                holder.container.setBackgroundColor(backgroundSelectedColor);
            } else {
                holder.container.setBackgroundColor(backgroundColor);
            }
        } else {
            // Like the handlers below, this reads getAbsoluteAdapterPosition at click time instead
            // of the bound position, so rows that shifted after a deletion act on the right item.
            holder.checkBox.setOnClickListener(v -> toggleSelection(holder.getAbsoluteAdapterPosition(), backgroundSelectedColor, backgroundColor, v));
            if (holder.checkBox.isChecked()) {
                holder.container.setBackgroundColor(backgroundSelectedColor);
            } else {
                holder.container.setBackgroundColor(backgroundColor);
            }
        }
        bnt1.setOnClickListener(v -> toggleRead(holder.getAbsoluteAdapterPosition(), holder, v));
        bnt.setOnClickListener(v -> deleteItem(holder.getAbsoluteAdapterPosition(), v));
        holder.actionButton.setOnClickListener(v -> toggleDownload(holder.getAbsoluteAdapterPosition(), v));

        holder.container.setOnClickListener(v -> onItemClick(holder, holder.getAbsoluteAdapterPosition(), backgroundSelectedColor, backgroundColor, v));
        // In TV mode rows are also highlighted while they hold focus, and the highlight goes when
        // focus leaves.
        if (AppConfig.isTvMode()) {
            holder.container.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(backgroundSelectedColor);
                } else {
                    view.setBackgroundColor(backgroundColor);
                }
            });
        }
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * This only stores the value; rows repaint when they are next bound.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /**
     * Finds a url and episodes for an item that has none, then refreshes its row. A weak reference
     * keeps a pending task from holding the adapter.
     */
    private static class ScanTask extends AsyncTask<Void, Void, Void> {
        WeakReference<DownloadAdapter5> adapterRef;
        AnimeItem download;
        int position;

        private ScanTask(DownloadAdapter5 adapter, AnimeItem download, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.download = download;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The repository copy is tried first. ChannelManager is asked only when that copy
                // is missing or has no url.
                AnimeItem download = AnimeRepository.find(this.download.title);
                if (download == null || download.url.isEmpty()) {
                    download = ChannelManager.getInstance().fetchItem(this.download.title);
                }
                if (download != null && !download.url.isEmpty()) {
                    AppConfig.getInstance().mergeItem(this.download, download);
                    // The merged item's date is stored in shared preferences under "DATE-" plus
                    // the title.
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + this.download.title, this.download.date).apply();
                    boolean changed = false;
                    // Only episodes in state 0 whose file already exists under storePath/title are
                    // set to state 1. changed becomes true only if the item was not yet
                    // downloading. For example, a non-downloading item with two existing files
                    // sets changed on the first file; the second file leaves it as is, giving one
                    // save and one startDownload.
                    for (AnimeItem.Episode2 p : this.download.episodes) {
                        if (p.state != 0) {
                            continue;
                        }
                        if (AppConfig.fileExists(this.download.title + "/" + p.fileName, AppConfig.storePath)) {
                            p.state = 1;
                            if (!this.download.downloading) {
                                changed = true;
                            }
                            this.download.downloading = true;
                        }
                    }
                    if (changed) {
                        AnimeRepository.save(this.download);
                        AppConfig.getInstance().startDownload(this.download.title, new DownloadCallback(this.download.title));
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Only the row at the position stored when the task was created is refreshed. If
                // the adapter has been collected, get() returns null and the resulting exception
                // is caught and printed like any other.
                adapterRef.get().notifyItemRangeChanged(position, 1);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }
}
