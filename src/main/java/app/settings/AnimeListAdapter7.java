/*
 * Shows anime entries as swipeable rows in a RecyclerView, with an optional loading row at the end
 * and a checkbox selection mode. onBindViewHolder fills each row from its AnimeItem and from the
 * FAVORITES and FOLLOW lists in the AppConfig database. It starts LoadInfoTask for items missing a
 * url, image or description, and loadingTitles stops a title from being fetched twice until
 * clearSelection empties it. The swipe buttons' click handlers look up the holder's current
 * position, update the stored lists or AnimeRepository, and flip the button's 0/1 tag. They then
 * notify the adapter so the row rebinds or is removed. selectedTitles collects the titles ticked
 * while selectionMode is on.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.calbeno.th.activity.Detail;
import com.calbeno.th.common.SyncManager;
import com.calbeno.th.common.ThumbnailLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AnimeListAdapter7 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<AnimeItem> items;
    /**
     * Index of the row highlighted as the current pick outside selection mode. onBindViewHolder
     * compares it to each bound position, and onItemClick rebinds the old value only when it is
     * zero or more.
     */
    private int selectedPosition;
    /**
     * Host view for description tooltips. When it is null, the description button stays hidden and
     * showDescription only plays its animation.
     */
    private ToolTipRelativeLayout tooltipLayout;
    /**
     * When true, rows show a checkbox, and a row click toggles that checkbox instead of opening
     * the detail screen.
     */
    public boolean selectionMode = false;
    /**
     * When true, toggling favorite removes the row from this list. It also makes the swipe's left
     * edge use bottom_wrapper instead of bottom_wrapper_block.
     */
    public boolean removeOnFavorite = false;
    public boolean removeOnFollow = false;

    /**
     * One listener is shared by every row. Opening a swipe plays a Tada animation on the four
     * action buttons found inside the layout that opened.
     */
    private final SimpleSwipeListener swipeAnimationListener = new SimpleSwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
        }
    };

    /**
     * Adds one position after the items. getItemViewType maps that position to the loading layout.
     */
    public boolean showFooter = true;
    // *************************************************************************************************

    public List<String> selectedTitles;
    /**
     * Titles whose LoadInfoTask has been started. onBindViewHolder checks this list so that
     * rebinding a row does not start a second fetch for the same title.
     */
    public List<String> loadingTitles;

    // *************************************************************************************************
    public AnimeListAdapter7(Context context, ArrayList<AnimeItem> items, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = tooltipLayout;
        this.selectedTitles = new ArrayList<>();
        this.loadingTitles = new ArrayList<>();
    }


    // *************************************************************************************************
    private void onDescriptionClick(View view) {
        showDescription(view);
    }


    // *************************************************************************************************
    private void toggleSelection(int position, @ColorInt int selectedColor, @ColorInt int bgColor, View view) {
        // Runs from the checkbox's click listener, after the checkbox has already changed state,
        // so isChecked gives the new value. The checkbox's parent view is the one recolored.
        AnimeItem item = items.get(position);
        CheckBox checkBox = (CheckBox) view;
        if (checkBox.isChecked()) {
            selectedTitles.add(item.title);
            ((View) view.getParent()).setBackgroundColor(selectedColor);
        } else {
            selectedTitles.remove(item.title);
            ((View) view.getParent()).setBackgroundColor(bgColor);
        }
    }



    // *************************************************************************************************
    private void onReadClick(final int position, AnimeViewHolder vh, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        // AppConfig.updateItem receives the item before its read state is flipped below.
        AppConfig.getInstance().updateItem(items.get(position));

        AnimeItem item = items.get(position);

        ImageButton btnSeen = (ImageButton) view;
        // The tag is 0 or 1 as set in onBindViewHolder. With 0, every episode is marked watched,
        // unread is cleared and the item is saved. With 1, the reverse happens and the item is
        // saved.
        int seen = (Integer) btnSeen.getTag();
        if (seen == 0) {
            btnSeen.setImageResource(R.drawable.read_icon);
            btnSeen.setTag(1);
            vh.unreadIcon.setVisibility(View.INVISIBLE);
            item.unread = false;
            for (AnimeItem.Episode2 part : item.episodes) {
                part.watched = true;
            }
            AnimeRepository.save(item);
        } else {
            btnSeen.setImageResource(R.drawable.unread_icon);
            btnSeen.setTag(0);
            vh.unreadIcon.setVisibility(View.VISIBLE);
            item.unread = true;
            for (AnimeItem.Episode2 part : item.episodes) {
                part.watched = false;
            }
            AnimeRepository.save(item);
        }
    }

    // *************************************************************************************************
    private void onBlockClick(final int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        AnimeItem item = items.get(position);

        // The whole BLOCK list is read, the title is put in front, and the list is written back.
        ArrayList<String> allBlocks = AppConfig.getInstance().getDatabase(context).getList("BLOCK");
        allBlocks.add(0, item.title);
        AppConfig.getInstance().getDatabase(context).putList("BLOCK", allBlocks);

        // The item is stored in the repository if it is absent there. Then its row leaves this
        // adapter's list and the removal is animated.
        if (!AnimeRepository.exists(item.title)) {
            AnimeRepository.save(item);
        }
        items.remove(position);
        notifyItemRemoved(position);
    }

    // *************************************************************************************************
    private void onFavoriteClick(int position, AnimeViewHolder vh, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        AnimeItem item = items.get(position);

        ImageButton btnStar = (ImageButton) view;
        // A tag of 0 means the title is not in FAVORITES when the row was bound, so the click adds
        // it. A tag of 1 removes it.
        int favorite = (Integer) btnStar.getTag();
        if (favorite == 0) {
            ArrayList<String> allFavorites = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            // Removing the title before inserting it keeps it in the list once and moves it to the
            // front. For example, [B, A] with A favored again becomes [A, B].
            allFavorites.remove(item.title);
            allFavorites.add(0, item.title);
            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", allFavorites);
            AppConfig.getInstance().setDataChanged(context, true);
            btnStar.setImageResource(R.drawable.favorites_icon);
            btnStar.setTag(1);
            vh.favoriteIcon.setVisibility(View.VISIBLE);
            // An item that already has episodes is saved at once. One without episodes first has
            // its info fetched on a new thread. It is saved afterwards even if the fetch threw.
            if (item.episodes.size() > 0) {
                if (!AnimeRepository.exists(item.title)) {
                    AnimeRepository.save(item);
                }
            } else {
                new Thread(() -> {
                    try {
                        SyncManager.getInstance().fetchInfo(item.title, item, item.url);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    if (!AnimeRepository.exists(item.title)) {
                        AnimeRepository.save(item);
                    }
                }).start();
            }
        } else {
            ArrayList<String> allFavorites = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            allFavorites.remove(item.title);
            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", allFavorites);
            AppConfig.getInstance().setDataChanged(context, true);
            btnStar.setImageResource(R.drawable.unfavorites_icon);
            btnStar.setTag(0);
            vh.favoriteIcon.setVisibility(View.INVISIBLE);
        }
        // This runs for both directions of the toggle. With removeOnFavorite set, the row leaves
        // the list either way. Otherwise the row is rebound so its icons match the stored list.
        if (removeOnFavorite) {
            items.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    // *************************************************************************************************
    private void onFollowClick(int position, AnimeViewHolder vh, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        AnimeItem item = items.get(position);

        ImageButton btnFollow = (ImageButton) view;
        // Follows the same steps as onFavoriteClick, but on the FOLLOW list and the follow icons.
        int followed = (Integer) btnFollow.getTag();
        if (followed == 0) {
            ArrayList<String> allFollowed = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            allFollowed.remove(item.title);
            // Moves the title to the front of the list without duplicating it.
            allFollowed.add(0, item.title);
            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", allFollowed);
            AppConfig.getInstance().setDataChanged(context, true);
            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(1);
            vh.followIcon.setVisibility(View.VISIBLE);
            // An item without episodes is fetched on a separate thread before it is saved.
            if (item.episodes.size() > 0) {
                if (!AnimeRepository.exists(item.title)) {
                    AnimeRepository.save(item);
                }
            } else {
                new Thread(() -> {
                    try {
                        SyncManager.getInstance().fetchInfo(item.title, item, item.url);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    if (!AnimeRepository.exists(item.title)) {
                        AnimeRepository.save(item);
                    }
                }).start();
            }
        } else {
            ArrayList<String> allFollowed = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            allFollowed.remove(item.title);
            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", allFollowed);
            AppConfig.getInstance().setDataChanged(context, true);
            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(0);
            vh.followIcon.setVisibility(View.INVISIBLE);
        }
        // Either removes the row or rebinds it, whichever way the toggle went.
        if (removeOnFollow) {
            items.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    // *************************************************************************************************
    private void onItemClick(AnimeViewHolder holder, int position, @ColorInt int selectedColor, @ColorInt int bgColor, View view) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

        AnimeItem item = items.get(position);
        // The previously highlighted row is rebound so it drops its color, and this row is colored
        // directly. The item then reaches Detail through the static AppConfig.selectedItem before
        // the activity starts.
        if (!selectionMode) {
            int previous = selectedPosition; setSelectedPosition(position); if (previous != position && previous >= 0) notifyItemChanged(previous);
            holder.container.setBackgroundColor(selectedColor);

            AppConfig.selectedItem = item;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        } else {
            // The click flips the checkbox itself. setChecked does not fire the checkbox's click
            // listener, so selectedTitles and the color are updated here instead.
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            if (holder.checkBox.isChecked()) {
                selectedTitles.add(item.title);
                holder.container.setBackgroundColor(selectedColor);
            } else {
                selectedTitles.remove(item.title);
                holder.container.setBackgroundColor(bgColor);
            }
        }
        // Any open description tooltip is closed on every row click, in both modes.
        if (tooltipLayout != null) {
            tooltipLayout.removeAllViews();
        }
    }

    // *************************************************************************************************
    private void showDescription(View view) {
        // Errors raised while building or showing the tooltip are only printed.
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            if (tooltipLayout == null) return;
            tooltipLayout.removeAllViews();

            // The full description was stored as this button's tag in onBindViewHolder.
            final String description = (String) view.getTag();

            com.nhaarman.supertooltips.ToolTip builder = new com.nhaarman.supertooltips.ToolTip();
            builder.withText(description);
            builder.withColor(Color.DKGRAY);
            builder.withShadow();
            builder.withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_TOP);

            // Show
            tooltipLayout.showToolTipForView(builder, view);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // *************************************************************************************************
    public void clearSelection() {
        // Clearing loadingTitles lets the next bind start fresh fetches for titles still missing
        // data.
        selectedTitles.clear();
        loadingTitles.clear();
    }

    @Override
    public int getItemCount() {
        // For example, 10 items with showFooter set give 11 positions, and position 10 is the
        // loading row.
        return items.size() + (showFooter ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // *************************************************************************************************
    // This method fills in the view of each element in the RecyclerView one by one
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, final int position) {
        final AnimeViewHolder holder = (AnimeViewHolder) vh;
        // Uses the holder's current position rather than the parameter. The footer row, or any
        // position past the end of the list, returns here and keeps its inflated layout.
        final int adapterPosition = holder.getAbsoluteAdapterPosition();
        if (adapterPosition >= items.size()) {
            return;
        }
        holder.position = adapterPosition;

        final AnimeItem item = items.get(adapterPosition);
        if (item == null) {
            return;
        }
        // The title is set before the loading branch so a row waiting for data still shows its
        // name.
        holder.titleText.setText(item.title.replaceAll("&amp;", "&"));

// ************************************************************************** load data from server if it's needed
        if (AppConfig.isNullOrEmpty(item.url)
                && !loadingTitles.contains(item.title)) {
            // An item with no url gets placeholders and a LoadInfoTask, then returns before any
            // buttons are wired; the task's onPostExecute rebinds the row. If the title is already
            // loading, binding falls through to the full fill even with an empty url.
            holder.thumbnail.setImageResource(R.drawable.loading_icon);
            holder.episodeText.setText("");
            holder.descriptionText.setText(context.getString(R.string.string_loading));
            holder.viewsText.setText("");

            new LoadInfoTask(this, item, adapterPosition).executeOnExecutor(AppConfig.executor);
            loadingTitles.add(item.title);
            return;
        }

// ************************************************************************** fill local data
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        // The swipe views are looked up from the item view on every bind and attached to the left
        // and right edges.
        if (removeOnFavorite || removeOnFollow) {
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        } else {
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper_block));
        }
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnFavorites = holder.swipeLayout.findViewById(R.id.btnFavorites);
        final ImageButton btnFollow = holder.swipeLayout.findViewById(R.id.btnFollow);
        final ImageButton btnSeen = holder.swipeLayout.findViewById(R.id.btnRead);
        final ImageButton btnBlock = holder.swipeLayout.findViewById(R.id.btnBlock);

        // Removing the listener before adding it keeps a recycled row from holding the shared
        // listener twice.
        holder.swipeLayout.removeSwipeListener(swipeAnimationListener);
        holder.swipeLayout.addSwipeListener(swipeAnimationListener);

        // allSeen starts true, so an item with no episodes would pass the loop. The size check
        // below shows such an item as unread instead.
        boolean allSeen = true;
        for (AnimeItem.Episode2 part : item.episodes) {
            if (!part.watched) {
                allSeen = false;
            }
        }
        if (allSeen && item.episodes.size() > 0) {
            btnSeen.setImageResource(R.drawable.read_icon);
            btnSeen.setTag(1);
            // Rows whose episodes are all watched are dimmed to 60% opacity.
            holder.container.setAlpha(.6f);
        } else {
            btnSeen.setImageResource(R.drawable.unread_icon);
            btnSeen.setTag(0);
            holder.container.setAlpha(1);
        }

        // The stored FAVORITES list decides the star. item.favorite is overwritten to match it on
        // every bind.
        ArrayList<String> favoritesList = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
        if (favoritesList.contains(item.title)) {
            btnFavorites.setImageResource(R.drawable.favorites_icon);
            btnFavorites.setTag(1);
            item.favorite = true;
        } else {
            btnFavorites.setImageResource(R.drawable.unfavorites_icon);
            btnFavorites.setTag(0);
            item.favorite = false;
        }

        // Follow state lives only in this local value and the button tag, and the follow icon
        // below reads it.
        boolean followed = false;
        ArrayList<String> followList = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
        if (followList.contains(item.title)) {
            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(1);
            followed = true;
        } else {
            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(0);
            followed = false;
        }

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The check state comes from selectedTitles, so recycled rows show the right state.
            holder.checkBox.setChecked(selectedTitles.contains(item.title));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        holder.titleText.setText(item.title
                .replaceAll("&amp;", "&")
        );

        if (AppConfig.isNullOrEmpty(item.date)) {
            holder.dateText.setVisibility(View.INVISIBLE);
        } else {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(item.date);
        }

        // If the episode label string is L and the title is "Show X", then "Show X L 12" drops the
        // title to give "L 12". The greedy ".*L" keeps only the text from the last L on. The label
        // text is used as a regex pattern.
        String episodeText = item.lastEpisode
                .replace(item.title, "").trim()
                .replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num))
                .trim();
        // A short result such as "12" gets the label and a space in front, giving "L 12".
        if (episodeText.length() <= 5) {
            episodeText = context.getString(R.string.value_episode_num) + " " + episodeText;
        }
        // A non-empty item.episode takes precedence over the text derived from lastEpisode.
        holder.episodeText.setText(!item.episode.isEmpty() ? item.episode : episodeText);

        // The raw views text is set first, then replaced below. With no views, the formatted time
        // is shown instead.
        holder.viewsText.setText(item.views);
        if (!AppConfig.isNullOrEmpty(item.views)) {
            // A fixed word is stripped from the views text before it is trimmed.
            holder.viewsText.setText(item.views.replace("เข้าชม", "").trim());
        } else if (!AppConfig.isNullOrEmpty(item.time)) {
            holder.viewsText.setText(AppConfig.formatTimestamp(item.time));
        }

        holder.descriptionText.setText(item.description);
        // Descriptions of 100 characters or more get a button that opens the full text in a
        // tooltip. Shorter ones appear only in the text view.
        if (tooltipLayout != null && item.description.length() >= 100) {
            holder.descriptionButton.setVisibility(View.VISIBLE);
            holder.descriptionButton.setTag(item.description);
            holder.descriptionButton.setOnClickListener(this::onDescriptionClick);
        } else {
            holder.descriptionButton.setVisibility(View.INVISIBLE);
        }

        // Thumbnails are cached under the title plus ".jpg" in AppConfig.coverPath. On a miss,
        // ThumbnailLoader is given imageUrl, that file name and coverPath.
        String thumbName = item.title + ".jpg";
        Bitmap cachedThumb = AppConfig.getInstance().loadBitmap(thumbName, AppConfig.coverPath);
        if (cachedThumb != null) {
            holder.thumbnail.setImageBitmap(cachedThumb);
        } else {
            new ThumbnailLoader(holder.thumbnail).executeOnExecutor(AppConfig.executor, item.imageUrl, thumbName, AppConfig.coverPath);
        }

// ************************************************************************** normal mode / selection mode
        final Resources.Theme theme = context.getTheme();
        final TypedValue bgColor = new TypedValue();
        final TypedValue selectedColor = new TypedValue();
        // With resolveRefs set to true, data holds the resolved value when these theme attributes
        // point to colors.
        theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selectedColor, true);
        @ColorInt int intBgColor = 0;
        @ColorInt int intSelectedColor = 0;
        intBgColor = bgColor.data;
        intSelectedColor = selectedColor.data;

        if (!selectionMode) {
            if (adapterPosition == selectedPosition) {
                holder.container.setBackgroundColor(intSelectedColor);
            } else {
                holder.container.setBackgroundColor(intBgColor);
            }
        } else {
            final @ColorInt int finalIntSelectedColor = intSelectedColor;
            final @ColorInt int finalIntBgColor = intBgColor;
            // This listener captures the position at bind time. It recolors through
            // toggleSelection, which reads the checkbox state after the click.
            holder.checkBox.setOnClickListener(view -> toggleSelection(adapterPosition, finalIntSelectedColor, finalIntBgColor, view));
            if (holder.checkBox.isChecked()) {
                holder.container.setBackgroundColor(intSelectedColor);
            } else {
                holder.container.setBackgroundColor(intBgColor);
            }
        }

// ************************************************************************** icons
        if (item.unread) {
            holder.unreadIcon.setVisibility(View.VISIBLE);
        } else {
            holder.unreadIcon.setVisibility(View.INVISIBLE);
        }
        if (item.favorite) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIcon.setVisibility(View.INVISIBLE);
        }
        if (followed) {
            holder.followIcon.setVisibility(View.VISIBLE);
        } else {
            holder.followIcon.setVisibility(View.INVISIBLE);
        }

// ************************************************************************** OnClick
        final @ColorInt int finalIntSelectedColor1 = intSelectedColor;
        final @ColorInt int finalIntBgColor1 = intBgColor;
        // Each listener reads the holder's position at click time and ignores clicks while it is
        // NO_POSITION, so the handlers index items by the row's current place even after removals.
        btnSeen.setOnClickListener(view -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onReadClick(p, holder, view); });
        btnBlock.setOnClickListener(view -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onBlockClick(p, view); });
        btnFavorites.setOnClickListener(view -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFavoriteClick(p, holder, view); });
        btnFollow.setOnClickListener(view -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFollowClick(p, holder, view); });
        holder.container.setOnClickListener(view -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onItemClick(holder, p, finalIntSelectedColor1, finalIntBgColor1, view); });


        // Highlight the row while it has focus
        if (AppConfig.isTvMode()) {
            // In TV mode, focus overrides the row's color with the same selected and background
            // colors.
            holder.container.setOnFocusChangeListener((view, hasfocus) -> {
                if (hasfocus) {
                    view.setBackgroundColor(finalIntSelectedColor1);
                } else {
                    view.setBackgroundColor(finalIntBgColor1);
                }
            });
        }


