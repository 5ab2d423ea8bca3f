/*
 * Binds a list of anime entries to RecyclerView rows, plus an optional trailing loading row. Each
 * row is a swipe layout whose hidden buttons toggle favorite, follow and read state or block the
 * title. Rows whose item lacks a URL, cover or description show placeholders and start a
 * LoadDetailTask on the shared executor, which refreshes the row when done. Favorite, follow and
 * block state live in named title lists from the database and are read on every bind. Each
 * button's tag holds its 0/1 state for the click handlers, and in selection mode row clicks toggle
 * checkboxes instead of opening the detail screen.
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
import com.calbeno.pt.activity.Detail;
import com.calbeno.pt.common.CoverLoadTask;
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
import java.util.Iterator;
import java.util.List;

public class AnimeListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<AnimeItem>items;
    /**
     * Row highlighted outside selection mode; onItemClick sets it through setSelectedPosition and
     * onBindViewHolder compares it with the bound position.
     */
    private int selectedPosition;
    /**
     * May be null; then no row gets an info button and no tooltip is shown.
     */
    private ToolTipRelativeLayout tooltipLayout;
    /**
     * Titles of checked rows in selection mode, kept by title so checks survive holder recycling
     * and rebinding.
     */
    public List<String> selectedTitles;
    /**
     * Titles whose detail load has started; checked before each LoadDetailTask so a title is
     * fetched once until clearSelections empties this list.
     */
    public List<String> loadingTitles;
    public boolean selectionMode = false;
    /**
     * Switches the left swipe panel, and makes a favorite toggle remove the row.
     */
    public boolean blockedMode = false;
    /**
     * Switches the left swipe panel, and makes either follow toggle remove the row.
     */
    public boolean followedMode = false;
    /**
     * Adds one row after the items, bound with the loading layout.
     */
    public boolean showLoadingFooter = true;

    /**
     * Fills in an item's missing details off the main thread, then refreshes that item's row.
     */
    private static class LoadDetailTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so a pending task does not keep the adapter and its Context reachable.
         */
        private WeakReference<AnimeListAdapter3> adapterRef;
        AnimeItem item;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A stored copy found by title skips both repository fetches below.
                AnimeItem cached = AnimeRepository.find(item.title);
                if (cached == null) {
                    // Without a URL the whole item is fetched by title; with a URL but a missing
                    // cover or description, details are written into the item itself, so cached
                    // and item are then the same object.
                    if (item.url.isEmpty()) {
                        cached = com.calbeno.pt.common.AnimeRepository.getInstance().fetchItem(item.title);
                    } else if (item.imageUrl.isEmpty() || item.description.isEmpty()) {
                        cached = item;
                        com.calbeno.pt.common.AnimeRepository.getInstance().fetchDetails(item.title, cached, item.url);
                    }
                }
                // Also reached when nothing was missing and no stored copy exists, since cached is
                // still null.
                if (cached == null || cached.url.isEmpty()) {
                    return null;
                }
                // Copies the found data into the listed item so the refresh in onPostExecute shows
                // it; the item's date is then kept in private preferences under "DATE-" plus the
                // title.
                AppConfig.getInstance().mergeItem(item, cached);
                AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE)
                        .edit().putString("DATE-" + item.title, item.date).apply();
            } catch (Throwable t) {
                // Failures are only printed; the title stays in loadingTitles, so the load is not
                // retried on rebind.
                t.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // indexOf finds the item's current row even if rows were removed since the task
            // started; if the adapter was collected, get() yields null and the catch below takes
            // the exception.
            try {
                // Refreshes the item's current row, if it is still listed.
                int i = this.adapterRef.get().items.indexOf(item); if (i >= 0) this.adapterRef.get().notifyItemRangeChanged(i, 1);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private LoadDetailTask(AnimeListAdapter3 adapter, AnimeItem item, int pos) {
            this.adapterRef = new WeakReference<>(adapter);
            this.item = item;
        }
    }


    /**
     * The list is kept by reference, so removals in the click handlers change the caller's list
     * too.
     */
    public AnimeListAdapter3(Context context, ArrayList<AnimeItem> items, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = tooltipLayout;
        this.selectedTitles = new ArrayList<>();
        this.loadingTitles = new ArrayList<>();
    }

    /**
     * The clicked info button carries the description in its tag, set during binding.
     */
    private void onDescriptionClick(View view) {
        showDescription(view);
    }

    /**
     * Runs after the checkbox has toggled itself, so isChecked is already the new state; the
     * checkbox's parent gets the matching color, and pos is the position captured at bind time.
     */
    private void onCheckClick(int pos, @ColorInt int selectedColor, @ColorInt int backgroundColor, View view) {
        AnimeItem item = items.get(pos);
        CheckBox checkBox = (CheckBox) view;
        if (checkBox.isChecked()) {
            this.selectedTitles.add(item.title);
            ((View) view.getParent()).setBackgroundColor(selectedColor);
        } else {
            this.selectedTitles.remove(item.title);
            ((View) view.getParent()).setBackgroundColor(backgroundColor);
        }
    }

    /**
     * The button tag drives the toggle: 0 means unread, so a click marks every episode watched,
     * shows the read icon, hides the unread badge and stores the item; tag 1 does the reverse.
     */
    private void onReadClick(int pos, AnimeViewHolder vh, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AppConfig instance = AppConfig.getInstance();
        AnimeItem item = this.items.get(pos);
        // updateItem receives the item before its read state changes.
        instance.updateItem(item);
        ImageButton btn = (ImageButton) view;
        // The tag flips between 0 and 1 here so the next click toggles back.
        int read = ((Integer) btn.getTag()).intValue();
        if (read == 0) {
            btn.setImageResource(R.drawable.read_icon);
            btn.setTag(1);
            vh.readBadge.setVisibility(View.INVISIBLE);
            item.unread = false;
            Iterator<AnimeItem.Episode2> iter = item.episodes.iterator();
            while (iter.hasNext()) {
                iter.next().watched = true;
            }
            AnimeRepository.save(item);
            return;
        }
        btn.setImageResource(R.drawable.unread_icon);
        btn.setTag(0);
        vh.readBadge.setVisibility(View.VISIBLE);
        item.unread = true;
        Iterator<AnimeItem.Episode2> iter = item.episodes.iterator();
        while (iter.hasNext()) {
            iter.next().watched = false;
        }
        AnimeRepository.save(item);
    }

    /**
     * Puts the title at the front of the BLOCK list, stores the item if the repository lacks it,
     * then drops the row so later rows shift up by one.
     */
    private void onBlockClick(int pos, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AnimeItem item = this.items.get(pos);
        ArrayList<String> blockList = AppConfig.getInstance().getDatabase(this.context).getList("BLOCK");
        blockList.add(0, item.title);
        AppConfig.getInstance().getDatabase(this.context).putList("BLOCK", blockList);
        if (!AnimeRepository.exists(item.title)) {
            AnimeRepository.save(item);
        }
        this.items.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * Tag 0 means not yet a favorite: the title goes to the front of FAVORITES, the data-changed
     * flag is set and the item is stored; an item without episodes is first filled by fetchDetails
     * on a plain thread, then stored even if that fetch throws.
     */
    private void onFavoriteClick(int i, AnimeViewHolder vh, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AnimeItem item = this.items.get(i);
        ImageButton imageButton = (ImageButton) view;
        if (((Integer) imageButton.getTag()).intValue() == 0) {
            ArrayList<String> favList = AppConfig.getInstance().getDatabase(this.context).getList("FAVORITES");
            // Removing before inserting keeps one copy at the front: favoriting A in [B, A] gives
            // [A, B], and in [B, C] gives [A, B, C].
            favList.remove(item.title);
            favList.add(0, item.title);
            AppConfig.getInstance().getDatabase(this.context).putList("FAVORITES", favList);
            AppConfig.getInstance().setDataChanged(this.context, true);
            imageButton.setImageResource(R.drawable.favorites_icon);
            imageButton.setTag(1);
            vh.favoriteBadge.setVisibility(View.VISIBLE);
            if (item.episodes.size() > 0) {
                if (!AnimeRepository.exists(item.title)) {
                    AnimeRepository.save(item);
                }
            } else {
                new Thread(() -> {
                    try {
                        com.calbeno.pt.common.AnimeRepository.getInstance().fetchDetails(item.title, item, item.url);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    if (!AnimeRepository.exists(item.title)) {
                        AnimeRepository.save(item);
                    }
                }).start();
            }
        } else {
            ArrayList<String> favList = AppConfig.getInstance().getDatabase(this.context).getList("FAVORITES");
            favList.remove(item.title);
            AppConfig.getInstance().getDatabase(this.context).putList("FAVORITES", favList);
            AppConfig.getInstance().setDataChanged(this.context, true);
            imageButton.setImageResource(R.drawable.unfavorites_icon);
            imageButton.setTag(0);
            vh.favoriteBadge.setVisibility(View.INVISIBLE);
        }
        // In blocked mode the row leaves after either toggle; otherwise the rebind re-reads
        // FAVORITES and redraws icon and badge.
        if (this.blockedMode) {
            this.items.remove(i);
            notifyItemRemoved(i);
        } else {
            notifyItemChanged(i);
        }
    }

    /**
     * Same flow as onFavoriteClick, using the FOLLOW list and followBadge.
     */
    private void onFollowClick(int i, AnimeViewHolder vh, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AnimeItem item = this.items.get(i);
        ImageButton imageButton = (ImageButton) view;
        if (((Integer) imageButton.getTag()).intValue() == 0) {
            ArrayList<String> followList = AppConfig.getInstance().getDatabase(this.context).getList("FOLLOW");
            followList.remove(item.title);
            followList.add(0, item.title);
            AppConfig.getInstance().getDatabase(this.context).putList("FOLLOW", followList);
            AppConfig.getInstance().setDataChanged(this.context, true);
            imageButton.setImageResource(R.drawable.follow_icon);
            imageButton.setTag(1);
            vh.followBadge.setVisibility(View.VISIBLE);
            if (item.episodes.size() > 0) {
                if (!AnimeRepository.exists(item.title)) {
                    AnimeRepository.save(item);
                }
            } else {
                new Thread(() -> {
                    try {
                        com.calbeno.pt.common.AnimeRepository.getInstance().fetchDetails(item.title, item, item.url);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    if (!AnimeRepository.exists(item.title)) {
                        AnimeRepository.save(item);
                    }
                }).start();
            }
        } else {
            ArrayList<String> followList = AppConfig.getInstance().getDatabase(this.context).getList("FOLLOW");
            followList.remove(item.title);
            AppConfig.getInstance().getDatabase(this.context).putList("FOLLOW", followList);
            AppConfig.getInstance().setDataChanged(this.context, true);
            imageButton.setImageResource(R.drawable.unfollow_icon);
            imageButton.setTag(0);
            vh.followBadge.setVisibility(View.INVISIBLE);
        }
        // In followed mode the row is removed after either toggle.
        if (this.followedMode) {
            this.items.remove(i);
            notifyItemRemoved(i);
        } else {
            notifyItemChanged(i);
        }
    }

    /**
     * Outside selection mode the clicked item is published through the static
     * AppConfig.selectedItem rather than the intent, then Detail opens; in selection mode the
     * click only toggles the check.
     */
    private void onItemClick(AnimeViewHolder vh, int i, @ColorInt int selectedColor, @ColorInt int backgroundColor, View view) {
        YoYo.with(Techniques.Shake).duration(200).playOn(vh.itemView);
        AnimeItem item = this.items.get(i);
        if (!this.selectionMode) {
            // Example: previous 3, click on 5 sets selectedPosition to 5 and rebinds row 3 with
            // the plain background; a previous of -1, or the same row, skips that refresh.
            int previous = this.selectedPosition; setSelectedPosition(i); if (previous != i && previous >= 0) notifyItemChanged(previous);
            vh.container.setBackgroundColor(selectedColor);
            AppConfig.selectedItem = item;
            Intent intent = new Intent(this.context, Detail.class);
            this.context.startActivity(intent);
        } else {
            // The row click toggles the box itself, unlike onCheckClick where the box has already
            // toggled.
            vh.checkBox.setChecked(!vh.checkBox.isChecked());
            if (vh.checkBox.isChecked()) {
                this.selectedTitles.add(item.title);
                vh.container.setBackgroundColor(selectedColor);
            } else {
                this.selectedTitles.remove(item.title);
                vh.container.setBackgroundColor(backgroundColor);
            }
        }
        // Each row click closes any open description tooltip.
        if (this.tooltipLayout != null) {
            this.tooltipLayout.removeAllViews();
        }
    }

    /**
     * Replaces any open tooltip with one showing the description from the view's tag; the shake
     * plays even when tooltipLayout is null.
     */
    private void showDescription(View view) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            if (this.tooltipLayout == null) {
                return;
            }
            this.tooltipLayout.removeAllViews();
            String desc = (String) view.getTag();
            ToolTip builder = new ToolTip();
            builder.withText(desc);
            builder.withColor(-12303292);
            builder.withShadow();
            builder.withAnimationType(ToolTip.AnimationType.FROM_TOP);
            this.tooltipLayout.showToolTipForView(builder, view);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Emptying loadingTitles lets rows still missing details start a new LoadDetailTask on their
     * next bind.
     */
    public void clearSelections() {
        this.selectedTitles.clear();
        this.loadingTitles.clear();
    }

    @Override
    public int getItemCount() {
        // Example: 10 items with the footer on gives 11 rows, the footer being position 10.
        return this.items.size() + (this.showLoadingFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is any position past the items (the footer), type 1 a real item;
        // onCreateViewHolder inflates by this value.
        return position >= this.items.size() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // The footer holder is also an AnimeViewHolder, so this cast holds for both types.
        AnimeViewHolder vh = (AnimeViewHolder) holder;
        // Positions past the list, such as the footer, return below without binding.
        int pos = holder.getAbsoluteAdapterPosition();
        if (pos >= this.items.size()) {
            return;
        }
        vh.position = pos;
        AnimeItem item = this.items.get(pos);
        if (item == null) {
            return;
        }
        // Titles arrive with "&amp;" escaped; it is shown as "&".
        vh.titleView.setText(item.title.replaceAll("&amp;", "&"));
        // First load path: with no URL the row gets only placeholders and its title; once the
        // title is in loadingTitles, later binds run the full bind below instead.
        if (AppConfig.isNullOrEmpty(item.url) && !this.loadingTitles.contains(item.title)) {
            vh.coverView.setImageResource(R.drawable.loading_icon);
            vh.episodeView.setText("");
            vh.descriptionView.setText(this.context.getString(R.string.string_loading));
            vh.viewsView.setText("");
            new LoadDetailTask(this, item, pos).executeOnExecutor(AppConfig.executor, new Void[0]);
            this.loadingTitles.add(item.title);
            return;
        }
        vh.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        vh.swipeLayout.setClickToClose(true);
        // Blocked and followed lists use bottom_wrapper on the left edge, other lists
        // bottom_wrapper_block; the right edge always uses bottom_wrapper2.
        if (this.blockedMode || this.followedMode) {
            vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, vh.itemView.findViewById(R.id.bottom_wrapper));
        } else {
            vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, vh.itemView.findViewById(R.id.bottom_wrapper_block));
        }
        vh.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vh.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton favoriteBtn = vh.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton followBtn = vh.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton readBtn = vh.swipeLayout.findViewById(R.id.btnRead);
        ImageButton blockBtn = vh.swipeLayout.findViewById(R.id.btnBlock);
        // Clearing first keeps a recycled holder from running the open animation once per earlier
        // bind.
        vh.swipeLayout.removeAllSwipeListener();
        vh.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
            }
        });
        // An item with no episodes keeps allWatched true, but the size check below still sends it
        // to the unread branch.
        boolean allWatched = true;
        Iterator<AnimeItem.Episode2> iter = item.episodes.iterator();
        while (iter.hasNext()) {
            if (!iter.next().watched) {
                allWatched = false;
            }
        }
        if (!allWatched || item.episodes.size() <= 0) {
            readBtn.setImageResource(R.drawable.unread_icon);
            readBtn.setTag(0);
            vh.container.setAlpha(1.0f);
        } else {
            readBtn.setImageResource(R.drawable.read_icon);
            readBtn.setTag(1);
            // Fully watched rows are drawn at 60% opacity.
            vh.container.setAlpha(0.6f);
        }
        // Favorite and follow state come from the stored lists at each bind, and item.favorite is
        // overwritten to match.
        if (AppConfig.getInstance().getDatabase(this.context).getList("FAVORITES").contains(item.title)) {
            favoriteBtn.setImageResource(R.drawable.favorites_icon);
            favoriteBtn.setTag(1);
            item.favorite = true;
        } else {
            favoriteBtn.setImageResource(R.drawable.unfavorites_icon);
            favoriteBtn.setTag(0);
            item.favorite = false;
        }
        boolean followed = false;
        if (AppConfig.getInstance().getDatabase(this.context).getList("FOLLOW").contains(item.title)) {
            followBtn.setImageResource(R.drawable.follow_icon);
            followBtn.setTag(1);
            followed = true;
        } else {
            followBtn.setImageResource(R.drawable.unfollow_icon);
            followBtn.setTag(0);
        }
        // The checkbox mirrors selectedTitles, so checks follow titles rather than recycled
        // holders.
        if (this.selectionMode) {
            vh.checkBox.setVisibility(View.VISIBLE);
            boolean isSelected = this.selectedTitles.contains(item.title);
            vh.checkBox.setChecked(isSelected);
        } else {
            vh.checkBox.setVisibility(View.GONE);
        }
        vh.titleView.setText(item.title.replaceAll("&amp;", "&"));
        if (AppConfig.isNullOrEmpty(item.date)) {
            vh.subtitleView.setVisibility(View.INVISIBLE);
        } else {
            vh.subtitleView.setVisibility(View.VISIBLE);
            vh.subtitleView.setText(item.date);
        }
        // Example: lastEpisode "Show 12" with title "Show" becomes "12"; the replace below drops
        // everything up to the last occurrence of the episode label, when it appears.
        String epText = item.lastEpisode.replace(item.title, "").trim();
        String epText2 = epText.replaceAll(".*" + this.context.getString(R.string.value_episode_num), this.context.getString(R.string.value_episode_num)).trim();
        // Short results such as "12" get the label and a space in front; longer text is used as
        // is, and a non-empty item.episode wins over both.
        if (epText2.length() <= 5) {
            epText2 = this.context.getString(R.string.value_episode_num) + " " + epText2;
        }
        vh.episodeView.setText(item.episode.isEmpty() ? epText2 : item.episode);
        vh.viewsView.setText(item.views);
        // Example: "12345 views" keeps digits "12345" and shows 12345 grouped by the default
        // locale plus " views"; text with no digits makes Long.valueOf throw, and the raw text set
        // above stays.
        if (!AppConfig.isNullOrEmpty(item.views)) {
            try {
                String digits = item.views.replaceAll("[^\\d]", "");
                DecimalFormat fmt = new DecimalFormat("#,###,###");
                vh.viewsView.setText(fmt.format(Long.valueOf(digits)) + " views");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (!AppConfig.isNullOrEmpty(item.time)) {
            // Without a view count, the formatted timestamp fills the same field.
            vh.viewsView.setText(AppConfig.formatTimestamp(item.time));
        }
        vh.descriptionView.setText(item.description);
        // Only descriptions of 100 characters or more get the info button, and the full text
        // travels in its tag for showDescription.
        if (this.tooltipLayout == null || item.description.length() < 100) {
            vh.infoButton.setVisibility(View.INVISIBLE);
        } else {
            vh.infoButton.setVisibility(View.VISIBLE);
            vh.infoButton.setTag(item.description);
            vh.infoButton.setOnClickListener(v -> onDescriptionClick(v));
        }
        // The cover is looked up as the title plus ".jpg" under coverPath; on a miss CoverLoadTask
        // gets the image URL, that file name and path.
        String coverFileName = item.title + ".jpg";
        Bitmap cachedCover = AppConfig.getInstance().loadBitmap(coverFileName, AppConfig.coverPath);
        if (cachedCover != null) {
            vh.coverView.setImageBitmap(cachedCover);
        } else {
            new CoverLoadTask(vh.coverView).executeOnExecutor(AppConfig.executor, new String[]{item.imageUrl, coverFileName, AppConfig.coverPath});
        }
        // resolveAttribute with resolveRefs true leaves the final color in data, used for the
        // background here and captured by the click and focus listeners.
        Resources.Theme theme = this.context.getTheme();
        TypedValue bgValue = new TypedValue();
        TypedValue selectedValue = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selectedValue, true);
        int bgColor = bgValue.data;
        int selectedColor = selectedValue.data;
        if (!this.selectionMode) {
            if (pos == this.selectedPosition) {
                vh.container.setBackgroundColor(selectedColor);
            } else {
                vh.container.setBackgroundColor(bgColor);
            }
        } else {
            // This listener keeps pos from this bind, unlike the button listeners below.
            vh.checkBox.setOnClickListener(v -> onCheckClick(pos, selectedColor, bgColor, v));
            if (vh.checkBox.isChecked()) {
                vh.container.setBackgroundColor(selectedColor);
            } else {
                vh.container.setBackgroundColor(bgColor);
            }
        }
        // Badges follow item.unread, item.favorite (just set from FAVORITES) and the follow lookup
        // above.
        if (item.unread) {
            vh.readBadge.setVisibility(View.VISIBLE);
        } else {
            vh.readBadge.setVisibility(View.INVISIBLE);
        }
        if (item.favorite) {
            vh.favoriteBadge.setVisibility(View.VISIBLE);
        } else {
            vh.favoriteBadge.setVisibility(View.INVISIBLE);
        }
        if (followed) {
            vh.followBadge.setVisibility(View.VISIBLE);
        } else {
            vh.followBadge.setVisibility(View.INVISIBLE);
        }
        // Listeners read the holder's current position when clicked.
        readBtn.setOnClickListener(view -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onReadClick(p, vh, view); });
        // A click while the holder has no adapter position, as during a removal, gives NO_POSITION
        // and is ignored, so handlers never index items with -1.
        blockBtn.setOnClickListener(view -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onBlockClick(p, view); });
        favoriteBtn.setOnClickListener(view -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFavoriteClick(p, vh, view); });
        followBtn.setOnClickListener(view -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFollowClick(p, vh, view); });
        vh.container.setOnClickListener(view -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onItemClick(vh, p, selectedColor, bgColor, view); });
        // In TV mode focus, not selection, decides the highlight color.
        if (AppConfig.isTvMode()) {
            vh.container.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(selectedColor);
                } else {
                    v.setBackgroundColor(bgColor);
                }
            });
        }
        // Second load path: the item has a URL but lacks a cover or description; placeholders
        // cover only the missing parts and a load starts once per title.
        if ((AppConfig.isNullOrEmpty(item.imageUrl) || AppConfig.isNullOrEmpty(item.description)) && !this.loadingTitles.contains(item.title)) {
            if (AppConfig.isNullOrEmpty(item.imageUrl)) {
                vh.coverView.setImageResource(R.drawable.loading_icon);
            }
            if (AppConfig.isNullOrEmpty(item.description)) {
                vh.descriptionView.setText(this.context.getString(R.string.string_loading));
            }
            new LoadDetailTask(this, item, pos).executeOnExecutor(AppConfig.executor, new Void[0]);
            this.loadingTitles.add(item.title);
        }
        // The notice is fetched on every bind; the URL in the view tag lets a late result show
        // only if the holder still shows this title, e.g. "One Piece" maps to a path ending
        // "One-Piece".
        vh.noticeView.setText("..");
        String noticeUrl = AppConfig.baseUrl + "AnimeBrasil/" + item.title.replaceAll(" ", "-");
        vh.noticeView.setTag(noticeUrl);
        new AppConfig.NoticeFetchTask(noticeUrl, notice -> {
            if (noticeUrl.equals(vh.noticeView.getTag())) {
                vh.noticeView.setText(notice);
            }
        }).executeOnExecutor(AppConfig.executor, new Void[0]);
    }

    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 gets the item cell with the adapter's context; the footer gets the loading layout
        // and a holder built with a null context.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_anime, parent, false);
            return new AnimeViewHolder(this.context, v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
        return new AnimeViewHolder(null, v);
    }

    /**
     * Only stores the index; redrawing rows is left to callers, as onItemClick does for the old
     * row.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
