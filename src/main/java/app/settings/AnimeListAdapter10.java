/*
 * Shows a list of anime entries as RecyclerView rows, with one extra loading row at the end while
 * showLoadingFooter is set. onBindViewHolder fills each row from its item, from the FAVORITES and
 * FOLLOW lists in the app database and from theme colours. For items with no link, image or
 * description it starts a LoadDetailTask, and loadingTitles records those titles so later binds
 * don't start a second task. The swipe buttons and the row click look up the row's position when
 * clicked, update the item list, the stored lists and the repository, then tell the adapter what
 * changed. While selectionMode is on, selectedTitles holds the titles of the checked rows.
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
import com.calbeno.ru.activity.Detail;
import com.calbeno.ru.common.ImageLoader;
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

public class AnimeListAdapter10 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Loads missing details of an item in the background and refreshes its row afterwards.
    private static class LoadDetailTask extends AsyncTask<Void, Void, Void>{
        /**
         * Held weakly, so a task still running does not keep the adapter reachable.
         */
        private WeakReference<AnimeListAdapter10> adapterRef;
        /**
         * Held strongly, because onPostExecute finds the row again by looking up this item with
         * indexOf.
         */
        AnimeItem item;
        private LoadDetailTask(AnimeListAdapter10 adapter, AnimeItem item, int position){
            this.adapterRef = new WeakReference<>(adapter);
            this.item = item;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // Looks in the imported repository by title first; it only fetches when nothing is
                // stored there.
                AnimeItem info = AnimeRepository.find(item.title);
                if(info == null) {
                    // An item with no link is fetched whole, by title, from the common repository
                    // singleton.
                    if (item.url.isEmpty()) {
                        info = com.calbeno.ru.common.AnimeRepository.getInstance().fetchItem(item.title);
                    } else {
                        // A linked item missing its image or description is filled in place: info
                        // points at the item itself, so fillDetails writes straight into it.
                        if(item.imageUrl.isEmpty() || item.description.isEmpty()){
                            info = item;
                            com.calbeno.ru.common.AnimeRepository.getInstance().fillDetails(info.title, info, item.url);
                        }
                    }
                }
                // Results without a link are dropped. So is a linked item that already had both
                // image and description, because info stays null.
                if(info!=null && !info.url.isEmpty()){
                    // Merges the fetched details into the item, then stores the item's date in
                    // private preferences under "DATE-" plus the title.
                    AppConfig.getInstance().mergeItem(item, info);
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).edit()
                            .putString("DATE-"+item.title, item.date).apply();
                }
            }catch (Throwable e){
                // Errors are printed and swallowed. The task still returns normally, so
                // onPostExecute still refreshes the row.
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void unused) {
            try{
                AnimeListAdapter10 adapter = adapterRef.get();
                // The row is looked up again because positions may have shifted while the task
                // ran. An item removed meanwhile gives -1, and nothing is refreshed.
                int current = adapter.items.indexOf(item);
                if(current >= 0) adapter.notifyItemRangeChanged(current, 1);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Used to inflate content cells, read the database, load strings, resolve theme colours and
     * start Detail.
     */
    private Context context;
    private List<AnimeItem> items;
    /**
     * Index of the highlighted row outside selection mode. onItemClick moves it and rebinds the
     * row that was highlighted before.
     */
    private int currentPosition;
    /**
     * May be null. Then no tooltip is shown and the description button stays hidden.
     */
    private ToolTipRelativeLayout tooltipLayout;

    /**
     * When on, rows show checkboxes, and a row click toggles its selection instead of opening the
     * detail screen.
     */
    public boolean selectionMode = false;
    /**
     * When on, toggling favourite removes the row from the list, and the left swipe shows
     * bottom_wrapper instead of bottom_wrapper_block.
     */
    public boolean hideOnFavorites = false;
    public boolean hideOnFollow = false;
    /**
     * Adds one position past the items, which getItemViewType maps to the loading layout.
     */
    public boolean showLoadingFooter = true;

    public List<String> selectedTitles;
    /**
     * Titles stay here after their task ends, so each title is loaded at most once until
     * clearSelection empties the list.
     */
    public List<String> loadingTitles;

    /**
     * One listener shared by every row. It plays a Tada animation on the four swipe buttons
     * whenever a swipe opens.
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
     * The list is kept by reference, not copied, so removals by block and hide actions change the
     * caller's list too.
     */
    public AnimeListAdapter10(Context context, ArrayList<AnimeItem> items, int currentPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.items = items;
        this.currentPosition = currentPosition;
        this.tooltipLayout = tooltipLayout;
        this.selectedTitles = new ArrayList<>();
        this.loadingTitles = new ArrayList<>();
    }

    @NonNull
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 is a content cell. Any other type is the loading footer, whose holder gets a
        // null context.
        if(viewType == 1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_anime, parent, false);
            return new AnimeViewHolder(context, view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
        return new AnimeViewHolder(null, view);
    }

    /**
     * The tooltip text comes from the view's tag, set in onBindViewHolder. The Wave animation
     * plays even when there is no tooltip layout.
     */
    private void showDescription(View view){
        try{
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            if(this.tooltipLayout==null) {
                return;
            }else{
                // Clears any earlier tooltip so only one is shown at a time.
                this.tooltipLayout.removeAllViews();
            }
            String text = (String) view.getTag();
            ToolTip tootlTip = new ToolTip();
            tootlTip.withText(text);
            tootlTip.withColor(Color.DKGRAY);
            tootlTip.withShadow();
            tootlTip.withAnimationType(ToolTip.AnimationType.FROM_TOP);
            this.tooltipLayout.showToolTipForView(tootlTip, view);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    private void onDescriptionClick(View view){
        showDescription(view);
    }
    private void onReadClick(int i,  AnimeViewHolder anime_holder, View view){
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AppConfig appConfig = AppConfig.getInstance();
        AnimeItem item = items.get(i);
        appConfig.updateItem(item);
        ImageButton btnRead = (ImageButton) view;
        // The tag was set during bind. 0 means some episode is unwatched or the item has no
        // episodes, so this click marks every episode watched. 1 does the reverse.
        if(((int)btnRead.getTag())==0) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            anime_holder.unreadBadge.setVisibility(View.INVISIBLE);
            item.unread = false;
            for(AnimeItem.Episode2 episode : item.episodes){
                episode.watched = true;
            }
            AnimeRepository.save(item);
        }else{
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            anime_holder.unreadBadge.setVisibility(View.VISIBLE);
            item.unread = true;
            for(AnimeItem.Episode2 episode : item.episodes){
                episode.watched = false;
            }
            AnimeRepository.save(item);
        }
    }
    private void onBlockClick(int i, View view){
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AnimeItem item = items.get(i);
        // Puts the title at the front of the BLOCK list and writes the list back.
        ArrayList<String> block = AppConfig.getInstance().getDatabase(context).getList("BLOCK");
        block.add(0, item.title);
        AppConfig.getInstance().getDatabase(context).putList("BLOCK", block);
        // Keeps a copy in the repository if none exists yet.
        if(!AnimeRepository.exists(item.title)){
            AnimeRepository.save(item);
        }
        // Removing from the list before notifyItemRemoved keeps the item count in step with the
        // animation.
        items.remove(i);
        notifyItemRemoved(i);
    }

    private void onFavoriteClick(int i, AnimeViewHolder anime_holder, View view){
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AnimeItem item = items.get(i);
        ImageButton favorite = (ImageButton) view;
        // Tag 0 means not a favourite yet. The title is removed first and then added at the front,
        // so it appears once and is listed first.
        if((int) favorite.getTag() == 0)
        {
            ArrayList<String> favorites = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            favorites.remove(item.title);
            favorites.add(0, item.title);
            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", favorites);
            AppConfig.getInstance().setDataChanged(context, true);
            favorite.setImageResource(R.drawable.favorites_icon);
            favorite.setTag(1);
            anime_holder.favoriteBadge.setVisibility(View.VISIBLE);
            // An item that already has episodes is saved right away. Otherwise a background thread
            // first fills in details from the link, then saves.
            if(item.episodes.size() > 0){
                if(!AnimeRepository.exists(item.title)){
                    AnimeRepository.save(item);
                }
            }else {
                new Thread(()->{
                    try{
                        com.calbeno.ru.common.AnimeRepository.getInstance().fillDetails(item.title, item, item.url);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    if(!AnimeRepository.exists(item.title)){
                        AnimeRepository.save(item);
                    }
                }).start();
            }
        }
        else{
            ArrayList<String> favorites = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            favorites.remove(item.title);
            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", favorites);
            AppConfig.getInstance().setDataChanged(context, true);
            favorite.setImageResource(R.drawable.unfavorites_icon);
            favorite.setTag(0);
            anime_holder.favoriteBadge.setVisibility(View.INVISIBLE);
        }
        // With hiding on, the row goes away whether it was just added or removed.
        if(hideOnFavorites)
        {
            items.remove(i);
        }
        // The full refresh covers the positions shifted by the removal. Otherwise only row i
        // rebinds, and the bind reads FAVORITES again to set the icon and badge.
        if(hideOnFavorites) notifyDataSetChanged(); else notifyItemChanged(i);
    }

    private void onFollowClick(int i, AnimeViewHolder anime_holder, View view){
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AnimeItem item = items.get(i);
        ImageButton follow = (ImageButton) view;
        // Same flow as onFavoriteClick, but using the FOLLOW list and hideOnFollow.
        if((int) follow.getTag() == 0)
        {
            ArrayList<String> follows = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            follows.remove(item.title);
            follows.add(0, item.title);
            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", follows);
            AppConfig.getInstance().setDataChanged(context, true);
            follow.setImageResource(R.drawable.follow_icon);
            follow.setTag(1);
            anime_holder.followBadge.setVisibility(View.VISIBLE);
            if(item.episodes.size() > 0){
                if(!AnimeRepository.exists(item.title)){
                    AnimeRepository.save(item);
                }
            }else {
                new Thread(()->{
                    try{
                        com.calbeno.ru.common.AnimeRepository.getInstance().fillDetails(item.title, item, item.url);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    if(!AnimeRepository.exists(item.title)){
                        AnimeRepository.save(item);
                    }
                }).start();
            }
        }
        else{
            ArrayList<String> follows = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            follows.remove(item.title);
            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", follows);
            AppConfig.getInstance().setDataChanged(context, true);
            follow.setImageResource(R.drawable.unfollow_icon);
            follow.setTag(0);
            anime_holder.followBadge.setVisibility(View.INVISIBLE);
        }
        if(hideOnFollow) {
            items.remove(i);
        }
        // A full refresh after a removal; otherwise a single-row rebind, which reads FOLLOW again.
        if(hideOnFollow) notifyDataSetChanged(); else notifyItemChanged(i);
    }

    private void onItemClick(AnimeViewHolder anime_holder, int i, @ColorInt int bgSelectedColor, @ColorInt int bgColor, View view){
        YoYo.with(Techniques.Shake).duration(200).playOn(anime_holder.itemView);
        AnimeItem item = items.get(i);
        // Outside selection mode the click moves the highlight and opens Detail, after putting the
        // item in the static AppConfig.selectedItem.
        if(!selectionMode) {
            // Rebinds the previous row so it loses its highlight. For example, previous 3 and a
            // click on 5 rebinds row 3, and row 5 is painted on the next line. A negative previous
            // is skipped.
            int previous = this.currentPosition; this.setCurrentPosition(i); if(previous != i && previous >= 0) notifyItemChanged(previous);
            anime_holder.container.setBackgroundColor(bgSelectedColor);
            AppConfig.selectedItem = item;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        }else{
            // In selection mode the click flips the checkbox by hand and keeps selectedTitles and
            // the background in step with it.
            anime_holder.checkBox.setChecked(!anime_holder.checkBox.isChecked());
            if(anime_holder.checkBox.isChecked())
            {
                selectedTitles.add(item.title);
                anime_holder.container.setBackgroundColor(bgSelectedColor);
            }else{
                selectedTitles.remove(item.title);
                anime_holder.container.setBackgroundColor(bgColor);
            }
        }
        // Any open tooltip is closed in both modes.
        if(tooltipLayout!=null){
            tooltipLayout.removeAllViews();
        }
    }
    /**
     * Called from the checkbox click listener. CompoundButton toggles before calling its listener,
     * so isChecked is already the new state. The index is the one captured at bind time.
     */
    private void toggleSelection(int i, @ColorInt int bgSelectedColor, @ColorInt int bgColor, View view){
        AnimeItem item = items.get(i);
        if(((CheckBox) view).isChecked())
        {
            selectedTitles.add(item.title);
            ((View)view.getParent()).setBackgroundColor(bgSelectedColor);
        }else{
            selectedTitles.remove(item.title);
            ((View)view.getParent()).setBackgroundColor(bgColor);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i)
    {
        AnimeViewHolder anime_holder = (AnimeViewHolder) viewHolder;
        // Uses the holder's current adapter position rather than the argument i.
        final int index = viewHolder.getAbsoluteAdapterPosition();
        // The footer position equals items.size(), so the loading row returns here.
        if(index >= items.size()) return;
        anime_holder.boundPosition = index;
        AnimeItem item = items.get(index);
        if(item == null) return;
        anime_holder.titleView.setText(item.title.replaceAll("&amp;", "&"));
        // An item with no link, not yet loading, gets placeholders and a LoadDetailTask and
        // returns early, without swipe buttons or listeners. The refresh after the task rebinds it
        // fully.
        if((AppConfig.isNullOrEmpty(item.url) && !loadingTitles.contains(item.title))) {
            anime_holder.imageView.setImageResource(R.drawable.loading_icon);
            anime_holder.episodeView.setText("");
            anime_holder.descriptionView.setText(context.getString(R.string.string_loading));
            anime_holder.viewsView.setText("");
            new LoadDetailTask(this, item, index).executeOnExecutor(AppConfig.executor);
            loadingTitles.add(item.title);
            return;
        }
        anime_holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        anime_holder.swipeLayout.setClickToClose(true);
        // Chooses which view the left swipe reveals.
        if(hideOnFavorites || hideOnFollow) {
            anime_holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, anime_holder.itemView.findViewById(R.id.bottom_wrapper));
        }else{
            anime_holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, anime_holder.itemView.findViewById(R.id.bottom_wrapper_block));
        }
        anime_holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, anime_holder.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton favorite = anime_holder.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton follow = anime_holder.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton btnRead = anime_holder.swipeLayout.findViewById(R.id.btnRead);
        ImageButton btnBlock = anime_holder.swipeLayout.findViewById(R.id.btnBlock);
        // Removing before adding keeps the shared listener from stacking on a recycled row.
        anime_holder.swipeLayout.removeSwipeListener(swipeListener);
        anime_holder.swipeLayout.addSwipeListener(swipeListener);

        // Stays true only if every episode is watched. An empty list also leaves it true, so the
        // size check below treats it as unread.
        boolean isRead = true;
        for(AnimeItem.Episode2 episode : item.episodes){
            if(!episode.watched){
                isRead = false;
            }
        }
        if(isRead && item.episodes.size() > 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            // Rows that are fully read are dimmed.
            anime_holder.container.setAlpha(0.6f);
        }else{
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            anime_holder.container.setAlpha(1f);
        }

        // The favourite state comes from the stored FAVORITES list and is copied into
        // item.favorite, which drives the badge further down.
        if(AppConfig.getInstance().getDatabase(context).getList("FAVORITES").contains(item.title))
        {
            favorite.setImageResource(R.drawable.favorites_icon);
            favorite.setTag(1);
            item.favorite = true;
        }else{
            favorite.setImageResource(R.drawable.unfavorites_icon);
            favorite.setTag(0);
            item.favorite = false;
        }
        boolean followed = false;
        if(AppConfig.getInstance().getDatabase(context).getList("FOLLOW").contains(item.title))
        {
            follow.setImageResource(R.drawable.follow_icon);
            follow.setTag(1);
            followed = true;
        }else{
            follow.setImageResource(R.drawable.unfollow_icon);
            follow.setTag(0);
        }

        if(selectionMode) {
            anime_holder.checkBox.setVisibility(View.VISIBLE);
            // Restores the check from selectedTitles, because recycled rows keep an old checkbox
            // state.
            anime_holder.checkBox.setChecked(selectedTitles.contains(item.title));
        }else{
            anime_holder.checkBox.setVisibility(View.GONE);
        }

        anime_holder.titleView.setText(item.title.replaceAll("&amp;","&"));
        if(AppConfig.isNullOrEmpty(item.date)){
            anime_holder.dateView.setVisibility(View.INVISIBLE);
        }else {
            anime_holder.dateView.setVisibility(View.VISIBLE);
            anime_holder.dateView.setText(item.date);
        }
        // A short remainder after stripping the title is taken as a bare episode number.
        String ep = item.lastEpisode.replace(item.title, "").trim();
        // Example: title "Title" with lastEpisode "Title 12" leaves "12", which is at most 5
        // chars, so it gets the episode label. Longer text is shown as is, and an empty remainder
        // falls back to item.episode.
        if (ep.length() <= 5 && !ep.isEmpty()) {
            ep = context.getString(R.string.value_episode_num) + " " + ep;
        }
        anime_holder.episodeView.setText(ep.isEmpty() ? item.episode: ep);
        anime_holder.viewsView.setText(item.views);
        if(!AppConfig.isNullOrEmpty(item.views))
        {
            try{
                // Keeps digits only, so "1.234 views" becomes 1234 and is shown as "1,234 views".
                // With no digits, Long.valueOf throws, the error is caught, and the raw text set
                // above stays.
                String s = item.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                anime_holder.viewsView.setText(formatter.format(Long.valueOf(s)) + " views");
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            // With no view count, a formatted time is shown if one exists. Otherwise the view
            // count text set above stays.
            if(!AppConfig.isNullOrEmpty(item.time)){
                anime_holder.viewsView.setText(AppConfig.formatTimestamp(item.time));
            }
        }
        anime_holder.descriptionView.setText(item.description);
        // The button appears only when tooltips are possible and the description is at least 100
        // chars. Its tag carries the text to showDescription.
        if(tooltipLayout!=null && item.description.length() >= 100){
            anime_holder.descriptionButton.setVisibility(View.VISIBLE);
            anime_holder.descriptionButton.setTag(item.description);
            anime_holder.descriptionButton.setOnClickListener(view -> onDescriptionClick(view));
        }else {
            anime_holder.descriptionButton.setVisibility(View.INVISIBLE);
        }

        // Covers are cached as the title plus ".jpg" under coverPath. On a miss, the URL, file
        // name and folder go to ImageLoader for this image view.
        String img_filename = item.title+".jpg";
        Bitmap bmp = AppConfig.getInstance().loadBitmap(img_filename, AppConfig.coverPath);
        if(bmp!=null) {
            anime_holder.imageView.setImageBitmap(bmp);
        }else {
            new ImageLoader(anime_holder.imageView).executeOnExecutor(AppConfig.executor, item.imageUrl, img_filename, AppConfig.coverPath);
        }

        int bgColor_, bgSelectedColor_;
        Resources.Theme theme = context.getTheme();
        TypedValue bgColor = new TypedValue();
        TypedValue bgSelectedColor = new TypedValue();
        // Colours are resolved from the theme on every bind. With resolveRefs true, data holds the
        // final colour int.
        theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, bgSelectedColor, true);
        bgColor_ = bgColor.data;
        bgSelectedColor_ = bgSelectedColor.data;
        if(!selectionMode) {
            if (index == this.currentPosition) {
                anime_holder.container.setBackgroundColor(bgSelectedColor_);
            }else
            {
                anime_holder.container.setBackgroundColor(bgColor_);
            }
        }else{
            // The listener captures index from this bind, unlike the click listeners below, which
            // read the position at click time.
            anime_holder.checkBox.setOnClickListener((v)->{
                this.toggleSelection(index, bgSelectedColor_, bgColor_, v);
            });
            if(anime_holder.checkBox.isChecked())
            {
                anime_holder.container.setBackgroundColor(bgSelectedColor_);
            }else{
                anime_holder.container.setBackgroundColor(bgColor_);
            }
        }

        if(item.unread) {
            anime_holder.unreadBadge.setVisibility(View.VISIBLE);
        }else{
            anime_holder.unreadBadge.setVisibility(View.INVISIBLE);
        }

        if(item.favorite) {
            anime_holder.favoriteBadge.setVisibility(View.VISIBLE);
        }else{
            anime_holder.favoriteBadge.setVisibility(View.INVISIBLE);
        }
        if(followed) {
            anime_holder.followBadge.setVisibility(View.VISIBLE);
        }else{
            anime_holder.followBadge.setVisibility(View.INVISIBLE);
        }

        // Each bind replaces these listeners; they read the row's position at click time.
        btnRead.setOnClickListener((view) -> { int p = anime_holder.getAbsoluteAdapterPosition(); if(p != RecyclerView.NO_POSITION) onReadClick(p, anime_holder, view); });
        btnBlock.setOnClickListener((view) -> { int p = anime_holder.getAbsoluteAdapterPosition(); if(p != RecyclerView.NO_POSITION) onBlockClick(p, view); });
        favorite.setOnClickListener((view) -> { int p = anime_holder.getAbsoluteAdapterPosition(); if(p != RecyclerView.NO_POSITION) onFavoriteClick(p, anime_holder, view); });
        follow.setOnClickListener((view) -> { int p = anime_holder.getAbsoluteAdapterPosition(); if(p != RecyclerView.NO_POSITION) onFollowClick(p, anime_holder, view); });
        anime_holder.container.setOnClickListener((view) -> { int p = anime_holder.getAbsoluteAdapterPosition(); if(p != RecyclerView.NO_POSITION) onItemClick(anime_holder, p, bgSelectedColor_, bgColor_, view); });
        // In TV mode, focus paints the background in place of the click highlight.
        if(AppConfig.isTvMode()) {
            anime_holder.container.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(bgSelectedColor_);
                } else {
                    view.setBackgroundColor(bgColor_);
                }
            });
        }

        // A second route to LoadDetailTask, for linked items missing their image or description.
        // Titles already started at the first route are skipped through loadingTitles.
        boolean empty1 = AppConfig.isNullOrEmpty(item.imageUrl);
        boolean empty2 = AppConfig.isNullOrEmpty(item.description);
        if((empty1 || empty2) && !loadingTitles.contains(item.title)) {
            if(empty1)
                anime_holder.imageView.setImageResource(R.drawable.loading_icon);
            if(empty2)
                anime_holder.descriptionView.setText(context.getString(R.string.string_loading));
            new LoadDetailTask(this, item, index).executeOnExecutor(AppConfig.executor);
            loadingTitles.add(item.title);
        }
        // Placeholder shown until the notice arrives.
        anime_holder.noticeView.setText("..");

        // Built from baseUrl, "AnimeRussian/" and the title with spaces turned into hyphens.
        String notice_URL = AppConfig.baseUrl + "AnimeRussian/" + item.title.replaceAll(" ", "-");
        // The callback compares this tag, so a row recycled for another title ignores a late
        // result.
        anime_holder.noticeView.setTag(notice_URL);
        new AppConfig.NoticeFetchTask(notice_URL, (notice)->{
            if(notice_URL.equals(anime_holder.noticeView.getTag()))
                anime_holder.noticeView.setText(notice);
        }).executeOnExecutor(AppConfig.executor);
    }
    @Override
    public int getItemViewType(int position) {
        // Positions at or past the item count are the loading footer.
        if (position >= items.size()) {
            return 0;
        }
        return 1;
    }
    @Override
    public int getItemCount()
    {
        return items.size() + (showLoadingFooter ? 1: 0);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    public void setCurrentPosition(int position){
        this.currentPosition = position;
    }
    /**
     * Also empties loadingTitles, so later binds may start detail loads again for titles still
     * missing data.
     */
    public void clearSelection()
    {
        this.selectedTitles.clear();
        this.loadingTitles.clear();
    }
}
