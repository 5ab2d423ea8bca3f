/*
 * Backs a RecyclerView of AnimeItem download rows, plus one loading row at the end while
 * showLoadingRow is set. onBindViewHolder fills each row and wires its buttons to handlers that
 * re-read the holder's position at tap time and bounds-check it. Rows with an empty url start a
 * CheckFilesTask once per title, tracked in pendingIds, and its completion rebinds the row.
 * Downloads start and stop through AppConfig, items persist through AnimeRepository, and button
 * states live in view tags.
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
import com.calbeno.fr.activity.Detail;
import com.calbeno.fr.common.BackgroundTasks;
import com.calbeno.fr.common.DownloadListener;
import com.calbeno.fr.common.ImageLoadTask;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself, so removals in onDeleteClicked also change the list passed to the
     * constructor.
     */
    private List<AnimeItem> items;
    private int selectedPosition;
    private Context context;

    /**
     * Titles of checked rows; onBindViewHolder restores each checkbox from it.
     */
    public List<String> selectedIds;

    public boolean selectionMode = false;
    /**
     * Adds one view-type-0 row after the items: 10 items give a count of 11.
     */
    public boolean showLoadingRow = true;

    /**
     * Titles whose CheckFilesTask was started, so rebinding a row does not launch another.
     */
    public List<String> pendingIds;

    public DownloadAdapter(Context ctx, ArrayList<AnimeItem> its, int selectedPosition) {
        context = ctx;
        items = its;

        this.selectedPosition = selectedPosition;

        selectedIds = new ArrayList<>();
        pendingIds = new ArrayList<>();

    }
    /**
     * Runs on the thread started by onDeleteClicked: stops the download, resets every episode,
     * removes the folder, drops the title from the stored DOWNLOAD list and saves the reset item.
     * A null item does nothing.
     */
    private void deleteDownload(AnimeItem targetItem){
        if(targetItem != null)
        {
            AppConfig.getInstance().stopDownload(targetItem.title);
            targetItem.downloading = false;


            for(AnimeItem.Episode2 episode : targetItem.episodes){
                episode.state = 0;
                episode.downloadedBytes = 0;
                episode.segments.clear();
            }

            targetItem.downloadPath = "";

            // strip characters that are not allowed in the download path
            final String filesDir = (AppConfig.storePath + "/" + targetItem.title).replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

            // filesDir above keeps only ASCII word characters, Cyrillic letters, slash, dot and
            // hyphen: store path /s with title "One: Two" gives /s/OneTwo.
            File dirToDelete = new File(filesDir);

            try {
                // Deletion happens only when the folder lies inside the local store root; any
                // failure is printed and the updates below still run.
                if (DownloadAdapter11.isInsideDir(new File(AppConfig.localPath(AppConfig.storePath)), dirToDelete)) {
                    FileUtils.delete(dirToDelete);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The class-level lock serializes this read-modify-write across the delete threads of
            // every adapter instance, so two concurrent deletes cannot each write back a list that
            // still holds the other's title.
            synchronized (DownloadAdapter.class) {
                ArrayList<String> savedCartList_ListName = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                savedCartList_ListName.remove(targetItem.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", savedCartList_ListName);
            }

            AppConfig.getInstance().setDataChanged(context, true);

            AnimeRepository.save(targetItem);
        }
    }

    /**
     * Fills in a row's missing details off the main thread and restarts downloading when its files
     * already exist. The adapter is held weakly so a pending task does not keep it alive.
     */
    private static class CheckFilesTask extends AsyncTask<Void, Void, Void> {
        WeakReference<DownloadAdapter> adapterRef;
        AnimeItem item;
        int position;

        private CheckFilesTask(DownloadAdapter adapter, AnimeItem item, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.item = item;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The repository copy is tried first; BackgroundTasks is asked only when that copy
                // is missing or has no url.
                AnimeItem updatedItem = AnimeRepository.find(this.item.title);
                if (updatedItem == null || updatedItem.url.isEmpty() ) {
                    updatedItem = BackgroundTasks.getInstance().fetch(this.item.title);
                }

                // Without a url nothing is merged, but the row is still refreshed; its title stays
                // in pendingIds, so it is not fetched again until clearSelection.
                if(updatedItem == null || updatedItem.url.isEmpty()) return null;

                AppConfig.getInstance().mergeItem(this.item, updatedItem);
                AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + this.item.title, item.date).apply();

                // restart the download only if files were found for an item that was not downloading
                boolean seasonDownloaded = false;
                // State-0 episodes whose file exists are moved to state 1 and the item is flagged
                // downloading. seasonDownloaded turns true only if the item was not already
                // downloading, so a stopped item with two such files gets one restart and a
                // running item gets none.
                for (AnimeItem.Episode2 e : this.item.episodes) {
                    if (e.state == 0 && AppConfig.fileExists(this.item.title + "/" + e.fileName, AppConfig.storePath)) {
                        e.state = 1;
                        if (!item.downloading) {
                            seasonDownloaded = true;
                        }
                        item.downloading = true;
                    }

                }

                if(seasonDownloaded)
                {
                    AnimeRepository.save(item);

                    DownloadListener videoDownloadListener = new DownloadListener(this.item.title);
                    AppConfig.getInstance().startDownload(this.item.title, videoDownloadListener);
                }

            }
            catch (Throwable e){
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Rebinds, on the main thread, only the position captured when the task was created; a
         * collected adapter gives null and the exception is caught.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                DownloadAdapter adapter = adapterRef.get();
                adapter.notifyItemRangeChanged(position, 1);
            }
            catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    private void onCheckChanged(int pos, @ColorInt int primaryColor, @ColorInt int bgColor, View view){
        if(pos < 0 || pos >= items.size()) return;

        AnimeItem anime = items.get(pos);

        if(((CheckBox)view).isChecked())
        {
            selectedIds.add(anime.title);
            ((View)view.getParent()).setBackgroundColor(primaryColor);
        }
        else {
            selectedIds.remove(anime.title);
            ((View)view.getParent()).setBackgroundColor(bgColor);
        }

    }

    /**
     * The button's tag holds the state, 0 unread and 1 read. The shake plays before the bounds
     * check. Marking read sets every episode watched, hides the badge, dims the row and calls
     * markRead; the other branch reverses this and saves.
     */
    private void onReadToggled(int pos, AnimeViewHolder holder, View view){
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(view);

        if(pos < 0 || pos >= items.size()) return;

        AppConfig app = AppConfig.getInstance();
        AnimeItem item = items.get(pos);
        app.updateItem(item);

        ImageButton btn = (ImageButton)view;
        if(((Integer)btn.getTag()==0)){
            btn.setImageResource(R.drawable.read_icon);
            btn.setTag(1);
            holder.unreadBadge.setVisibility(View.INVISIBLE);
            item.unread=false;

            for(AnimeItem.Episode2 e : item.episodes)
                e.watched=true;

            AnimeRepository.markRead(item);
            holder.container.setAlpha(0.6f);
        }
        else{
            btn.setImageResource(R.drawable.unread_icon);
            btn.setTag(0);
            holder.unreadBadge.setVisibility(View.VISIBLE);
            item.unread=true;

            for(AnimeItem.Episode2 e : item.episodes)
                e.watched=false;

            AnimeRepository.save(item);
            holder.container.setAlpha(1);
        }
    }

    /**
     * The row leaves the list and the RecyclerView at once, while cleanup runs on a new thread.
     * The range change rebinds rows that moved up: with 5 items, deleting position 1 leaves 4 and
     * refreshes positions 1 to 3.
     */
    private void onDeleteClicked(int pos, View view){
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(view);

        if(pos < 0 || pos >= items.size()) return;

        final AnimeItem targetItem = items.get(pos);

        Thread thread = new Thread(() -> deleteDownload(targetItem));

        thread.start();

        items.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, items.size() - pos);
    }

    /**
     * Acts on the repository copy, not the list entry, and does nothing if none is saved. Tag 0
     * starts the download and shows queue (tag 2) or pause (tag 1), as AppConfig reports. Any
     * other tag stops it, runs processQueue and shows play again.
     */
    private void onPlayClicked(int pos, View view){
        YoYo.with(Techniques.Tada)
                .duration(500)
                .playOn(view);

        ImageButton btn = (ImageButton)view;

        if(pos < 0 || pos >= items.size()) return;

        final AnimeItem clickedItem = items.get(pos);

        AnimeItem savedItem = AnimeRepository.find(clickedItem.title);

        if(savedItem == null) return;

        if(btn.getTag().equals(0)){
            savedItem.downloading = true;
            AnimeRepository.save(savedItem);

            DownloadListener videoDownloadListener = new DownloadListener(savedItem.title);
            AppConfig.getInstance().startDownload(savedItem.title, videoDownloadListener);

            if(AppConfig.getInstance().isQueued(savedItem.title)){
                btn.setTag(2);
                btn.setImageResource(R.drawable.queue_icon);
            }
            else{
                btn.setTag(1);
                btn.setImageResource(R.drawable.pause_icon);
            }

        }
        else{
            AppConfig.getInstance().stopDownload(savedItem.title);
            AppConfig.getInstance().processQueue();

            savedItem.downloading = false;
            AnimeRepository.save(savedItem);

            btn.setTag(0);
            btn.setImageResource(R.drawable.play_icon);

        }
    }

    /**
     * pos is replaced by the holder's current position. In selection mode the checkbox is toggled
     * in code, which does not fire its click listener, so selectedIds and the background are
     * updated here. Otherwise the item is handed to Detail through the static
     * AppConfig.selectedItem.
     */
    private void onItemClicked(final AnimeViewHolder holder, int pos, @ColorInt int primaryColor, @ColorInt int bgColor, View view){

        YoYo.with(Techniques.Shake)
                .duration(200)
                .playOn(holder.itemView);

        pos = holder.getAbsoluteAdapterPosition();
        if(pos == RecyclerView.NO_POSITION || pos >= items.size()) return;

        AnimeItem anime = items.get(pos);

        if(selectionMode)
        {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());

            if(holder.checkBox.isChecked()) {
                selectedIds.add(anime.title);
                holder.container.setBackgroundColor(primaryColor);
            }
            else {
                selectedIds.remove(anime.title);
                holder.container.setBackgroundColor(bgColor);
            }
        }
        else{
            setSelectedPosition(pos);
            holder.container.setBackgroundColor(primaryColor);

            AppConfig.selectedItem = anime;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        }
    }

    /**
     * Emptying pendingIds lets the next bind start CheckFilesTask again for rows still lacking a
     * url.
     */
    public void clearSelection() {
        selectedIds.clear();
        pendingIds.clear();
    }

    @Override
    public int getItemCount() {
        return items.size() + (showLoadingRow ? 1 : 0);
    }

    /**
     * 0 for the trailing loading row, 1 for item rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= items.size())
            return 0;
        else
            return 1;
    }

    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // Both kinds are AnimeViewHolder, which the cast in onBindViewHolder relies on.
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_download, parent, false);
            return new AnimeViewHolder(context, itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading, parent, false);
            return new AnimeViewHolder(null, itemView);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseHolder, int pos) {
        AnimeViewHolder holder = (AnimeViewHolder)baseHolder;

        // The bound position is replaced by the absolute adapter position. The click listeners
        // below read the holder's position when tapped.
        pos = baseHolder.getAbsoluteAdapterPosition();

        if(pos >= items.size()) return;

        holder.position = pos;
        AnimeItem anime = items.get(pos);

        if(anime == null) return;

        // Swipe setup is redone on every bind of a recycled holder; removing listeners first keeps
        // a single onOpen listener instead of one per bind.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead =  holder.swipeLayout.findViewById(R.id.btnRead);
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // A row counts as read only when it has at least one episode and all are watched. Three
        // episodes with one unwatched, or no episodes at all, show the unread icon with tag 0.
        boolean anyEpisodeUnread = false;
        for (AnimeItem.Episode2 ep : anime.episodes){
            if (!ep.watched)
                anyEpisodeUnread = true;
        }

        if(!anyEpisodeUnread && anime.episodes.size()>0)
        {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);

            holder.container.setAlpha(0.6f);
        }
        else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);

            holder.container.setAlpha(1);
        }

        if(selectionMode)
        {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedIds.contains(anime.title));
        }
        else{
            holder.checkBox.setVisibility(View.GONE);
        }

        holder.title.setText(anime.title.replaceAll("&amp;", "&"));

        if (anime.date != null && !anime.date.isEmpty()) {
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(anime.date);
        }
        else
            holder.date.setVisibility(View.INVISIBLE);

        // details not loaded yet: fetch them once in the background
        if(anime.url.isEmpty()
            && !pendingIds.contains(anime.title)
        ){
            // An empty url means details were never merged. The task runs on AppConfig.executor
            // and the title is recorded so later binds skip it. Count, cover, progress and play
            // button stay unset until onPostExecute rebinds the row.
            new CheckFilesTask(this ,items.get(pos), pos).executeOnExecutor(AppConfig.executor);

            pendingIds.add(anime.title);
        }
        else
        {
            holder.episodeCount.setText(context.getString(R.string.string_episode) + ": " + anime.episodes.size());
            holder.info.setText(anime.description);

            // Covers are cached as title plus .jpg under coverPath; on a miss ImageLoadTask gets
            // the image URL, that name and coverPath.
            String filename = anime.title + ".jpg";
            Bitmap b = AppConfig.getInstance().loadBitmap(filename, AppConfig.coverPath);
            if (b != null)
                holder.cover.setImageBitmap(b);
            else
                new ImageLoadTask(holder.cover).executeOnExecutor(AppConfig.executor, anime.imageUrl, filename, AppConfig.coverPath);

            new AppConfig.DetailLoadTask(holder.progressBar, holder.progressText, holder.sizeText).executeOnExecutor(AppConfig.executor, anime);

            // Tags match onPlayClicked: 0 shows play and starts on tap, while 1 (pause) and 2
            // (queue) stop on tap. The non-play state shows only when the item is flagged
            // downloading and AppConfig does not report it as downloading.
            if(anime.downloading && !AppConfig.getInstance().isDownloading(anime.title))
            {
                if(AppConfig.getInstance().isQueued(anime.title)){
                    holder.playButton.setTag(2);
                    holder.playButton.setImageResource(R.drawable.queue_icon);
                }
                else{
                    holder.playButton.setTag(1);
                    holder.playButton.setImageResource(R.drawable.pause_icon);
                }
            }
            else{
                holder.playButton.setTag(0);
                holder.playButton.setImageResource(R.drawable.play_icon);
            }
        }

        if(anime.unread)
            holder.unreadBadge.setVisibility(View.VISIBLE);
        else
            holder.unreadBadge.setVisibility(View.INVISIBLE);

        final Resources.Theme theme = context.getTheme();

        TypedValue typedValueBG = new TypedValue();
        TypedValue typedValueBG2 = new TypedValue();

        theme.resolveAttribute(R.attr.backgroundColor, typedValueBG, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, typedValueBG2, true);

        final int bgColor = typedValueBG.data;
        final int primaryColor = typedValueBG2.data;

        // Outside selection mode only the selectedPosition row is highlighted; in selection mode
        // the background follows the checkbox restored from selectedIds.
        if(!selectionMode)
        {
            if(pos == selectedPosition){
                holder.container.setBackgroundColor(primaryColor);
            }
            else {
                holder.container.setBackgroundColor(bgColor);
            }
        }
        else{
            holder.checkBox.setOnClickListener(view -> onCheckChanged(holder.getAbsoluteAdapterPosition(), primaryColor, bgColor, view));

            if(holder.checkBox.isChecked()) {
                holder.container.setBackgroundColor(primaryColor);
            }
            else {
                holder.container.setBackgroundColor(bgColor);
            }
        }

        // Listeners read getAbsoluteAdapterPosition at tap time, not the bound pos, so after a
        // deletion shifts rows they act on the row that was tapped.
        btnRead.setOnClickListener(view -> onReadToggled(holder.getAbsoluteAdapterPosition(), holder, view));
        btnDelete.setOnClickListener(view -> onDeleteClicked(holder.getAbsoluteAdapterPosition(), view));

        holder.playButton.setOnClickListener(view -> onPlayClicked(holder.getAbsoluteAdapterPosition(), view));

        holder.container.setOnClickListener(view -> onItemClicked(holder, holder.getAbsoluteAdapterPosition(), primaryColor, bgColor, view));

        if (AppConfig.isTvMode()) {
            holder.container.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(primaryColor);
                } else {
                    view.setBackgroundColor(bgColor);
                }
            });
        }

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Only stores the value; rows on screen keep their background until rebound.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}
