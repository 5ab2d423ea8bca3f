/*
 * Shows a list of anime entries in a RecyclerView and adds one extra loading row at the end while
 * showLoadingFooter is set. Each entry row is a swipe layout: its left drawer holds favorite and
 * follow buttons or a block button, and its right drawer holds a read button. The click handlers
 * for these buttons update the named lists in the app database and the repository, set the row's
 * icons and badges, then notify the adapter. LoadDetailTask fills in entries that lack a link,
 * image or description on AppConfig.executor, and loadingNames records queued titles so a rebind
 * does not start a second task. In normal mode a click highlights the row and opens the detail
 * screen; selectionMode instead shows checkboxes that add titles to selectedNames and remove them.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.calbeno.id.common.ThumbnailLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AnimeListAdapter8 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<AnimeItem> items;
    /**
     * Index of the row highlighted in normal mode. onItemClicked moves it and rebinds the row that
     * held it before.
     */
    private int selectedPosition;
    /**
     * May be null; then the description button stays hidden and showDescription returns before
     * building a tooltip.
     */
    private ToolTipRelativeLayout tooltipLayout;

    /**
     * These flags are read only while a row binds, so a change shows only on rows bound after it.
     */
    public boolean selectionMode = false;
    /**
     * favoritesOnly and followingOnly pick which left drawer is attached. When the matching button
     * is turned off, the row is also removed from the list.
     */
    public boolean favoritesOnly = false;
    public boolean followingOnly = false;
    /**
     * Adds one row past the last item; getItemViewType gives that row type 0.
     */
    public boolean showLoadingFooter = true;
    /**
     * Titles that already have a LoadDetailTask started. Entries are never removed one by one,
     * only all together by clearSelection.
     */
    public List<String> loadingNames;
    /**
     * Titles checked in selection mode. The owner reads this list; rows only add and remove
     * titles.
     */
    public List<String> selectedNames;

    /**
     * The list reference is stored as given, so the removals made by the block, favorite and
     * follow handlers also change the caller's list.
     */
    public AnimeListAdapter8(Context context, ArrayList<AnimeItem> items, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = tooltipLayout;
        this.selectedNames = new ArrayList<>();
        this.loadingNames = new ArrayList<>();
    }

    /**
     * Runs the detail lookup off the main thread, then refreshes the item's row. It holds the
     * adapter through a WeakReference so a pending task does not keep the adapter alive.
     */
    private static class LoadDetailTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<AnimeListAdapter8> adapterRef;
        AnimeItem item;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A copy already saved in the repository wins over any network lookup.
                AnimeItem localItem = AnimeRepository.find(item.title);
                if(localItem == null){
                    // With no url, the whole item is fetched by title. With a url but a missing
                    // image or description, the item is filled in place. If the url, image and
                    // description are all present, localItem stays null and the task returns
                    // early.
                    if(item.url.isEmpty()) {
                        localItem = ApiClient.getInstance().fetchItem(item.title);
                    } else if(item.imageUrl.isEmpty() || item.description.isEmpty()) {
                        localItem = item;
                        ApiClient.getInstance().fill(item.title, localItem, item.url);
                    }
                }

                // A failed lookup leaves the row as it was. The title stays in loadingNames, so
                // the row is not retried until clearSelection runs.
                if(localItem == null || localItem.url.isEmpty()) {
                    return null;
                }

                // Merges into the same instance held in items, so the indexOf in onPostExecute
                // still finds it. The item's date is then stored in shared preferences under
                // "DATE-" plus the title.
                AppConfig.getInstance().mergeItem(item, localItem);
                AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + item.title, item.date).apply();
            } catch(Throwable ex) {
                // Any failure, including a network error, is printed and the task ends normally.
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The position is looked up again because rows may have been removed since the
                // task started; a removed item gives -1 and nothing is refreshed. If the adapter
                // has been collected, the exception from get() is caught below.
                int i = adapterRef.get().items.indexOf(item); if(i >= 0) adapterRef.get().notifyItemRangeChanged(i, 1);
            } catch(Throwable ex) {
                ex.printStackTrace();
            }
        }

        private LoadDetailTask(AnimeListAdapter8 adapter, AnimeItem item, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.item = item;
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        // For example, 20 items with the footer on give 21 rows.
        return items.size() + (showLoadingFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if(position < items.size()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates an entry cell. Any other type inflates the loading row, whose holder
        // gets a null context.
        if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_anime, parent, false);
            return new AnimeViewHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            return new AnimeViewHolder(null, view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder h, int index) {
        final AnimeViewHolder holder = (AnimeViewHolder) h;

        // Uses the holder's current adapter position rather than the index argument. The footer
        // row stops here with nothing bound.
        final int position = h.getAbsoluteAdapterPosition();
        if(position >= items.size()) {
            return;
        }

        holder.position = position;
        AnimeItem item = items.get(position);
        if(item == null) {
            return;
        }

        holder.titleText.setText(item.title.replaceAll("&amp;", "&"));
        // On the first bind of an item with no url, this shows placeholders, queues the lookup and
        // returns before any swipe setup or listeners. Once the task notifies, the row binds
        // again; the title is then in loadingNames, so binding goes on even if the url is still
        // empty.
        if(AppConfig.isNullOrEmpty(item.url) && !loadingNames.contains(item.title)) {
            //not loaded detail yet

            holder.thumbnailImage.setImageResource(R.drawable.loading_icon);
            holder.episodeText.setText("");
            holder.descriptionText.setText(context.getString(R.string.string_loading));
            holder.viewCountText.setText("");

            LoadDetailTask task = new LoadDetailTask(this, item, position);
            task.executeOnExecutor(AppConfig.executor);
            loadingNames.add(item.title);

            return;
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);

        if(favoritesOnly || followingOnly) {
            // In the favorites or following views, the left drawer holds the favorite and follow
            // buttons; otherwise it holds the block button.
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        } else {
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper_block));
        }
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        ImageButton btnFavorites = holder.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton btnFollow = holder.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        ImageButton btnBlock = holder.swipeLayout.findViewById(R.id.btnBlock);

        // Holders are recycled, so without clearing, each bind would stack one more listener on
        // the same layout.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500L).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500L).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(Techniques.Tada).duration(500L).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(Techniques.Tada).duration(500L).playOn(layout.findViewById(R.id.btnBlock));
            }
        });

        // This stays true only if every episode is watched; for example, three episodes with one
        // unwatched give false. An empty list also leaves it true, which is why the size check
        // below is needed.
        boolean readed = true;

        for(AnimeItem.Episode2 episode : item.episodes) {
            if(!episode.watched) {
                readed = false;
            }
        }

        // The button tag stores the state (1 for read) that onReadToggled reads to decide which
        // way to toggle. Rows that are fully read are dimmed to 0.6 alpha.
        if(readed && item.episodes.size() > 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            holder.itemLayout.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            holder.itemLayout.setAlpha(1f);
        }

        // The favorite state is taken from the database on every bind and written back into
        // item.favorite, which later decides the favorite badge.
        if(AppConfig.getInstance().getDatabase(context).getList("FAVORITES").contains(item.title)) {
            btnFavorites.setImageResource(R.drawable.favorites_icon);
            btnFavorites.setTag(1);

            item.favorite = true;
        } else {
            btnFavorites.setImageResource(R.drawable.unfavorites_icon);
            btnFavorites.setTag(0);

            item.favorite = false;
        }

        // from here on the flag holds the follow state
        if(AppConfig.getInstance().getDatabase(context).getList("FOLLOW").contains(item.title)) {
            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(1);

            readed = true;
        } else {
            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(0);

            readed = false;
        }

        if(selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox is set from selectedNames, so a recycled row shows the checked state of
            // its own title.
            holder.checkBox.setChecked(selectedNames.contains(item.title));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        holder.titleText.setText(item.title.replaceAll("&amp;", "&"));

        if(AppConfig.isNullOrEmpty(item.date)) {
            holder.dateText.setVisibility(View.INVISIBLE);
        } else {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(item.date);
        }

        // Removes the title from lastEpisode and drops anything before the localized episode
        // marker. A remainder of five characters or fewer gets the marker and a space put in
        // front; for example, a title followed by 12 leaves "12", which is shown with the marker
        // before it.
        String num = item.lastEpisode.replace(item.title, "").trim().replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();
        if (num.length() <= 5) {
            num = context.getString(R.string.value_episode_num) + " " + num;
        }

        // A non-empty item.episode takes priority over the value built from lastEpisode.
        holder.episodeText.setText(item.episode.isEmpty()?num:item.episode);
        holder.viewCountText.setText(item.views);

        // Only the digits of views are kept and grouped, so "12345" becomes "12,345 views". If
        // there are no digits, Long.valueOf throws, the exception is caught, and the raw text set
        // just above stays.
        if(!AppConfig.isNullOrEmpty(item.views)){
            try {
                String score = item.views.replaceAll("[^\\d]", "");
                DecimalFormat df = new DecimalFormat("#,###,###");
                holder.viewCountText.setText(df.format(Long.valueOf(score)) + " views");
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else if(!AppConfig.isNullOrEmpty(item.time)) {
            holder.viewCountText.setText(AppConfig.formatTimestamp(item.time));
        }

        holder.descriptionText.setText(item.description);
        // The button appears only when a tooltip layout exists and the description has at least
        // 100 characters. Its tag carries the text that showDescription displays.
        if (tooltipLayout != null && item.description.length() >= 100) {
            holder.descriptionButton.setVisibility(View.VISIBLE);
            holder.descriptionButton.setTag(item.description);
            holder.descriptionButton.setOnClickListener(this::onDescriptionClick);
        } else {
            holder.descriptionButton.setVisibility(View.INVISIBLE);
        }

        // Covers are cached as the title plus ".jpg" under AppConfig.coverPath. On a cache miss,
        // ThumbnailLoader gets the image url together with that file name and folder.
        String path = item.title + ".jpg";
        Bitmap bitmap = AppConfig.getInstance().loadBitmap(path, AppConfig.coverPath);
        if (bitmap != null) {
            holder.thumbnailImage.setImageBitmap(bitmap);
        } else {
            ThumbnailLoader loader = new ThumbnailLoader(holder.thumbnailImage);
            loader.executeOnExecutor(AppConfig.executor, item.imageUrl, path, AppConfig.coverPath);
        }

        Resources.Theme theme = context.getTheme();
        TypedValue out = new TypedValue();
        TypedValue out2 = new TypedValue();

        // backgroundColor is the normal row color and bgSelectedColor the highlight, both taken
        // from the current theme.
        theme.resolveAttribute(R.attr.backgroundColor, out, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, out2, true);
        int colorFrom = out.data;
        int colorTo = out2.data;

        if(!selectionMode) {
            // Outside selection mode, only the row at selectedPosition gets the highlight.
            if (position == selectedPosition) {
                holder.itemLayout.setBackgroundColor(colorTo);
            } else {
                holder.itemLayout.setBackgroundColor(colorFrom);
            }
        } else {
            // This listener keeps the position from bind time, while the button listeners below
            // read the current position when clicked.
            holder.checkBox.setOnClickListener(v -> onItemCheckChanged(position, colorTo, colorFrom, v));
            if(holder.checkBox.isChecked()) {
                holder.itemLayout.setBackgroundColor(colorTo);
            } else {
                holder.itemLayout.setBackgroundColor(colorFrom);
            }
        }

        if(item.unread) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.INVISIBLE);
        }

        if(item.favorite) {
            holder.favoriteBadge.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteBadge.setVisibility(View.INVISIBLE);
        }

        if(readed) {
            holder.followBadge.setVisibility(View.VISIBLE);
        } else {
            holder.followBadge.setVisibility(View.INVISIBLE);
        }

        // Each handler reads the holder's position when clicked and does nothing while it is
        // NO_POSITION, which avoids using a stale index after rows above were removed.
        btnRead.setOnClickListener(v -> { int p = holder.getAbsoluteAdapterPosition(); if(p != RecyclerView.NO_POSITION) onReadToggled(p, holder, v); });
        btnBlock.setOnClickListener(v -> { int p = holder.getAbsoluteAdapterPosition(); if(p != RecyclerView.NO_POSITION) onBlockClicked(p, v); });
        btnFavorites.setOnClickListener(v -> { int p = holder.getAbsoluteAdapterPosition(); if(p != RecyclerView.NO_POSITION) onFavoriteToggled(p, holder, v); });
        btnFollow.setOnClickListener(v -> { int p = holder.getAbsoluteAdapterPosition(); if(p != RecyclerView.NO_POSITION) onFollowToggled(p, holder, v); });

        holder.itemLayout.setOnClickListener(v -> { int p = holder.getAbsoluteAdapterPosition(); if(p != RecyclerView.NO_POSITION) onItemClicked(holder, p, colorTo, colorFrom, v); });
        // In TV mode, focus moves the highlight in place of touch.
        if(AppConfig.isTvMode()) {
            holder.itemLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(colorTo);
                } else {
                    v.setBackgroundColor(colorFrom);
                }
            });
        }

        // This covers entries that have a url but lack an image or a description. It shows
        // placeholders only for the missing parts and queues a fill, at most once per title.
        if(!(!AppConfig.isNullOrEmpty(item.imageUrl) && !AppConfig.isNullOrEmpty(item.description)) && !loadingNames.contains(item.title)) {
            //fill thumbnail and description
            if(AppConfig.isNullOrEmpty(item.imageUrl)) {
                holder.thumbnailImage.setImageResource(R.drawable.loading_icon);
            }
            if(AppConfig.isNullOrEmpty(item.description)) {
                holder.descriptionText.setText(context.getString(R.string.string_loading));
            }

            LoadDetailTask task = new LoadDetailTask(this, item, position);
            task.executeOnExecutor(AppConfig.executor);
            loadingNames.add(item.title);
        }

        // The link is built from the title with spaces turned into hyphens. The tag records which
        // link the row currently shows, so a late result for a recycled row is dropped at the
        // check inside the callback.
        String link = AppConfig.baseUrl + "AnimeIndo/" + item.title.replaceAll(" ", "-");
        holder.noticeText.setText("..");
        holder.noticeText.setTag(link);

        AppConfig.NoticeFetchTask task = new AppConfig.NoticeFetchTask(link, (x) -> {
            if(link.equals(holder.noticeText.getTag())) {
                holder.noticeText.setText(x);
            }
        });
        task.executeOnExecutor(AppConfig.executor);
    }

    /**
     * A button tag of 0 means not followed. Removing the title before inserting it at index 0 puts
     * it first and keeps only one copy in the list.
     */
    private void onFollowToggled(int position, AnimeViewHolder holder, View view) {
        YoYo.with(Techniques.Shake).duration(500L).playOn(view);

        AnimeItem item = items.get(position);

        ImageButton btnFollow = (ImageButton) view;

        if(((int)btnFollow.getTag()) == 0) {
            ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            list.remove(item.title);
            list.add(0, item.title);

            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", list);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(1);
            holder.followBadge.setVisibility(View.VISIBLE);

            // A followed item is saved to the repository if it is not there yet. With no episodes,
            // it is first filled from the network on a plain thread and then saved.
            if(item.episodes.size() > 0) {
                if(!AnimeRepository.exists(item.title)) {
                    AnimeRepository.save(item);
                }
            } else {
                new Thread(() -> {
                    try {
                        ApiClient.getInstance().fill(item.title, item, item.url);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    if (!AnimeRepository.exists(item.title)) {
                        AnimeRepository.save(item);
                    }
                }).start();
            }
        } else {
            ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            list.remove(item.title);

            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", list);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(0);
            holder.followBadge.setVisibility(View.INVISIBLE);
        }

        // In the following view, unfollowing or following removes the row; elsewhere the row is
        // rebound to refresh its badges.
        if(followingOnly) {
            items.remove(position);
            this.notifyItemRemoved(position);
        } else {
            this.notifyItemChanged(position);
        }
    }

    /**
     * Works like onFollowToggled, but on the FAVORITES list and the favorite badge.
     */
    private void onFavoriteToggled(int position, AnimeViewHolder holder, View view) {
        YoYo.with(Techniques.Shake).duration(500L).playOn(view);

        AnimeItem item = items.get(position);

        ImageButton btnFavorites = (ImageButton) view;

        if(((int)btnFavorites.getTag()) == 0) {
            ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            list.remove(item.title);
            list.add(0, item.title);

            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", list);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFavorites.setImageResource(R.drawable.favorites_icon);
            btnFavorites.setTag(1);
            holder.favoriteBadge.setVisibility(View.VISIBLE);

            if(item.episodes.size() > 0) {
                if(!AnimeRepository.exists(item.title)) {
                    AnimeRepository.save(item);
                }
            } else {
                new Thread(() -> {
                    try {
                        ApiClient.getInstance().fill(item.title, item, item.url);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    if (!AnimeRepository.exists(item.title)) {
                        AnimeRepository.save(item);
                    }
                }).start();
            }
        } else {
            ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            list.remove(item.title);

            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", list);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFavorites.setImageResource(R.drawable.unfavorites_icon);
            btnFavorites.setTag(0);
            holder.favoriteBadge.setVisibility(View.INVISIBLE);
        }

        if(favoritesOnly) {
            items.remove(position);
            this.notifyItemRemoved(position);
        } else {
            this.notifyItemChanged(position);
        }
    }

    /**
     * Puts the title at the front of the BLOCK list, saves the item to the repository if it is
     * missing, and removes the row in every mode.
     */
    private void onBlockClicked(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500L).playOn(view);

        AnimeItem item = items.get(position);

        ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("BLOCK");
        list.add(0, item.title);

        AppConfig.getInstance().getDatabase(context).putList("BLOCK", list);

        if(!AnimeRepository.exists(item.title)) {
            AnimeRepository.save(item);
        }

        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * A button tag of 0 means unread. Toggling sets every episode's watched flag and the unread
     * flag together, then saves the item. The row is not notified, so its alpha changes only on
     * the next bind.
     */
    private void onReadToggled(int position, AnimeViewHolder holder, View view) {
        YoYo.with(Techniques.Shake).duration(500L).playOn(view);

        AppConfig app = AppConfig.getInstance();

        AnimeItem item = items.get(position);
        app.updateItem(item);

        ImageButton btnRead = (ImageButton) view;

        if(((int)btnRead.getTag()) == 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            holder.newBadge.setVisibility(View.INVISIBLE);

            item.unread = false;
            for(AnimeItem.Episode2 episode : item.episodes) {
                episode.watched = true;
            }

            AnimeRepository.save(item);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            holder.newBadge.setVisibility(View.VISIBLE);

            item.unread = true;
            for(AnimeItem.Episode2 episode : item.episodes) {
                episode.watched = false;
            }

            AnimeRepository.save(item);
        }
    }

    /**
     * In selection mode, a click on the row toggles its checkbox. Otherwise it moves the
     * highlight, stores the item in AppConfig.selectedItem and starts the Detail activity.
     */
    private void onItemClicked(AnimeViewHolder holder, int position, @ColorInt int colorTo, @ColorInt int colorFrom, View view) {
        YoYo.with(Techniques.Shake).duration(200L).playOn(holder.itemView);

        AnimeItem item = items.get(position);

        if(selectionMode) {
            // Calling setChecked from code does not run the checkbox's click listener, so
            // selectedNames is updated here directly.
            holder.checkBox.setChecked(!holder.checkBox.isChecked());

            if(holder.checkBox.isChecked()) {
                selectedNames.add(item.title);
                holder.itemLayout.setBackgroundColor(colorTo);
            } else {
                selectedNames.remove(item.title);
                holder.itemLayout.setBackgroundColor(colorFrom);
            }
        } else {
            int previous = selectedPosition;
            setSelectedPosition(position);
            // The previous row is rebound to clear its old highlight. Values of -1 or values past
            // the end, left after removals, are skipped.
            if(previous != position && previous >= 0 && previous < items.size()) {
                notifyItemChanged(previous);
            }
            holder.itemLayout.setBackgroundColor(colorTo);

            AppConfig.selectedItem = item;

            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        }

        // Any open description tooltip is closed on every row click.
        if(tooltipLayout != null) {
            tooltipLayout.removeAllViews();
        }
    }

    /**
     * Runs when the checkbox itself is tapped. The checkbox's parent view is the one whose
     * background is colored.
     */
    private void onItemCheckChanged(int position, @ColorInt int colorTo, @ColorInt int colorFrom, View view) {
        AnimeItem item = items.get(position);
        CheckBox checkBox = (CheckBox) view;

        if(checkBox.isChecked()) {
            selectedNames.add(item.title);
            ((View) checkBox.getParent()).setBackgroundColor(colorTo);
        } else {
            selectedNames.remove(item.title);
            ((View) checkBox.getParent()).setBackgroundColor(colorFrom);
        }
    }

    /**
     * Clearing loadingNames too means items whose detail load failed are queued again the next
     * time they bind.
     */
    public void clearSelection() {
        selectedNames.clear();
        loadingNames.clear();
    }

    private void onDescriptionClick(View view) {
        showDescription(view);
    }

    /**
     * Clears any earlier tooltips so only one shows at a time, then builds a dark-gray tooltip
     * from the text stored in the button's tag.
     */
    private void showDescription(View view) {
        try {
            YoYo.with(Techniques.Wave).duration(500L).playOn(view);

            if(tooltipLayout == null) {
                return;
            }

            tooltipLayout.removeAllViews();

            String str = (String) view.getTag();

            ToolTip builder = new ToolTip();
            builder.withText(str);
            builder.withColor(Color.DKGRAY);
            builder.withShadow();
            builder.withAnimationType(ToolTip.AnimationType.FROM_TOP);

            tooltipLayout.showToolTipForView(builder, view);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
