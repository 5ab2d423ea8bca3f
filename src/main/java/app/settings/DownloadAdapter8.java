/*
 * Shows downloaded series in a RecyclerView, one swipeable row per AnimeItem plus an optional
 * loading footer, and wires each row to read/unread marking, deletion, download start/stop and
 * opening the Detail screen. A row whose item has no url starts a FetchInfoTask once per title;
 * the task merges fetched data into that same list object, then asks the adapter to rebind the
 * row. Titles serve as ids: selectedIds, pendingIds, repository lookups, AppConfig download calls
 * and the on-disk folder all use the title. ImageButton tags carry state from binding to the click
 * handlers.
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
import com.calbeno.pl.activity.Detail;
import com.calbeno.pl.common.DownloadListener;
import com.calbeno.pl.common.ImageLoadTask;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter8 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<AnimeItem> items;
    private Context context;
    /**
     * Row highlighted outside selection mode; setSelectedPosition changes it without notifying the
     * adapter.
     */
    private int selectedPosition;
    /**
     * When true, rows show check boxes and clicks toggle the title in selectedIds instead of
     * opening the detail screen.
     */
    public boolean selectionMode = false;
    public List<String> selectedIds;
    /**
     * Titles whose info fetch was already started, so rebinding a row does not launch a second
     * FetchInfoTask.
     */
    public List<String> pendingIds;
    /**
     * Adds one row past the items, bound to the loading layout.
     */
    public boolean showFooter = true;


    public DownloadAdapter8(Context context, ArrayList<AnimeItem> items, int selectedIndex) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedIndex;
        selectedIds = new ArrayList<>();
        pendingIds = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size() + (showFooter ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the footer slot at index items.size(); each real item is type 1.
        if (position >= items.size()) {
            return 0;
        }
        return 1;
    }

    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == 1)
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_download, parent, false);

        else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading, parent, false);
            // The footer holder gets no context; onBindViewHolder returns before touching it.
            return new AnimeViewHolder(null, itemView);
        }
        return new AnimeViewHolder(context, itemView);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int adapterPosition) {

        AnimeViewHolder elm = (AnimeViewHolder) holder;
        // Uses the holder's current absolute position rather than the parameter; the footer
        // position returns here with nothing bound.
        int position = holder.getAbsoluteAdapterPosition();

        if (position >= items.size()) {
            return;
        }
        elm.position = position;

        AnimeItem anime = items.get(position);

        if (anime == null)
            return;
        elm.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        elm.swipeLayout.setClickToClose(true);
        elm.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, elm.itemView.findViewById(R.id.bottom_wrapper));
        elm.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, elm.itemView.findViewById(R.id.bottom_wrapper2));

        ImageButton btnDelete = elm.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton btnRead = elm.swipeLayout.findViewById(R.id.btnRead);

        // Holders are recycled, so a tag under R.id.btnDelete records that the swipe listener is
        // already attached; without it each bind would stack one more listener.
        if (elm.swipeLayout.getTag(R.id.btnDelete) == null) {
            elm.swipeLayout.setTag(R.id.btnDelete, Boolean.TRUE);
            elm.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                }
            });
        }

        // An empty episode list also leaves the flag true; the size check below then gives it
        // unread styling.
        boolean fAllRead = true;
        for (AnimeItem.Episode2 ep : anime.episodes) {
            if (!ep.watched) {
                fAllRead = false;
            }
        }

        if (fAllRead && anime.episodes.size() > 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            // Tag 1 means read and 0 unread; toggleReadState reads it to choose the direction.
            btnRead.setTag(1);
            elm.container.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            elm.container.setAlpha(1f);
        }

        if (selectionMode) {
            elm.checkBox.setVisibility(View.VISIBLE);
            elm.checkBox.setChecked(selectedIds.contains(anime.title));
        } else {
            elm.checkBox.setVisibility(View.GONE);
        }

        // Only the &amp; entity is decoded. Others are shown as written.
        elm.title.setText(anime.title.replaceAll("&amp;", "&"));

        if (anime.date != null && !anime.date.isEmpty()) {
            elm.date.setVisibility(View.VISIBLE);
            elm.date.setText(anime.date);
        } else {
            elm.date.setVisibility(View.INVISIBLE);
        }

        // An item without url has no fetched info yet. The fetch starts once per title and the
        // rest of the row is left as it was until onPostExecute requests a rebind; if nothing is
        // found the title stays pending, so there is no retry until clearSelection.
        if (anime.url.isEmpty() && !pendingIds.contains(anime.title)) {

            new FetchInfoTask(this, items.get(position), position)
                    .executeOnExecutor(AppConfig.executor, new Void[0]);
            pendingIds.add(anime.title);


        } else {
            elm.episodeCount.setText(context.getString(R.string.string_episode) + ": " + anime.episodes.size());
            elm.info.setText(anime.description);

            String imageName = anime.title + ".jpg";
            // Covers are cached as the title plus .jpg under coverPath; on a miss ImageLoadTask is
            // handed imageUrl with that same name and folder.
            Bitmap bitmap = AppConfig.getInstance().loadBitmap(imageName, AppConfig.coverPath);
            if (bitmap != null) {
                elm.cover.setImageBitmap(bitmap);
            } else {
                new ImageLoadTask(elm.cover)
                        .executeOnExecutor(AppConfig.executor, anime.imageUrl, imageName, AppConfig.coverPath);
            }

            new AppConfig.DetailLoadTask(elm.progressBar, elm.progressText, elm.sizeText)
                    .executeOnExecutor(AppConfig.executor, anime);

            // Download button tag: 2 with the queue icon, 1 with pause, 0 with play;
            // toggleDownload starts on 0 and stops on any other value.
            if (anime.downloading && !AppConfig.getInstance().isDownloading(anime.title)) {
                if (AppConfig.getInstance().isQueued(anime.title)) {
                    elm.downloadButton.setTag(2);
                    elm.downloadButton.setImageResource(R.drawable.queue_icon);
                } else {
                    elm.downloadButton.setTag(1);
                    elm.downloadButton.setImageResource(R.drawable.pause_icon);
                }

            } else {
                elm.downloadButton.setTag(0);
                elm.downloadButton.setImageResource(R.drawable.play_icon);
            }

        }

        if (anime.unread) {
            elm.newBadge.setVisibility(View.VISIBLE);
        } else {
            elm.newBadge.setVisibility(View.INVISIBLE);
        }

        // Both colors are resolved from the theme on each bind and captured by the handlers below.
        Resources.Theme theme = context.getTheme();
        TypedValue bgSelectedValue = new TypedValue();
        TypedValue bgValue = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, bgSelectedValue, true);
        final int bgColor = bgValue.data;
        final int bgSelectedColor = bgSelectedValue.data;

        // Outside selection mode the highlight follows selectedPosition; in selection mode it
        // follows the check box, whose state came from selectedIds above.
        if (!selectionMode) {
            if (position == selectedPosition) {
                elm.container.setBackgroundColor(bgSelectedColor);
            } else {
                elm.container.setBackgroundColor(bgColor);
            }
        } else {

            elm.checkBox.setOnClickListener(view -> {
                onCheckChanged(position, bgSelectedColor, bgColor, view);
            });

            if (elm.checkBox.isChecked()) {
                elm.container.setBackgroundColor(bgSelectedColor);
            } else {
                elm.container.setBackgroundColor(bgColor);
            }
        }



        /*Handlers*/
        btnRead.setOnClickListener(view -> toggleReadState(position, elm, view));

        // Delete and download handlers read the holder's current position. The other handlers
        // keep the position from this bind; toggleReadState and onCheckChanged return early when
        // it is no longer below items.size().
        btnDelete.setOnClickListener(view -> removeItem(elm.getAbsoluteAdapterPosition(), view));

        elm.downloadButton.setOnClickListener(view -> toggleDownload(elm.getAbsoluteAdapterPosition(), view));

        elm.container.setOnClickListener(view -> {
            onItemClick(elm, position, bgSelectedColor, bgColor, view);
        });

        if (AppConfig.isTvMode()) {
            // On TV the focused row shows the selected color and gets bgColor back on focus loss.
            elm.container.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(bgSelectedColor);
                } else {
                    view.setBackgroundColor(bgColor);
                }
            });
        }

    }

    /**
     * The shake plays even when the stored position is stale. Tag 0 marks the item and each
     * episode read and persists via markRead; tag 1 marks all unread and saves. Badge, icon and
     * alpha change in place without a rebind.
     */
    private void toggleReadState(int position, AnimeViewHolder elm, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position >= items.size()) {
            return;
        }
        AnimeItem anime = items.get(position);
        AppConfig.getInstance().updateItem(anime);

        int tag = (Integer) ((ImageButton) view).getTag();

        if (tag == 0) {
            ((ImageButton) view).setImageResource(R.drawable.read_icon);
            ((ImageButton) view).setTag(1);
            elm.newBadge.setVisibility(View.INVISIBLE);
            anime.unread = false;
            for (AnimeItem.Episode2 epp : anime.episodes) {
                epp.watched = true;
            }
            AnimeRepository.markRead(anime);
            elm.container.setAlpha(0.6f);

        } else {
            ((ImageButton) view).setImageResource(R.drawable.unread_icon);
            ((ImageButton) view).setTag(0);
            elm.newBadge.setVisibility(View.VISIBLE);
            anime.unread = true;
            for (AnimeItem.Episode2 epp : anime.episodes) {
                epp.watched = false;
            }

            AnimeRepository.save(anime);
            elm.container.setAlpha(1f);
        }
    }

    /**
     * The position can be negative once the holder is detached, hence the lower bound. Cleanup
     * runs on a new thread with the removed item, while the list change and notifications happen
     * at once on the calling thread.
     */
    private void removeItem(int position, View view) {

        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position < 0 || position >= items.size()) {
            return;
        }

        AnimeItem anime = items.get(position);

        new Thread(() -> deleteDownload(anime)).start();

        // notifyItemRemoved does not rebind the rows below, so they are also marked changed and
        // their handlers get the new positions.
        items.remove(position);
        notifyItemRemoved(position);
        // Example: with 5 items, removing index 2 leaves 3 and marks 2 rows from index 2 changed,
        // the former rows 3 and 4.
        notifyItemRangeChanged(position, items.size() - position);

    }

    /**
     * Runs on a background thread: stops the title's download, resets each episode's state, bytes
     * and segments, clears downloadPath, deletes the folder, drops the title from the stored
     * DOWNLOAD list, flags data changed and saves the item.
     */
    private void deleteDownload(AnimeItem anime) {

        if (anime != null) {
            AppConfig.getInstance().stopDownload(anime.title);
            anime.downloading = false;
            for (AnimeItem.Episode2 episode : anime.episodes) {
                episode.state = 0;
                episode.downloadedBytes = 0L;
                episode.segments.clear();
            }
            anime.downloadPath = "";
            String folderPath = AppConfig.storePath + "/" + anime.title;
            // Removes every run of characters outside the allowed class (word characters, the two
            // escaped letter ranges, digits, underscore, slash, dot, hyphen) from the whole path,
            // store root included.
            folderPath = folderPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            File path = new File(folderPath);
            try {
                // The folder is deleted only when DownloadAdapter11.isInsideDir places it inside
                // the local store root; any failure is printed so the list and item updates still
                // run.
                if (DownloadAdapter11.isInsideDir(new File(AppConfig.localPath(AppConfig.storePath)), path)) {
                    FileUtils.delete(path);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Read-modify-write of the stored list; the class lock keeps two delete threads from
            // this adapter from overwriting each other's removal.
            synchronized (DownloadAdapter8.class) {
                ArrayList<String> downloads = AppConfig.getInstance().getDatabase(context)
                        .getList("DOWNLOAD");
                downloads.remove(anime.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", downloads);
            }
            AppConfig.getInstance().setDataChanged(context, true);
            AnimeRepository.save(anime);

        }
    }

    /**
     * Works on the repository copy found by title, not the list object, and returns silently when
     * none exists. Tag 0 sets downloading, saves, starts with a DownloadListener, then shows queue
     * (tag 2) or pause (tag 1) by queue state; any other tag stops, lets AppConfig process its
     * queue, clears downloading and resets to play (tag 0).
     */
    private void toggleDownload(int position, View view) {
        YoYo.with(Techniques.Tada).duration(500).playOn(view);
        ImageButton imageButton = (ImageButton) view;
        if (position < 0 || position >= items.size()) return;

        AnimeItem anime = AnimeRepository.find(
                items.get(position).title);
        if (anime == null) return;

        if (imageButton.getTag().equals(0)) {
            anime.downloading = true;
            AnimeRepository.save(anime);
            AppConfig.getInstance().startDownload(anime.title,
                    new DownloadListener(anime.title));

            if (AppConfig.getInstance().isQueued(anime.title)) {
                imageButton.setTag(2);
                imageButton.setImageResource(R.drawable.queue_icon);
            } else {
                imageButton.setTag(1);
                imageButton.setImageResource(R.drawable.pause_icon);
            }
        } else {
            AppConfig.getInstance().stopDownload(anime.title);
            AppConfig.getInstance().processQueue();
            anime.downloading = false;
            AnimeRepository.save(anime);
            imageButton.setTag(0);
            imageButton.setImageResource(R.drawable.play_icon);
        }
    }

    /**
     * Outside selection mode the item reaches Detail through the static AppConfig.selectedItem,
     * not the Intent, and only this row is repainted. In selection mode the click flips the check
     * box and syncs selectedIds.
     */
    private void onItemClick(AnimeViewHolder elm, int position, @ColorInt int bgSelectedColor, @ColorInt int bgColor, View view) {

        YoYo.with(Techniques.Shake).duration(200).playOn(elm.itemView);

        if (position >= items.size()) {
            return;
        }
        AnimeItem anime = items.get(position);

        if (!selectionMode) {
            setSelectedPosition(position);
            elm.container.setBackgroundColor(bgSelectedColor);
            AppConfig.selectedItem = anime;
            Intent i = new Intent(context, Detail.class);

            context.startActivity(i);
        } else {
            elm.checkBox.setChecked(!elm.checkBox.isChecked());

            if (elm.checkBox.isChecked()) {
                selectedIds.add(anime.title);
                elm.container.setBackgroundColor(bgSelectedColor);
            } else {
                selectedIds.remove(anime.title);
                elm.container.setBackgroundColor(bgColor);
            }
        }
    }

    /**
     * A direct tap has already toggled the box, so its new state decides whether the title joins
     * or leaves selectedIds.
     */
    private void onCheckChanged(int position, @ColorInt int bgSelectedColor, @ColorInt int bgColor, View view) {
        if (position >= items.size()) {
            return;
        }
        AnimeItem anime = items.get(position);

        CheckBox checkBox = (CheckBox) view;
        if (checkBox.isChecked()) {
            selectedIds.add(anime.title);
            ((View) checkBox.getParent()).setBackgroundColor(bgSelectedColor);
        } else {
            selectedIds.remove(anime.title);
            ((View) checkBox.getParent()).setBackgroundColor(bgColor);
        }
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /**
     * Emptying pendingIds means items still without a url fetch again when next bound.
     */
    public void clearSelection() {
        selectedIds.clear();
        pendingIds.clear();
    }



    /**
     * Holds the adapter weakly so a pending task does not keep it alive, along with the list item
     * and its bind-time position.
     */
    private static class FetchInfoTask extends AsyncTask<Void, Void, Void> {
        WeakReference<DownloadAdapter8> adapterRef;
        AnimeItem anime;
        int position;

        private FetchInfoTask(DownloadAdapter8 adapter, AnimeItem anime, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.anime = anime;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The local repository is tried first; the remote lookup from the other
                // AnimeRepository class runs only when that copy is missing or has no url.
                AnimeItem source = AnimeRepository.find(anime.title);

                if (source == null || source.url.isEmpty()) {
                    source = com.calbeno.pl.common.AnimeRepository.getInstance().fetchByTitle(anime.title);
                }
                if (source != null && !source.url.isEmpty()) {
                    AnimeItem destinationAnime = anime;
                    boolean changed = false;
                    // Merging into the list object itself is what lets the rebind from
                    // onPostExecute take the filled-in branch.
                    AppConfig.getInstance().mergeItem(destinationAnime, source);

                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE)
                            .edit().putString("DATE-" + anime.title, anime.date).apply();

                    // Unmarked episodes whose file exists under the store get state 1 and the item
                    // becomes downloading. changed is set only if it was not downloading before:
                    // with downloading false and two files found, the first sets changed, so one
                    // save and one startDownload follow.
                    for (AnimeItem.Episode2 episode : anime.episodes) {
                        if (episode.state == 0) {
                            if (AppConfig.fileExists(anime.title + "/" + episode.fileName, AppConfig.storePath)) {
                                episode.state = 1;
                                if (!anime.downloading) {
                                    changed = true;
                                }
                                anime.downloading = true;

                            }
                        }
                    }

                    if (changed) {
                        AnimeRepository.save(anime);
                        AppConfig.getInstance().startDownload(anime.title, new DownloadListener(anime.title));
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Any error here, including a cleared weak reference, is printed and ignored.
                adapterRef.get().notifyItemRangeChanged(position, 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
