/*
 * RecyclerView adapter for a list of download entries, plus an optional trailing loading row.
 * onBindViewHolder fills each row from its AnimeItem and starts background work: cover loading,
 * detail progress, and, for an item without a URL, a one-time ScanTask that fetches remote
 * metadata. It then wires the swipe buttons and taps to toggleReadState, deleteItem,
 * toggleDownload, onItemClick and toggleSelection, which change both the views and the stored
 * items. selectionMode, highlightPosition, selectedIds and scannedIds are state shared between
 * binding and clicks; the two lists are keyed by item title.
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
import com.calbeno.tr.activity.Detail;
import com.calbeno.tr.common.AnimeSources;
import com.calbeno.tr.common.DownloadListener;
import com.calbeno.tr.common.ImageLoadTask;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter6 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Backs the rows by index; deleteItem removes entries from this list directly, so the caller's
     * list shrinks too.
     */
    private List<AnimeItem> items;

    /**
     * The row at this index gets the accent background when not in selection mode; it is compared
     * during binding only.
     */
    private int highlightPosition;
    /**
     * When true, rows show checkboxes and taps toggle membership in selectedIds instead of opening
     * the detail screen; this takes effect on the next bind.
     */
    public boolean selectionMode = false;
    /**
     * Titles already handed to a ScanTask, so rebinding a row whose url is still empty does not
     * start a second scan.
     */
    public List<String> scannedIds;
    /**
     * Adds one extra row past the items, drawn with the loading layout.
     */
    public boolean hasFooter = true;
    /**
     * Titles of the checked rows; remove drops one matching entry per call.
     */
    public List<String> selectedIds;

    public DownloadAdapter6(Context context, ArrayList<AnimeItem> data, int highlightPosition) {
        this.context = context;
        this.items = data;
        this.highlightPosition = highlightPosition;

        selectedIds = new ArrayList<>();
        scannedIds = new ArrayList<>();
    }

    /**
     * The position is read when the row is tapped; a row that is leaving the list has none (-1),
     * and such clicks do nothing.
     */
    private void toggleSelection(int position, @ColorInt int colorAccent, @ColorInt int backgroundColor, View v) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        AnimeItem item = items.get(position);
        // The checkbox has already flipped when the click arrives, so its new state decides
        // whether the title is added or removed; the parent view's background follows the same
        // state.
        if (((CheckBox) v).isChecked())
        {
            selectedIds.add(item.title);
            ((View)v.getParent()).setBackgroundColor(colorAccent);
        }
        else
        {
            selectedIds.remove(item.title);
            ((View)v.getParent()).setBackgroundColor(backgroundColor);
        }
    }

    /**
     * The shake plays before the position check, so even an ignored click animates. The button's
     * tag holds the current state, 0 for unread and 1 for read, as set in onBindViewHolder.
     */
    private void toggleReadState(int position, AnimeViewHolder holder, View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);

        if (position < 0 || position >= items.size()) {
            return;
        }
        AppConfig app = AppConfig.getInstance();
        AnimeItem item = items.get(position);
        app.updateItem(item);

        ImageButton readButton = (ImageButton) v;
        // Tag 0 marks every episode watched, hides the badge, dims the row to 0.6 alpha and
        // persists through markRead; any other tag reverses all of this and persists through save.
        if ((Integer) readButton.getTag() == 0) {
            readButton.setImageResource(R.drawable.read_icon);
            readButton.setTag(1);
            holder.badge.setVisibility(View.INVISIBLE);
            item.unread = false;
            for (AnimeItem.Episode2 lbi : item.episodes) {
                lbi.watched = true;
            }
            AnimeRepository.markRead(item);
            holder.contentView.setAlpha(0.6f);
        } else {
            readButton.setImageResource(R.drawable.unread_icon);
            readButton.setTag(0);
            holder.badge.setVisibility(View.VISIBLE);
            item.unread = true;
            for (AnimeItem.Episode2 lbi : item.episodes) {
                lbi.watched = false;
            }
            AnimeRepository.save(item);
            holder.contentView.setAlpha(1f);
        }
    }

    /**
     * Removes the row at once and clears the download files and records on a separate thread.
     */
    private void deleteItem(int position, View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);

        if (position < 0 || position >= items.size()) {
            return;
        }
        final AnimeItem item = items.get(position);
        // The item is captured before removal, so the thread works on that object while the list
        // shifts.
        new Thread(() -> deleteDownload(item)).start();
        items.remove(position);

        notifyItemRemoved(position);
        // Rebinds every row after the removed one. Example: removing position 2 from 5 items
        // leaves 4, so positions 2 and 3 are rebound (count 4 - 2 = 2).
        notifyItemRangeChanged(position, items.size() - position);
    }

    /**
     * Looks up remote metadata for one item in the background, merges it into the item, and then
     * refreshes the row at the position recorded when the task was created.
     */
    private static class ScanTask extends AsyncTask<Void, Void, Void>
    {
        int position;
        AnimeItem episode;
        WeakReference<DownloadAdapter6> adapterRef;

        private ScanTask(DownloadAdapter6 downloadAdapter, AnimeItem episode, int position)
        {
            this.adapterRef = new WeakReference<>(downloadAdapter);
            this.episode = episode;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                AnimeItem itemDb = AnimeRepository.find(episode.title);
                // A stored record with a non-empty url is reused; otherwise the item is fetched
                // from AnimeSources.
                AnimeItem remote = (itemDb != null && !itemDb.url.isEmpty()) ? itemDb : AnimeSources.getInstance().fetchItem(episode.title);
                if (remote != null && !remote.url.isEmpty()) {
                    // The merge writes into the same AnimeItem object the list holds, so the
                    // refreshed row shows the new data; the date is then stored under "DATE-" plus
                    // the title.
                    AppConfig.getInstance().mergeItem(episode, remote);
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).edit()
                            .putString("DATE-" + episode.title, episode.date).apply();
                    boolean hasItemPropertyChanged = false;
                    // Each part in state 0 whose file already exists under storePath moves to
                    // state 1. hasItemPropertyChanged becomes true only when the item was not yet
                    // downloading at the first such part, so save and startDownload run once, on
                    // that transition.
                    for (AnimeItem.Episode2 lbp : episode.episodes) {
                        if (lbp.state == 0 && AppConfig.fileExists(episode.title + "/" + lbp.fileName, AppConfig.storePath)) {
                            lbp.state = 1;
                            if (!episode.downloading) hasItemPropertyChanged = true;
                            episode.downloading = true;
                        }
                    }
                    if (hasItemPropertyChanged) {
                        AnimeRepository.save(episode);
                        AppConfig.getInstance().startDownload(episode.title, new DownloadListener(episode.title));
                    }
                }
            }
            catch(Throwable ex)
            {
                // Any failure in lookup, merge or the preferences write is printed, and
                // onPostExecute still runs.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            try
            {
                DownloadAdapter6 adapter = adapterRef.get();
                adapter.notifyItemRangeChanged(position, 1);
            }
            catch(Throwable ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs on the worker thread started by deleteItem. It stops the download, resets each part's
     * state, byte count and segments, clears downloadPath, deletes the folder, drops the title
     * from the DOWNLOAD list, flags the data as changed, and saves the item.
     */
    private void deleteDownload(AnimeItem episode)
    {
        if (episode == null) return;

        AppConfig.getInstance().stopDownload(episode.title);
        episode.downloading = false;
        for (AnimeItem.Episode2 part : episode.episodes) {
            part.state = 0;
            part.downloadedBytes = 0L;
            part.segments.clear();
        }
        episode.downloadPath = "";

        String path = AppConfig.storePath + "/" + episode.title;
        // The whole path is filtered, keeping only word characters, the two escaped letter ranges,
        // digits, underscore, slash, dot and hyphen. Example: a title "A: B?" ends the path in
        // "AB".
        File folderFile = new File(path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
        try
        {
            // The folder is deleted only when isInsideDir reports it lies within the store
            // directory; any failure is printed and the cleanup goes on.
            if (DownloadAdapter11.isInsideDir(new File(AppConfig.localPath(AppConfig.storePath)), folderFile)) {
                FileUtils.delete(folderFile);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        // The class-level lock makes the read, remove and write of the DOWNLOAD list one step
        // across all instances and threads of this adapter.
        synchronized (DownloadAdapter6.class) {
            ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
            list.remove(episode.title);
            AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", list);
        }
        AppConfig.getInstance().setDataChanged(context, true);
        AnimeRepository.save(episode);
    }

    /**
     * Tag 0 means stopped and starts the download; tags 1 and 2 (running or queued) stop it. The
     * tag and icon are updated here so a later tap takes the other branch.
     */
    private void toggleDownload(int position, View v)
    {
        YoYo.with(Techniques.Tada)
                .duration(500)
                .playOn(v);

        if (position < 0 || position >= items.size()) {
            return;
        }
        final ImageButton button = (ImageButton) v;
        // Works on the repository record found by title rather than the list entry; when no record
        // exists, the tap does nothing beyond the animation.
        AnimeItem episode = AnimeRepository.find(items.get(position).title);
        if (episode == null) return;

        // equals(0) compares against a boxed Integer, which matches the Integer tags set in
        // binding.
        if (button.getTag().equals(0)) {
            episode.downloading = true;
            AnimeRepository.save(episode);
            AppConfig.getInstance().startDownload(episode.title, new DownloadListener(episode.title));
            // After starting, isQueued decides between the queued icon (tag 2) and the pause icon
            // (tag 1).
            if (AppConfig.getInstance().isQueued(episode.title)) {
                button.setTag(2);
                button.setImageResource(R.drawable.queue_icon);
            } else {
                button.setTag(1);
                button.setImageResource(R.drawable.pause_icon);
            }
        } else {
            AppConfig.getInstance().stopDownload(episode.title);
            AppConfig app = AppConfig.getInstance();
            // processQueue runs after the stop, before the item is marked as not downloading and
            // saved.
            app.processQueue();
            episode.downloading = false;
            AnimeRepository.save(episode);
            button.setTag(0);
            button.setImageResource(R.drawable.play_icon);
        }
    }

    /**
     * Outside selection mode it highlights this row, stores the item in AppConfig.selectedItem and
     * opens Detail. In selection mode it flips the checkbox itself and then updates selectedIds
     * and the background, as toggleSelection does.
     */
    private void onItemClick(AnimeViewHolder holder, @ColorInt int colorAccent, @ColorInt int backgroundColor, int position, View v) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        if (position < 0 || position >= items.size()) {
            return;
        }
        AnimeItem item = items.get(position);
        if (!selectionMode)
        {
            setHighlightPosition(position);
            holder.contentView.setBackgroundColor(colorAccent);
            AppConfig.selectedItem = item;

            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        }
        else
        {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            if (holder.checkBox.isChecked())
            {
                selectedIds.add(item.title);
                holder.contentView.setBackgroundColor(colorAccent);
            }
            else
            {
                selectedIds.remove(item.title);
                holder.contentView.setBackgroundColor(backgroundColor);
            }
        }
    }

    private final SimpleSwipeListener swipeListener = new SimpleSwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
        }
    };

    public void setHighlightPosition(int position)
    {
        this.highlightPosition = position;
    }

    /**
     * Also clears scannedIds, so items whose url is still empty are scanned again on their next
     * bind.
     */
    public void clearSelection()
    {
        this.selectedIds.clear();
        this.scannedIds.clear();
    }

    @Override
    public int getItemCount()
    {
        // Example: 10 items with the footer give 11 rows, and the last one is the loading row.
        return items.size() + (hasFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type 0 is the trailing loading row and type 1 an item row; onCreateViewHolder inflates a
        // layout by these values.
        if (position >= items.size())
        {
            return 0;
        }
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        if (viewType == 1)
        {
            View createView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_download, parent, false);
            return new AnimeViewHolder(context, createView);
        }
        else
        {
            View createView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            // The loading row gets a null context because it is never bound to an item.
            return new AnimeViewHolder(null, createView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder hol, int p)
    {
        AnimeViewHolder holder = (AnimeViewHolder) hol;
        // Uses the holder's current adapter position rather than the parameter; the footer row
        // returns here with nothing bound.
        int position = holder.getAbsoluteAdapterPosition();
        if (position >= items.size())
        {
            return;
        }
        holder.boundPosition = position;

        final AnimeItem item = items.get(position);
        if (item == null) {
            return;
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        ImageButton deleteBtn = holder.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton readBtn = holder.swipeLayout.findViewById(R.id.btnRead);

        // One listener object is shared by all rows; removing it first keeps a recycled row from
        // holding it twice.
        holder.swipeLayout.removeSwipeListener(swipeListener);
        holder.swipeLayout.addSwipeListener(swipeListener);

        // A row counts as read only when every episode is watched and there is at least one
        // episode. Example: an item with 0 episodes leaves read true, but the size check fails, so
        // it shows as unread.
        boolean read = true;
        for (AnimeItem.Episode2 lbi : item.episodes) {
            if (!lbi.watched) read = false;
        }
        if (read && item.episodes.size() > 0) {
            readBtn.setImageResource(R.drawable.read_icon);
            readBtn.setTag(1);
            holder.contentView.setAlpha(0.6f);
        } else {
            readBtn.setImageResource(R.drawable.unread_icon);
            readBtn.setTag(0);
            holder.contentView.setAlpha(1f);
        }

        if (selectionMode)
        {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedIds.contains(item.title));
        }
        else
        {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Turns "&amp;" back into "&" for display only; the stored name keeps it.
        holder.titleView.setText(item.title.replaceAll("&amp;", "&"));
        // INVISIBLE rather than GONE keeps the subtitle's space in the layout when there is no
        // date.
        if (item.date == null || item.date.isEmpty()) {
            holder.subtitleView.setVisibility(View.INVISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(item.date);
        }

        // fetch remote metadata
        if (item.url.isEmpty() && !scannedIds.contains(item.title)) {
            new ScanTask(this, items.get(position), position).executeOnExecutor(AppConfig.executor);
            scannedIds.add(item.title);
        } else {
            // This branch fills the count and description, takes the cover from the cache or loads
            // it with ImageLoadTask, and starts DetailLoadTask for the progress views.
            holder.episodeCountView.setText(context.getString(R.string.string_episode) + ": " + item.episodes.size());
            holder.descriptionView.setText(item.description);

            String imageName = item.title + ".jpg";
            Bitmap bitmap = AppConfig.getInstance().loadBitmap(imageName, AppConfig.coverPath);
            if (bitmap != null) {
                holder.coverView.setImageBitmap(bitmap);
            } else {
                new ImageLoadTask(holder.coverView).executeOnExecutor(AppConfig.executor, item.imageUrl, imageName, AppConfig.coverPath);
            }
            new AppConfig.DetailLoadTask(holder.progressBar, holder.progressText, holder.stageView).executeOnExecutor(AppConfig.executor, item);

            // sync button state
            if (!item.downloading || AppConfig.getInstance().isDownloading(item.title)) {
                holder.actionButton.setTag(0);
                holder.actionButton.setImageResource(R.drawable.play_icon);
            } else {
                if (AppConfig.getInstance().isQueued(item.title)) {
                    holder.actionButton.setTag(2);
                    holder.actionButton.setImageResource(R.drawable.queue_icon);
                } else {
                    holder.actionButton.setTag(1);
                    holder.actionButton.setImageResource(R.drawable.pause_icon);
                }
            }
        }

        if (item.unread)
        {
            holder.badge.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.badge.setVisibility(View.INVISIBLE);
        }

        // Both theme colors are resolved on every bind; .data holds the resolved color value used
        // by the listeners below.
        Resources.Theme theme = context.getTheme();
        TypedValue previousColor = new TypedValue();
        TypedValue colorAccentRes = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, previousColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, colorAccentRes, true);
        int backgroundColor = previousColor.data;
        int colorAccent = colorAccentRes.data;

        if (!selectionMode)
        {
            // Only the highlighted position gets the accent color; every other row is reset, since
            // recycled views keep their old background.
            if (position == highlightPosition) {
                holder.contentView.setBackgroundColor(colorAccent);
            } else {
                holder.contentView.setBackgroundColor(backgroundColor);
            }
        }
        else
        {
            // The checkbox listener is attached only in selection mode and reads the row's
            // position at click time.
            holder.checkBox.setOnClickListener((v) -> toggleSelection(holder.getAbsoluteAdapterPosition(), colorAccent, backgroundColor, v));
            if (holder.checkBox.isChecked())
            {
                holder.contentView.setBackgroundColor(colorAccent);
            }
            else
            {
                holder.contentView.setBackgroundColor(backgroundColor);
            }
        }

        // Handlers get the holder's position when tapped. The item methods that act on it ignore
        // -1 (a row leaving the list) and positions at or past the end.
        readBtn.setOnClickListener((v) -> toggleReadState(holder.getAbsoluteAdapterPosition(), holder, v));
        deleteBtn.setOnClickListener((v) -> deleteItem(holder.getAbsoluteAdapterPosition(), v));
        holder.actionButton.setOnClickListener((v) -> toggleDownload(holder.getAbsoluteAdapterPosition(), v));
        holder.contentView.setOnClickListener((v) -> onItemClick(holder, colorAccent, backgroundColor, holder.getAbsoluteAdapterPosition(), v));
        // In TV mode, focus rather than touch drives the highlight, so focus changes swap the two
        // background colors.
        if (AppConfig.isTvMode())
        {
            holder.contentView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus)
                {
                    view.setBackgroundColor(colorAccent);
                }
                else
                {
                    view.setBackgroundColor(backgroundColor);
                }
            });
        }
    }
}
