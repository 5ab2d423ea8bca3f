/*
 * Binds a list of series entries, plus an optional trailing loading row, to a RecyclerView, where
 * each row shows cover, title, date, episode count, download progress and swipe-out delete and
 * read buttons. onBindViewHolder fills a row, starts an InfoFetchTask while the entry has no
 * description, and wires listeners that lead to toggleReadState, removeItem (which runs
 * deleteEpisode on a new thread), toggleDownload and onItemClick. Selection lives in selectedKeys
 * and pendingKeys, keyed by title, and highlightedPosition marks the row opened last outside
 * selection mode. Persistent changes go through AnimeRepository, AppConfig and its stored
 * "DOWNLOAD" list.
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
import com.calbeno.ar.activity.Detail;
import com.calbeno.ar.common.AnimeFetcher;
import com.calbeno.ar.common.CoverLoader;
import com.calbeno.ar.common.SeriesUpdate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Entries are identified by AnimeItem.title throughout: selection, pending fetches, the stored
 * download list and repository lookups all use it, so two entries with the same title share that
 * state.
 */
public class DownloadAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row index painted with the selected color outside selection mode; it is a plain index, so
     * removeItem does not shift it when earlier rows go away.
     */
    private int highlightedPosition;

    private Context context;

    /**
     * Holds the constructor's list itself rather than a copy, so removeItem also removes from the
     * caller's list.
     */
    private List<AnimeItem> items;

    /**
     * When true, rows show a checkbox and clicks toggle membership in selectedKeys instead of
     * opening Detail; it is read at bind and click time, so checkbox visibility changes only when
     * rows are rebound.
     */
    public boolean selectionMode = false;
    /**
     * Titles of rows checked in selection mode; cleared together with pendingKeys by
     * clearSelection.
     */
    public List<String> selectedKeys;
    /**
     * Adds one extra position after the items, bound with the loading layout (view type 0).
     */
    public boolean hasFooter = true;
    /**
     * Titles for which an InfoFetchTask has been started, so rebinding a row whose description is
     * still empty does not start a second fetch; only clearSelection empties it.
     */
    public List<String> pendingKeys;

    /**
     * p is the row index highlighted from the start.
     */
    public DownloadAdapter3(
            Context context,
            ArrayList<AnimeItem> items,
            int p
    ) {
        this.context = context;
        this.items = items;
        this.highlightedPosition = p;
        this.selectedKeys = new ArrayList<>();
        this.pendingKeys = new ArrayList<>();
    }

    /**
     * Runs on the thread started by removeItem: stops the download, resets every episode's
     * progress, deletes the series directory, removes the title from the stored DOWNLOAD list,
     * flags the data as changed and saves the entry.
     */
    private void deleteEpisode(final AnimeItem episode) {

        if (episode == null) {
            return;
        }

        AppConfig.getInstance().stopDownload(episode.title);

        episode.downloading = false;

        // Each episode goes back to state 0, the state InfoFetchTask treats as not yet present on
        // disk, with no bytes or segments recorded.
        for (AnimeItem.Episode2 ep : episode.episodes) {
            ep.state = 0;
            ep.downloadedBytes = 0;
            ep.segments.clear();
        }

        episode.downloadPath = "";

        // Every character other than ASCII word characters, Cyrillic letters (U+0430 to U+044F and
        // U+0410 to U+042F), slash, dot and hyphen is stripped from the whole path, spaces
        // included, so a title "Show: Part 2" becomes "<storePath>/ShowPart2".
        String dirPath = (AppConfig.storePath + '/' + episode.title).replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
        File dir = new File(dirPath);

        // The delete is guarded by DownloadAdapter11.isInsideDir against the local store
        // directory; any failure is printed and the rest of the cleanup still runs.
        try {
            if (DownloadAdapter11.isInsideDir(new File(AppConfig.localPath(AppConfig.storePath)), dir)) {
                FileUtils.delete(dir);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The read-modify-write of the DOWNLOAD list locks on the class, so deletes running on
        // separate threads from several removeItem calls do not lose each other's removals.
        synchronized (DownloadAdapter3.class) {
            ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
            // remove(Object) drops only the first matching title and does nothing when the title
            // is absent.
            list.remove(episode.title);
            AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", list);
        }

        AppConfig.getInstance().setDataChanged(context, true);

        AnimeRepository.save(episode);
    }

    /**
     * Click handler for the checkbox in selection mode; it recolors the checkbox's parent view to
     * match the new checked state.
     */
    private void updateCheckState(
            final int index,
            final @ColorInt int selectedColor,
            final @ColorInt int backgroundColor,
            final View checkView
    ) {
        // The checkbox passes the index captured at bind time, and rows may have been removed
        // since then.
        if (index >= items.size()) {
            return;
        }

        final AnimeItem ep = items.get(index);

        CheckBox checkBox = (CheckBox) checkView;

        // For a click listener isChecked already reflects the toggle, because CompoundButton flips
        // its state before calling the listener.
        if (checkBox.isChecked()) {
            selectedKeys.add(ep.title);
            ((View) checkView.getParent()).setBackgroundColor(selectedColor);
        } else {
            selectedKeys.remove(ep.title);
            ((View) checkView.getParent()).setBackgroundColor(backgroundColor);
        }
    }

    /**
     * The read button's tag holds the current state as set by onBindViewHolder: 0 is unread
     * (unread_icon), 1 is read (read_icon); a tap flips tag, icon, badge, row opacity and every
     * episode's watched flag, then persists the entry.
     */
    private void toggleReadState(
            final int index,
            final AnimeViewHolder holder,
            final View view
    ) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(view);

        // The shake plays even for a stale position such as NO_POSITION (-1) while a removal
        // animates, but nothing else changes then.
        if (index < 0 || index >= items.size()) {
            return;
        }

        AppConfig config = AppConfig.getInstance();
        final AnimeItem episode = items.get(index);
        config.updateItem(episode);

        ImageButton imgBtn = (ImageButton) view;

        if (((Integer) imgBtn.getTag()) == 0) {
            imgBtn.setImageResource(R.drawable.read_icon);
            imgBtn.setTag(1);
            holder.newBadge.setVisibility(View.INVISIBLE);

            episode.unread = false;

            for (AnimeItem.Episode2 ep : episode.episodes) {
                ep.watched = true;
            }

            // Marking an entry read goes through markRead, while marking it unread below goes
            // through save.
            AnimeRepository.markRead(episode);

            // 0.6 alpha dims the row, the same opacity onBindViewHolder uses for fully watched
            // entries.
            holder.container.setAlpha(0.6f);
        } else {
            imgBtn.setImageResource(R.drawable.unread_icon);
            imgBtn.setTag(0);
            holder.newBadge.setVisibility(View.VISIBLE);

            episode.unread = true;

            for (AnimeItem.Episode2 ep : episode.episodes) {
                ep.watched = false;
            }

            AnimeRepository.save(episode);

            holder.container.setAlpha(1f);
        }
    }

    /**
     * The row leaves the list and the adapter is notified at once, while file and database cleanup
     * runs on a separate thread, so the UI does not wait for the delete.
     */
    private void removeItem(
            final int index,
            final View view
    ) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(view);

        if (index < 0 || index >= items.size()) {
            return;
        }

        final AnimeItem episode = items.get(index);

        // episode is taken before the removal below so the background delete works on the entry
        // that is being removed.
        new Thread(() -> deleteEpisode(episode)).start();

        items.remove(index);

        // Later rows shift without rebinding; listeners that read getAbsoluteAdapterPosition at
        // click time follow them, but checkbox listeners keep their bind-time index.
        notifyItemRemoved(index);
    }

    /**
     * Download button tag: 0 idle (play_icon), 1 running (pause_icon), 2 queued (queue_icon); tag
     * 0 starts or queues a download, tags 1 and 2 both stop it and ask AppConfig to process the
     * queue.
     */
    private void toggleDownload(
            final int index,
            final View view
    ) {
        YoYo.with(Techniques.Tada)
                .duration(500)
                .playOn(view);

        final ImageButton imgBtn = (ImageButton) view;

        if (index < 0 || index >= items.size()) {
            return;
        }

        // Changes below are made on the object AnimeRepository.find returns, not on
        // items.get(index), so the row's own AnimeItem keeps its old downloading flag unless both
        // are the same object.
        AnimeItem episode = AnimeRepository.find(items.get(index).title);
        if (episode == null) {
            return;
        }

        if (imgBtn.getTag().equals(0)) {
            episode.downloading = true;
            AnimeRepository.save(episode);

            AppConfig.getInstance().startDownload(episode.title, new SeriesUpdate(episode.title));

            // isQueued right after startDownload tells whether the download began or is waiting,
            // which picks tag 2 or tag 1.
            if (AppConfig.getInstance().isQueued(episode.title)) {
                imgBtn.setTag(2);
                imgBtn.setImageResource(R.drawable.queue_icon);
            } else {
                imgBtn.setTag(1);
                imgBtn.setImageResource(R.drawable.pause_icon);
            }
        } else {
            AppConfig.getInstance().stopDownload(episode.title);
            AppConfig.getInstance().processQueue();

            episode.downloading = false;
            AnimeRepository.save(episode);

            imgBtn.setTag(0);
            imgBtn.setImageResource(R.drawable.play_icon);
        }
    }

    /**
     * A click in selection mode toggles the checkbox with setChecked, which does not fire the
     * checkbox's click listener, so selectedKeys and the background are updated here directly.
     */
    private void onItemClick(final AnimeViewHolder holder,
                             final int index,
                             final @ColorInt int selectedColor,
                             final @ColorInt int backgroundColor,
                             final View view
    ) {
        YoYo.with(Techniques.Shake)
                .duration(200)
                .playOn(holder.itemView);

        if (index < 0 || index >= items.size()) {
            return;
        }

        final AnimeItem episode = items.get(index);

        // Outside selection mode, a click highlights the row and opens Detail, passing the entry
        // through AppConfig.selectedItem.
        if (!selectionMode) {
            // Only the new index is stored; the row highlighted before is not rebound here and
            // keeps its selected color until it is rebound.
            setHighlightedPosition(index);
            holder.container.setBackgroundColor(selectedColor);
            AppConfig.selectedItem = episode;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        } else {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());

            if (holder.checkBox.isChecked()) {
                selectedKeys.add(episode.title);
                holder.container.setBackgroundColor(selectedColor);
            } else {
                selectedKeys.remove(episode.title);
                holder.container.setBackgroundColor(backgroundColor);
            }
        }
    }

    /**
     * Clearing pendingKeys means rows whose description is still empty start a new InfoFetchTask
     * on their next bind.
     */
    public void clearSelection() {
        selectedKeys.clear();
        pendingKeys.clear();
    }

    @Override
    public int getItemCount() {
        // Example: 10 items with hasFooter gives 11 positions, the last being the loading row.
        return this.items.size() + (this.hasFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the last item, that is the footer, get type 0 and the loading layout;
        // item rows get type 1.
        if (position >= this.items.size()) {
            return 0;
        }
        return 1;
    }

    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.cell_download, parent, false);
            return new AnimeViewHolder(context, v);
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.loading, parent, false);
        return new AnimeViewHolder(null, v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        AnimeViewHolder h = (AnimeViewHolder) holder;

        // The checkbox listener below captures this index.
        final int index = pos;

        // Footer position: there is nothing to bind.
        if (index >= this.items.size()) {
            return;
        }

        h.position = index;

        final AnimeItem episode = this.items.get(index);

        if (episode == null) {
            return;
        }

        h.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        h.swipeLayout.setClickToClose(true);

        // Drag edges are set on every bind, and the swipe listener is replaced on every bind,
        // including binds of recycled holders.
        h.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, h.itemView.findViewById(R.id.bottom_wrapper));
        h.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, h.itemView.findViewById(R.id.bottom_wrapper2));

        ImageButton deleteBtn = h.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton readBtn = h.swipeLayout.findViewById(R.id.btnRead);

        h.swipeLayout.removeAllSwipeListener();
        h.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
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

        // A row counts as read only when it has at least one episode and all are watched; an entry
        // with no episodes shows as unread.
        boolean allRead = true;
        for (AnimeItem.Episode2 e : episode.episodes) {
            if (!e.watched) {
                allRead = false;
            }
        }

        if (allRead && episode.episodes.size() > 0) {
            readBtn.setImageResource(R.drawable.read_icon);
            readBtn.setTag(1);
            h.container.setAlpha(0.6f);
        } else {
            readBtn.setImageResource(R.drawable.unread_icon);
            readBtn.setTag(0);
            h.container.setAlpha(1.0f);
        }

        if (selectionMode) {
            h.checkBox.setVisibility(View.VISIBLE);
            // Checked state is restored from selectedKeys because holders are recycled across
            // different titles.
            h.checkBox.setChecked(selectedKeys.contains(episode.title));
        } else {
            h.checkBox.setVisibility(View.GONE);
        }

        // Only the &amp; entity is decoded; other HTML entities are shown as they are.
        h.titleView.setText(episode.title.replaceAll("&amp;", "&"));

        if ((episode.date != null) && (!episode.date.isEmpty())) {
            h.statusView.setVisibility(View.VISIBLE);
            h.statusView.setText(episode.date);
        } else {
            h.statusView.setVisibility(View.INVISIBLE);
        }

        // While the description is empty the detail views are not touched, so a recycled holder
        // still shows the previous entry's episodes, description and cover; onPostExecute of the
        // task rebinds this position when the fetch ends.
        if ((episode.description.isEmpty()) && (!pendingKeys.contains(episode.title))) {
            new InfoFetchTask(DownloadAdapter3.this, this.items.get(index), index).executeOnExecutor(AppConfig.executor);
            pendingKeys.add(episode.title);
        } else {
            // Example: 12 episodes gives "<string_episode>: 12".
            String episodeLine = context.getString(R.string.string_episode) + ": " + episode.episodes.size();

            h.episodesView.setText(episodeLine);
            h.descriptionView.setText(episode.description);

            String fileName = episode.title + ".jpg";
            // Covers are cached as "<title>.jpg" under AppConfig.coverPath; when loadBitmap
            // returns null, CoverLoader is given the imageUrl, that file name and the cover path.
            Bitmap image = AppConfig.getInstance().loadBitmap(fileName, AppConfig.coverPath);

            if (image != null) {
                h.coverView.setImageBitmap(image);
            } else {
                new CoverLoader(h.coverView).executeOnExecutor(AppConfig.executor, new String[] { episode.imageUrl, fileName, AppConfig.coverPath });
            }

            new AppConfig.DetailLoadTask(h.progressBar, h.progressText, h.speedView).executeOnExecutor(AppConfig.executor, episode);

            // Tags set here follow toggleDownload's scheme: 2 with queue_icon, 1 with pause_icon,
            // 0 with play_icon.
            if (episode.downloading && !AppConfig.getInstance().isDownloading(episode.title)) {
                if (AppConfig.getInstance().isQueued(episode.title)) {
                    h.downloadButton.setTag(2);
                    h.downloadButton.setImageResource(R.drawable.queue_icon);
                } else {
                    h.downloadButton.setTag(1);
                    h.downloadButton.setImageResource(R.drawable.pause_icon);
                }
            } else {
                h.downloadButton.setTag(0);
                h.downloadButton.setImageResource(R.drawable.play_icon);
            }
        }

        if (episode.unread) {
            h.newBadge.setVisibility(View.VISIBLE);
        } else {
            h.newBadge.setVisibility(View.INVISIBLE);
        }

        Resources.Theme theme = this.context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue colorValue = new TypedValue();
        // Both theme attributes are resolved on each bind and their data is used directly as color
        // ints, so they need to resolve to plain colors.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, colorValue, true);
        final int backgroundColor = typedValue.data;
        final int selectedColor = colorValue.data;

        if (!selectionMode) {
            // Outside selection mode only the row at highlightedPosition gets the selected color.
            if (index == highlightedPosition) {
                h.container.setBackgroundColor(selectedColor);
            } else {
                h.container.setBackgroundColor(backgroundColor);
            }
        } else {
            // This listener is set only in selection mode; outside it a recycled holder keeps
            // whatever listener its hidden checkbox had.
            h.checkBox.setOnClickListener((v) -> updateCheckState(index, selectedColor, backgroundColor, v));

            if (h.checkBox.isChecked()) {
                h.container.setBackgroundColor(selectedColor);
            } else {
                h.container.setBackgroundColor(backgroundColor);
            }
        }

        // These listeners read getAbsoluteAdapterPosition at click time, so they follow rows that
        // moved after binding; each handler ignores values outside the list, such as -1.
        readBtn.setOnClickListener((v) -> toggleReadState(h.getAbsoluteAdapterPosition(), h, v));
        deleteBtn.setOnClickListener((View v) -> removeItem(h.getAbsoluteAdapterPosition(), v));
        h.downloadButton.setOnClickListener((v) -> toggleDownload(h.getAbsoluteAdapterPosition(), v));
        h.container.setOnClickListener((v) -> onItemClick(h, h.getAbsoluteAdapterPosition(), selectedColor, backgroundColor, v));

        // In TV mode focus recolors the row, which can replace the highlight or selection color
        // painted above.
        if (AppConfig.isTvMode()) {
            h.container.setOnFocusChangeListener((view, focus) -> {
                if (focus) {
                    view.setBackgroundColor(selectedColor);
                } else {
                    view.setBackgroundColor(backgroundColor);
                }
            });
        }
    }

    /**
     * Stores the index only; no rows are rebound by this call.
     */
    public void setHighlightedPosition(int pos) {
        this.highlightedPosition = pos;
    }

    /**
     * Fills in missing details for one entry: it prefers the repository copy, falls back to
     * AnimeFetcher, merges the result into the list item and, for episodes whose files already
     * exist in storage, sets state 1 and starts the download. The adapter is held weakly so a
     * pending task does not keep it reachable.
     */
    private static class InfoFetchTask extends AsyncTask<Void, Void, Void> {

        WeakReference<DownloadAdapter3> adapterRef;

        AnimeItem episode;

        /**
         * Bind-time index of the entry, refreshed in onPostExecute.
         */
        int position;

        @Override
        protected Void doInBackground(Void ... params) {
            try {

                AnimeItem anime = AnimeRepository.find(episode.title);
                // A repository copy without a description counts as missing, so the fetcher is
                // tried.
                if ((anime == null) || (anime.description.isEmpty())) {
                    anime = AnimeFetcher.getInstance().fetch(episode.title);
                }

                if ((anime != null) && (!anime.description.isEmpty())) {

                    AppConfig.getInstance().mergeItem(episode, anime);
                    // The date is stored in the "AnimeArabicInfo" preferences under "DATE-" plus
                    // the title, through the current activity rather than the adapter's context.
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + episode.title, episode.date).apply();

                    // hasItems is set only by the first file found while the entry was not yet
                    // downloading. Example: entry idle, episodes 1 and 3 in state 0 with files
                    // present: episode 1 sets hasItems and downloading, episode 3 only gets state
                    // 1; the entry is then saved and its download started once.
                    boolean hasItems = false;
                    for (AnimeItem.Episode2 e : episode.episodes) {
                        if (e.state == 0) {
                            if (AppConfig.fileExists(episode.title + "/" + e.fileName, AppConfig.storePath)) {
                                e.state = 1;
                                if (!episode.downloading) {
                                    hasItems = true;
                                }
                                episode.downloading = true;
                            }
                        }
                    }

                    if (hasItems) {
                        AnimeRepository.save(episode);
                        AppConfig.getInstance().startDownload(episode.title, new SeriesUpdate(episode.title));
                    }
                }
            }
            catch (Throwable t) {
                // Any failure is printed and doInBackground still returns normally, so
                // onPostExecute refreshes the row.
                t.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Rebinds one row: if the fetch filled the description, the full detail branch
                // runs; otherwise the title stays in pendingKeys and no new fetch starts.
                adapterRef.get().notifyItemRangeChanged(position, 1);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private InfoFetchTask(DownloadAdapter3 adp, AnimeItem ep, int p) {
            this.adapterRef = new WeakReference<>(adp);
            this.episode = ep;
            this.position = p;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so rows cannot be told apart by id.
        return 0;
    }
}
