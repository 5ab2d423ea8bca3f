/*
 * Binds a list of anime items into RecyclerView rows, optionally followed by one extra row drawn
 * with the loading layout. Each bind fills a row from its item and reads the stored FAVORITES and
 * FOLLOW lists to set the swipe buttons and badges. It also starts background work for the cover
 * image, any missing details and a status text. Swipe buttons and row clicks change shared state
 * (the items list, selectedIds, the stored FAVORITES, FOLLOW and BLOCK lists, and the repository)
 * and then notify the adapter. loadingIds keeps a started detail load from being launched again on
 * later binds, until clearSelection empties it along with the selection.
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
import com.calbeno.it.activity.Detail;
import com.calbeno.it.common.BackgroundServiceHelper;
import com.calbeno.it.common.CoverLoadTask;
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
 * Rows use view type 1 for an item and 0 for the trailing footer, and onCreateViewHolder picks the
 * layout from that value.
 */
public class AnimeListAdapter5 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When true, rows show a checkbox and a row click toggles its selection instead of opening the
     * detail screen. The highlight then follows the checkbox rather than selectedPosition.
     */
    public boolean selectMode = false;
    /**
     * When set, a favorite toggle removes the row from the list. Either this flag or
     * removeOnFollow also puts bottom_wrapper on the left swipe edge instead of
     * bottom_wrapper_block.
     */
    public boolean removeOnFavorite = false;
    /**
     * When set, a follow toggle removes the row from the list instead of rebinding it.
     */
    public boolean removeOnFollow = false;
    /**
     * Holds item titles, not positions, so a selection stays tied to its item when rows are
     * removed or shift.
     */
    public List<String> selectedIds;
    /**
     * Titles whose LoadDetailTask has already been started. Only clearSelection removes entries,
     * so each title's details load at most once between clears.
     */
    public List<String> loadingIds;

    private Context context;
    private List<AnimeItem> items;
    /**
     * May be null, in which case the description button stays hidden and the tooltip code is
     * skipped.
     */
    private ToolTipRelativeLayout tooltipLayout;
    /**
     * The highlighted row when not in select mode. onItemClick treats a negative value as no
     * highlighted row.
     */
    private int selectedPosition;
    /**
     * Adds one row past the last item, rendered with the loading layout.
     */
    public boolean showFooter = true;

    public AnimeListAdapter5(Context context, ArrayList<AnimeItem> items, int selectIndex, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        // The caller's list is kept by reference, so removals made by the block, favorite and
        // follow handlers also change the caller's list.
        this.items = items;
        this.selectedPosition = selectIndex;
        this.tooltipLayout = tooltipLayout;
        this.selectedIds = new ArrayList<>();
        this.loadingIds = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // For example, 10 items with the footer on give 11 rows, and index 10 is the footer.
        return items.size() + (showFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or beyond items.size() is the footer (type 0); every other position is
        // an item (type 1).
        return position >= items.size() ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @NonNull
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root;
        if (viewType == 1) {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_anime, parent, false);
            return new AnimeViewHolder(context, root);
        } else {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            // The footer holder is built with a null context because it shows no item data.
            return new AnimeViewHolder(null, root);
        }
    }

    /**
     * Only stores the index; the caller must notify the affected rows for the highlight to be
     * redrawn.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        AnimeViewHolder holder = (AnimeViewHolder) viewHolder;
        // Uses the holder's current adapter position rather than the parameter. The footer
        // position returns at once, so nothing is bound on it.
        int position = viewHolder.getAbsoluteAdapterPosition();
        if (position >= items.size()) {
            return;
        }

        holder.adapterPosition = position;

        AnimeItem item = items.get(position);
        if (item == null) {
            return;
        }
        // Turns HTML-escaped ampersands back into plain '&' for display.
        holder.title.setText(item.title.replaceAll("&amp;", "&"));

        // An item with no url, and no detail load started yet, gets placeholder cover and texts,
        // starts a LoadDetailTask and skips the rest of the bind. When the task finishes it
        // notifies this row, and the bind runs again with the merged data. If the title is already
        // in loadingIds, the full bind below runs even though url is still empty.
        if (AppConfig.isNullOrEmpty(item.url) && !loadingIds.contains(item.title)) {
            holder.cover.setImageResource(R.drawable.loading_icon);
            holder.episodeView.setText("");
            holder.description.setText(context.getString(R.string.string_loading));
            holder.views.setText("");

            LoadDetailTask task = new LoadDetailTask(this, item, position);
            task.executeOnExecutor(AppConfig.executor);
            // Recording the title stops each rebind that happens before the task ends from
            // starting another load.
            loadingIds.add(item.title);
            return;
        }

        // swipe actions
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        if (removeOnFavorite || removeOnFollow) {
            // The left drag panel depends on the removal flags; the right edge always gets
            // bottom_wrapper2.
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        } else {
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper_block));
        }
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        ImageButton btnFavorites = holder.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton btnFollow = holder.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        ImageButton btnBlock = holder.swipeLayout.findViewById(R.id.btnBlock);
        // Once a swipe panel is fully open, all four action buttons play a short Tada animation.
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
            }
        });

        // Read
        boolean allEpisodesWatched = true;
        // Stops at the first unwatched episode. An empty episode list leaves the flag true, so the
        // size check below is what keeps such items from showing as read.
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (!episode.watched) {
                allEpisodesWatched = false;
                break;
            }
        }
        if (allEpisodesWatched && item.episodes.size() > 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            // The Integer tag records the button state (1 on, 0 off), and the click handlers read
            // it to decide which way to toggle.
            btnRead.setTag(Integer.valueOf(1));
            // Rows whose episodes are all watched are dimmed to 60% opacity.
            holder.content.setAlpha(0.6f);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(Integer.valueOf(0));
            holder.content.setAlpha(1.0f);
        }

        //fav
        final List<String> favorites = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
        if (favorites.contains(item.title)) {
            btnFavorites.setImageResource(R.drawable.favorites_icon);
            btnFavorites.setTag(Integer.valueOf(1));
            item.favorite = true;
        } else {
            btnFavorites.setImageResource(R.drawable.unfavorites_icon);
            btnFavorites.setTag(Integer.valueOf(0));
            item.favorite = false;
        }

        //follow
        final List<String> follows = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
        // Follow status is not stored on the item; this local flag only drives the badge further
        // down.
        boolean isFollowed;
        if (follows.contains(item.title)) {
            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(Integer.valueOf(1));
            isFollowed = true;
        } else {
            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(Integer.valueOf(0));
            isFollowed = false;
        }

        // The checkbox state is rebuilt from selectedIds on each bind, so a recycled holder does
        // not carry over another item's check.
        if (selectMode) {
            holder.selectBox.setVisibility(View.VISIBLE);
            holder.selectBox.setChecked(selectedIds.contains(item.title));
        } else {
            holder.selectBox.setVisibility(View.GONE);
        }

        holder.title.setText(item.title.replaceAll("&amp;", "&"));

        if (AppConfig.isNullOrEmpty(item.date)) {
            holder.episodeInfo.setVisibility(View.INVISIBLE);
        } else {
            holder.episodeInfo.setVisibility(View.VISIBLE);
            holder.episodeInfo.setText(item.date);
        }

        // Removes the title from lastEpisode. For example, title "Foo" and lastEpisode "Foo 12"
        // leave "12". That is 5 characters or fewer, so it becomes the value_episode_num string
        // followed by " 12". Longer leftovers are shown as they are, and an empty result falls
        // back to item.episode.
        String subStr = item.lastEpisode.replace(item.title, "").trim();
        if (subStr.length() <= 5 && !subStr.isEmpty()) {
            subStr = context.getString(R.string.value_episode_num) + " " + subStr;
        }

        // For a single-episode item with empty extra, the suffix is stripped first and then
        // appended, so it never appears twice.
        if (item.episodes.size() == 1 && item.extra.isEmpty()) {
            subStr = subStr.replace(" (Non disponibile)", "");
            subStr += " (Non disponibile)";
        }
        holder.episodeView.setText(subStr.isEmpty() ? item.episode : subStr);

        // The raw text is set first and stays in place if the number parsing below throws.
        holder.views.setText(item.views);
        if (!AppConfig.isNullOrEmpty(item.views)) {
            try {
                // Keeps digits only. For example, "1.234 views" becomes 1234, formatted as "1,234
                // views" using the default locale's grouping separator. A value with no digits
                // makes Long.valueOf("") throw; the exception is caught and the raw text stays.
                String viewsStr = item.views.replaceAll("[^\\d]", "");
                DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
                holder.views.setText(decimalFormat.format(Long.valueOf(viewsStr)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppConfig.isNullOrEmpty(item.time)) {
            // Items with no view count show their formatted timestamp instead, if they have one.
            holder.views.setText(AppConfig.formatTimestamp(item.time));
        }

        holder.description.setText(item.description);

        // Descriptions under 100 characters get no button. INVISIBLE keeps the button's space, so
        // the row layout does not change.
        if (tooltipLayout == null || item.description.length() < 100) {
            holder.descriptionButton.setVisibility(View.INVISIBLE);
        } else {
            holder.descriptionButton.setVisibility(View.VISIBLE);
            // The description is carried on the button's tag, and showDescription reads it back
            // from there.
            holder.descriptionButton.setTag(item.description);
            holder.descriptionButton.setOnClickListener((view) -> {
                onDescriptionClick(view);
            });
        }

        // Covers are looked up under the title plus ".jpg" in AppConfig.coverPath. On a miss,
        // CoverLoadTask gets the image URL, that key and that path.
        String coverKey = item.title + ".jpg";
        Bitmap bitmap = AppConfig.getInstance().loadBitmap(coverKey, AppConfig.coverPath);

        if (bitmap != null) {
            holder.cover.setImageBitmap(bitmap);
        } else {
            CoverLoadTask coverTask = new CoverLoadTask(holder.cover);
            coverTask.executeOnExecutor(AppConfig.executor, item.imageUrl, coverKey, AppConfig.coverPath);
        }

        // Handle background color selection
        Resources.Theme theme = context.getTheme();

        TypedValue backgroundColorValue = new TypedValue();
        TypedValue bgSelectColorValue = new TypedValue();

        // Both theme attributes are resolved on each bind, and their data fields are used as color
        // ints.
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColorValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, bgSelectColorValue, true);

        int backgroundColor = backgroundColorValue.data;
        int selectedColor = bgSelectColorValue.data;

        // Outside select mode the highlight follows selectedPosition; in select mode it follows
        // the checkbox.
        if (!selectMode) {
            if (position == selectedPosition) {
                holder.content.setBackgroundColor(selectedColor);
            } else {
                holder.content.setBackgroundColor(backgroundColor);
            }
        } else {
            // This listener uses the position captured at bind time, while the button and row
            // listeners below read the holder's position again at click time.
            holder.selectBox.setOnClickListener((view) -> {
                this.onCheckChanged(position, selectedColor, backgroundColor, view);
            });
            if (holder.selectBox.isChecked()) {
                holder.content.setBackgroundColor(selectedColor);
            } else {
                holder.content.setBackgroundColor(backgroundColor);
            }
        }

        if (item.unread) {
            holder.readBadge.setVisibility(View.VISIBLE);
        } else {
            holder.readBadge.setVisibility(View.INVISIBLE);
        }

        if (item.favorite) {
            holder.favoriteBadge.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteBadge.setVisibility(View.INVISIBLE);
        }

        if (isFollowed) {
            holder.followBadge.setVisibility(View.VISIBLE);
        } else {
            holder.followBadge.setVisibility(View.INVISIBLE);
        }

        // Each handler reads the holder's position at click time and ignores the click when it is
        // NO_POSITION.
        btnRead.setOnClickListener((view) -> {
            int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) this.onReadClick(p, holder, view);
        });
        btnBlock.setOnClickListener((view) -> {
            int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) this.onBlockClick(p, view);
        });
        btnFavorites.setOnClickListener((view) -> {
            int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) this.onFavoriteClick(p, holder, view);
        });
        btnFollow.setOnClickListener((view) -> {
            int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) this.onFollowClick(p, holder, view);
        });

        holder.content.setOnClickListener((view) -> {
            int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) this.onItemClick(holder, p, selectedColor, backgroundColor, view);
        });

        // In TV mode, focus alone moves the highlight color onto or off the row.
        if (AppConfig.isTvMode()) {
            holder.content.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(selectedColor);
                } else {
                    view.setBackgroundColor(backgroundColor);
                }
            });
        }

        // A second load path covers items that have a url but lack an image or a description. It
        // shows a placeholder only for the missing part and uses the same loadingIds guard as
        // above.
        if (AppConfig.isNullOrEmpty(item.imageUrl) || AppConfig.isNullOrEmpty(item.description)) {
            if (!loadingIds.contains(item.title)) {
                if (AppConfig.isNullOrEmpty(item.imageUrl)) {
                    holder.cover.setImageResource(R.drawable.loading_icon);
                }
                if (AppConfig.isNullOrEmpty(item.description)) {
                    holder.description.setText(context.getString(R.string.string_loading));
                }

                LoadDetailTask task = new LoadDetailTask(this, item, position);
                task.executeOnExecutor(AppConfig.executor);
                loadingIds.add(item.title);
            }
        }

        {
            // The status URL is baseUrl plus "AnimeItalian/" plus the title with spaces turned
            // into hyphens; for example, "One Piece" gives ".../AnimeItalian/One-Piece". The tag
            // lets the callback check that the holder still shows this item before writing its
            // result, so a recycled holder ignores a late reply.
            String url = AppConfig.baseUrl + "AnimeItalian/" + item.title.replaceAll(" ", "-");
            holder.status.setText("..");
            holder.status.setTag(url);

            AppConfig.NoticeFetchTask task = new AppConfig.NoticeFetchTask(url, (title) -> {
                if (url.equals(holder.status.getTag())) {
                    holder.status.setText(title);
                }
            });
            task.executeOnExecutor(AppConfig.executor);
        }
    }

    /**
     * Holds the adapter through a WeakReference so a pending load does not keep the adapter alive.
     */
    private static class LoadDetailTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<AnimeListAdapter5> adapterRef;
        AnimeItem item;

        private LoadDetailTask(AnimeListAdapter5 adapter, AnimeItem item, int pos) {
            this.adapterRef = new WeakReference<>(adapter);
            this.item = item;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The repository is tried first. If nothing is found, an item with no url is
                // fetched by title, and an item with a url but a missing image or description is
                // populated in place. If the item already has a url, an image and a description,
                // fresh stays null and nothing is merged.
                AnimeItem fresh = AnimeRepository.find(item.title);
                if (fresh == null) {
                    if (item.url.isEmpty()) {
                        fresh = BackgroundServiceHelper.getInstance().fetchItem(item.title);
                    } else if (item.imageUrl.isEmpty() || item.description.isEmpty()) {
                        fresh = item;
                        BackgroundServiceHelper.getInstance().populate(item.title, fresh, item.url);
                    }
                }
                // A result is merged only when it has a non-empty url, and the item's date is then
                // saved under "DATE-" plus the title. Any error is printed and the item is left as
                // it was.
                if (fresh != null && !fresh.url.isEmpty()) {
                    AppConfig.getInstance().mergeItem(item, fresh);
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + item.title, item.date).apply();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                // get() returns null once the adapter is collected, and the catch absorbs that.
                // Otherwise this rebinds the item's current row, if it is still listed.
                int i = adapterRef.get().items.indexOf(item); if (i >= 0) adapterRef.get().notifyItemRangeChanged(i, 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void onDescriptionClick(View view) {
        showDescription(view);
    }

    /**
     * The click has already flipped the checkbox, so its new state decides whether the title is
     * added or removed. The checkbox's parent view is recolored to match.
     */
    private void onCheckChanged(int position, @ColorInt int selectedColor, @ColorInt int backgroundColor, View view) {
        AnimeItem item = items.get(position);
        CheckBox checkBox = (CheckBox) view;
        if (checkBox.isChecked()) {
            selectedIds.add(item.title);
            ((View) view.getParent()).setBackgroundColor(selectedColor);
        } else {
            selectedIds.remove(item.title);
            ((View) view.getParent()).setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Tag 0 marks every episode watched and clears the unread flag; tag 1 reverses both. The item
     * is saved to the repository either way, and only the button and badge are updated here.
     */
    private void onReadClick(int position, AnimeViewHolder holder, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        AppConfig app = AppConfig.getInstance();
        AnimeItem item = items.get(position);
        app.updateItem(item);
        ImageButton btnRead = (ImageButton) view;
        if ((int) btnRead.getTag() == 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(Integer.valueOf(1));
            holder.readBadge.setVisibility(View.INVISIBLE);
            item.unread = false;
            for (AnimeItem.Episode2 ep : item.episodes) {
                ep.watched = true;
            }
            AnimeRepository.save(item);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(Integer.valueOf(0));
            holder.readBadge.setVisibility(View.VISIBLE);
            item.unread = true;
            for (AnimeItem.Episode2 ep : item.episodes) {
                ep.watched = false;
            }
            AnimeRepository.save(item);
        }
    }

    /**
     * The stored BLOCK list is read, given the title at its front and written back whole. The item
     * is saved to the repository if it is missing. Its row is then removed, so later rows shift up
     * by one position.
     */
    private void onBlockClick(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        AnimeItem item = items.get(position);
        final List<String> blocked = AppConfig.getInstance().getDatabase(context).getList("BLOCK");
        blocked.add(0, item.title);
        AppConfig.getInstance().getDatabase(context).putList("BLOCK", blocked);

        if (!AnimeRepository.exists(item.title)) {
            AnimeRepository.save(item);
        }

        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Removing the title before add(0) keeps a single entry at the front; for example, ["A","B"]
     * becomes ["B","A"] when "B" is favorited. An item with no episodes is populated on a plain
     * background thread before being saved. The row is then removed or rebound depending on
     * removeOnFavorite.
     */
    private void onFavoriteClick(int position, AnimeViewHolder holder, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        AnimeItem item = items.get(position);

        ImageButton btnFavorites = (ImageButton) view;
        if ((int) btnFavorites.getTag() == 0) {
            final List<String> favorites = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            favorites.remove(item.title);
            favorites.add(0, item.title);
            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", favorites);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFavorites.setImageResource(R.drawable.favorites_icon);
            btnFavorites.setTag(Integer.valueOf(1));
            holder.favoriteBadge.setVisibility(View.VISIBLE);

            if (item.episodes.size() > 0) {
                if (!AnimeRepository.exists(item.title)) {
                    AnimeRepository.save(item);
                }
            } else {
                Thread td = new Thread(() -> {
                    try {
                        BackgroundServiceHelper.getInstance().populate(item.title, item, item.url);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (!AnimeRepository.exists(item.title)) {
                        AnimeRepository.save(item);
                    }
                });
                td.start();
            }
        } else {
            final List<String> favorites = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            favorites.remove(item.title);
            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", favorites);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFavorites.setImageResource(R.drawable.unfavorites_icon);
            btnFavorites.setTag(Integer.valueOf(0));
            holder.favoriteBadge.setVisibility(View.INVISIBLE);
        }

        if (removeOnFavorite) {
            items.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * Same flow as onFavoriteClick, but on the FOLLOW list and the follow badge, with
     * removeOnFollow deciding between removing and rebinding the row.
     */
    private void onFollowClick(int position, AnimeViewHolder holder, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        AnimeItem item = items.get(position);

        ImageButton btnFollow = (ImageButton) view;
        if ((int) btnFollow.getTag() == 0) {
            final List<String> followItems = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            followItems.remove(item.title);
            followItems.add(0, item.title);
            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", followItems);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(Integer.valueOf(1));
            holder.followBadge.setVisibility(View.VISIBLE);

            if (item.episodes.size() > 0) {
                if (!AnimeRepository.exists(item.title)) {
                    AnimeRepository.save(item);
                }
            } else {
                Thread td = new Thread(() -> {
                    try {
                        BackgroundServiceHelper.getInstance().populate(item.title, item, item.url);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (!AnimeRepository.exists(item.title)) {
                        AnimeRepository.save(item);
                    }
                });
                td.start();
            }
        } else {
            final List<String> follows = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            follows.remove(item.title);
            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", follows);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(Integer.valueOf(0));
            holder.followBadge.setVisibility(View.INVISIBLE);
        }

        if (removeOnFollow) {
            items.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * Outside select mode, the old highlighted row is notified so it is redrawn, and the clicked
     * row is colored directly. The item is put in AppConfig.selectedItem before Detail starts. In
     * select mode the row click toggles the checkbox itself. Open tooltips are cleared in both
     * cases.
     */
    private void onItemClick(AnimeViewHolder holder, int position, @ColorInt int selectedColor, @ColorInt int backgroundColor, View view) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

        AnimeItem item = items.get(position);
        if (!selectMode) {
            int oldPosition = selectedPosition;
            setSelectedPosition(position);
            if (oldPosition != position && oldPosition >= 0) notifyItemChanged(oldPosition);
            holder.content.setBackgroundColor(selectedColor);

            AppConfig.selectedItem = item;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        } else {
            holder.selectBox.setChecked(!holder.selectBox.isChecked());

            if (holder.selectBox.isChecked()) {
                selectedIds.add(item.title);
                holder.content.setBackgroundColor(selectedColor);
            } else {
                selectedIds.remove(item.title);
                holder.content.setBackgroundColor(backgroundColor);
            }
        }
        if (tooltipLayout != null) {
            tooltipLayout.removeAllViews();
        }
    }

    /**
     * Clears any open tooltip first so only one shows at a time. The text comes from the tag that
     * was set during the bind.
     */
    private void showDescription(View view) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);

            if (tooltipLayout != null) {
                tooltipLayout.removeAllViews();

                String description = (String) view.getTag();
                ToolTip toolTip = new ToolTip();
                toolTip.withText(description);

                toolTip.withColor(-12303292);
                toolTip.withShadow();
                toolTip.withAnimationType(ToolTip.AnimationType.FROM_TOP);

                tooltipLayout.showToolTipForView(toolTip, view);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing loadingIds too means that items still missing details start new loads on their next
     * bind.
     */
    public void clearSelection() {
        selectedIds.clear();
        loadingIds.clear();
    }
}
