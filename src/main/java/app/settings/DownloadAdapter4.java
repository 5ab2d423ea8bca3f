/*
 * RecyclerView adapter for a list of downloaded anime items, with swipe-out delete and read
 * buttons, a play/pause/queue download button and an optional multi-select mode that tracks
 * checked rows by title in selectedIds. onBindViewHolder fills each row. Rows whose item has no
 * url yet start one LoadEpisodeTask per title, recorded in pendingIds, and the task rebinds that
 * row when it finishes. A trailing footer row of view type 0 uses the loading layout while
 * showFooter is true. Deleting removes the row at once on the UI thread, while files, the DOWNLOAD
 * database list and the repository copy are reset on a separate thread.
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
import com.calbeno.vi.activity.Detail;
import com.calbeno.vi.common.CommonData;
import com.calbeno.vi.common.DownloadCallback;
import com.calbeno.vi.common.ImageLoadTask;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row highlighted with the selected colour when not in selection mode; set by a row click.
     */
    private int selectedPosition;
    private List<AnimeItem> items;
    private Context context;
    /**
     * When true, rows show a checkbox and a row click toggles selection instead of opening the
     * detail screen.
     */
    public boolean selectionMode = false;
    public boolean showFooter = true;
    /**
     * Titles are the keys, so items sharing a title share one checked state.
     */
    public List<String> selectedIds;
    /**
     * Titles whose episode load has been started; only clearSelection empties it.
     */
    public List<String> pendingIds;

    @Override
    public int getItemCount() {
        // With 3 items and the footer on this gives 4 rows, position 3 being the footer.
        return items.size() + (showFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an item row and type 0 the footer, which onCreateViewHolder maps to different
        // layouts.
        return position < items.size() ? 1 : 0;
    }

    public DownloadAdapter4(Context c, ArrayList<AnimeItem> items, int selectedPosition) {
        this.context = c;
        this.items = items;
        this.selectedPosition = selectedPosition;
        selectedIds = new ArrayList<>();
        pendingIds = new ArrayList<>();
    }

    @NonNull
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            // The footer holder gets a null context; onBindViewHolder returns before touching its
            // views.
            return new AnimeViewHolder(null, view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_download, parent, false);
        return new AnimeViewHolder(context, view);
    }

    /**
     * Runs on a background thread started by onDeleteClick. Stops the download, resets every
     * episode's state, byte count and segments, removes the item's folder, drops its title from
     * the DOWNLOAD list and saves the reset item.
     */
    private void deleteEpisode(AnimeItem item) {
        if (item == null) {
            return;
        }
        AppConfig.getInstance().stopDownload(item.title);
        item.downloading = false;
        for (AnimeItem.Episode2 ep : item.episodes) {
            ep.state = 0;
            ep.downloadedBytes = 0L;
            ep.segments.clear();
        }
        item.downloadPath = "";
        // Strips every run of characters other than ASCII word characters, Cyrillic letters,
        // digits, underscore, slash, dot and hyphen, so a title "My Show!" maps to folder
        // "MyShow".
        String dirPath = (AppConfig.storePath + "/" + item.title).replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
        File dir = new File(dirPath);
        try {
            // The folder is deleted only when it lies inside the store path; any failure is
            // printed and swallowed so the database and repository updates below still run.
            if (DownloadAdapter11.isInsideDir(new File(AppConfig.localPath(AppConfig.storePath)), dir)) {
                FileUtils.delete(dir);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Locks on the class so two deletions running on separate threads cannot interleave this
        // read-remove-write of the DOWNLOAD list and lose one removal.
        synchronized (DownloadAdapter4.class) {
            ArrayList<String> list = AppConfig.getInstance().getDatabase(this.context).getList("DOWNLOAD");
            list.remove(item.title);
            AppConfig.getInstance().getDatabase(this.context).putList("DOWNLOAD", list);
        }
        AppConfig.getInstance().setDataChanged(this.context, true);
        AnimeRepository.save(item);
    }

    /**
     * Checkbox click handler in selection mode; v is the checkbox and its parent view takes the
     * highlight colour.
     */
    private void onItemChecked(int position, @ColorInt int colorSelected, @ColorInt int bg, View v) {
        if (position >= items.size()) {
            return;
        }

        AnimeItem item = items.get(position);

        if (((CheckBox) v).isChecked()) {
            selectedIds.add(item.title);
            ((View) v.getParent()).setBackgroundColor(colorSelected);
        } else {
            selectedIds.remove(item.title);
            ((View) v.getParent()).setBackgroundColor(bg);
        }
    }

    /**
     * The button's tag holds the current state: 0 means unread, so a tap marks all episodes
     * watched, and 1 means read, so a tap marks them unwatched. The shake animation plays even
     * when the position is out of range.
     */
    private void onReadToggle(int position, AnimeViewHolder holder, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        if (position >= items.size()) {
            return;
        }
        AppConfig app = AppConfig.getInstance();
        AnimeItem item = items.get(position);
        app.updateItem(item);

        ImageButton btnRead = (ImageButton) v;
        if ((int) btnRead.getTag() == 0) {
            // Mark as read
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            holder.unreadBadge.setVisibility(View.INVISIBLE);
            item.unread = false;
            for (AnimeItem.Episode2 e : item.episodes) {
                e.watched = true;
            }
            // Marking read goes through AnimeRepository.markRead, while marking unread saves the
            // item directly.
            AnimeRepository.markRead(item);
            holder.container.setAlpha(0.6f);
        } else {
            // Mark as unread
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            holder.unreadBadge.setVisibility(View.VISIBLE);
            item.unread = true;
            for (AnimeItem.Episode2 e : item.episodes) {
                e.watched = false;
            }
            AnimeRepository.save(item);
            holder.container.setAlpha(1.0f);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds for the footer too, because onCreateViewHolder returns an AnimeViewHolder
        // for both view types.
        AnimeViewHolder holder = (AnimeViewHolder) viewHolder;
        // The position is taken from the holder rather than the argument. The read, checkbox and row
        // lambdas below capture this value; delete and download read the holder's position when clicked.
        int position = viewHolder.getAbsoluteAdapterPosition();
        // The footer row ends here, before any view from cell_download is looked up.
        if (position >= items.size()) {
            return;
        }
        holder.boundPosition = position;
        AnimeItem item = items.get(position);

        if (item == null) {
            return;
        }
        SwipeLayout swipeLayout = holder.swipeLayout;
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton b1 = swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton b2 = swipeLayout.findViewById(R.id.btnRead);

        // Holders are recycled, so earlier listeners are removed first; otherwise each bind would
        // add one more and the open animation would play repeatedly.
        swipeLayout.removeAllSwipeListener();
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // A row counts as read only when every episode is watched and there is at least one; an
        // item with no episodes shows the unread icon.
        boolean watched = true;
        for (AnimeItem.Episode2 e : item.episodes) {
            if (!e.watched)
                watched = false;
        }

        if (watched && item.episodes.size() > 0) {
            b2.setImageResource(R.drawable.read_icon);
            b2.setTag(1);
            holder.container.setAlpha(0.6f);
        } else {
            b2.setImageResource(R.drawable.unread_icon);
            b2.setTag(0);
            holder.container.setAlpha(1.0f);
        }

        if (selectionMode) {
            holder.selectBox.setVisibility(View.VISIBLE);
            // Recycled checkboxes keep their old state, so it is restored from selectedIds on
            // every bind.
            holder.selectBox.setChecked(selectedIds.contains(item.title));
        } else {
            holder.selectBox.setVisibility(View.GONE);
        }

        // Only the &amp; entity is decoded in the title.
        holder.titleText.setText(item.title.replaceAll("&amp;", "&"));


        if (item.date == null || item.date.isEmpty()) {
            // INVISIBLE rather than GONE keeps the row height the same whether or not a date
            // exists.
            holder.subtitleText.setVisibility(View.INVISIBLE);
        } else {
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(item.date);
        }


        // An item without a url gets one background load per title; on that bind the count,
        // description, cover, progress and action button are left as the recycled holder had them.
        // When the task finishes and rebinds, the title is in pendingIds, so the else branch runs
        // even if the fetch left the url empty.
        if (item.url.isEmpty() && !pendingIds.contains(item.title)) {
            new LoadEpisodeTask(this, items.get(position), position).executeOnExecutor(AppConfig.executor);
            pendingIds.add(item.title);
        } else {
            holder.episodeCountText.setText(context.getString(R.string.string_episode) + ": " + item.episodes.size());
            holder.infoText.setText(item.description);

            String imageFileName = item.title + ".jpg";
            // Covers are cached as "<title>.jpg" under the cover path; on a miss ImageLoadTask is
            // given the image URL, that file name and the path.
            Bitmap bmp = AppConfig.getInstance().loadBitmap(imageFileName, AppConfig.coverPath);
            if (bmp != null) {
                holder.thumbnail.setImageBitmap(bmp);
            } else {
                new ImageLoadTask(holder.thumbnail).executeOnExecutor(AppConfig.executor, item.imageUrl, imageFileName, AppConfig.coverPath);
            }

            new AppConfig.DetailLoadTask(holder.progressBar, holder.progressLabel, holder.statusText).executeOnExecutor(AppConfig.executor, item);

            // Tag 2 shows the queue icon and 1 the pause icon, both only while the item is flagged
            // downloading and isDownloading reports false; every other case shows play with tag 0,
            // which onDownloadClick treats as start.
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
            holder.unreadBadge.setVisibility(View.VISIBLE);
        } else {
            holder.unreadBadge.setVisibility(View.INVISIBLE);
        }

        // set background color of selected position
        final TypedValue bgcolor = new TypedValue();
        final TypedValue colorSelected = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Theme colours are resolved on each bind; the data field holds the colour value of each
        // attribute.
        theme.resolveAttribute(R.attr.backgroundColor, bgcolor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, colorSelected, true);
        int bgcolor_int = bgcolor.data;
        int colorSelected_int = colorSelected.data;
        if (!selectionMode) {
            if (position == selectedPosition) {
                holder.container.setBackgroundColor(colorSelected_int);
            } else {
                holder.container.setBackgroundColor(bgcolor_int);
            }
        } else {
            // In selection mode the row highlight follows the checkbox state instead of
            // selectedPosition.
            holder.selectBox.setOnClickListener(v -> onItemChecked(position, colorSelected_int, bgcolor_int, v));
            if (holder.selectBox.isChecked()) {
                holder.container.setBackgroundColor(colorSelected_int);
            } else {
                holder.container.setBackgroundColor(bgcolor_int);
            }
        }

        b2.setOnClickListener(view -> onReadToggle(position, holder, view));
        b1.setOnClickListener(view -> onDeleteClick(holder.getBindingAdapterPosition(), view));
        holder.actionButton.setOnClickListener(view -> onDownloadClick(holder.getBindingAdapterPosition(), view));
        holder.container.setOnClickListener(view -> onItemClick(holder, position, colorSelected_int, bgcolor_int, view));


        // In TV mode focus drives the highlight, and losing focus restores the plain background
        // even for the selected row.
        if (AppConfig.isTvMode()){
            holder.container.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus){
                    v.setBackgroundColor(colorSelected_int);
                } else {
                    v.setBackgroundColor(bgcolor_int);
                }
            });
        }
    }

    /**
     * Tag 0 starts the download and shows queue or pause depending on whether the item was queued.
     * Any other tag stops it, lets the queue start its next entry and shows play again.
     */
    private void onDownloadClick(int position, View view) {
        YoYo.with(Techniques.Tada).duration(500).playOn(view);
        ImageButton buttonAction = (ImageButton) view;
        if (position == RecyclerView.NO_POSITION || position >= items.size()) {
            return;
        }
        // The item is looked up in AnimeRepository by title; if none is found, only the animation
        // runs.
        AnimeItem item = AnimeRepository.find(items.get(position).title);
        if (item == null) {
            return;
        }

        if (buttonAction.getTag().equals(0)) {
            item.downloading = true;
            AnimeRepository.save(item);
            AppConfig.getInstance().startDownload(item.title, new DownloadCallback(item.title));
            if (AppConfig.getInstance().isQueued(item.title)) {
                buttonAction.setTag(2);
                buttonAction.setImageResource(R.drawable.queue_icon);
            } else {
                buttonAction.setTag(1);
                buttonAction.setImageResource(R.drawable.pause_icon);
            }

        } else {
            AppConfig.getInstance().stopDownload(item.title);
            AppConfig.getInstance().processQueue();
            item.downloading = false;
            AnimeRepository.save(item);
            buttonAction.setTag(0);
            buttonAction.setImageResource(R.drawable.play_icon);
        }
    }

    /**
     * The item is captured before the list changes, so the background delete works on the right
     * object while the row is removed at once.
     */
    private void onDeleteClick(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position == RecyclerView.NO_POSITION || position >= items.size()) {
            return;
        }
        AnimeItem item = items.get(position);
        new Thread(() -> {
            deleteEpisode(item);
        }).start();
        items.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one are rebound so their captured positions shift; deleting
        // position 2 of 5 leaves 4 items and rebinds positions 2 and 3.
        notifyItemRangeChanged(position, items.size() - position);
    }

    /**
     * Outside selection mode this stores the position, highlights the row, puts the item in
     * AppConfig.selectedItem and opens Detail, which reads it from there. In selection mode it
     * toggles the checkbox and the title in selectedIds.
     */
    private void onItemClick(AnimeViewHolder holder, int position, @ColorInt int colorSelected, @ColorInt int bgcolor, View v) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        if (position >= items.size()) {
            return;
        }
        AnimeItem item = items.get(position);
        if (!selectionMode) {
            setSelectedPosition(position);
            holder.container.setBackgroundColor(colorSelected);
            AppConfig.selectedItem = item;
            Intent detail = new Intent(context, Detail.class);
            context.startActivity(detail);
        } else {
            holder.selectBox.setChecked(!holder.selectBox.isChecked());
            if (holder.selectBox.isChecked()) {
                selectedIds.add(item.title);
                holder.container.setBackgroundColor(colorSelected);
            } else {
                selectedIds.remove(item.title);
                holder.container.setBackgroundColor(bgcolor);
            }

        }
    }




    /**
     * Only stores the index; rows pick up the new highlight on their next bind.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }


    /**
     * Also empties pendingIds, so items still lacking a url get a fresh load task on their next
     * bind.
     */
    public void clearSelection() {
        selectedIds.clear();
        pendingIds.clear();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id 0.
        return 0;
    }

    /**
     * Loads details for one item off the UI thread and then rebinds its row. The adapter is held
     * weakly so a pending task does not keep it alive.
     */
    private static class LoadEpisodeTask extends AsyncTask<Void, Void, Void> {
        int position;
        AnimeItem episode;
        WeakReference<DownloadAdapter4> adapterRef;

        private LoadEpisodeTask(DownloadAdapter4 a, AnimeItem item, int p) {
            adapterRef = new WeakReference<>(a);
            episode = item;
            position = p;
        }



        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The repository copy is used when it has a url; otherwise the item is fetched by
                // title from CommonData.
                AnimeItem item = AnimeRepository.find(episode.title);

                if (item == null || item.url.isEmpty()) {
                    item = CommonData.getInstance().fetchItem(episode.title);
                }

                if (item != null && !item.url.isEmpty()) {
                    // Details are merged into the list's own item, and its date is stored in
                    // preferences under "DATE-<title>".
                    AppConfig.getInstance().mergeItem(episode, item);
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + episode.title, episode.date).apply();
                    boolean changed = false;
                    // Each episode in state 0 whose file already exists under the store path is
                    // set to state 1 and the item is flagged downloading. If two such episodes
                    // exist on an item that was not downloading, the first sets changed and the
                    // flag, the second changes neither, and the item is saved and restarted once.
                    for (AnimeItem.Episode2 ep : episode.episodes) {
                        if (ep.state == 0 && AppConfig.fileExists(episode.title + "/" + ep.fileName, AppConfig.storePath)) {
                            ep.state = 1;
                            if (!episode.downloading)
                                changed = true;
                            episode.downloading = true;
                        }
                    }
                    if (changed) {
                        AnimeRepository.save(episode);
                        AppConfig.getInstance().startDownload(episode.title, new DownloadCallback(episode.title));
                    }
                }
            } catch (Throwable t) {
                // Any failure, including a missing current activity, is printed; onPostExecute
                // still runs and rebinds the row.
                t.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                // Rebinds only the row at the captured position. If the adapter has been
                // collected, get() returns null and the resulting exception is caught and printed.
                adapterRef.get().notifyItemRangeChanged(position, 1);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }


    }

}
