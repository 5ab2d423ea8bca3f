/*
 * Drives a RecyclerView list of anime entries, giving each row download, read-state, delete and
 * selection controls, with an optional loading row after the items. onBindViewHolder fills each
 * row from items and wires its buttons to toggleRead, removeItem, toggleDownload, onCheckToggled
 * and onItemClick. A row whose url is empty starts one DownloadTask, recorded in pendingTitles,
 * which refreshes the entry in the background and then rebinds that row. Downloads are started and
 * stopped through AppConfig, and changed entries are saved with AnimeRepository; clearSelection
 * empties both public title lists.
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

import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.th.activity.Detail;
import com.calbeno.th.common.DownloadEvent;
import com.calbeno.th.common.SyncManager;
import com.calbeno.th.common.ThumbnailLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter10 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When true, rows show checkboxes and a tap toggles selection instead of opening Detail.
     */
    public  boolean selectionMode = false;
    public List<String> selectedTitles;
    /**
     * Titles whose DownloadTask has already been started, so that rebinding the same row does not
     * start another.
     */
    public List<String> pendingTitles;
    /**
     * Adds one extra row of view type 0 after the items.
     */
    public  boolean showLoadingFooter = true;
    private Context context;
    private List<AnimeItem> items;
    /**
     * Row painted with bgSelectedColor outside selection mode; set by the constructor and by
     * onItemClick.
     */
    private int highlightedPosition;
    /**
     * Shared by every row: when a row is swiped open, both revealed buttons play a Tada animation.
     */
    private final SimpleSwipeListener swipeListener = new SimpleSwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
        }
    };

    public DownloadAdapter10(Context ctx, ArrayList<AnimeItem> animeList, int pos) {
        this.context = ctx;
        // The caller's list is kept as is, so removals made by removeItem also show up in that
        // list.
        items = animeList;
        this.highlightedPosition = pos;
        selectedTitles = new ArrayList<>();
        pendingTitles = new ArrayList<>();
    }

    /**
     * Runs on its own thread from removeItem; does nothing for null. It stops the download, resets
     * state, progress and segments of every episode, clears downloadPath, deletes the title's
     * folder, drops the title from the stored DOWNLOAD list and saves the entry.
     */
    private void deleteDownload(AnimeItem anime) {
        if (anime != null) {
            AppConfig.getInstance().stopDownload(anime.title);
            anime.downloading = false;
            for(AnimeItem.Episode2 ch : anime.episodes) {
                ch.state = 0;
                ch.progress = 0;
                ch.segments.clear();
            }
            anime.downloadPath = "";

            String filePath = AppConfig.storePath+"/"+anime.title;
            // Strips everything except ASCII word characters, Cyrillic letters, slash, dot and
            // hyphen, so a title "Title: Part 2" becomes the folder "TitlePart2" under storePath.
            filePath = filePath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");

            File file = new File(filePath);
            try {
                // A failed delete is only printed, so the database cleanup below still runs.
                FileUtils.delete(file);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // The DOWNLOAD list is read, changed and written back; the class lock keeps two
            // concurrent deletions from overwriting each other's removal.
            synchronized (DownloadAdapter10.class) {
                ArrayList<String> downList = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                downList.remove(anime.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", downList);
            }
            AppConfig.getInstance().setDataChanged(context, true);

            AnimeRepository.save(anime);
        }
    }

    private static class DownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference, so a pending task does not keep the adapter alive.
         */
        WeakReference<DownloadAdapter10> adapterRef;
        AnimeItem anime;
        int pos;

        private DownloadTask(DownloadAdapter10 adapter, AnimeItem item, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.anime = item;
            this.pos = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                AnimeItem newAnime = AnimeRepository.find(anime.title);
                if(newAnime==null || newAnime.url.isEmpty()) {
                    newAnime = SyncManager.getInstance().fetch(this.anime.title);
                }
                if (newAnime != null && !newAnime.url.isEmpty()) {
                    AppConfig.getInstance().mergeItem(anime, newAnime);

                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE).edit()
                            .putString("DATE-"+anime.title, anime.date).apply();

                    boolean doSave = false;
                    for (AnimeItem.Episode2 ch : anime.episodes) {
                        if(ch.state==0) {
                            String filePath = anime.title;
                            filePath+="/"; filePath+=ch.fileName;
                            boolean check = AppConfig.fileExists(filePath, AppConfig.storePath);
                            if(!check) continue;
                            ch.state = 1;
                            // doSave is set only when this loop switches downloading on, so an
                            // entry that was already downloading is neither saved nor restarted
                            // here.
                            if(!anime.downloading) {
                                doSave = true;
                            }
                            anime.downloading = true;
                        }
                    }

                    if(doSave) {
                        AnimeRepository.save(anime);
                        AppConfig.getInstance().startDownload(anime.title, new DownloadEvent(anime.title));
                    }
                }
            } catch(Throwable ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                DownloadAdapter10 adapter = adapterRef.get();
                // Rebinds only the row captured when the task was created; with its url now
                // filled, onBindViewHolder takes the detail branch.
                adapter.notifyItemRangeChanged(pos, 1);
            } catch(Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The button tag holds the current state, set in onBindViewHolder: 0 means unread, so a click
     * marks every episode watched and dims the row to 0.6; 1 reverts everything to unread.
     */
    private void toggleRead(int position, AnimeViewHolder holder, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position >= items.size()) return;

        AppConfig app = AppConfig.getInstance();
        AnimeItem anime = items.get(position);
        app.updateItem(anime);
        ImageButton btn = (ImageButton) view;
        if (((Integer) btn.getTag()).intValue() == 0) {
            btn.setImageResource(R.drawable.read_icon);
            btn.setTag(1);
            holder.unreadBadge.setVisibility(View.INVISIBLE);
            anime.unread = false;
            for(AnimeItem.Episode2 ch : anime.episodes) {
                ch.watched = true;
            }
            AnimeRepository.markRead(anime);
            holder.container.setAlpha(0.6f);
        } else {
            btn.setImageResource(R.drawable.unread_icon);
            btn.setTag(0);
            holder.unreadBadge.setVisibility(View.VISIBLE);
            anime.unread = true;
            for(AnimeItem.Episode2 ch : anime.episodes) {
                ch.watched = false;
            }
            AnimeRepository.save(anime);
            holder.container.setAlpha(1f);
        }
    }

    /**
     * Deletion runs on a separate thread while the row is removed at once. Later rows are rebound
     * so that their listeners capture the shifted positions. For example, removing position 2 of 5
     * items rebinds positions 2 and 3.
     */
    private void removeItem(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position < 0 || position >= items.size()) return;

        AnimeItem anime = items.get(position);
        new Thread(() -> deleteDownload(anime)).start();
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size() - position);
    }

    private void toggleDownload(int position, View view) {
        YoYo.with(Techniques.Tada).duration(500).playOn(view);

        ImageButton ibtn = (ImageButton) view;
        if (position < 0 || position >= items.size()) return;
        // Works on the repository copy looked up by title, not on the list entry.
        AnimeItem anime = AnimeRepository.find(items.get(position).title);
        if (anime == null) return;
        // Tag 0 (play icon) starts the download and shows the queue icon (tag 2) if AppConfig
        // queued it, otherwise pause (tag 1). Tags 1 and 2 stop it, process the queue and return
        // to play.
        if (ibtn.getTag().equals(0)) {
            anime.downloading = true;
            AnimeRepository.save(anime);
            AppConfig.getInstance().startDownload(anime.title, new DownloadEvent(anime.title));
            boolean isInDownload = AppConfig.getInstance().isQueued(anime.title);
            if (isInDownload) {
                ibtn.setTag(2);
                ibtn.setImageResource(R.drawable.queue_icon);
            } else {
                ibtn.setTag(1);
                ibtn.setImageResource(R.drawable.pause_icon);
            }
        } else {
            AppConfig.getInstance().stopDownload(anime.title);
            AppConfig.getInstance().processQueue();
            anime.downloading = false;
            AnimeRepository.save(anime);
            ibtn.setTag(0);
            ibtn.setImageResource(R.drawable.play_icon);
        }
    }

    /**
     * Runs after the click has already flipped the checkbox, so isChecked is the new state; the
     * title is added or removed to match.
     */
    private void onCheckToggled(int position,
                                @ColorInt int bgSelectedColor,
                                @ColorInt int backgroundColor,
                                View view) {
        if (position >= items.size()) return;

        AnimeItem anime = items.get(position);
        final CheckBox cb = (CheckBox) view;
        if (cb.isChecked()) {
            selectedTitles.add(anime.title);
            ((View) cb.getParent()).setBackgroundColor(bgSelectedColor);
        } else {
            selectedTitles.remove(anime.title);
            ((View) cb.getParent()).setBackgroundColor(backgroundColor);
        }
    }

    private void onItemClick(AnimeViewHolder holder,
                             int position,
                             @ColorInt int bgSelectedColor,
                             @ColorInt int backgroundColor,
                             View v) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        if (position >= items.size()) return;
        AnimeItem anime = items.get(position);
        // Outside selection mode the entry is stored in AppConfig.selectedItem before Detail
        // starts. In selection mode the checkbox is flipped here, because setChecked does not fire
        // its click listener.
        if (!selectionMode) {
            setHighlightedPosition(position);
            holder.container.setBackgroundColor(bgSelectedColor);
            AppConfig.selectedItem = anime;
            final Intent i = new Intent(context, Detail.class);
            context.startActivity(i);
        } else {
            CheckBox cb = holder.checkBox;
            cb.setChecked(!cb.isChecked());
            if (cb.isChecked()) {
                selectedTitles.add(anime.title);
                holder.container.setBackgroundColor(bgSelectedColor);
            } else {
                selectedTitles.remove(anime.title);
                holder.container.setBackgroundColor(backgroundColor);
            }
        }
    }

    public void clearSelection() {
        selectedTitles.clear();
        pendingTitles.clear();
    }

    @Override
    public int getItemCount() {
        // Return items count and number of system loading rows to be shown at the bottom.
        return items.size() + (showLoadingFooter ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // if current item is last and it is system loading row then show loading in last row
        if (position >= items.size()) return 0;
        // Type 1 is an anime row; type 0 is the loading footer returned for positions past the
        // items.
        return 1;
    }

    @NonNull
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = null;
        // Only anime rows get the context; the loading row's holder gets null.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_download, parent, false);
            return new AnimeViewHolder(context, v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            return new AnimeViewHolder(null, v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vholder, int position) {
        AnimeViewHolder holder = (AnimeViewHolder) vholder;
        // Uses the position argument. Most click listeners below capture this value at bind time.
        if (position >= items.size()) return; // Loading holder
        holder.boundPosition = position;
        final AnimeItem anime = items.get(position);
        if(anime==null) return;
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        // Left and right swipes reveal two different button panels.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton btn_delete = holder.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton btn_read = holder.swipeLayout.findViewById(R.id.btnRead);
        // Removing before adding keeps a recycled holder from collecting duplicate copies of the
        // shared listener.
        holder.swipeLayout.removeSwipeListener(swipeListener);
        holder.swipeLayout.addSwipeListener(swipeListener);
        boolean allReads = true;
        for(AnimeItem.Episode2 ct : anime.episodes) {
            if(!ct.watched) {
                allReads = false;
            }
        }
        // A row counts as read only when it has at least one episode and all of them are watched;
        // an entry with no episodes shows as unread.
        if(allReads && anime.episodes.size()>0) {
            btn_read.setImageResource(R.drawable.read_icon);
            btn_read.setTag(1);
            holder.container.setAlpha(0.6f);
        } else {
            btn_read.setImageResource(R.drawable.unread_icon);
            btn_read.setTag(0);
            holder.container.setAlpha(1f);
        }
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedTitles.contains(anime.title));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // The title is shown with "&amp;" turned into "&".
        holder.titleView.setText(anime.title.replaceAll("&amp;", "&"));
        if (anime.date == null || anime.date.isEmpty()) {
            holder.dateView.setVisibility(View.INVISIBLE);
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(anime.date);
        }
        // An empty url means the details are not loaded yet, so the episode, description, cover
        // and download parts are not filled until DownloadTask rebinds the row.
        if(anime.url.isEmpty() && !pendingTitles.contains(anime.title)) {
            DownloadTask loadTask = new DownloadTask(this, items.get(position), position);
            loadTask.executeOnExecutor(AppConfig.executor);
            pendingTitles.add(anime.title);
        } else {
            holder.episodeView.setText(context.getString(R.string.string_episode)+": " + anime.episodes.size());
            holder.descriptionView.setText(anime.description);
            final String thumbImageName = anime.title + ".jpg";
            // The cover is read from title.jpg in coverPath; if it is missing, ThumbnailLoader
            // fetches imageUrl into that file name.
            Bitmap bmp = AppConfig.getInstance().loadBitmap(thumbImageName, AppConfig.coverPath);
            if (bmp != null) {
                holder.thumbnail.setImageBitmap(bmp);
            } else {
                ThumbnailLoader task = new ThumbnailLoader(holder.thumbnail);
                task.executeOnExecutor(AppConfig.executor, anime.imageUrl, thumbImageName, AppConfig.coverPath);
            }
            AppConfig.DetailLoadTask task = new AppConfig.DetailLoadTask(holder.progressBar, holder.progressView, holder.sizeView);
            task.executeOnExecutor(AppConfig.executor, anime);
            // Tags shared with toggleDownload are 0 for play, 1 for pause and 2 for queued. Play
            // is shown when the entry is not marked downloading or when AppConfig reports it as
            // downloading.
            if(!anime.downloading || AppConfig.getInstance().isDownloading(anime.title)) {
                holder.downloadButton.setTag(0);
                holder.downloadButton.setImageResource(R.drawable.play_icon);
            } else {
                boolean doCancel = AppConfig.getInstance().isQueued(anime.title);
                if(doCancel) {
                    holder.downloadButton.setTag(2);
                    holder.downloadButton.setImageResource(R.drawable.queue_icon);
                } else {
                    holder.downloadButton.setTag(1);
                    holder.downloadButton.setImageResource(R.drawable.pause_icon);
                }
            }

        }
        if (anime.unread) {
            holder.unreadBadge.setVisibility(View.VISIBLE);
        } else {
            holder.unreadBadge.setVisibility(View.INVISIBLE);
        }
        Resources.Theme theme = context.getTheme();
        TypedValue nightTvc = new TypedValue(), selTvc = new TypedValue();
        // Both colors come from theme attributes, so they follow the active theme.
        theme.resolveAttribute(R.attr.backgroundColor, nightTvc, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selTvc, true);
        final int backgroundColor = nightTvc.data;
        final int bgSelectedColor = selTvc.data;
        if (!selectionMode) {
            if (position == highlightedPosition) {
                holder.container.setBackgroundColor(bgSelectedColor);
            } else {
                holder.container.setBackgroundColor(backgroundColor);
            }
        } else {
            // The checkbox listener is only installed in selection mode; outside it the checkbox
            // is hidden.
            holder.checkBox.setOnClickListener(v -> onCheckToggled(position, bgSelectedColor, backgroundColor, v));
            if (holder.checkBox.isChecked()) {
                holder.container.setBackgroundColor(bgSelectedColor);
            } else {
                holder.container.setBackgroundColor(backgroundColor);
            }
        }

        btn_read.setOnClickListener(v -> toggleRead(position, holder, v));
        // Delete and download read the holder's position at click time, while read and item clicks
        // use the position captured at bind time.
        btn_delete.setOnClickListener(v -> removeItem(holder.getAbsoluteAdapterPosition(), v));
        holder.downloadButton.setOnClickListener(v -> toggleDownload(holder.getAbsoluteAdapterPosition(), v));
        holder.container.setOnClickListener(v -> onItemClick(holder, position, bgSelectedColor, backgroundColor, v));
        // In TV mode focus, not touch, drives the highlight, so the row is repainted on each focus
        // change.
        if (AppConfig.isTvMode()) {
            holder.container.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(bgSelectedColor);
                } else {
                    view.setBackgroundColor(backgroundColor);
                }
            });
        }
    }

    public void setHighlightedPosition(int highlightedPosition) {
        this.highlightedPosition = highlightedPosition;
    }
}