// ************************************************************************** load data from server if it's needed
        if ((AppConfig.isNullOrEmpty(item.imageUrl) || AppConfig.isNullOrEmpty(item.description))
                && !loadingTitles.contains(item.title)) {
            // Items that have a url but lack an image or description are completed in the
            // background. The placeholders cover only the missing parts.
            if (AppConfig.isNullOrEmpty(item.imageUrl)) {
                holder.thumbnail.setImageResource(R.drawable.loading_icon);
            }
            if (AppConfig.isNullOrEmpty(item.description)) {
                holder.descriptionText.setText(context.getString(R.string.string_loading));
            }
            new LoadInfoTask(this, item, adapterPosition).executeOnExecutor(AppConfig.executor);
            loadingTitles.add(item.title);
        }

// ************************************************************************** new notice
        holder.noticeText.setText("..");
        // Spaces in the title become hyphens in the notice URL. For example, "My Show" gives
        // baseUrl + "AnimeThai/My-Show".
        String url = AppConfig.baseUrl + "AnimeThai/" + item.title.replaceAll(" ", "-");
        new AppConfig.NoticeFetchTask(url, notice -> {
            // A recycled holder may show another item by the time the fetch returns. The notice is
            // written only if the title text still matches this item.
            if (holder.titleText.getText().toString().equals(item.title.replaceAll("&amp;", "&"))) {
                holder.noticeText.setText(notice);
            }
        }
        ).executeOnExecutor(AppConfig.executor);

    }

    // *************************************************************************************************
    // This method creates the view of each element in the RecyclerView
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup vg, int viewType) {
        // Type 1 inflates the anime cell. Type 0 inflates the loading row, whose holder gets a
        // null context.
        if (viewType == 1) {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.cell_anime, vg, false);
            return new AnimeViewHolder(context, v);
        } else {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.loading, vg, false);
            return new AnimeViewHolder(null, v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past items.size() are the footer, e.g. position 10 of 11 when there are
        // 10 items.
        if (position >= items.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    // *************************************************************************************************
    public void setSelectedPosition(int selectedPosition) {
        // Only stores the index and does not notify. Callers rebind the affected rows themselves.
        this.selectedPosition = selectedPosition;
    }

    // *************************************************************************************************
    private static class LoadInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * The adapter is held weakly, so a pending task does not keep it reachable.
         */
        private WeakReference<AnimeListAdapter7> adapterRef;
        AnimeItem item;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The repository is checked first. Without a stored copy, an item with no url is
                // looked up by title, while one with a url but a missing image or description is
                // filled in place by fetchInfo.
                AnimeItem itemInfo = AnimeRepository.find(item.title);
                if (itemInfo == null) {
                    if (item.url.isEmpty()) {
                        itemInfo = SyncManager.getInstance().fetchByTitle(item.title);
                    } else if (item.imageUrl.isEmpty()
                            || item.description.isEmpty()) {
                        itemInfo = item;
                        SyncManager.getInstance().fetchInfo(item.title, itemInfo, item.url);
                    }
                }

                // Nothing to store when no info was found
                if (itemInfo == null
                        || itemInfo.url.isEmpty()) {
                    return null;
                }

                // Copies the found info into the listed item, which is the object the row rebinds
                // from.
                AppConfig.getInstance().mergeItem(item, itemInfo);

                // The item's date is saved in private SharedPreferences under "DATE-" plus the
                // title.
                SharedPreferences prefs = AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                String id = "DATE-" + item.title;
                editor.putString(id, item.date);
                editor.apply();

            } catch (Throwable ex) {
                // Failures are only printed, and onPostExecute still runs and rebinds the row.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                AnimeListAdapter7 adapter = adapterRef.get();
                // Rebinds the item's current row, if it is still listed.
                int i = adapter.items.indexOf(item); if (i >= 0) adapter.notifyItemRangeChanged(i, 1);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        private LoadInfoTask(AnimeListAdapter7 adapter, AnimeItem item, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.item = item;
        }
    }

}
