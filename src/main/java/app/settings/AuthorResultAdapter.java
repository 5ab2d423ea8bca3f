/*
 * Binds AnimeItem rows to a RecyclerView with one footer row after them while hasMorePages is
 * true. A row without a link shows placeholders and starts one lookup by title, then returns
 * before any buttons or clicks are wired; a row with a link but no image or description gets one
 * details fill. pendingLoads keeps each title to one load until clearSelection. Click handlers act
 * on the position captured at bind time, update the stored FAVORITES, FOLLOW and BLOCK lists and
 * AnimeRepository, and remove rows from the shared list when blocking, or when unfavoriting or
 * unfollowing in a list whose removal flag is set.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.calbeno.en.activity.Detail;
import com.calbeno.en.common.AppServices;
import com.calbeno.en.common.ImageLoadTask;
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
 * Anime rows of the English source (Home, author search, Favorites, Follow, Recent), plus one
 * loading row while hasMorePages is true. Favorites, follows, blocks and checks are kept by title.
 */
public class AuthorResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself; blocking and list toggles remove entries from it.
     */
    private List<AnimeItem> items;
    private int selectedPosition;
    /**
     * May be null; then no description button is shown and taps do not clear tooltips.
     */
    private ToolTipRelativeLayout tooltipLayout;
    private Context context;
    /**
     * One listener shared by all rows; onBindViewHolder removes and re-adds it, so a recycled row
     * holds it only once.
     */
    private final SimpleSwipeListener swipeListener = new SimpleSwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
        }
    };

    /**
     * While true, getItemCount adds one footer row at index items.size().
     */
    public boolean hasMorePages = true;
    public boolean selectionMode = false;
    /**
     * When either removal flag is set, the left swipe panel shows favorite and follow; when both
     * are false it shows the block button.
     */
    public boolean removeWhenUnfavorited = false;
    public boolean removeWhenUnfollowed = false;
    /**
     * Titles ticked in selection mode, kept by title so they survive reordering and recycling.
     */
    public List<String> selectedTitles;
    /**
     * Titles whose background fill has started; a title in this list is not fetched again.
     */
    public List<String> pendingLoads;

    public AuthorResultAdapter(Context context, ArrayList<AnimeItem> items, int selectedPosition, ToolTipRelativeLayout toolTipRelativeLayout) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = toolTipRelativeLayout;
        this.selectedTitles = new ArrayList<>();
        this.pendingLoads = new ArrayList<>();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void clearSelection() {
        // Also clears pendingLoads, so each row's lookup or details fill runs again on its next
        // bind.
        selectedTitles.clear();
        pendingLoads.clear();
    }

    /**
     * Completes one row off the UI thread: the stored copy first, then a title lookup on the site
     * when the item has no url, or a details fill when image or description is missing.
     */
    private static class ItemLoadTask extends android.os.AsyncTask<Void, Void, Void> {
        /**
         * A weak reference does not keep the adapter alive; a cleared one makes onPostExecute fail
         * inside its try.
         */
        private WeakReference<AuthorResultAdapter> adapterRef;
        private AnimeItem item;

        private ItemLoadTask(AuthorResultAdapter adapter, AnimeItem item, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.item = item;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The stored copy is used only when it has a link; otherwise the site is asked.
                AnimeItem result = AnimeRepository.find(item.title);
                if (result == null || result.url.isEmpty()) {
                    if (item.url.isEmpty()) {
                        result = AppServices.getInstance().fetchItem(item.title);
                    } else {
                        // fetchDetails fills the row's own item, so result points at it and the
                        // merge works on one object.
                        result = item;
                        AppServices.getInstance().fetchDetails(result);
                    }
                }
                if (result != null && !result.url.isEmpty()) {
                    AppConfig.getInstance().mergeItem(item, result);
                    // The merged date is also saved under "DATE-" plus the title, e.g. "DATE-One
                    // Piece", in the AnimeOnlineInfo preferences.
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE)
                            .edit().putString("DATE-" + item.title, item.date).apply();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The index is looked up again since the list may have changed during the load;
                // the title stays in pendingLoads, so this rebind starts no new load.
                int i = adapterRef.get().items.indexOf(item); if (i >= 0) adapterRef.get().notifyItemRangeChanged(i, 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_anime, parent, false);
            return new AnimeViewHolder(context, v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            // The footer holder gets a null context; onBindViewHolder returns before touching its
            // views.
            return new AnimeViewHolder(null, v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 for an anime row, 0 for the footer; onCreateViewHolder picks the layout from
        // these values.
        return position < items.size() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AnimeViewHolder vh = (AnimeViewHolder) holder;
        int pos = holder.getAbsoluteAdapterPosition();
        // When the holder has no position yet (-1) the position argument is used instead of
        // skipping the bind.
        if (pos < 0) pos = position;
        // The loading row has nothing to bind.
        if (pos >= items.size()) return;
        vh.position = pos;
        AnimeItem item = items.get(pos);
        if (item == null) return;
        // A final copy for the lambdas below, which all act on this position.
        final int absPos = pos;

        // Example: "Tom &amp; Jerry" shows as "Tom & Jerry"; the item's title is left unchanged
        // for the list lookups.
        vh.titleView.setText(item.title.replaceAll("&amp;", "&"));
        // A row without a url shows placeholders and starts one lookup by title.
        if (AppConfig.isNullOrEmpty(item.url) && !pendingLoads.contains(item.title)) {
            // The placeholders replace what a recycled holder showed. A row already in
            // pendingLoads skips this branch and binds fully even without a link.
            vh.coverView.setImageResource(R.drawable.loading_icon);
            vh.episodeView.setText("");
            vh.descriptionView.setText(context.getString(R.string.string_loading));
            vh.viewsView.setText("");
            new ItemLoadTask(this, item, absPos).executeOnExecutor(AppConfig.executor);
            pendingLoads.add(item.title);
            // Returning here leaves this row without swipe panels or click handlers until it is
            // bound again after the load.
            return;
        }

        vh.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        vh.swipeLayout.setClickToClose(true);
        // Lists that drop a row on unfavorite/unfollow show the favorite/follow buttons on the
        // left; the others show the block button there.
        if (!removeWhenUnfavorited && !removeWhenUnfollowed) {
            vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, vh.itemView.findViewById(R.id.bottom_wrapper_block));
        } else {
            vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, vh.itemView.findViewById(R.id.bottom_wrapper));
        }
        vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vh.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton favoriteButton = vh.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton followButton = vh.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton readButton = vh.swipeLayout.findViewById(R.id.btnRead);
        ImageButton blockButton = vh.swipeLayout.findViewById(R.id.btnBlock);
        // Removing before adding keeps the shared listener from being attached twice to a recycled
        // row.
        vh.swipeLayout.removeSwipeListener(swipeListener);
        vh.swipeLayout.addSwipeListener(swipeListener);

        // Read only when there are episodes and all are watched. Tags: 1 on, 0 off.
        boolean allRead = true;
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (!episode.watched) allRead = false;
        }
        if (allRead && item.episodes.size() > 0) {
            readButton.setImageResource(R.drawable.read_icon);
            readButton.setTag(1);
            vh.container.setAlpha(0.6f);
        } else {
            readButton.setImageResource(R.drawable.unread_icon);
            readButton.setTag(0);
            vh.container.setAlpha(1.0f);
        }
        // favorite and followed are read from the stored lists on every bind; the button tags set
        // here are what onListToggle reads to decide add or remove.
        item.favorite = AppConfig.getInstance().getDatabase(context).getList("FAVORITES").contains(item.title);
        favoriteButton.setImageResource(item.favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        favoriteButton.setTag(item.favorite ? 1 : 0);
        item.followed = AppConfig.getInstance().getDatabase(context).getList("FOLLOW").contains(item.title);
        followButton.setImageResource(item.followed ? R.drawable.follow_icon : R.drawable.unfollow_icon);
        followButton.setTag(item.followed ? 1 : 0);

        if (selectionMode) {
            vh.checkBox.setVisibility(View.VISIBLE);
            // The tick comes from selectedTitles, so a recycled checkbox matches the title now
            // bound.
            vh.checkBox.setChecked(selectedTitles.contains(item.title));
        } else {
            vh.checkBox.setVisibility(View.GONE);
        }
        // An empty or null date hides the view but keeps its space.
        if (AppConfig.isNullOrEmpty(item.date)) {
            vh.dateView.setVisibility(View.INVISIBLE);
        } else {
            vh.dateView.setVisibility(View.VISIBLE);
            vh.dateView.setText(item.date);
        }

        // The ready-made episode text of the author search wins; otherwise the newest episode
        // title without the anime name, with the episode label before a short number.
        if (!AppConfig.isNullOrEmpty(item.episode)) {
            vh.episodeView.setText(item.episode);
        } else if (item.episodes.size() > 0) {
            // The newest episode comes first, so index 0 is the latest; the anime title is cut
            // from its text.
            String ep = item.episodes.get(0).title.replace(item.title, "").trim();
            // Text before the last occurrence of the episode label is dropped, since ".*" is
            // greedy.
            ep = ep.replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();
            // A remainder of five characters or fewer, e.g. a bare "12", gets the label in front.
            if (ep.length() <= 5) ep = context.getString(R.string.value_episode_num) + " " + ep;
            vh.episodeView.setText(ep);
        } else {
            // Clears text left by a recycled holder.
            vh.episodeView.setText("");
        }

        // The raw text is set first; it stays when parsing below fails.
        vh.viewsView.setText(item.views);
        if (!AppConfig.isNullOrEmpty(item.views)) {
            try {
                // Digits only, regrouped: "1,234 views" and "1234" both give "1,234 views".
                String digits = item.views.replaceAll("[^\\d]", "");
                // A text without digits, or with more than fit in a long, makes Long.valueOf
                // throw; the exception is caught.
                vh.viewsView.setText(new DecimalFormat("#,###,###").format(Long.valueOf(digits)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        vh.descriptionView.setText(item.description);
        // Only descriptions of 100 characters or more get the button; its tag carries the text to
        // showDescription.
        if (tooltipLayout != null && item.description.length() >= 100) {
            vh.descriptionButton.setVisibility(View.VISIBLE);
            vh.descriptionButton.setTag(item.description);
            vh.descriptionButton.setOnClickListener(this::showDescription);
        } else {
            vh.descriptionButton.setVisibility(View.INVISIBLE);
        }

        String imgName = item.title + ".jpg";
        // A cached cover named after the title is used first; otherwise ImageLoadTask downloads
        // imageUrl and is handed the same file name and folder.
        Bitmap img = AppConfig.getInstance().loadBitmap(imgName, AppConfig.coverPath);
        if (img != null) {
            vh.coverView.setImageBitmap(img);
        } else if (!AppConfig.isNullOrEmpty(item.imageUrl)) {
            new ImageLoadTask(vh.coverView).executeOnExecutor(AppConfig.executor, item.imageUrl, imgName, AppConfig.coverPath);
        } else {
            vh.coverView.setImageResource(R.drawable.loading_icon);
        }

        Resources.Theme theme = context.getTheme();
        TypedValue bgColor = new TypedValue();
        TypedValue selColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
        // With resolveRefs true the attributes are followed to their final values, so data holds
        // colour ints.
        theme.resolveAttribute(R.attr.bgSelectedColor, selColor, true);
        int bg = bgColor.data;
        int sel = selColor.data;
        if (!selectionMode) {
            // Outside selection mode only the row at selectedPosition is painted in the selected
            // colour.
            vh.container.setBackgroundColor(absPos == selectedPosition ? sel : bg);
        } else {
            // The checkbox listener gets both colours so ticking repaints the row without a
            // rebind.
            vh.checkBox.setOnClickListener(v -> onCheckChanged(absPos, sel, bg, v));
            vh.container.setBackgroundColor(vh.checkBox.isChecked() ? sel : bg);
        }
        // INVISIBLE rather than GONE keeps the row's layout the same size.
        vh.unreadBadge.setVisibility(item.unread ? View.VISIBLE : View.INVISIBLE);
        vh.favoriteBadge.setVisibility(item.favorite ? View.VISIBLE : View.INVISIBLE);
        vh.followBadge.setVisibility(item.followed ? View.VISIBLE : View.INVISIBLE);

        // Every handler gets absPos; each checks it against items.size() because the list may
        // shrink before the tap.
        readButton.setOnClickListener(v -> onReadToggle(absPos, vh, v));
        blockButton.setOnClickListener(v -> onBlockClick(absPos, v));
        favoriteButton.setOnClickListener(v -> onListToggle("FAVORITES", absPos, vh.favoriteBadge, v));
        followButton.setOnClickListener(v -> onListToggle("FOLLOW", absPos, vh.followBadge, v));
        vh.container.setOnClickListener(v -> onItemClick(vh, absPos, sel, bg));
        if (AppConfig.isTvMode()) {
            // On TV the focused row is painted in the selected colour, since focus replaces touch.
            vh.container.setOnFocusChangeListener((v, focus) -> v.setBackgroundColor(focus ? sel : bg));
        }

        // A row with a url but no image or description gets one details fill.
        if ((AppConfig.isNullOrEmpty(item.imageUrl) || AppConfig.isNullOrEmpty(item.description)) && !pendingLoads.contains(item.title)) {
            if (AppConfig.isNullOrEmpty(item.description)) {
                // Only the description gets a placeholder; a missing image already shows the
                // loading icon from above.
                vh.descriptionView.setText(context.getString(R.string.string_loading));
            }
            new ItemLoadTask(this, item, absPos).executeOnExecutor(AppConfig.executor);
            // Added after the task starts; both run on the UI thread, so a bind cannot come in
            // between.
            pendingLoads.add(item.title);
        }

        vh.noticeView.setText("..");
        // Spaces become hyphens: "One Piece" is asked as "AnimeOnline/One-Piece".
        String pageUrl = AppConfig.baseUrl + "AnimeOnline/" + item.title.replaceAll(" ", "-");
        new AppConfig.NoticeFetchTask(pageUrl, notice -> {
            // The answer is written only if this holder is still at absPos and the list still
            // holds the same item object there; otherwise it is dropped.
            if (vh.position == absPos && absPos < items.size() && items.get(absPos) == item) vh.noticeView.setText(notice);
        }).executeOnExecutor(AppConfig.executor);
    }

    /**
     * Tag 0 marks every episode watched and saves through markRead; tag 1 marks them unwatched.
     */
    private void onReadToggle(int position, AnimeViewHolder vh, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position >= items.size()) return;
        AnimeItem item = items.get(position);
        // The item is passed to AppConfig.updateItem before its read state changes.
        AppConfig.getInstance().updateItem(item);
        ImageButton btn = (ImageButton) view;
        // The tag is the Integer set at bind time; 0 means the row was not all read.
        if ((int) btn.getTag() == 0) {
            btn.setImageResource(R.drawable.read_icon);
            btn.setTag(1);
            vh.unreadBadge.setVisibility(View.INVISIBLE);
            item.unread = false;
            for (AnimeItem.Episode2 episode : item.episodes) episode.watched = true;
            AnimeRepository.markRead(item);
            // The opacity matches what binding gives a fully read row.
            vh.container.setAlpha(0.6f);
        } else {
            btn.setImageResource(R.drawable.unread_icon);
            btn.setTag(0);
            vh.unreadBadge.setVisibility(View.VISIBLE);
            item.unread = true;
            for (AnimeItem.Episode2 episode : item.episodes) episode.watched = false;
            AnimeRepository.save(item);
            vh.container.setAlpha(1.0f);
        }
    }

    /**
     * Puts the title at the front of BLOCK, keeps the item stored and drops the row.
     */
    private void onBlockClick(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position >= items.size()) return;
        AnimeItem item = items.get(position);
        ArrayList<String> blocked = AppConfig.getInstance().getDatabase(context).getList("BLOCK");
        // Removing first keeps one copy at the front. Example: BLOCK [A, B, C] with B blocked
        // becomes [B, A, C].
        blocked.remove(item.title);
        blocked.add(0, item.title);
        AppConfig.getInstance().getDatabase(context).putList("BLOCK", blocked);
        AppConfig.getInstance().setDataChanged(context, true);
        // The item is stored once, so a blocked anime keeps its data in the repository.
        if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
        items.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one are rebound so their captured positions shift down. Example:
        // with 10 items, blocking index 3 leaves 9 and rebinds the 6 rows at 3 to 8.
        notifyItemRangeChanged(position, items.size() - position);
    }

    /**
     * Adds the title to the front of FAVORITES or FOLLOW (tag 0) or takes it out (tag 1). An item
     * added without episodes gets its details fetched before it is stored, so the update service
     * has episodes to compare.
     */
    private void onListToggle(String key, int position, View badge, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (position >= items.size()) return;
        AnimeItem item = items.get(position);
        ImageButton btn = (ImageButton) view;
        boolean favorites = key.equals("FAVORITES");
        // The list is read fresh and the title removed first, so an add puts exactly one copy at
        // the front.
        ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList(key);
        list.remove(item.title);
        // Tag 0 means the title was not in the list when the row was bound, so this tap adds it.
        if ((int) btn.getTag() == 0) {
            list.add(0, item.title);
            btn.setImageResource(favorites ? R.drawable.favorites_icon : R.drawable.follow_icon);
            btn.setTag(1);
            badge.setVisibility(View.VISIBLE);
            // With episodes the item can be stored at once; without them they are fetched first on
            // a plain thread.
            if (item.episodes.size() > 0) {
                if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
            } else {
                new Thread(() -> {
                    try {
                        AppServices.getInstance().fetchDetails(item);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Checked again because another path may have stored the title during the
                    // fetch.
                    if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
                }).start();
            }
        } else {
            btn.setImageResource(favorites ? R.drawable.unfavorites_icon : R.drawable.unfollow_icon);
            btn.setTag(0);
            badge.setVisibility(View.INVISIBLE);
        }
        // The list is written back on both add and remove, and the change is flagged.
        AppConfig.getInstance().getDatabase(context).putList(key, list);
        AppConfig.getInstance().setDataChanged(context, true);
        // The tag is 0 here only after a removal; the row is dropped only when the flag for this
        // list is set, e.g. unfollowing with removeWhenUnfollowed true.
        if ((int) btn.getTag() == 0 && ((favorites && removeWhenUnfavorited) || (!favorites && removeWhenUnfollowed))) {
            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, items.size() - position);
        }
    }

    private void onItemClick(AnimeViewHolder vh, int position, @ColorInt int sel, @ColorInt int bg) {
        YoYo.with(Techniques.Shake).duration(200).playOn(vh.itemView);
        if (position >= items.size()) return;
        AnimeItem item = items.get(position);
        if (!selectionMode) {
            // The previously selected row is rebound to drop its colour; the tapped row is painted
            // directly below.
            int previous = selectedPosition; setSelectedPosition(position); if (previous != position && previous >= 0) notifyItemChanged(previous);
            vh.container.setBackgroundColor(sel);
            AppConfig.selectedItem = item;
            context.startActivity(new Intent(context, Detail.class));
        } else {
            // setChecked does not fire the checkbox's click listener, so the title is added or
            // removed here instead of in onCheckChanged.
            vh.checkBox.setChecked(!vh.checkBox.isChecked());
            if (vh.checkBox.isChecked()) {
                selectedTitles.add(item.title);
                vh.container.setBackgroundColor(sel);
            } else {
                selectedTitles.remove(item.title);
                vh.container.setBackgroundColor(bg);
            }
        }
        // Any row tap closes an open tooltip.
        if (tooltipLayout != null) tooltipLayout.removeAllViews();
    }

    private void onCheckChanged(int position, @ColorInt int sel, @ColorInt int bg, View view) {
        // Guards against a list that shrank since the row was bound.
        if (position >= items.size()) return;
        AnimeItem item = items.get(position);
        // The checkbox toggles itself before its click listener runs, so isChecked is already the
        // new state.
        if (((CheckBox) view).isChecked()) {
            selectedTitles.add(item.title);
            ((View) view.getParent()).setBackgroundColor(sel);
        } else {
            selectedTitles.remove(item.title);
            ((View) view.getParent()).setBackgroundColor(bg);
        }
    }

    private void showDescription(View view) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            // The button is only shown with a tooltip layout, but the check keeps a null layout
            // from being used.
            if (tooltipLayout == null) return;
            // At most one tooltip at a time.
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

    @Override
    public int getItemCount() {
        // Example: 20 items with hasMorePages true gives 21 rows, the last being the footer.
        return items.size() + (hasMorePages ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
