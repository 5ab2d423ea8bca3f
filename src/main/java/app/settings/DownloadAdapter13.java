/*
 * Shows downloaded anime titles in a RecyclerView, with one swipeable row per AnimeItem plus an
 * optional footer row at the end. Binding a row whose episode list is empty starts a background
 * EpisodeInfoTask once per title, tracked in pendingKeys. That task fills in the item, may start
 * its download, and then asks the adapter to redraw that row. Row controls read the holder's
 * position when tapped and then change the shared items list, the AnimeRepository records and
 * AppConfig's download state. In selection mode each row shows a checkbox, and checked titles
 * collect in selectedKeys; clearSelection empties that list together with pendingKeys.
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
import com.calbeno.ru.activity.Detail;
import com.calbeno.ru.common.DownloadListener;
import com.calbeno.ru.common.ImageLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter13 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Titles checked while selectionMode is on. Rows look entries up by title, so two items with
     * the same title share one check state.
     */
    public List<String> selectedKeys;
    private List<AnimeItem> items;
    private Context context;
    /**
     * Read on every bind, so changing it only shows or hides checkboxes once rows are rebound.
     */
    public boolean selectionMode = false;
    /**
     * Titles whose episode lookup has already been started, so a rebind does not launch a second
     * EpisodeInfoTask for the same title. Emptying it in clearSelection allows new lookups.
     */
    public List<String> pendingKeys;
    /**
     * Index of the row drawn with the selected background when not in selection mode; only the
     * index is kept, not the item.
     */
    private int selectedPosition;
    /**
     * When true, getItemCount adds one extra row at index items.size(), which binds as the loading
     * footer.
     */
    public boolean showFooter=true;
    /**
     * One listener instance is shared by all rows, so onBindViewHolder can remove it and add it
     * again without piling up duplicates on a recycled SwipeLayout.
     */
    private final SimpleSwipeListener openListener = new SimpleSwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));

        }
    };
    public void clearSelection(){
        selectedKeys.clear();
        pendingKeys.clear();
    }

    public DownloadAdapter13(Context context, ArrayList<AnimeItem> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        selectedKeys=new ArrayList<>();
        pendingKeys=new ArrayList<>();

    }

    /**
     * Looks up full details for a list item off the main thread, copies them into that same item
     * object and then refreshes its row.
     */
    private static class EpisodeInfoTask extends AsyncTask<Void,Void,Void> {
        /**
         * Held weakly so a running task does not keep the adapter alive; if the adapter has been
         * collected, the call in onPostExecute fails and the exception is caught.
         */
        WeakReference<DownloadAdapter13> adapterRef;
        AnimeItem item;
        int position;
        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The local copy is used first; the remote fetch runs only when there is no local
                // copy or it has no episodes.
                AnimeItem i=AnimeRepository.find(item.title);
                if(i == null || i.episodes.isEmpty()) {
                    // not stored locally, look it up remotely
                    i = com.calbeno.ru.common.AnimeRepository.getInstance().fetchItem(item.title);
                }
                // When neither source returns episodes, nothing is merged or saved. The title
                // stays in pendingKeys, so the row is not looked up again until clearSelection.
                if(i!=null && !i.episodes.isEmpty()){
                    AppConfig.getInstance().mergeItem(item, i);
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).edit()
                            .putString("DATE-" + item.title, item.date).apply();

                    // Only the first episode found with state 0 and an existing file can set
                    // shouldDownload, and only if the item was not already downloading, because
                    // item.downloading becomes true right after. Example: with downloading false
                    // and two such files, both episodes get state 1 but startDownload runs once;
                    // with downloading already true, the states change and no new download starts.
                    boolean shouldDownload = false;
                    for (AnimeItem.Episode2 episode : item.episodes) {
                        if (episode.state == 0) {
                            if (AppConfig.fileExists(item.title + "/" + episode.fileName, AppConfig.storePath)) {
                                episode.state = 1;
                                if (!item.downloading)shouldDownload = true;
                                item.downloading = true;
                            }
                        }
                    }

                    if(shouldDownload){
                        AnimeRepository.save(item);
                        AppConfig.getInstance().startDownload(item.title, new DownloadListener(item.title));
                    }
                }

            }catch (Throwable ex){ex.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try{
                // Redraws only the one row at the position captured when the task was created.
                adapterRef.get().notifyItemRangeChanged(position,1);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        private EpisodeInfoTask(DownloadAdapter13 adapter, AnimeItem i,int k) {
            this.adapterRef = new WeakReference<>(adapter);
            this.item=i;
            this.position=k;
        }

    }

    @Override
    public int getItemCount() {
        // With five items and the footer on, this returns 6, and index 5 is the footer.
        return items.size()+(showFooter? 1:0);
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the footer type and 1 is an item row; onCreateViewHolder uses the same codes.
        if (position >= items.size()) {
            return 0;
        }else return 1;
    }


    @NonNull
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_download, parent, false);
            return new AnimeViewHolder(context,v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            // The footer holder is built without a context; onBindViewHolder returns before
            // touching any of its views.
            return new AnimeViewHolder(null,v);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        AnimeViewHolder matchHolder = ((AnimeViewHolder) holder);
        // Uses the holder's current adapter position rather than i. The listeners below read the
        // holder's position when tapped.
        int position=holder.getAbsoluteAdapterPosition();
        if (position >= items.size()) {//footer
            return;
        }
        matchHolder.position = position;

        AnimeItem item = items.get(position);
        if (item == null) return;
        matchHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        matchHolder.swipeLayout.setClickToClose(true);



        matchHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, matchHolder.itemView.findViewById(R.id.bottom_wrapper));
        matchHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, matchHolder.itemView.findViewById(R.id.bottom_wrapper2));

        ImageButton btnDelete = matchHolder.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton btnRead = matchHolder.swipeLayout.findViewById(R.id.btnRead);


        // Removing before adding leaves exactly one openListener on a holder that is bound again.
        matchHolder.swipeLayout.removeSwipeListener(openListener);
        matchHolder.swipeLayout.addSwipeListener(openListener);

        // A row counts as read only when every episode is watched and there is at least one
        // episode, so an empty list shows as unread. Tag 1 or 0 on btnRead is what toggleRead
        // later reads to choose a direction.
        boolean allWatched = true;
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (episode.watched == false) allWatched = false;

        }
        if (allWatched&&item.episodes.size()>0) {

            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            matchHolder.rootView.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            matchHolder.rootView.setAlpha(1f);
        }
        // The checked state is set on every bind because a recycled holder keeps the state of the
        // row it last showed.
        if(selectionMode){
            matchHolder.checkBox.setVisibility(View.VISIBLE);
            matchHolder.checkBox.setChecked(selectedKeys.contains(item.title));
        }
        else matchHolder.checkBox.setVisibility(View.GONE);


        matchHolder.titleText.setText(item.title.replaceAll("&amp;", "&"));

        String date = item.date;
        if (date == null || date.isEmpty()) {
            // INVISIBLE rather than GONE keeps the subtitle's space in the layout.
            matchHolder.subtitleText.setVisibility(View.INVISIBLE);
        } else {
            matchHolder.subtitleText.setVisibility(View.VISIBLE);
            matchHolder.subtitleText.setText(item.date);

        }


        // The else branch runs both when episodes are present and when a lookup for this title is
        // already pending. A pending row therefore shows an episode count of 0 and still starts
        // the cover and progress loads.
        if (item.episodes.isEmpty() && !pendingKeys.contains(item.title)) {
            EpisodeInfoTask task=new EpisodeInfoTask(this,items.get(position),position);
            task.executeOnExecutor(AppConfig.executor);
            pendingKeys.add(item.title);

        } else {
            matchHolder.episodeCountText.setText(context.getString(R.string.string_episode) + ": " + item.episodes.size());
            matchHolder.infoText.setText(item.description);

            String imageFile = item.title + ".jpg";
            // Covers are cached as "<title>.jpg" under coverPath. On a miss, ImageLoader is given
            // the URL, that file name and the folder.
            Bitmap imgCache = AppConfig.getInstance().loadBitmap(imageFile, AppConfig.coverPath);
            if (imgCache != null) {
                matchHolder.coverImage.setImageBitmap(imgCache);
            } else {
                ImageLoader imageLoader = new ImageLoader(matchHolder.coverImage);
                imageLoader.executeOnExecutor(AppConfig.executor, item.imageUrl, imageFile, AppConfig.coverPath);
            }

            AppConfig.DetailLoadTask detailLoadTask = new AppConfig.DetailLoadTask(matchHolder.progressBar, matchHolder.progressSize, matchHolder.progressPercent);
            detailLoadTask.executeOnExecutor(AppConfig.executor, item);
            // Download button tags: 2 with the queue icon when AppConfig has the title queued, 1
            // with the pause icon otherwise, 0 with the play icon. toggleDownload treats tag 0 as
            // start and any other tag as stop.
            if(item.downloading && !AppConfig.getInstance().isDownloading(item.title)){
                if (AppConfig.getInstance().isQueued(item.title)) {
                    matchHolder.downloadButton.setTag(2);
                    matchHolder.downloadButton.setImageResource(R.drawable.queue_icon);
                } else {
                    matchHolder.downloadButton.setTag(1);
                    matchHolder.downloadButton.setImageResource(R.drawable.pause_icon);
                }
            } else {
                matchHolder.downloadButton.setTag(0);
                matchHolder.downloadButton.setImageResource(R.drawable.play_icon);

            }
        }

        if (item.unread) {
            matchHolder.unreadBadge.setVisibility(View.VISIBLE);
        } else {
            matchHolder.unreadBadge.setVisibility(View.INVISIBLE);
        }
        //----background settings----------------
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValue2 = new TypedValue();
        // Both colours are resolved from theme attributes on each bind and captured by the click
        // and focus listeners below.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, typedValue2, true);
        @ColorInt int backgroundColorInt = typedValue.data;
        @ColorInt int backgroundColorSelected = typedValue2.data;
        // In selection mode the highlight follows the checkbox; otherwise it follows
        // selectedPosition.
        if(!selectionMode) {
            if (position == selectedPosition)
                matchHolder.rootView.setBackgroundColor(backgroundColorSelected);
            else matchHolder.rootView.setBackgroundColor(backgroundColorInt);
        }else{
            matchHolder.checkBox.setOnClickListener((view) -> onCheckToggled(matchHolder.getAbsoluteAdapterPosition(),backgroundColorSelected,backgroundColorInt,view));
            if(matchHolder.checkBox.isChecked())matchHolder.rootView.setBackgroundColor(backgroundColorSelected);
            else matchHolder.rootView.setBackgroundColor(backgroundColorInt);
        }
        // Every handler asks the holder for its position at tap time, so rows shifted by
        // removeItem act on the right item. A NO_POSITION result of -1 fails the handlers' range
        // checks.
        btnRead.setOnClickListener((view) -> toggleRead(matchHolder.getAbsoluteAdapterPosition(),matchHolder,view));
        btnDelete.setOnClickListener((view) ->  removeItem(matchHolder.getAbsoluteAdapterPosition(),view));

        matchHolder.downloadButton.setOnClickListener((view) -> toggleDownload(matchHolder.getAbsoluteAdapterPosition(),view));

        matchHolder.rootView.setOnClickListener((view) -> onItemClick(matchHolder, matchHolder.getAbsoluteAdapterPosition(), backgroundColorSelected, backgroundColorInt, view));

        // On TV the highlight follows focus instead of taps.
        if (AppConfig.isTvMode()) {
            matchHolder.rootView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(backgroundColorSelected);
                } else {
                    view.setBackgroundColor(backgroundColorInt);
                }
            });
        }

    }

    /**
     * Outside selection mode, a tap highlights the row and opens Detail; in selection mode it
     * flips the checkbox and updates selectedKeys to match. The shake plays even when the position
     * is out of range.
     */
    private void onItemClick(AnimeViewHolder matchHolder, int position, int backgroundColorSelected, int backgroundColorInt, View view) {
        YoYo.with(Techniques.Shake).duration(200).playOn(matchHolder.itemView);
        if (position < 0 || position >= items.size()) return;
        AnimeItem item = items.get(position);

        if(!selectionMode) {
            setSelectedPosition(position);
            matchHolder.rootView.setBackgroundColor(backgroundColorSelected);


            // Detail receives the item through the static AppConfig.selectedItem, not through
            // intent extras.
            AppConfig.selectedItem = item;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        }else{
            matchHolder.checkBox.setChecked(!matchHolder.checkBox.isChecked());
            if(matchHolder.checkBox.isChecked()) {
                selectedKeys.add(item.title);
                matchHolder.rootView.setBackgroundColor(backgroundColorSelected);
            }else {
                selectedKeys.remove(item.title);
                matchHolder.rootView.setBackgroundColor(backgroundColorInt);
            }
        }
    }

    /**
     * The item is captured before removal and cleaned up on its own thread, while its row leaves
     * the list at once.
     */
    private void removeItem(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position < 0 || position >= items.size()) return;//footer
        AnimeItem item = items.get(position);
        Thread thread=new Thread(() -> deleteDownload(item));
        thread.start();

        // Example: removing index 3 of 10 items with the footer on leaves getItemCount at 10, so
        // rows 3 to 9 are rebound and their holders pick up the shifted positions.
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount() - position);
    }

    /**
     * The checkbox has already flipped itself when the click arrives, so isChecked gives the new
     * state; the background is set on the checkbox's parent view.
     */
    private void onCheckToggled(int position, int backgroundColorSelected, int backgroundColorInt, View view) {
        if (position < 0 || position >= items.size()) return;//footer
        AnimeItem item = items.get(position);
        CheckBox checkBox=(CheckBox)  view;
        if(checkBox.isChecked()) {
            selectedKeys.add(item.title);
            ((View)view.getParent()).setBackgroundColor(backgroundColorSelected);
        }else {
            selectedKeys.remove(item.title);
            ((View)view.getParent()).setBackgroundColor(backgroundColorInt);
        }
    }

    /**
     * Tag 0 marks every episode watched, clears unread and stores the item through
     * AnimeRepository.markRead. Any other tag reverses that and stores it through save. updateItem
     * runs before either change.
     */
    private void toggleRead(int position,AnimeViewHolder matchHolder, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position < 0 || position >= items.size()) return;//footer
        AppConfig c=AppConfig.getInstance();
        AnimeItem item = items.get(position);
        c.updateItem(item);
        ImageButton btnRead = (ImageButton) view;
        if ((Integer) btnRead.getTag() == 0) {

            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            matchHolder.unreadBadge.setVisibility(View.INVISIBLE);
            item.unread=false;
            for (AnimeItem.Episode2 episode : item.episodes) {
                episode.watched = true;

            }
            AnimeRepository.markRead(item);
            matchHolder.rootView.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            matchHolder.unreadBadge.setVisibility(View.VISIBLE);
            item.unread=true;
            for (AnimeItem.Episode2 episode : item.episodes) {
                episode.watched = false;

            }
            AnimeRepository.save(item);
            matchHolder.rootView.setAlpha(1);
        }



    }

    /**
     * Acts on the repository's copy of the item, looked up by title, rather than on the list
     * object, and returns without action when the repository has none. Starting saves downloading
     * as true before startDownload; stopping calls stopDownload, then processQueue, then saves
     * downloading as false.
     */
    private void toggleDownload(int position,View view) {

        YoYo.with(Techniques.Tada).duration(500).playOn(view);


        ImageButton imgBtn = (ImageButton) view;
        if (position < 0 || position >= items.size()) return;
        AnimeItem item=items.get(position);

        item = AnimeRepository.find(item.title);
        if (item == null) return;
        if (imgBtn.getTag().equals(0)) {

            item.downloading=true;
            AnimeRepository.save(item);
            AppConfig.getInstance().startDownload(item.title, new DownloadListener(item.title));


            if (AppConfig.getInstance().isQueued(item.title)) {
                imgBtn.setTag(2);
                imgBtn.setImageResource(R.drawable.queue_icon);
            } else {
                imgBtn.setTag(1);
                imgBtn.setImageResource(R.drawable.pause_icon);
            }
        } else {
            AppConfig.getInstance().stopDownload(item.title);
            AppConfig.getInstance().processQueue();
            item.downloading=false;
            AnimeRepository.save(item);
            imgBtn.setTag(0);
            imgBtn.setImageResource(R.drawable.play_icon);
        }

    }

    /**
     * Runs on the thread started by removeItem. It resets each episode's state, byte count and
     * segments, deletes the title's folder, drops the title from the DOWNLOAD list and saves the
     * reset item.
     */
    private void deleteDownload(AnimeItem item) {
        if (item == null) return;

        AppConfig.getInstance().stopDownload(item.title);
        item.downloading = false;
        for (AnimeItem.Episode2 episode : item.episodes) {
            episode.state = 0;
            episode.downloadedBytes = 0;
            episode.segments.clear();
        }
        item.downloadPath = "";

        String fileName = AppConfig.storePath + "/" + item.title;



        // drop characters that are not allowed in the folder name
        fileName = fileName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        // Example: storePath + "/A: B!" becomes storePath + "/AB" when storePath itself has only
        // allowed characters. Spaces and most punctuation are removed, but "/", ".", "-" and "_"
        // are kept.
        File tobeDeleted = new File(fileName);
        try {
            // The folder is deleted only when the cleaned path resolves strictly below storePath.
            // A title of ".." keeps its dots, resolves to storePath's parent and is skipped; an
            // empty title resolves to storePath itself and is skipped too.
            if (isInsideDirectory(new File(AppConfig.storePath + "/"), tobeDeleted)) {
                FileUtils.delete(tobeDeleted);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Each removeItem starts its own thread, so this read-modify-write is serialized on the
        // class lock. Two unsynchronized deletes could each write back a list that still holds the
        // other's title.
        synchronized (DownloadAdapter13.class) {
            ArrayList<String> downLoadList = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
            downLoadList.remove(item.title);
            AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", downLoadList);
        }

        AppConfig.getInstance().setDataChanged(context, true);
        AnimeRepository.save(item);
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. The added separator stops a
     * sibling such as "/store2/a" from matching the base "/store", and the length check rejects
     * the base itself.
     */
    private static boolean isInsideDirectory(File base, File target) throws java.io.IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
    }

    /**
     * Only records the index; rows repaint with it on their next bind.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
