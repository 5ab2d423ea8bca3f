/*
 * Backs a RecyclerView list of anime rows, plus one trailing row using the loading layout while
 * showFooter is true. Binding a row fills its text, image and swipe buttons from an AnimeItem and
 * the stored FAVORITES and FOLLOW lists. For an item missing its url, image or description,
 * binding starts a background DetailsLoadTask, which merges the details and then asks the adapter
 * to rebind that row. The swipe buttons toggle read, favorite and follow state or block the title,
 * writing through AppConfig's database lists and AnimeRepository. Each button's tag carries 0 or 1
 * from the bind to its click handler.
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
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.pl.activity.Detail;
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

/**
 * View type 1 is an anime row and type 0 is the footer at index items.size(); only type 1 holders
 * are bound with data.
 */
public class AnimeListAdapter6 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is stored as passed, so removals made by the block, follow and favorite
     * handlers change the caller's list too.
     */
    private List<AnimeItem> items;
    private Context context;
    private ToolTipRelativeLayout tooltipLayout;

    /**
     * Index of the row drawn with the selected colour outside selection mode; onItemClicked treats
     * a negative value as no highlighted row.
     */
    private int highlightPosition;

    /**
     * When true, rows show checkboxes, and a click toggles membership in selectedTitles instead of
     * opening the detail screen.
     */
    public boolean selectionMode = false;
    /**
     * Together with followedListMode, selects the left swipe panel bottom_wrapper instead of
     * bottom_wrapper_block; in this mode, unfavoriting a title also removes its row.
     */
    public boolean blockedListMode = false;
    /**
     * In this mode, unfollowing or following a title removes its row instead of redrawing it.
     */
    public boolean followedListMode = false;
    public boolean showFooter = true;

    public List<String> selectedTitles;
    /**
     * Titles whose detail load has already started, so repeated binds of the same title don't
     * start more tasks; entries are dropped only by clearSelection.
     */
    public List<String> loadingTitles;

    public AnimeListAdapter6(Context context, ArrayList<AnimeItem> items, int highlightPosition, ToolTipRelativeLayout tooltipLayout) {

        this.context = context;
        this.items = items;
        this.highlightPosition = highlightPosition;
        this.tooltipLayout = tooltipLayout;

        selectedTitles = new ArrayList<>();
        loadingTitles = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 items and the footer on, positions 0 to 2 give type 1 and position 3
        // gives type 0.
        return position >= items.size() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size() + (showFooter ? 1 : 0);
    }

    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        AnimeViewHolder viewHolder;

        // Footer holders get a null context, since nothing is bound into them.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_anime, parent, false);
            viewHolder = new AnimeViewHolder(context, view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            viewHolder = new AnimeViewHolder(null, view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        AnimeViewHolder animeHolder = (AnimeViewHolder) holder;

        // The holder's own adapter position replaces the argument, and the footer index ends the
        // bind here.
        position = holder.getAbsoluteAdapterPosition();
        if (position >= items.size()) return;

        animeHolder.position = position;

        AnimeItem item = items.get(position);
        // A null entry leaves the recycled row showing whatever it held before.
        if (item == null) return;

        animeHolder.titleView.setText(item.title.replaceAll("&amp;", "&"));

        // An item with no url gets placeholders and a load task, and the rest of the bind is
        // skipped; the task's rebind fills the row later. Once the title is in loadingTitles,
        // later binds fall through and bind it fully.
        if (AppConfig.isNullOrEmpty(item.url) && !loadingTitles.contains(item.title)) {

            animeHolder.thumbnailView.setImageResource(R.drawable.loading_icon);
            animeHolder.episodeView.setText("");
            animeHolder.descriptionView.setText(context.getString(R.string.string_loading));
            animeHolder.viewsView.setText("");

            new DetailsLoadTask(this, item, position).executeOnExecutor(AppConfig.executor);
            loadingTitles.add(item.title);
            return;
        }

        animeHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        animeHolder.swipeLayout.setClickToClose(true);

        // Both list modes use bottom_wrapper on the left; the main list uses the block panel
        // instead.
        if (blockedListMode || followedListMode) {
            animeHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, animeHolder.itemView.findViewById(R.id.bottom_wrapper));
        } else {
            animeHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, animeHolder.itemView.findViewById(R.id.bottom_wrapper_block));
        }
        animeHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, animeHolder.itemView.findViewById(R.id.bottom_wrapper2));

        ImageButton btnFavorites = animeHolder.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton btnFollow = animeHolder.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton btnRead = animeHolder.swipeLayout.findViewById(R.id.btnRead);
        ImageButton btnBlock = animeHolder.swipeLayout.findViewById(R.id.btnBlock);

        // Holders are recycled, so earlier listeners are cleared first; otherwise each bind would
        // add another animation listener.
        animeHolder.swipeLayout.removeAllSwipeListener();
        animeHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
            }
        });

        // A row counts as read only if it has at least one episode and every episode is watched;
        // an empty episode list keeps isRead true, but the size check then shows it as unread.
        boolean isRead = true;
        for (AnimeItem.Episode2 episode : item.episodes) {
            if (!episode.watched) isRead = false;
        }
        if (isRead && item.episodes.size() > 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            // The tag 1 or 0 tells onReadClicked which way to toggle. Read rows are also dimmed to
            // 60% opacity.
            btnRead.setTag(1);
            animeHolder.container.setAlpha(0.6f);
        }
        else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            animeHolder.container.setAlpha(1.0f);
        }

        // The favorite flag is taken from the stored FAVORITES list and copied into item.favorite,
        // so favoriteIndicator below follows the stored list.
        boolean isFavorite = AppConfig.getInstance().getDatabase(context).getList("FAVORITES").contains(item.title);
        if (isFavorite) {
            btnFavorites.setImageResource(R.drawable.favorites_icon);
            btnFavorites.setTag(1);
            item.favorite = true;
        } else {
            btnFavorites.setImageResource(R.drawable.unfavorites_icon);
            btnFavorites.setTag(0);
            item.favorite = false;
        }

        boolean isFollow = AppConfig.getInstance().getDatabase(context).getList("FOLLOW").contains(item.title);
        if (isFollow) {
            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(1);
        } else {
            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(0);
        }

        if (selectionMode) {
            animeHolder.checkBox.setVisibility(View.VISIBLE);
            animeHolder.checkBox.setChecked(selectedTitles.contains(item.title));
        } else {
            animeHolder.checkBox.setVisibility(View.GONE);
        }
        animeHolder.titleView.setText(item.title.replaceAll("&amp;", "&"));
        if (AppConfig.isNullOrEmpty(item.date)) {
            animeHolder.dateView.setVisibility(View.INVISIBLE);
        } else {
            animeHolder.dateView.setVisibility(View.VISIBLE);
            animeHolder.dateView.setText(item.date);
        }

        // Builds an episode label from lastEpisode by removing the title and dropping everything
        // before the last match of the episode-number string. A result of 5 or fewer characters
        // gets that string as a prefix; for example, "Show 12" with title "Show" leaves "12",
        // which gets the prefix.
        String episode = item.lastEpisode;
        episode = episode.replace(item.title, "").trim();
        episode = episode.replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();

        if (episode.length() <= 5)
            episode = context.getString(R.string.value_episode_num) + " " + episode;

        // A non-empty item.episode takes precedence over the derived label.
        animeHolder.episodeView.setText(!item.episode.isEmpty() ? item.episode : episode);

        animeHolder.viewsView.setText(item.views);
        if (!AppConfig.isNullOrEmpty(item.views)) {
            try {
                // Keeps only the digits and groups them; for example, "12345 watched" becomes
                // "12,345 views". With no digits, Long.valueOf("") throws, and the raw text set
                // just above stays.
                String _viewer = item.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                animeHolder.viewsView.setText(formatter.format(Long.valueOf(_viewer)) + " views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!AppConfig.isNullOrEmpty(item.time))
            animeHolder.viewsView.setText(AppConfig.formatTimestamp(item.time));

        animeHolder.descriptionView.setText(item.description);

        // The more button appears only when a tooltip layout exists and the description has at
        // least 100 characters; its tag holds the full text for showDescription.
        if (tooltipLayout != null && item.description.length() >= 100) {

            animeHolder.moreButton.setVisibility(View.VISIBLE);

            animeHolder.moreButton.setTag(item.description);

            animeHolder.moreButton.setOnClickListener((view) -> {
                onDescriptionClick(view);
            });
        }
        else {
            animeHolder.moreButton.setVisibility(View.INVISIBLE);
        }

        // Covers are looked up as title + ".jpg" under coverPath. On a miss, ImageLoadTask
        // receives the image url, that file name and the directory.
        String thumbnail = item.title + ".jpg";
        Bitmap thumbImage = AppConfig.getInstance().loadBitmap(thumbnail, AppConfig.coverPath);
        if (thumbImage != null)
            animeHolder.thumbnailView.setImageBitmap(thumbImage);
        else {
            new com.calbeno.pl.common.ImageLoadTask(animeHolder.thumbnailView).executeOnExecutor(AppConfig.executor, new String[]{item.imageUrl, thumbnail, AppConfig.coverPath});
        }

        Resources.Theme theme = context.getTheme();
        TypedValue backgroundColor = new TypedValue();
        TypedValue selectedColor = new TypedValue();

        // Both colours are resolved from the current theme on every bind and are captured by the
        // click and focus handlers below.
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selectedColor, true);

        int bgColor = backgroundColor.data;
        int selectedBgColor = selectedColor.data;

        // Outside selection mode the background follows highlightPosition; in selection mode it
        // follows the checkbox, which was just set from selectedTitles.
        if (!selectionMode) {

            if (position == highlightPosition)
                animeHolder.container.setBackgroundColor(selectedBgColor);
            else
                animeHolder.container.setBackgroundColor(bgColor);
        }
        else {

            // The checkbox handler keeps the index as of this bind, while the handlers below read
            // the holder's position at click time.
            final int _position = position;

            animeHolder.checkBox.setOnClickListener((v) -> {
                toggleSelection(_position, selectedBgColor, bgColor, v);
            });

            if (animeHolder.checkBox.isChecked())
                animeHolder.container.setBackgroundColor(selectedBgColor);
            else
                animeHolder.container.setBackgroundColor(bgColor);
        }

        if (item.unread) {
            animeHolder.unreadIndicator.setVisibility(View.VISIBLE);
        } else {
            animeHolder.unreadIndicator.setVisibility(View.INVISIBLE);
        }

        if (item.favorite) {
            animeHolder.favoriteIndicator.setVisibility(View.VISIBLE);
        } else {
            animeHolder.favoriteIndicator.setVisibility(View.INVISIBLE);
        }

        if (isFollow) {
            animeHolder.followIndicator.setVisibility(View.VISIBLE);
        } else {
            animeHolder.followIndicator.setVisibility(View.INVISIBLE);
        }

        // The handlers read the holder's current position when clicked and index items with it.
        btnRead.setOnClickListener((v) -> {
            int p = animeHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onReadClicked(p, animeHolder, v);
        });

        btnBlock.setOnClickListener((v) -> {
            int p = animeHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onBlockClicked(p, v);
        });

        btnFavorites.setOnClickListener((v) -> {
            int p = animeHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFavoriteClicked(p, animeHolder, v);
        });

        btnFollow.setOnClickListener((v) -> {
            int p = animeHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFollowClicked(p, animeHolder, v);
        });

        animeHolder.container.setOnClickListener((v) -> {
            int p = animeHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onItemClicked(animeHolder, p, selectedBgColor, bgColor, v);
        });

        // In TV mode, focus rather than touch selection moves the highlight colour.
        if (AppConfig.isTvMode()) {

            animeHolder.container.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(selectedBgColor);
                }
                else {
                    v.setBackgroundColor(bgColor);
                }
            });
        }

        // Second load trigger: the item has a url but lacks an image or description. Only the
        // missing parts are overwritten with placeholders, and only if no load has started for
        // this title.
        if ((AppConfig.isNullOrEmpty(item.imageUrl) || AppConfig.isNullOrEmpty(item.description)) && !loadingTitles.contains(item.title)) {

            if (AppConfig.isNullOrEmpty(item.imageUrl)) {
                animeHolder.thumbnailView.setImageResource(R.drawable.loading_icon);
            }
            if (AppConfig.isNullOrEmpty(item.description)) {
                animeHolder.descriptionView.setText(context.getString(R.string.string_loading));
            }

            new DetailsLoadTask(this, item, position).executeOnExecutor(AppConfig.executor);
            loadingTitles.add(item.title);
        }

        // A placeholder until the notice fetch below answers.
        animeHolder.noticeView.setText("..");

        // Spaces in the title become hyphens; for example, "My Show" gives baseUrl +
        // "AnimePolish/My-Show".
        String url = AppConfig.baseUrl + "AnimePolish/" + item.title.replaceAll(" ", "-");

        new AppConfig.NoticeFetchTask(url, (result) -> {
            // The holder may have been rebound to another item before the fetch returns, so the
            // result is written only while the row still shows this title.
            if (animeHolder.titleView.getText().toString().equals(item.title.replaceAll("&amp;", "&")))
                animeHolder.noticeView.setText(result);
        }).executeOnExecutor(AppConfig.executor);
    }

    private void onDescriptionClick(View view) {

        showDescription(view);
    }

    /**
     * Uses the bind-time index to find the title, and colours the checkbox's parent view rather
     * than the holder's container.
     */
    private void toggleSelection(int position, @ColorInt int selectedColor, @ColorInt int bgColor, @NonNull View view) {

        CheckBox checkBox = (CheckBox) view;
        AnimeItem item = items.get(position);

        if (checkBox.isChecked()) {
            selectedTitles.add(item.title);
            ((View) checkBox.getParent()).setBackgroundColor(selectedColor);
        } else {
            selectedTitles.remove(item.title);
            ((View) checkBox.getParent()).setBackgroundColor(bgColor);
        }
    }

    /**
     * Flips read state using the button tag. Tag 0 marks every episode watched and clears unread;
     * tag 1 does the reverse. Either way the item is saved. The row's opacity is not changed here;
     * it is updated on the next bind.
     */
    private void onReadClicked(int position, AnimeViewHolder animeHolder, View view) {

        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        AppConfig.getInstance().updateItem(items.get(position));

        ImageButton btnRead = (ImageButton)view;

        if ((Integer) btnRead.getTag() == 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            animeHolder.unreadIndicator.setVisibility(View.INVISIBLE);
            items.get(position).unread = false;

            Iterator<AnimeItem.Episode2> itr = items.get(position).episodes.iterator();
            while (itr.hasNext()) {
                itr.next().watched = true;
            }

            AnimeRepository.save(items.get(position));

        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            animeHolder.unreadIndicator.setVisibility(View.VISIBLE);

            items.get(position).unread = true;

            Iterator<AnimeItem.Episode2> itr = items.get(position).episodes.iterator();
            while (itr.hasNext()) {
                itr.next().watched = false;
            }

            AnimeRepository.save(items.get(position));
        }
    }

    /**
     * Puts the title at the front of the stored BLOCK list without removing an earlier copy. It
     * stores the item if the repository lacks it, then drops the row from the list.
     */
    private void onBlockClicked(int position, View view) {

        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        final AnimeItem anime = items.get(position);

        List<String> blockedList = AppConfig.getInstance().getDatabase(context).getList("BLOCK");
        blockedList.add(0, anime.title);

        AppConfig.getInstance().getDatabase(context).putList("BLOCK", blockedList);

        if (!AnimeRepository.exists(anime.title)) {
            AnimeRepository.save(anime);
        }

        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Tag 0 follows the title: the remove and then add(0) leave one copy at the front. For
     * example, [A, B] with B followed gives [B, A]. Tag 1 removes the title. Both directions mark
     * data as changed.
     */
    private void onFollowClicked(int position, AnimeViewHolder animeHolder, View view) {

        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        final AnimeItem anime = items.get(position);

        ImageButton btnFollow = (ImageButton) view;

        if ((Integer) btnFollow.getTag() == 0) {

            List<String> followedList = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            followedList.remove(anime.title);
            followedList.add(0, anime.title);

            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", followedList);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(1);
            animeHolder.followIndicator.setVisibility(View.VISIBLE);

            if (anime.episodes.size() > 0) {
                if (!AnimeRepository.exists(anime.title)) {
                    AnimeRepository.save(anime);
                }
            }
            else {

                // With no episodes yet, details are fetched on a plain thread. A failed fetch is
                // only printed, so the save below is still attempted.
                new Thread(() -> {
                    try {
                        com.calbeno.pl.common.AnimeRepository.getInstance().fetchDetails(anime.title, anime, anime.url);
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (!AnimeRepository.exists(anime.title)) {
                        AnimeRepository.save(anime);
                    }
                }).start();
            }

        } else {

            List<String> followedList = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            followedList.remove(anime.title);

            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", followedList);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(0);
            animeHolder.followIndicator.setVisibility(View.INVISIBLE);
        }

        // In the followed list the row is removed. Elsewhere, a rebind redraws the row from the
        // stored lists.
        if (followedListMode) {
            items.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * Mirrors onFollowClicked with the FAVORITES list. Here, however, the row is removed when
     * blockedListMode is set.
     */
    private void onFavoriteClicked(int position, AnimeViewHolder animeHolder, View view) {

        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        final AnimeItem anime = items.get(position);

        ImageButton btnFavorites = (ImageButton) view;

        if ((Integer) btnFavorites.getTag() == 0) {

            List<String> favoriteList = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            favoriteList.remove(anime.title);
            favoriteList.add(0, anime.title);

            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", favoriteList);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFavorites.setImageResource(R.drawable.favorites_icon);
            btnFavorites.setTag(1);
            animeHolder.favoriteIndicator.setVisibility(View.VISIBLE);

            if (anime.episodes.size() > 0) {
                if (!AnimeRepository.exists(anime.title)) {
                    AnimeRepository.save(anime);
                }
            }
            else {

                new Thread(() -> {
                    try {
                        com.calbeno.pl.common.AnimeRepository.getInstance().fetchDetails(anime.title, anime, anime.url);
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (!AnimeRepository.exists(anime.title)) {
                        AnimeRepository.save(anime);
                    }
                }).start();
            }

        } else {

            List<String> favoriteList = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            favoriteList.remove(anime.title);

            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", favoriteList);
            AppConfig.getInstance().setDataChanged(context, true);

            btnFavorites.setImageResource(R.drawable.unfavorites_icon);
            btnFavorites.setTag(0);
            animeHolder.favoriteIndicator.setVisibility(View.INVISIBLE);
        }

        if (blockedListMode) {
            items.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * Outside selection mode, this moves the highlight and rebinds the previously highlighted row
     * so it loses the colour. It then hands the item to the detail screen through the static
     * AppConfig.selectedItem before starting it. In selection mode it flips the checkbox and keeps
     * selectedTitles in step. Any open tooltip is cleared in both cases.
     */
    private void onItemClicked(AnimeViewHolder animeHolder, int position, @ColorInt int selectedColor, @ColorInt int bgColor, View view) {

        YoYo.with(Techniques.Shake).duration(200).playOn(animeHolder.itemView);

        AnimeItem item = items.get(position);

        if (!selectionMode) {

            int previous = highlightPosition;
            setHighlightPosition(position);
            if (previous >= 0 && previous != position) notifyItemChanged(previous);
            animeHolder.container.setBackgroundColor(selectedColor);

            AppConfig.selectedItem = item;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);

        } else {

            animeHolder.checkBox.setChecked(!animeHolder.checkBox.isChecked());
            if (animeHolder.checkBox.isChecked()) {
                selectedTitles.add(item.title);
                animeHolder.container.setBackgroundColor(selectedColor);
            } else {
                selectedTitles.remove(item.title);
                animeHolder.container.setBackgroundColor(bgColor);
            }
        }

        if (tooltipLayout != null) {
            ((RelativeLayout) tooltipLayout).removeAllViews();
        }
    }

    /**
     * Loads missing details off the main thread and then asks the adapter to redraw the item's
     * row. The adapter is held weakly, so a pending task does not keep it alive.
     */
    private static class DetailsLoadTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<AnimeListAdapter6> adapterRef;
        AnimeItem item;

        private DetailsLoadTask(AnimeListAdapter6 adapter, AnimeItem item, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.item = item;
        }

        @Override
        protected Void doInBackground(Void... args) {

            try {

                // A stored copy is used first. Without one, a url-less item is fetched by title,
                // while an item with a url but no image or description is filled in place. The
                // result is merged only if it has a url.
                AnimeItem anime = AnimeRepository.find(item.title);

                if (anime == null) {
                    if (item.url.isEmpty()) {
                        anime = com.calbeno.pl.common.AnimeRepository.getInstance().fetchByTitle(item.title);
                    }
                    else if (item.imageUrl.isEmpty() || item.description.isEmpty()) {
                        anime = item;
                        com.calbeno.pl.common.AnimeRepository.getInstance().fetchDetails(item.title, anime, item.url);
                    }
                }

                if (anime != null && !anime.url.isEmpty()) {

                    AppConfig.getInstance().mergeItem(item, anime);

                    // Remember the item's date under its title
                    SharedPreferences pref = AppConfig.getInstance().getCurrentActivity().getSharedPreferences(
                        "AnimePolishInfo", Context.MODE_PRIVATE);
                    // Stored under the key "DATE-" plus the title.
                    pref.edit().putString("DATE-" + item.title, item.date).apply();
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            try {

                // Looking the item up again handles rows that were removed or moved while the task
                // ran.
                AnimeListAdapter6 adapter = adapterRef.get();
                // Refreshes the item's current row, if it is still listed. If
                // the adapter has been collected, the error is caught and printed.
                int i = adapter.items.indexOf(item); if (i >= 0) adapter.notifyItemRangeChanged(i, 1);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears any earlier tooltip so only one is shown, then displays the description stored in the
     * button's tag.
     */
    private void showDescription(View view) {

        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            if (tooltipLayout == null) return;
            tooltipLayout.removeAllViews();
            String description = (String) view.getTag();
            ToolTip toolTip = new ToolTip();

            toolTip.withText(description);
            toolTip.withColor(Color.DKGRAY);
            toolTip.withShadow();
            toolTip.withAnimationType(ToolTip.AnimationType.FROM_TOP);

            tooltipLayout.showToolTipForView(toolTip, view);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing loadingTitles as well lets the next binds start detail loads again for titles still
     * missing data.
     */
    public void clearSelection() {
        selectedTitles.clear();
        loadingTitles.clear();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Only stores the index; callers must notify the affected rows themselves, as onItemClicked
     * does.
     */
    public void setHighlightPosition(int position) {
        this.highlightPosition = position;
    }
}
