/*
 * Binds a list of AnimeItem rows to a RecyclerView, with one footer row after them while loading
 * is true. Binding a row reads the stored FAVORITES and FOLLOW lists by title, fills its texts,
 * cover and badges, wires the swipe buttons and clicks, and starts background work: one detail
 * fill per title (tracked in pendingLoads), a cover download when no cached file exists, and a
 * notice fetch on every bind. Click handlers use the position captured at bind time, check it
 * against the current list size, write the stored lists or AnimeRepository, then notify the
 * adapter so the row is bound again. Call reset() when the screen starts a new list, so the footer
 * returns and details load again.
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

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.fr.activity.Detail;
import com.calbeno.fr.common.BackgroundTasks;
import com.calbeno.fr.common.ImageLoadTask;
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

/**
 * Rows of the French source's anime lists (home, search results, favorites, follow, recent,
 * comments, author search). While loading is true one loading row follows the items. In edit mode
 * a tap ticks the row's title in selectedTitles instead of opening Detail. Rows of a deletable list
 * (a stored list, edited through edit mode) show the favorite and follow buttons when swiped left,
 * the other lists the block button. A row without details loads them once in the background.
 */
public class AnimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The caller's list itself, not a copy: onBlockClick removes from it, so the caller's list
     * shrinks too.
     */
    private List<AnimeItem> items;
    /**
     * Row painted in the selected colour outside edit mode; onItemClick moves it to the tapped
     * row.
     */
    private int selectedPosition;
    /**
     * May be null; then no info button is shown and taps do not clear tooltips.
     */
    private ToolTipRelativeLayout tooltipLayout;

    /**
     * Public so the screen can change it; while true, getItemCount adds one footer row at index
     * items.size().
     */
    public boolean loading = true;
    public boolean editMode = false;
    /**
     * Chooses the left swipe panel: bottom_wrapper (favorite and follow) when true,
     * bottom_wrapper_block otherwise.
     */
    public boolean deletable = false;
    /**
     * Kept by title rather than position, so ticks stay with the anime when rows move or are
     * recycled.
     */
    public List<String> selectedTitles = new ArrayList<>();
    // Titles whose detail load has started.
    private List<String> pendingLoads = new ArrayList<>();

    public AnimeAdapter(Context context, ArrayList<AnimeItem> items, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = tooltipLayout;
    }

    /**
     * Back to the state of a new list: loading, nothing ticked, details loaded again on binding.
     */
    public void reset() {
        // Setting loading again brings the footer back; clearing pendingLoads lets the next bind
        // of a row start its detail load again.
        loading = true;
        selectedTitles.clear();
        pendingLoads.clear();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Example: 20 items with loading true gives 21 rows, the last one being the footer at
        // index 20.
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the footer (any index at or past the items), type 1 an anime row;
        // onCreateViewHolder picks the layout from these values.
        return position >= items.size() ? 0 : 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_anime, parent, false);
            return new AnimeViewHolder(context, view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
        // The footer holder gets a null context; onBindViewHolder returns before touching its
        // views because its position is not below items.size().
        return new AnimeViewHolder(null, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseHolder, int position) {
        AnimeViewHolder holder = (AnimeViewHolder) baseHolder;
        // The holder's current position is used instead of the argument; it is -1 (NO_POSITION)
        // when the holder is not attached to a position, and such a bind returns at once.
        final int pos = baseHolder.getAbsoluteAdapterPosition();
        if (pos < 0 || pos >= items.size()) return;
        holder.position = pos;
        AnimeItem item = items.get(pos);
        // A null entry leaves the holder showing whatever it was last bound to.
        if (item == null) return;

        // Example: "Tom &amp; Jerry" shows as "Tom & Jerry"; the item's title itself is not
        // changed, so it still matches the stored lists.
        holder.titleView.setText(item.title.replaceAll("&amp;", "&"));

        // A stored copy or the site gives the missing details once; the row is bound again then.
        if ((AppConfig.isNullOrEmpty(item.url) || AppConfig.isNullOrEmpty(item.imageUrl) || AppConfig.isNullOrEmpty(item.description))
                && !pendingLoads.contains(item.title)) {
            // The title is added before the task starts, so a bind during the load does not start
            // a second one; rows sharing a title share one load.
            pendingLoads.add(item.title);
            new DetailLoadTask(this, item, pos).executeOnExecutor(AppConfig.executor);
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(deletable ? R.id.bottom_wrapper : R.id.bottom_wrapper_block));
        // The right panel is always bottom_wrapper2; addDrag runs on every bind of a recycled
        // holder.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton btnFavorites = holder.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton btnFollow = holder.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        ImageButton btnBlock = holder.swipeLayout.findViewById(R.id.btnBlock);
        // Drops the listener of earlier binds of this recycled holder, so the open animation is
        // not attached twice.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
            }
        });

        // Read when it has episodes and all of them are watched; the read button's tag is 1 then.
        boolean allRead = !item.episodes.isEmpty();
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (!episode.watched) allRead = false;
        }
        btnRead.setImageResource(allRead ? R.drawable.read_icon : R.drawable.unread_icon);
        btnRead.setTag(allRead ? 1 : 0);
        // A fully read row is dimmed to 60% opacity; any other row is reset to full opacity, which
        // a recycled holder needs.
        holder.container.setAlpha(allRead ? 0.6f : 1f);

        // Recomputed on every bind from the stored lists, so a change made on another screen shows
        // on the next bind.
        item.favorite = AppConfig.getInstance().getDatabase(context).getList("FAVORITES").contains(item.title);
        item.followed = AppConfig.getInstance().getDatabase(context).getList("FOLLOW").contains(item.title);
        btnFavorites.setImageResource(item.favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        btnFavorites.setTag(item.favorite ? 1 : 0);
        btnFollow.setImageResource(item.followed ? R.drawable.follow_icon : R.drawable.unfollow_icon);
        btnFollow.setTag(item.followed ? 1 : 0);
        // INVISIBLE rather than GONE keeps the row's layout the same size whether a badge shows or
        // not.
        holder.favoriteBadge.setVisibility(item.favorite ? View.VISIBLE : View.INVISIBLE);
        holder.followBadge.setVisibility(item.followed ? View.VISIBLE : View.INVISIBLE);
        holder.unreadBadge.setVisibility(item.unread ? View.VISIBLE : View.INVISIBLE);

        if (editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The tick comes from selectedTitles, so a recycled checkbox shows the state of the
            // title now bound.
            holder.checkBox.setChecked(selectedTitles.contains(item.title));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        if (AppConfig.isNullOrEmpty(item.date)) {
            holder.dateView.setVisibility(View.INVISIBLE);
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(item.date);
        }

        // The episode text without the title; a bare number gets the "Episode" prefix.
        String prefix = context.getString(R.string.value_episode_num);
        // Example: title "Naruto" with lastEpisode "Naruto 12" and an empty episode gives "12",
        // which is five characters or fewer and gets the prefix; a longer remainder such as
        // "Special Finale Part" is shown as is.
        String episodeLabel = (item.episode.isEmpty() ? item.lastEpisode : item.episode).replace(item.title, "").trim();
        // An empty remainder stays empty, so no bare prefix is shown.
        if (episodeLabel.length() <= 5) episodeLabel = episodeLabel.isEmpty() ? "" : prefix + " " + episodeLabel;
        holder.episodeView.setText(episodeLabel);

        // Views as digits regrouped: "12.345" and "12,345 views" both show "12,345 views".
        holder.viewsView.setText(item.views);
        // A views text without digits makes Long.valueOf("") throw; the exception is caught and
        // the raw text set just above stays; so does a number too large for a long.
        if (!AppConfig.isNullOrEmpty(item.views)) {
            try {
                holder.viewsView.setText(new DecimalFormat("#,###,###").format(Long.valueOf(item.views.replaceAll("[^\\d]", ""))) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppConfig.isNullOrEmpty(item.time)) {
            // Only when views is empty does the row show the time, formatted by
            // AppConfig.formatTimestamp.
            holder.viewsView.setText(AppConfig.formatTimestamp(item.time));
        }
        holder.descriptionView.setText(item.description);

        // A long synopsis (100 characters or more) is also shown as a tooltip.
        if (tooltipLayout != null && item.description.length() >= 100) {
            holder.infoButton.setVisibility(View.VISIBLE);
            // The tag carries the full description to showDescription, which reads it back from
            // the clicked view.
            holder.infoButton.setTag(item.description);
            holder.infoButton.setOnClickListener(this::showDescription);
        } else {
            holder.infoButton.setVisibility(View.INVISIBLE);
        }

        String fileName = item.title + ".jpg";
        // A cached cover file named after the title is used first; otherwise ImageLoadTask
        // downloads imageUrl and is handed the same file name and folder.
        Bitmap cover = AppConfig.getInstance().loadBitmap(fileName, AppConfig.coverPath);
        if (cover != null) {
            holder.coverView.setImageBitmap(cover);
        } else if (!AppConfig.isNullOrEmpty(item.imageUrl)) {
            new ImageLoadTask(holder.coverView).executeOnExecutor(AppConfig.executor, item.imageUrl, fileName, AppConfig.coverPath);
        } else {
            // With no cache and no image link the loading icon stays until the detail load fills
            // imageUrl and the row is bound again.
            holder.coverView.setImageResource(R.drawable.loading_icon);
        }

        Resources.Theme theme = context.getTheme();
        TypedValue bg = new TypedValue();
        TypedValue bgSelected = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bg, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, bgSelected, true);
        // With resolveRefs true the attributes are followed to their final values, so data holds
        // the colour ints used below.
        final int backgroundColor = bg.data;
        final int selectedColor = bgSelected.data;
        if (editMode) {
            // In edit mode the checkbox listener gets the colours too, so ticking repaints the row
            // without a rebind.
            holder.checkBox.setOnClickListener(v -> onCheckChanged(pos, selectedColor, backgroundColor, v));
            holder.container.setBackgroundColor(holder.checkBox.isChecked() ? selectedColor : backgroundColor);
        } else {
            // Outside edit mode only the row at selectedPosition is painted in the selected
            // colour.
            holder.container.setBackgroundColor(pos == selectedPosition ? selectedColor : backgroundColor);
        }

        // Every handler gets pos as captured now; each one checks it against items.size() because
        // the list may shrink before the tap.
        btnRead.setOnClickListener(v -> onReadToggle(pos, holder, v));
        btnBlock.setOnClickListener(v -> onBlockClick(pos, v));
        btnFavorites.setOnClickListener(v -> onListToggle("FAVORITES", pos, v));
        btnFollow.setOnClickListener(v -> onListToggle("FOLLOW", pos, v));
        holder.container.setOnClickListener(v -> onItemClick(holder, pos, selectedColor, backgroundColor));
        if (AppConfig.isTvMode()) {
            // On TV the focused row is painted in the selected colour, since focus replaces touch.
            holder.container.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? selectedColor : backgroundColor));
        }

        // The comment of the title on the app's server, "Some Title" asked as "Some-Title".
        holder.noticeView.setText("..");
        // The title in the tag lets the callback below tell whether this holder still shows the
        // same anime.
        holder.noticeView.setTag(item.title);
        new AppConfig.NoticeFetchTask(AppConfig.baseUrl + "AnimeFrench/" + item.title.replaceAll(" ", "-"),
                notice -> {
                    // If the holder was bound to another title before the fetch returned, the tags
                    // differ and the answer is dropped.
                    if (item.title.equals(holder.noticeView.getTag())) holder.noticeView.setText(notice);
                }).executeOnExecutor(AppConfig.executor);
    }

    public void setSelectedPosition(int position) {
        // Only stores the index; repainting is left to the caller, as onItemClick does with
        // notifyItemChanged.
        selectedPosition = position;
    }

    private void onCheckChanged(int position, @ColorInt int selectedColor, @ColorInt int backgroundColor, View v) {
        // Guards against a list that shrank since the row was bound.
        if (position >= items.size()) return;
        String title = items.get(position).title;
        // The checkbox toggles itself before its click listener runs, so isChecked is already the
        // new state.
        if (((CheckBox) v).isChecked()) {
            selectedTitles.add(title);
            ((View) v.getParent()).setBackgroundColor(selectedColor);
        } else {
            selectedTitles.remove(title);
            ((View) v.getParent()).setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Opens Detail on the item (handed over in AppConfig.selectedItem), or in edit mode ticks it.
     */
    private void onItemClick(AnimeViewHolder holder, int position, @ColorInt int selectedColor, @ColorInt int backgroundColor) {
        // The shake plays even when the position is stale and nothing else happens.
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        if (position >= items.size()) return;
        AnimeItem item = items.get(position);
        if (editMode) {
            // setChecked does not fire the checkbox's click listener, so the title is added or
            // removed here instead of in onCheckChanged.
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            if (holder.checkBox.isChecked()) {
                selectedTitles.add(item.title);
            } else {
                selectedTitles.remove(item.title);
            }
            holder.container.setBackgroundColor(holder.checkBox.isChecked() ? selectedColor : backgroundColor);
        } else {
            int previous = selectedPosition;
            setSelectedPosition(position);
            // The previously selected row is rebound to drop its colour; the tapped row is painted
            // directly.
            if (previous != position && previous >= 0 && previous < getItemCount()) notifyItemChanged(previous);
            holder.container.setBackgroundColor(selectedColor);
            AppConfig.selectedItem = item;
            context.startActivity(new Intent(context, Detail.class));
        }
        // Any row tap closes an open tooltip.
        if (tooltipLayout != null) tooltipLayout.removeAllViews();
    }

    /**
     * Marks every episode watched (and the update seen), or all unwatched again.
     */
    private void onReadToggle(int position, AnimeViewHolder holder, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        if (position >= items.size()) return;
        AnimeItem item = items.get(position);
        // The item is passed to AppConfig.updateItem before the read state changes.
        AppConfig.getInstance().updateItem(item);
        ImageButton btnRead = (ImageButton) v;
        // The tag set at bind time is 0 when the row was not all read; that case marks it read
        // through markRead, the other marks every episode unwatched and saves.
        if ((Integer) btnRead.getTag() == 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            holder.unreadBadge.setVisibility(View.INVISIBLE);
            AnimeRepository.markRead(item);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            holder.unreadBadge.setVisibility(View.VISIBLE);
            // Row opacity is not changed here; the next bind sets it from the episodes.
            item.unread = true;
            for (AnimeItem.Episode2 episode : item.episodes) episode.watched = false;
            AnimeRepository.save(item);
        }
    }

    /**
     * Puts the title in front of BLOCK (the crawler leaves it out of the lists from then on) and
     * drops the row.
     */
    private void onBlockClick(int position, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        if (position >= items.size()) return;
        AnimeItem item = items.get(position);
        ArrayList<String> blocked = AppConfig.getInstance().getDatabase(context).getList("BLOCK");
        blocked.remove(item.title);
        // Removing first keeps one copy at the front. Example: BLOCK [A, B, C] with B blocked
        // becomes [B, A, C].
        blocked.add(0, item.title);
        AppConfig.getInstance().getDatabase(context).putList("BLOCK", blocked);
        // The item is stored once, so a blocked anime keeps its data in the repository.
        if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
        items.remove(position);
        // Rebinding every row refreshes the positions the click handlers captured, which shift
        // after the removal.
        notifyDataSetChanged();
    }

    /**
     * Adds the title in front of the stored list (FAVORITES or FOLLOW) or takes it off. An added
     * title is stored with its episodes (loaded first when the row has none), so the update check
     * can compare them later.
     */
    private void onListToggle(String key, int position, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        if (position >= items.size()) return;
        AnimeItem item = items.get(position);
        ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList(key);
        // Add or remove is decided from the stored list at tap time, not from the button's tag.
        boolean add = !list.contains(item.title);
        list.remove(item.title);
        if (add) list.add(0, item.title);
        AppConfig.getInstance().getDatabase(context).putList(key, list);
        // Flags that the stored lists changed after each toggle.
        AppConfig.getInstance().setDataChanged(context, true);
        // Only an added title not yet in the repository is stored; a removal leaves the repository
        // as is.
        if (add && !AnimeRepository.exists(item.title)) {
            if (!item.episodes.isEmpty()) {
                AnimeRepository.save(item);
            } else {
                // Loading details does network work, so it runs on a plain thread; the row is
                // notified before it ends.
                new Thread(() -> {
                    try {
                        // Without a link there is nothing to load, and the item is stored with
                        // what it has.
                        if (!AppConfig.isNullOrEmpty(item.url)) BackgroundTasks.getInstance().loadDetails(item.title, item, item.url);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Checked again because another path may have stored the title while the
                    // details loaded.
                    if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
                }).start();
            }
        }
        // Rebinding re-reads FAVORITES and FOLLOW, which updates the button icons and badges.
        notifyItemChanged(position);
    }

    private void showDescription(View view) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            // Only one tooltip at a time.
            tooltipLayout.removeAllViews();
            ToolTip toolTip = new ToolTip()
                    .withText((String) view.getTag())
                    .withColor(Color.DKGRAY)
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);
            tooltipLayout.showToolTipForView(toolTip, view);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a row's item from its stored copy, or from the site (by link, or by name without one),
     * then binds the row again.
     */
    private static class DetailLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference does not keep the adapter alive; if it is gone, get() returns null and
         * the failure is caught in onPostExecute.
         */
        private WeakReference<AnimeAdapter> adapterRef;
        private AnimeItem item;

        private DetailLoadTask(AnimeAdapter adapter, AnimeItem item, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.item = item;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                AnimeItem loaded = AnimeRepository.find(item.title);
                // The stored copy is used only when it has a link; otherwise the site is asked.
                if (loaded == null || loaded.url.isEmpty()) {
                    if (item.url.isEmpty()) {
                        loaded = BackgroundTasks.getInstance().fetch(item.title);
                    } else {
                        // loadDetails fills the row's own item, so loaded points at it and the
                        // merge below uses the same object.
                        loaded = item;
                        BackgroundTasks.getInstance().loadDetails(item.title, item, item.url);
                    }
                }
                // Nothing is merged when no copy with a link was found, so the row stays as it
                // was.
                if (loaded != null && !loaded.url.isEmpty()) {
                    AppConfig.getInstance().mergeItem(item, loaded);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The index is looked up again because the list may have changed during the load;
                // pendingLoads still holds the title, so this rebind starts no new load.
                int i = adapterRef.get().items.indexOf(item); if (i >= 0) adapterRef.get().notifyItemRangeChanged(i, 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
