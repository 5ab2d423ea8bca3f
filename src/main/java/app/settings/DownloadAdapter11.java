/*
 * Shows download entries in a RecyclerView, one swipeable cell per AnimeItem, plus one trailing
 * loading row while showLoading is set. When a bound item has an empty url, a background
 * DownloadStateTask fills in its details and can restart its download; the pendingTitles list
 * keeps each title from being looked up more than once until clearTitles runs. In selection mode
 * each cell's checkbox adds or removes its title in checkedTitles. Otherwise a click highlights
 * the row and opens Detail. The swipe buttons toggle watched state or delete the item, and the
 * download button starts or stops the download through AppConfig, using its tag to remember the
 * icon it shows.
 */
package app.settings;

import android.app.Activity;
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

import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.id.activity.Detail;
import com.calbeno.id.common.ApiClient;
import com.calbeno.id.common.SyncCallback;
import com.calbeno.id.common.ThumbnailLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter11 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is stored as given, not copied, so removing a row on delete also removes
     * the item from the caller's list.
     */
    private List<AnimeItem> items;
    private Context context;
    /**
     * Adapter position painted with the selected color outside selection mode; onItemClick moves
     * it to the clicked row.
     */
    private int highlightPosition;
    /**
     * Titles ticked in selection mode; binding reads it to restore each recycled checkbox.
     */
    public List<String> checkedTitles;
    /**
     * Titles whose DownloadStateTask has already been started; entries are only dropped by
     * clearTitles, so a failed lookup is not retried on later binds.
     */
    public List<String> pendingTitles;
    public boolean selectionMode = false;
    /**
     * When true, getItemCount adds one extra row after the items, bound as view type 0.
     */
    public boolean showLoading = true;

    /**
     * After this, binding an item that still has an empty url starts a new lookup task.
     */
    public void clearTitles() {
        checkedTitles.clear();
        pendingTitles.clear();
    }

    // Loads missing details of an item and resumes downloads whose episode files already exist
    private static class DownloadStateTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Held weakly so a running task does not keep the adapter and its views in memory.
         */
        WeakReference<DownloadAdapter11> adapterRef;
        AnimeItem item;
        /**
         * Position captured at launch; onPostExecute refreshes this row even if the list has
         * shifted since.
         */
        int position;

        private DownloadStateTask(DownloadAdapter11 adapter, AnimeItem item, int p) {
            this.adapterRef = new WeakReference<>(adapter);
            this.item = item;
            this.position = p;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The repository copy is used when it has a url; otherwise the item is fetched
                // through ApiClient.
                AnimeItem info = AnimeRepository.find(item.title);
                if (info == null || info.url.isEmpty()) info = ApiClient.getInstance().fetchItem(item.title);
                if (info != null && !info.url.isEmpty()) {
                    AppConfig.getInstance().mergeItem(item, info);
                    // Keeps the merged date in private shared preferences under the key "DATE-"
                    // plus the title.
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeIndoInfo", Activity.MODE_PRIVATE).edit().putString("DATE-" + item.title, item.date).apply();
                    boolean updated = false;
                    // Episodes in state 0 whose file already exists under storePath/title/fileName
                    // move to state 1. updated turns true only on the first such episode of an
                    // item that was not already downloading, so a running download is not started
                    // twice.
                    for (AnimeItem.Episode2 e2 : item.episodes) {
                        if (e2.state == 0 && AppConfig.fileExists(item.title+"/"+e2.fileName, AppConfig.storePath)) {
                            e2.state = 1;
                            if (!item.downloading) updated = true;
                            item.downloading = true;
                        }
                    }
                    // Saves the item and restarts its download once, after all episodes are
                    // checked.
                    if (updated) {
                        AnimeRepository.save(item);
                        AppConfig.getInstance().startDownload(item.title, new SyncCallback(item.title));
                    }
                }
            }
            catch (Throwable ex) { ex.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                // Rebinding the row lets onBindViewHolder take its filled-in branch once the url
                // is set. If the lookup failed, the title stays in pendingTitles and no new task
                // starts.
                adapterRef.get().notifyItemRangeChanged(position, 1);
            }
            catch (Throwable ex) { ex.printStackTrace(); }
        }
    }

    public DownloadAdapter11(Context context, ArrayList<AnimeItem> items, int highlightPosition) {
        this.context = context;
        this.items = items;
        this.highlightPosition = highlightPosition;
        this.checkedTitles = new ArrayList<>();
        this.pendingTitles = new ArrayList<>();
    }

    public void setHighlightPosition(int position) {
        this.highlightPosition = position;
    }

    @Override
    public int getItemCount() {
        // For example, 5 items with showLoading set give 6 rows, and row 5 is the loading cell.
        return items.size() + (showLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Rows past the last item use the loading layout (type 0); all other rows are item cells
        // (type 1).
        if (position >= items.size()) return 0;
        return 1;
    }

    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_download, parent, false);
            return new AnimeViewHolder(context, layoutView);
        }
        else {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            // The loading holder gets no context; onBindViewHolder returns before using it.
            return new AnimeViewHolder(null, layoutView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int p) {
        AnimeViewHolder anime = (AnimeViewHolder)holder;
        // Uses the holder's current adapter position rather than the passed index p.
        int position = holder.getAbsoluteAdapterPosition();
        if (position >= items.size()) return;
        anime.position = position;
        AnimeItem item =  items.get(position);
        if (item==null) return;

        // The swipe layout is set up again on every bind, since holders are recycled between
        // items.
        anime.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        anime.swipeLayout.setClickToClose(true);
        anime.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, anime.itemView.findViewById(R.id.bottom_wrapper));
        anime.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, anime.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton btnDelete=anime.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton btnUnread=anime.swipeLayout.findViewById(R.id.btnRead);

        // Clearing first stops a recycled cell from collecting one more listener per bind and
        // replaying the animation several times.
        anime.swipeLayout.removeAllSwipeListener();
        anime.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // True only when there is at least one episode and every episode is watched; an item with
        // no episodes counts as unwatched.
        boolean all_watched = items.get(position).episodes.size() > 0;
        for (AnimeItem.Episode2 e2: items.get(position).episodes) {
            if (!e2.watched) all_watched = false;
        }

        if (all_watched) {
            btnUnread.setImageResource(R.drawable.read_icon);
            // Tag 1 marks the button as showing the read icon; toggleRead reads this tag to decide
            // which way to flip.
            btnUnread.setTag(1);
            anime.container.setAlpha(0.6f);
        } else {
            btnUnread.setImageResource(R.drawable.unread_icon);
            btnUnread.setTag(0);
            anime.container.setAlpha(1.0f);
        }

        if (selectionMode) {
            anime.checkBox.setVisibility(View.VISIBLE);
            anime.checkBox.setChecked(checkedTitles.contains(item.title));
        }
        else {
            anime.checkBox.setVisibility(View.GONE);
        }

        // Only the "&amp;" entity is decoded for display.
        anime.titleView.setText(item.title.replaceAll("&amp;", "&"));
        if (item.date != null && !item.date.isEmpty()) {
            anime.dateView.setVisibility(View.VISIBLE);
            anime.dateView.setText(item.date);
        }
        else {
            // INVISIBLE rather than GONE keeps the date's space so the row layout does not shift.
            anime.dateView.setVisibility(View.INVISIBLE);
        }

        // An item with no url gets one background lookup, and this bind skips the episode, cover
        // and download-button fields; these are filled on the rebind that the task triggers.
        if (item.url.isEmpty() && !pendingTitles.contains(item.title)) {
            new DownloadStateTask(this, items.get(position), position).executeOnExecutor(AppConfig.executor);
            pendingTitles.add(item.title);
        } else {

            anime.episodeView.setText(context.getString(R.string.string_episode) + ": " + item.episodes.size());
            anime.infoView.setText(item.description);

            String filename = item.title + ".jpg";
            // Uses the cached cover file "<title>.jpg" from coverPath when present; otherwise
            // ThumbnailLoader fetches imageUrl and stores it under that name.
            Bitmap bm = AppConfig.getInstance().loadBitmap(filename, AppConfig.coverPath);
            if (bm != null) anime.thumbnailView.setImageBitmap(bm);
            else {
                new ThumbnailLoader(anime.thumbnailView).executeOnExecutor(AppConfig.executor, item.imageUrl, filename, AppConfig.coverPath);
            }

            new AppConfig.DetailLoadTask(anime.labelView, anime.subLabelView, anime.detailTextView).executeOnExecutor(AppConfig.executor, item);

            // Tag 2 with the queue icon for a flagged item waiting in the queue. Tag 1 with the
            // pause icon for a flagged item that is neither active nor queued. Tag 0 with the play
            // icon in every other case; onDownloadButtonClick starts on tag 0 and stops on any
            // other tag.
            if (item.downloading && !AppConfig.getInstance().isDownloading(item.title)) {
                if (AppConfig.getInstance().isQueued(item.title)) {
                    anime.downloadButton.setTag(2);
                    anime.downloadButton.setImageResource(R.drawable.queue_icon);
                }
                else {
                    anime.downloadButton.setTag(1);
                    anime.downloadButton.setImageResource(R.drawable.pause_icon);
                }
            }
            else {
                anime.downloadButton.setTag(0);
                anime.downloadButton.setImageResource(R.drawable.play_icon);
            }

        }

        if (item.unread){
            anime.newBadge.setVisibility(View.VISIBLE);
        } else {
            anime.newBadge.setVisibility(View.INVISIBLE);
        }

        TypedValue backgroundColor = new TypedValue();
        TypedValue selectedColor = new TypedValue();
        Resources.Theme currentTheme=context.getTheme();
        currentTheme.resolveAttribute(R.attr.backgroundColor, backgroundColor, true);
        currentTheme.resolveAttribute(R.attr.bgSelectedColor, selectedColor, true);
        // With resolveRefs true, data holds the resolved color int for each theme attribute.
        final int colorNormal = backgroundColor.data;
        final int colorSelected = selectedColor.data;

        if (!selectionMode) {
            // The highlight applies only outside selection mode; in selection mode the checkbox
            // state sets the background.
            if (position == highlightPosition) {
                anime.container.setBackgroundColor(colorSelected);
            } else {
                anime.container.setBackgroundColor(colorNormal);
            }
        }
        else {
            // The position is read at click time, so rows removed after this bind do not send the
            // click to the wrong item.
            anime.checkBox.setOnClickListener(v -> onCheckChanged(anime.getAbsoluteAdapterPosition(), colorSelected, colorNormal, v));

            if (anime.checkBox.isChecked()) {
                anime.container.setBackgroundColor(colorSelected);
            } else {
                anime.container.setBackgroundColor(colorNormal);
            }
        }

        btnUnread.setOnClickListener(v -> toggleRead(anime.getAbsoluteAdapterPosition(), anime, v));
        btnDelete.setOnClickListener(v -> onDeleteClicked(anime.getAbsoluteAdapterPosition(), v));

        anime.downloadButton.setOnClickListener(v -> onDownloadButtonClick(anime.getAbsoluteAdapterPosition(), v));

        anime.container.setOnClickListener(v -> onItemClick(anime, anime.getAbsoluteAdapterPosition(), colorSelected, colorNormal, v));

        // In TV mode, focus drives the background color, since rows are moved through by focus
        // rather than touch.
        if (AppConfig.isTvMode()) {
            anime.container.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(colorSelected);
                } else {
                    v.setBackgroundColor(colorNormal);
                }
            });
        }

    }

    private void onCheckChanged(int position, @ColorInt int colorSelected, @ColorInt int colorNormal, View v) {
        // getAbsoluteAdapterPosition returns -1 for a detached holder, and the upper bound also
        // covers a row removed meanwhile.
        if (position < 0 || position >= items.size()) return;
        AnimeItem item = items.get(position);
        if (((CheckBox)v).isChecked()) {
            checkedTitles.add(item.title);
            ((View)v.getParent()).setBackgroundColor(colorSelected);
        } else {
            // remove(Object) drops one matching title.
            checkedTitles.remove(item.title);
            ((View)v.getParent()).setBackgroundColor(colorNormal);
        }
    }

    private void toggleRead(int position, AnimeViewHolder a, View view) {

        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // The shake plays even when the position check then rejects the click.
        if (position < 0 || position >= items.size()) return;
        AppConfig.getInstance().updateItem(items.get(position));
        // Tag 0 means the row shows unread, so the click marks every episode watched and hides the
        // new badge; tag 1 reverses this.
        int t = (int)((ImageButton) view).getTag();
        if (t==0) {
            ((ImageButton) view).setImageResource(R.drawable.read_icon);
            ((ImageButton) view).setTag(1);
            a.newBadge.setVisibility(View.INVISIBLE);
            items.get(position).unread = false;
            for (AnimeItem.Episode2 e2: items.get(position).episodes) e2.watched = true;
            // Marking read goes through AnimeRepository.markRead, while marking unread below uses
            // a plain save.
            AnimeRepository.markRead(items.get(position));
            a.container.setAlpha(0.6f);
        } else {
            ((ImageButton) view).setImageResource(R.drawable.unread_icon);
            ((ImageButton) view).setTag(0);
            a.newBadge.setVisibility(View.VISIBLE);
            items.get(position).unread = true;
            for (AnimeItem.Episode2 e2: items.get(position).episodes) e2.watched = false;
            AnimeRepository.save(items.get(position));
            a.container.setAlpha(1.0f);
        }
    }

    private void onDeleteClicked(int position, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        if (position < 0 || position >= items.size()) return;
        AnimeItem item  = items.get(position);
        // The item is captured before removal, so the background thread still deletes its files
        // after the row is gone from the list.
        new Thread(() -> deleteDownload(item)).start();
        items.remove(position);
        notifyItemRemoved(position);
    }

    private void onDownloadButtonClick(int position, View v) {
        YoYo.with(Techniques.Tada).duration(500).playOn(v);
        ImageButton playButton = (ImageButton) v;
        if (position < 0 || position >= items.size()) return;
        // Works on the repository's item for this title; when none is found, the click only plays
        // the animation.
        AnimeItem item = AnimeRepository.find(items.get(position).title);
        if (item == null) return;
        // getTag() holds a boxed Integer, so equals(0) matches tag 0 only; tags 1 and 2 both take
        // the stop path.
        if (playButton.getTag().equals(0)) {
            item.downloading = true;
            AnimeRepository.save(item);
            AppConfig.getInstance().startDownload(item.title, new SyncCallback(item.title));
            if (AppConfig.getInstance().isQueued(item.title)) {
                playButton.setTag(2);
                playButton.setImageResource(R.drawable.queue_icon);
            } else {
                playButton.setTag(1);
                playButton.setImageResource(R.drawable.pause_icon);
            }
        } else {
            AppConfig.getInstance().stopDownload(item.title);
            // After stopping this download, AppConfig is asked to process its download queue.
            AppConfig.getInstance().processQueue();
            item.downloading = false;
            AnimeRepository.save(item);
            playButton.setTag(0);
            playButton.setImageResource(R.drawable.play_icon);
        }
    }

    private void onItemClick(AnimeViewHolder anime, int position, @ColorInt int colorSelected, @ColorInt int colorNormal, View v) {
        YoYo.with(Techniques.Shake).duration(200).playOn(anime.itemView);
        if (position < 0 || position >= items.size()) return;
        AnimeItem item = items.get(position);
        if (!selectionMode) {
            setHighlightPosition(position);
            anime.container.setBackgroundColor(colorSelected);
            // The chosen item reaches Detail through the static AppConfig.selectedItem; the intent
            // carries no extras.
            AppConfig.selectedItem = item;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        }
        else {
            // A click on the container toggles the checkbox by hand, then applies the same
            // bookkeeping as onCheckChanged.
            anime.checkBox.setChecked(!anime.checkBox.isChecked());
            if (anime.checkBox.isChecked()) {
                checkedTitles.add(item.title);
                anime.container.setBackgroundColor(colorSelected);
            } else {
                checkedTitles.remove(item.title);
                anime.container.setBackgroundColor(colorNormal);
            }
        }
    }

    /**
     * Runs on its own thread. It stops the download, resets each episode's state, progress and
     * segments, deletes the title's folder, drops the title from the stored "DOWNLOAD" list, then
     * marks the data changed and saves the item.
     */
    private void deleteDownload(AnimeItem item) {
        if (item != null) {
            AppConfig.getInstance().stopDownload(item.title);
            item.downloading = false;
            for (AnimeItem.Episode2 e2 : item.episodes) {
                e2.state = 0;
                e2.progress = 0;
                e2.segments.clear();
            }
            item.downloadPath = "";

            // Strip characters that are not allowed in the download folder name
            String path = AppConfig.storePath + "/" + item.title;
            // Removes each run of characters outside word characters, the two listed Unicode
            // letter ranges, digits, '_', '/', '.' and '-'. For example, with storePath "/x" and
            // the title "A: B?", the path "/x/A: B?" becomes "/x/AB".
            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            // The base is cleaned the same way, so the prefix check in isInsideDir compares like
            // with like.
            String base = (AppConfig.storePath + "/").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

            File delete = new File(path);
            try {
                // The folder is deleted only when it resolves inside the base. A title of ".."
                // gives "/x/..", which resolves to "/" and is skipped; an empty title gives "/x/",
                // which resolves to "/x" itself and is also skipped.
                if (isInsideDir(new File(base), delete)) {
                    FileUtils.delete(delete);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Deletes run on separate threads, so the read, remove and write of the stored list
            // are done under one class-wide lock.
            synchronized (DownloadAdapter11.class) {
                ArrayList<String> temp = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                temp.remove(item.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", temp);
            }
            AppConfig.getInstance().setDataChanged(context, true);
            AnimeRepository.save(item);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps "/data/app2" from matching the directory "/data/app".
     */
    public static boolean isInsideDir(File dir, File target) throws java.io.IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) dirPath += File.separator;
        return target.getCanonicalPath().startsWith(dirPath);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
