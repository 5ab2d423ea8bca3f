/*
 * Shows a list of AnimeItem rows in a RecyclerView, with an optional loading row at the end. Each
 * bind fills a row from its item and from the stored FAVORITES and FOLLOW lists. It also starts
 * background work for missing details, the cover image and a notice text. The swipe buttons change
 * read, favorite, follow or block state, store it in those lists and in AnimeRepository, then
 * rebind or remove the row. pendingLoads stops a title from being loaded twice, checkedTitles
 * holds the selection while selectionMode is on, and DetailLoadTask merges fetched details into
 * the listed item and refreshes its row.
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

import com.calbeno.es.activity.Detail;
import com.calbeno.es.common.ChannelManager;
import com.calbeno.es.common.CoverLoader;
import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AnimeListAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The list passed to the constructor is stored as is, so the block, favorite and follow
     * handlers remove rows from that same list object.
     */
    private List<AnimeItem> items = null;
    /**
     * Row drawn in the selected colour when not in selection mode; onItemClick moves it and
     * rebinds the row it leaves.
     */
    private int selectedPosition;
    /**
     * When true, rows show checkboxes and a click toggles the check instead of opening the Detail
     * screen.
     */
    public boolean selectionMode = false;
    /**
     * Keyed by title rather than position, so a check still matches its item after rows are
     * removed.
     */
    public List<String> checkedTitles;
    /**
     * Titles whose DetailLoadTask has been started; only clearSelection empties it, so until then
     * each title starts such a load at most once.
     */
    public List<String> pendingLoads;
    /**
     * When null, the info button stays hidden and showDescription does nothing.
     */
    private ToolTipRelativeLayout tooltipLayout = null;

    /**
     * In this view the left swipe shows bottom_wrapper instead of bottom_wrapper_block, and
     * toggling favorite removes the row.
     */
    public boolean favoritesView = false;
    public boolean followView = false;

    /**
     * Adds one extra position after the items, e.g. 10 items give a count of 11 and position 10 is
     * the loading row.
     */
    public boolean showFooter= true;

    // Constructor of the class
    public AnimeListAdapter4(Context context, ArrayList<AnimeItem> items, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = tooltipLayout;

        checkedTitles = new ArrayList<String>();
        pendingLoads = new ArrayList<String>();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size() + (showFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the end of items is the footer type 0; all others are type 1.
        if (position >= items.size()) {
            return 0; //footer
        } else {
            return 1; //normal row
        }
    }

    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The footer holder gets a null context; onBindViewHolder returns before using any of its
        // fields.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_anime, parent, false);
            return new AnimeViewHolder(this.context, view);
        } else {
            LayoutInflater cellInflater = LayoutInflater.from(parent.getContext());
            View loadingView = cellInflater.inflate(R.layout.loading, parent, false);
            return new AnimeViewHolder(null, loadingView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        AnimeViewHolder viewHolder = (AnimeViewHolder)holder;
        // Uses the holder's current adapter position; the footer position returns at once.
        final int currentPosition = holder.getAbsoluteAdapterPosition();
        if (currentPosition >= items.size()) {
            return;
        }
        viewHolder.position = currentPosition;

        AnimeItem item = items.get(currentPosition);
        if(item == null) {
            return;
        }

        viewHolder.titleView.setText(item.title.replaceAll("&amp;", "&"));

        // With no url yet, the row shows placeholders and starts a detail load; the full bind
        // happens when the task's onPostExecute rebinds this row. If the title is already pending,
        // binding goes on with what the item has.
        if(AppConfig.isNullOrEmpty(item.url) && !pendingLoads.contains(item.title)) {
            viewHolder.coverView.setImageResource(R.drawable.loading_icon);
            viewHolder.episodeView.setText("");
            viewHolder.summaryView.setText(context.getString(R.string.string_loading));
            viewHolder.viewsView.setText("");
            DetailLoadTask work = new DetailLoadTask(this, item, currentPosition);
            work.executeOnExecutor(AppConfig.executor);
            // Recorded right after starting, so rebinding the same title before the task ends does
            // not start a second one.
            pendingLoads.add(item.title);
            return;
        }

        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        viewHolder.swipeLayout.setClickToClose(true);
        if(!this.favoritesView && !this.followView) {
            // The left edge shows the block button only outside the favorites and follow views.
            viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.itemView.findViewById(R.id.bottom_wrapper_block));
        } else {
            viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.itemView.findViewById(R.id.bottom_wrapper));
        }
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, viewHolder.itemView.findViewById(R.id.bottom_wrapper2));

        ImageButton btnFavorites = viewHolder.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton btnFollow = viewHolder.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton btnRead = viewHolder.swipeLayout.findViewById(R.id.btnRead);
        ImageButton btnBlock = viewHolder.swipeLayout.findViewById(R.id.btnBlock);

        // Holders are recycled, so old listeners are dropped before one is added; otherwise each
        // bind would add another.
        viewHolder.swipeLayout.removeAllSwipeListener();
        viewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
            }
        });


        // A row counts as read only if every episode is watched and there is at least one; an
        // empty episode list keeps ALL_READ true but fails the size check and shows as unread.
        boolean ALL_READ = true;
        for ( AnimeItem.Episode2 episode : item.episodes)
        {
            if (!episode.watched) {
                ALL_READ = false;
            }
        }
        if(ALL_READ && item.episodes.size()>0) {
            btnRead.setImageResource(R.drawable.read_icon); //Already read ...
            // Tags 1 and 0 record the shown state; the click handlers read them to pick the
            // direction of the toggle.
            btnRead.setTag(1);
            viewHolder.itemContainer.setAlpha(0.6f);
        }
        else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            viewHolder.itemContainer.setAlpha(1.0f);
        }

        ArrayList<String> values = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");


        if (values.contains(item.title)) {
            btnFavorites.setImageResource(R.drawable.favorites_icon);
            btnFavorites.setTag(1);
            // item.favorite is reset from the stored list on each bind and drives the favorite
            // badge further down.
            item.favorite = true;
        } else {
            btnFavorites.setImageResource(R.drawable.unfavorites_icon);
            btnFavorites.setTag(0);
            item.favorite = false;
        }

        // Set only from the FOLLOW list and used later for the follow badge.
        boolean Followed = false;
        ArrayList<String> followList = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");


        if (followList.contains(item.title)) {
            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(1);
            Followed = true;
        } else {
            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(0);
        }



        if(selectionMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setChecked(checkedTitles.contains(item.title));
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        viewHolder.titleView.setText(item.title.replaceAll("&amp;", "&"));

        if(AppConfig.isNullOrEmpty(item.date)) {
            viewHolder.dateView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.dateView.setVisibility(View.VISIBLE);
            viewHolder.dateView.setText(item.date);
        }

        // Removes the title from lastEpisode, then the greedy regex drops everything before the
        // last value_episode_num text. E.g. "Title <label> 12" gives "<label> 12". The resource
        // string is used as a regex pattern here.
        String episodeLabel = item.lastEpisode.replace(item.title, "").trim().replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();
        // A short result is taken as a bare number, e.g. "Title 12" leaves "12" (2 chars), which
        // becomes "<label> 12".
        if(episodeLabel.length()<= 5) {
            episodeLabel = context.getString(R.string.value_episode_num) + " " + episodeLabel;
        }
        // A non-empty item.episode wins over the derived label.
        viewHolder.episodeView.setText(item.episode.isEmpty()?episodeLabel:item.episode);
        // The raw text stays if the formatting below fails.
        viewHolder.viewsView.setText(item.views);

        if(!AppConfig.isNullOrEmpty(item.views)) {
            try {
                // Keeps only digits, e.g. "12345 views" gives "12345", shown as "12,345 views"
                // with the default locale's grouping. With no digits Long.valueOf("") throws; the
                // exception is caught and the raw text stays.
                String number = item.views.replaceAll("[^\\d]", "");
                DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
                viewHolder.viewsView.setText(decimalFormat.format(Long.valueOf(number)) + " views");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if(!AppConfig.isNullOrEmpty(item.time)) {
            // The timestamp shows only when there is no views text.
            viewHolder.viewsView.setText(AppConfig.formatTimestamp(item.time));
        }
        viewHolder.summaryView.setText(item.description);


        // The info button appears only with a tooltip layout and a description of at least 100
        // chars; the tag carries the text to showDescription.
        if (this.tooltipLayout != null && item.description.length() >= 100) {
            viewHolder.infoButton.setVisibility(View.VISIBLE);
            viewHolder.infoButton.setTag(item.description);
            viewHolder.infoButton.setOnClickListener((v) -> onInfoClick(v));
        } else {
            viewHolder.infoButton.setVisibility(View.INVISIBLE);
        }

        // Covers are cached by title plus ".jpg" under coverPath; on a miss CoverLoader gets the
        // image URL, that file name and that folder.
        String fileName = item.title + ".jpg";
        Bitmap coverImage = AppConfig.getInstance().loadBitmap(fileName, AppConfig.coverPath);
        if(coverImage != null ) {
            viewHolder.coverView.setImageBitmap(coverImage);
        } else {
            CoverLoader coverLoader = new CoverLoader(viewHolder.coverView);
            coverLoader.executeOnExecutor(AppConfig.executor, item.imageUrl, fileName, AppConfig.coverPath);
        }

        int backgroundColor;
        int selectedColor;
        // The two theme colours are resolved on each bind and also captured by the click and focus
        // listeners below.
        Resources.Theme theme = context.getTheme();
        TypedValue tv = new TypedValue();
        TypedValue tv2 = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, tv, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, tv2, true);
        backgroundColor = tv.data;
        selectedColor = tv2.data;

        if(!this.selectionMode) {
            // Outside selection mode only selectedPosition gets the highlight; in selection mode
            // the checkbox state decides.
            if (currentPosition == this.selectedPosition) {
                viewHolder.itemContainer.setBackgroundColor(selectedColor);
            } else {
                viewHolder.itemContainer.setBackgroundColor(backgroundColor);
            }
        }
        else {
            // The listener keeps the position from this bind, not the holder's position at click
            // time.
            viewHolder.checkBox.setOnClickListener((v) -> onCheckChanged(currentPosition, selectedColor, backgroundColor, v));
            if(viewHolder.checkBox.isChecked()) {
                viewHolder.itemContainer.setBackgroundColor(selectedColor);
            } else {
                viewHolder.itemContainer.setBackgroundColor(backgroundColor);
            }
        }

        if(item.unread) {
            viewHolder.unreadBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.unreadBadge.setVisibility(View.INVISIBLE);
        }

        if(item.favorite) {
            viewHolder.favoriteBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.favoriteBadge.setVisibility(View.INVISIBLE);
        }

        if(Followed) {
            viewHolder.followBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.followBadge.setVisibility(View.INVISIBLE);
        }

        // These handlers read the holder's position at click time, so they act on the right item
        // after earlier rows are removed; NO_POSITION during removal is ignored.
        btnRead.setOnClickListener((v) -> { int p = viewHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onReadToggle(p, viewHolder, v); });
        btnBlock.setOnClickListener((v) -> {
            int clickedPosition = viewHolder.getAbsoluteAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                onBlockClick(clickedPosition, v);
            }
        });
        btnFavorites.setOnClickListener((v) -> { int p = viewHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFavoriteToggle(p, viewHolder, v); });
        btnFollow.setOnClickListener((v) -> { int p = viewHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFollowToggle(p, viewHolder, v); });

        viewHolder.itemContainer.setOnClickListener((View v) -> { int p = viewHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onItemClick(viewHolder, p, selectedColor, backgroundColor, v); });
        // On TV the focused row shows the selected colour, since there is no touch highlight.
        if(AppConfig.isTvMode()) {
            viewHolder.itemContainer.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                if (hasFocus)
                    v.setBackgroundColor(selectedColor);
                else
                    v.setBackgroundColor(backgroundColor);
            });
        }

        // A second detail load covers items that have a url but lack an image or description;
        // items handled by the first branch are in pendingLoads by now and skipped.
        if((AppConfig.isNullOrEmpty(item.imageUrl) || AppConfig.isNullOrEmpty(item.description)) && !pendingLoads.contains(item.title)) {

            if  (AppConfig.isNullOrEmpty(item.imageUrl) ) {
                viewHolder.coverView.setImageResource(R.drawable.loading_icon);
            }
            if  (AppConfig.isNullOrEmpty(item.description) ) {
                viewHolder.summaryView.setText(context.getString(R.string.string_loading));
            }
            DetailLoadTask work = new DetailLoadTask(this, item, currentPosition);
            work.executeOnExecutor(AppConfig.executor);
            pendingLoads.add(item.title);
        }

        // Placeholder until the notice task calls back.
        viewHolder.noticeView.setText("..");


        // E.g. title "My Title" gives baseUrl + "AnimeSpanish/My-Title". The tag lets the callback
        // drop a result that arrives after the holder was rebound to another title.
        String url = AppConfig.baseUrl + "AnimeSpanish/" + item.title.replaceAll(" ", "-");
        viewHolder.noticeView.setTag(url);
        AppConfig.NoticeFetchTask noticeTask = new AppConfig.NoticeFetchTask(url,  (String notice) -> {
            if (url.equals(viewHolder.noticeView.getTag())) {
                viewHolder.noticeView.setText(notice);
            }
        });
        noticeTask.executeOnExecutor(AppConfig.executor);
    }


    /**
     * Clearing pendingLoads also lets detail loads start again for titles on their next bind.
     */
    public void clearSelection() {
        checkedTitles.clear();
        pendingLoads.clear();
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }


    /**
     * Colours the checkbox's direct parent, so the checkbox must sit directly inside the row's
     * container.
     */
    private void onCheckChanged(int position, @ColorInt int selectedColor, @ColorInt int backgroundColor, View v) {
        AnimeItem data = items.get(position);
        if(((CheckBox)v).isChecked()) {
            this.checkedTitles.add(data.title);
            ((View)v.getParent()).setBackgroundColor(selectedColor);
        } else {
            this.checkedTitles.remove(data.title);
            ((View)v.getParent()).setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Outside selection mode the item is handed to Detail through the static
     * AppConfig.selectedItem, not through the intent. In selection mode the checkbox is toggled by
     * hand and checkedTitles follows it. Any tooltip is closed in both cases.
     */
    private void onItemClick(AnimeViewHolder holder, int position, @ColorInt int selectedColor, @ColorInt int backgroundColor, View v ) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        AnimeItem data = items.get(position);

        if(!this.selectionMode) {
            // The old row is rebound to clear its highlight; a negative value means no row was
            // selected and is skipped.
            int previous = this.selectedPosition; this.setSelectedPosition(position); if (previous != position && previous >= 0) notifyItemChanged(previous);
            holder.itemContainer.setBackgroundColor(selectedColor);
            AppConfig.selectedItem = data;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        } else {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            if(holder.checkBox.isChecked()) {
                this.checkedTitles.add(data.title);
                holder.itemContainer.setBackgroundColor(selectedColor);
            } else {
                this.checkedTitles.remove(data.title);
                holder.itemContainer.setBackgroundColor(backgroundColor);
            }
        }

        //Hide tool tip
        if(this.tooltipLayout != null) {
            this.tooltipLayout.removeAllViews();
        }
    }

    /**
     * Tag 0 marks every episode watched and clears unread; tag 1 does the reverse. Both then save
     * the item. The row's faded alpha changes only on the next bind.
     */
    private void onReadToggle(int position, AnimeViewHolder holder, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        // Called with the item before its flags change below.
        AppConfig.getInstance().updateItem(items.get(position));
        ImageButton btnRead = (ImageButton)v;
        AnimeItem updatedItem = items.get(position);
        if((Integer) btnRead.getTag() == 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            holder.unreadBadge.setVisibility(View.INVISIBLE);
            updatedItem.unread = false;
            for(AnimeItem.Episode2 episode: updatedItem.episodes)
            {
                episode.watched = true;
            }
            AnimeRepository.save(updatedItem);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            holder.unreadBadge.setVisibility(View.VISIBLE);
            updatedItem.unread = true;
            for(AnimeItem.Episode2 episode: updatedItem.episodes)
            {
                episode.watched = false;
            }
            AnimeRepository.save(updatedItem);
        }
    }

    /**
     * The name is prepended to the stored BLOCK list and the item is saved if it is not stored
     * yet. The row is then removed at its position when clicked.
     */
    private void onBlockClick(int position, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        AnimeItem itemToRemove = items.get(position);
        ArrayList<String> values = AppConfig.getInstance().getDatabase(this.context).getList("BLOCK");
        // Inserted at the front without checking whether the title is already there.
        values.add(0, itemToRemove.title);
        AppConfig.getInstance().getDatabase(this.context).putList("BLOCK", values);

        if(!AnimeRepository.exists(itemToRemove.title)) {
            AnimeRepository.save(itemToRemove);
        }

        // Removing from the list and then notifying shifts the later rows up by one.
        this.items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Adding removes the title first and then inserts it at the front, so it appears once and the
     * newest is first. Removing touches only the FAVORITES list, not AnimeRepository. In
     * favoritesView the row is removed whichever way it toggles; otherwise notifyItemChanged
     * rebinds it, which reads the stored list again.
     */
    private void onFavoriteToggle(int position, AnimeViewHolder holder, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        AnimeItem updatedItem = items.get(position);
        ImageButton btnFavorites = (ImageButton)v;

        if((Integer) btnFavorites.getTag() == 0) {
            ArrayList<String> values = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            values.remove(updatedItem.title);
            values.add(0, updatedItem.title);
            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", values);
            AppConfig.getInstance().setDataChanged(context, true);
            btnFavorites.setImageResource(R.drawable.favorites_icon);
            btnFavorites.setTag(1);
            holder.favoriteBadge.setVisibility(View.VISIBLE);
            if(updatedItem.episodes.size()>0) {
                //Just add to database if episodes are already loaded
                if(!AnimeRepository.exists(updatedItem.title)) {
                    AnimeRepository.save(updatedItem);
                }
            }
            else {
                // Details are loaded on a new thread into the same item object; the item is saved
                // even if that load throws.
                new Thread(() -> {
                    try {
                        ChannelManager.getInstance().loadDetails(updatedItem.title, updatedItem, updatedItem.url);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    if(!AnimeRepository.exists(updatedItem.title)) {
                        AnimeRepository.save(updatedItem);
                    }
                }).start();
            }
        } else {
            ArrayList<String> values = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            values.remove(updatedItem.title);
            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", values);
            AppConfig.getInstance().setDataChanged(context, true);
            btnFavorites.setImageResource(R.drawable.unfavorites_icon);
            btnFavorites.setTag(0);
            holder.favoriteBadge.setVisibility(View.INVISIBLE);
        }

        if(this.favoritesView) {
            this.items.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * Same steps as onFavoriteToggle, using the FOLLOW list, the follow badge and followView.
     */
    private void onFollowToggle(int position, AnimeViewHolder holder, View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        AnimeItem updatedItem = items.get(position);
        ImageButton btnFollow = (ImageButton)v;

        if((Integer) btnFollow.getTag() == 0) {
            ArrayList<String> values = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            values.remove(updatedItem.title);
            values.add(0, updatedItem.title);
            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", values);
            AppConfig.getInstance().setDataChanged(context, true);
            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(1);
            holder.followBadge.setVisibility(View.VISIBLE);
            if(updatedItem.episodes.size()>0) {
                //Just add to database if episodes are already loaded
                if(!AnimeRepository.exists(updatedItem.title)) {
                    AnimeRepository.save(updatedItem);
                }
            }
            else {
                // Loads details off the UI thread into the listed item; saving goes ahead even if
                // the load throws.
                new Thread(() -> {
                    try {
                        ChannelManager.getInstance().loadDetails(updatedItem.title, updatedItem, updatedItem.url);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    if(!AnimeRepository.exists(updatedItem.title)) {
                        AnimeRepository.save(updatedItem);
                    }
                }).start();
            }
        } else {
            ArrayList<String> values = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            values.remove(updatedItem.title);
            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", values);
            AppConfig.getInstance().setDataChanged(context, true);
            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(0);
            holder.followBadge.setVisibility(View.INVISIBLE);
        }

        if(this.followView) {
            this.items.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    private void onInfoClick(View view){
        showDescription(view);
    }

    /**
     * The animation runs even when there is no tooltip layout. Earlier tooltips are removed first,
     * so at most one shows, anchored to the clicked button.
     */
    private void showDescription(View view) {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            if(this.tooltipLayout == null)
                return;

            this.tooltipLayout.removeAllViews();
            // The description was put in the tag when the row was bound.
            String summary = (String) view.getTag();

            com.nhaarman.supertooltips.ToolTip builder = new com.nhaarman.supertooltips.ToolTip();
            builder.withText(summary);
            builder.withColor(Color.DKGRAY);
            builder.withShadow();
            builder.withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_TOP);
            this.tooltipLayout.showToolTipForView(builder, view);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Holds the adapter only weakly, so a pending task does not keep it alive. The listed item
     * itself is updated and then its row is refreshed.
     */
    private static class DetailLoadTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<AnimeListAdapter4> adapterRef;
        AnimeItem item;

        private DetailLoadTask(AnimeListAdapter4 adapter, AnimeItem item, int position) {
            adapterRef = new WeakReference<AnimeListAdapter4>(adapter);
            this.item = item;
        }

        @Override
        protected Void doInBackground(Void... para) {
            try {
                // A stored copy is used first. Without one, an empty url leads to a search by
                // name, and a known url with a missing image or description loads details into the
                // item itself. If the url is set and both fields are filled, itemTmp stays null
                // and nothing changes.
                AnimeItem itemCache = AnimeRepository.find(item.title);

                AnimeItem itemTmp = itemCache;

                if(itemTmp == null) {
                    if (item.url.isEmpty()) {
                        itemTmp = ChannelManager.getInstance().findByName(item.title);
                    } else if (item.imageUrl.isEmpty() || item.description.isEmpty()) {
                        itemTmp = item;
                        ChannelManager.getInstance().loadDetails(item.title, itemTmp, item.url); //UPDATE itemTmp
                    }
                }

                // Merges only when the source has a url, then stores the item's date under "DATE-"
                // plus the title in the current activity's preferences.
                if (itemTmp != null && !itemTmp.url.isEmpty()) {
                    AppConfig.getInstance().mergeItem(item, itemTmp);
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + item.title, item.date).apply();
                }
            } catch (Throwable throwable) {
                // Any failure is printed and swallowed; onPostExecute still runs.
                throwable.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the adapter has been collected, get() returns null and the exception is caught
            // here.
            try {
                // Refreshes the item's current row, if it is still listed.
                int i = adapterRef.get().items.indexOf(item); if (i >= 0) adapterRef.get().notifyItemRangeChanged(i, 1);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
