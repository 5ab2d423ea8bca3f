/*
 * Shows anime items as swipeable list cells, with an optional loading footer as the last row.
 * Binding fills each cell from its item and from the stored FAVORITES and FOLLOW lists. An item
 * missing its url, cover or description starts a LoadItemTask, which merges the fetched details
 * and rebinds that row. The swipe buttons toggle the read, favorite and follow states, or block an
 * item, writing to the database and AnimeRepository and sometimes removing the row. selectedTitles
 * holds the checked rows in select mode, and loadingTitles stops binding from queuing a title
 * twice until clearSelection empties it.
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
import com.calbeno.vi.activity.Detail;
import com.calbeno.vi.common.CommonData;
import com.calbeno.vi.common.ImageLoadTask;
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
 * Rows of type 1 show items; the single type 0 row is the footer and binds nothing.
 */
public class AnimeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<AnimeItem> items;
    private Context context;
    /**
     * Index of the row drawn with bgSelectedColor when selectMode is off; onItemClick updates it.
     */
    private int selectedPosition;
    /**
     * When true, rows show checkboxes, and a click toggles the row in selectedTitles instead of
     * opening Detail.
     */
    public boolean selectMode = false;

    /**
     * Either flag makes the left swipe reveal bottom_wrapper instead of bottom_wrapper_block; each
     * one also removes the row after its own toggle.
     */
    public boolean removeOnFavorite = false;
    public boolean removeOnFollow = false;

    private ToolTipRelativeLayout tooltipLayout;
    /**
     * Selection is kept by title rather than position, so a bind restores the checkbox from this
     * list even after rows move.
     */
    public List<String> selectedTitles;
    /**
     * Titles already handed to LoadItemTask; entries are never removed when a task finishes, only
     * by clearSelection.
     */
    public List<String> loadingTitles;

    /**
     * Adds one extra row past the items, counted by getItemCount and typed 0.
     */
    public boolean showLoadingFooter = true;

    /**
     * The list is stored as given, so block and remove-on-toggle edits change the caller's list
     * too.
     */
    public AnimeListAdapter2(Context context, ArrayList<AnimeItem> items, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = tooltipLayout;
        selectedTitles = new ArrayList<>();
        loadingTitles = new ArrayList<>();
    }
    /**
     * Holds the adapter through a WeakReference so that a pending fetch does not keep the adapter
     * reachable.
     */
    private static class LoadItemTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<AnimeListAdapter2> adapterRef;
        AnimeItem item;
        private LoadItemTask(AnimeListAdapter2 ladapter, AnimeItem item, int position) {
            this.adapterRef = new WeakReference<>(ladapter);
            this.item = item;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A stored repository copy wins; the network is used only when none exists.
                AnimeItem fullitem = AnimeRepository.find(item.title);

                if (fullitem == null) {
                    // With no url the whole item is fetched by title; with a url but no cover or
                    // no description, the details are filled into the item itself. If both are
                    // present, fullitem stays null and nothing is merged.
                    if (item.url.isEmpty())
                        fullitem = CommonData.getInstance().fetchItem(item.title);
                    else
                    if (item.imageUrl.isEmpty() || item.description.isEmpty() ) {
                        fullitem = item;
                        CommonData.getInstance().fillDetails(item.title, fullitem, item.url);
                    }
                }

                // A result counts only if it has a url; the item's date after the merge is then
                // stored in the "AnimeVietInfo" preferences under "DATE-" plus the title, e.g.
                // "DATE-Naruto".
                if (fullitem != null && !fullitem.url.isEmpty()) {
                    AppConfig.getInstance().mergeItem(item, fullitem);
                    AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE).edit().putString("DATE-" + item.title, item.date).apply();
                }

            } catch (Throwable e) {
                // Failures are only printed; onPostExecute still rebinds the row, and since the
                // title stays in loadingTitles, binding does not retry it.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The index is looked up again at completion, because rows may have been removed or
            // moved while the fetch ran.
            try {
                // Rebinds the item's current row, if it is still listed.
                int i = adapterRef.get().items.indexOf(item); if (i >= 0) adapterRef.get().notifyItemRangeChanged(i, 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing loadingTitles lets the next bind start fetches again for items that are still
     * incomplete.
     */
    public void clearSelection()
    {
        selectedTitles.clear();
        loadingTitles.clear();
    }

    @Override
    public int getItemCount() {
        // For example, 20 items with the footer on give 21 rows.
        return items.size() + (showLoadingFooter ? 1 : 0);
    }

    // 0 is the loading footer row, 1 an anime cell
    @Override
    public int getItemViewType(int position) {
        if (position >= items.size()) return 0;
        else return 1;
    }

    /**
     * The position is taken from the holder rather than from the parameter, and the footer row
     * returns early below.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position_bad) {

        // The cast also holds for the footer, because onCreateViewHolder builds an AnimeViewHolder
        // for both view types.
        final AnimeViewHolder ViewHolder = (AnimeViewHolder) holder;

        final int position = holder.getAbsoluteAdapterPosition();

        if (position >= items.size()) return;

        ViewHolder.adapterPosition = position;

        final AnimeItem data = items.get(position);
        if (data == null) return;

        ViewHolder.title.setText(data.title.replaceAll("&amp;", "&"));

        // An item without a url gets placeholders and a queued load, then returns before its swipe
        // panels and buttons are wired; the task's rebind completes the row.
        if (AppConfig.isNullOrEmpty(data.url) && !loadingTitles.contains(data.title)) {

            ViewHolder.cover.setImageResource(R.drawable.loading_icon);
            ViewHolder.episodeText.setText("");
            ViewHolder.descriptionText.setText(context.getString(R.string.string_loading));
            ViewHolder.viewsText.setText("");

            final LoadItemTask task = new LoadItemTask(this, data, position);
            task.executeOnExecutor(AppConfig.executor);
            loadingTitles.add(data.title);

            return;
        }

        ViewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        ViewHolder.swipeLayout.setClickToClose(true);

        // Lists that remove rows on toggle expose bottom_wrapper on the left swipe; other lists
        // expose the block panel.
        if (!removeOnFavorite && !removeOnFollow )
            ViewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, ViewHolder.itemView.findViewById(R.id.bottom_wrapper_block));
        else
            ViewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, ViewHolder.itemView.findViewById(R.id.bottom_wrapper));

        ViewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, ViewHolder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnFavorites = ViewHolder.swipeLayout.findViewById(R.id.btnFavorites);
        final ImageButton btnFollow = ViewHolder.swipeLayout.findViewById(R.id.btnFollow);
        final ImageButton btnRead = ViewHolder.swipeLayout.findViewById(R.id.btnRead);
        final ImageButton btnBlock = ViewHolder.swipeLayout.findViewById(R.id.btnBlock);

        // Holders are recycled, so listeners from an earlier bind are dropped before a new one is
        // added.
        ViewHolder.swipeLayout.removeAllSwipeListener();
        ViewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
            }
        });

        boolean followed = false;

        // The row counts as all read only if it has at least one episode and every episode is
        // watched; an empty episode list shows as unread. The tag 1 or 0 tells onReadToggle which
        // way to flip.
        boolean allread = true;
        for(AnimeItem.Episode2 part: data.episodes) {
            if (part.watched == false) allread = false;
        }
        if (allread && data.episodes.size() > 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            ViewHolder.content.setAlpha(0.6f);
        }
        else
        {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            ViewHolder.content.setAlpha(1.0f);
        }

        // Favorite state is read again from the stored list on each bind and written back into
        // data.favorite, which drives the badge below.
        if (AppConfig.getInstance().getDatabase(context).getList("FAVORITES").contains(data.title)) {
            btnFavorites.setImageResource(R.drawable.favorites_icon);
            btnFavorites.setTag(1);
            data.favorite = true;
        }
        else
        {
            btnFavorites.setImageResource(R.drawable.unfavorites_icon);
            btnFavorites.setTag(0);
            data.favorite = false;
        }

        if (AppConfig.getInstance().getDatabase(context).getList("FOLLOW").contains(data.title)) {
            btnFollow.setImageResource(R.drawable.follow_icon);
            btnFollow.setTag(1);
            followed = true;
        }
        else
        {
            btnFollow.setImageResource(R.drawable.unfollow_icon);
            btnFollow.setTag(0);
        }

        if (selectMode) {
            ViewHolder.checkBox.setVisibility(View.VISIBLE);
            ViewHolder.checkBox.setChecked(selectedTitles.contains(data.title));
        }
        else {
            ViewHolder.checkBox.setVisibility(View.GONE);
        }

        ViewHolder.title.setText(data.title.replaceAll("&amp;", "&"));

        if (AppConfig.isNullOrEmpty(data.date))
            ViewHolder.subtitle.setVisibility(View.INVISIBLE);
        else {
            ViewHolder.subtitle.setVisibility(View.VISIBLE);
            ViewHolder.subtitle.setText(data.date);
        }
        // The title is stripped, then everything up to the last occurrence of the
        // value_episode_num label is replaced by the label itself. A result of 5 characters or
        // fewer is a bare number and gets the label prefixed: lastEpisode "Naruto 12" becomes
        // "12", then the label followed by " 12".
        String episodeText = data.lastEpisode.replace(data.title,"").trim()
            .replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();

        if (episodeText.length() <= 5)
            episodeText = context.getString(R.string.value_episode_num) + " " + episodeText;

        // A non-empty data.episode takes precedence over the text derived from lastEpisode.
        if (!data.episode.isEmpty())
            ViewHolder.episodeText.setText(data.episode);
        else
            ViewHolder.episodeText.setText(episodeText);

        ViewHolder.viewsText.setText(data.views);

        if (!AppConfig.isNullOrEmpty(data.views))
        {
            try {
                // Non-digits are stripped, so "12,345 views" becomes 12345 and shows as "12,345
                // views". If no digits remain, Long.valueOf throws, and the raw text set just
                // above stays.
                String trimmed = data.views.replaceAll("[^\\d]", "");
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                ViewHolder.viewsText.setText(formatter.format(Long.valueOf(trimmed)) + " views");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        if(!AppConfig.isNullOrEmpty(data.time))
        {
            ViewHolder.viewsText.setText(AppConfig.formatTimestamp(data.time));
        }

        ViewHolder.descriptionText.setText(data.description);

        // The info button appears only with a tooltip host and a description of at least 100
        // characters; its tag carries the text that showDescription displays.
        if (tooltipLayout != null && data.description.length() >= 100)
        {
            ViewHolder.descriptionButton.setVisibility(View.VISIBLE);
            ViewHolder.descriptionButton.setTag(data.description);
            ViewHolder.descriptionButton.setOnClickListener((view) -> onDescriptionClick(view));
        }
        else
            ViewHolder.descriptionButton.setVisibility(View.INVISIBLE);

        // Covers are cached under the title plus ".jpg" in coverPath; on a cache miss,
        // ImageLoadTask gets the image url, that name and the folder.
        final String imagename = data.title + ".jpg";
        Bitmap image = AppConfig.getInstance().loadBitmap(imagename, AppConfig.coverPath);
        if (image != null) {
            ViewHolder.cover.setImageBitmap(image);
        }
        else {
            new ImageLoadTask(ViewHolder.cover).executeOnExecutor(AppConfig.executor, data.imageUrl, imagename, AppConfig.coverPath);
        }

        Resources.Theme theme = context.getTheme();

        TypedValue typedValue = new TypedValue();
        TypedValue typedValueSelected = new TypedValue();

        // Theme colors are resolved on each bind, and the click, check and focus listeners below
        // capture them.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, typedValueSelected, true);

        @ColorInt int colorId = typedValue.data;
        @ColorInt int selectedColorId = typedValueSelected.data;

        // Outside select mode only selectedPosition is highlighted; in select mode the highlight
        // follows the checkbox state restored above.
        if (!selectMode) {
            if (position == selectedPosition) {
                ViewHolder.content.setBackgroundColor(selectedColorId);
            } else {
                ViewHolder.content.setBackgroundColor(colorId);
            }
        }
        else {
            // When this runs, the checkbox has already toggled, so the handler reads its new
            // state.
            ViewHolder.checkBox.setOnClickListener((view) -> onSelectCheckChanged(position, selectedColorId, colorId, view));

            if (ViewHolder.checkBox.isChecked())
                ViewHolder.content.setBackgroundColor(selectedColorId);
            else
                ViewHolder.content.setBackgroundColor(colorId);
        }

        if (data.unread)
            ViewHolder.unreadBadge.setVisibility(View.VISIBLE);
        else
            ViewHolder.unreadBadge.setVisibility(View.INVISIBLE);

        if (data.favorite)
            ViewHolder.favoriteBadge.setVisibility(View.VISIBLE);
        else
            ViewHolder.favoriteBadge.setVisibility(View.INVISIBLE);

        if (followed)
            ViewHolder.followBadge.setVisibility(View.VISIBLE);
        else
            ViewHolder.followBadge.setVisibility(View.INVISIBLE);

        // Each listener reads the holder's position at click time, because rows may have shifted
        // since this bind; NO_POSITION means the holder is leaving the list and the click is
        // ignored.
        btnRead.setOnClickListener((view) -> { int p = ViewHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onReadToggle(p, ViewHolder, view); });
        btnBlock.setOnClickListener((view) -> { int p = ViewHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onBlockClick(p, view); });
        btnFavorites.setOnClickListener((view) -> { int p = ViewHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFavoriteToggle(p, ViewHolder, view); });
        btnFollow.setOnClickListener((view) -> { int p = ViewHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFollowToggle(p, ViewHolder, view); });

        ViewHolder.content.setOnClickListener((view) -> { int p = ViewHolder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onItemClick(ViewHolder, p, selectedColorId, colorId, view); });

        // On TV the focused row is highlighted, since there is no touch selection there.
        if (AppConfig.isTvMode()) {
            ViewHolder.content.setOnFocusChangeListener((view, focused) -> {
                if (focused) {
                    view.setBackgroundColor(selectedColorId);
                } else {
                    view.setBackgroundColor(colorId);
                }
            });
        }

        // Items that have a url but lack a cover or description are loaded here while the rest of
        // the row shows; only the missing fields get placeholders.
        if ((AppConfig.isNullOrEmpty(data.imageUrl) || AppConfig.isNullOrEmpty(data.description)) && !loadingTitles.contains(data.title))
        {
            if (AppConfig.isNullOrEmpty(data.imageUrl))
                ViewHolder.cover.setImageResource(R.drawable.loading_icon);
            if (AppConfig.isNullOrEmpty(data.description))
                ViewHolder.descriptionText.setText(context.getString(R.string.string_loading));

            final LoadItemTask task = new LoadItemTask(this, data, position);
            task.executeOnExecutor(AppConfig.executor);
            loadingTitles.add(data.title);
        }

        // The tag records which URL this bind asked for, so a late notice for an earlier item on a
        // recycled holder is dropped. Spaces in the title become dashes, e.g. "One Piece" gives
        // ".../AnimeViet/One-Piece".
        ViewHolder.noticeText.setText("..");

        String animeUrl = AppConfig.baseUrl + "AnimeViet/" + data.title.replaceAll(" ", "-");

        ViewHolder.noticeText.setTag(animeUrl);
        new AppConfig.NoticeFetchTask(animeUrl, notice -> {
            if (animeUrl.equals(ViewHolder.noticeText.getTag()))
                ViewHolder.noticeText.setText(notice);
        }).executeOnExecutor(AppConfig.executor);
    }

    /**
     * Outside select mode, the old highlighted row is rebound to clear its color, the item is
     * handed to Detail through AppConfig.selectedItem, and Detail is started. In select mode the
     * checkbox is flipped in code and selectedTitles follows it. Any open tooltip is cleared in
     * both cases.
     */
    private void onItemClick(AnimeViewHolder ViewHolder, int position, @ColorInt int selectedColorId, @ColorInt int colorId, View v) {
        YoYo.with(Techniques.Shake).duration(200).playOn(ViewHolder.itemView);
        final AnimeItem item = items.get(position);

        if (!selectMode) {
            // A previous value below zero means no row was highlighted, so there is nothing to
            // rebind.
            int previous = selectedPosition; setSelectedPosition(position); if (previous != position && previous >= 0) notifyItemChanged(previous);
            ViewHolder.content.setBackgroundColor(selectedColorId);

            AppConfig.selectedItem = item;
            Intent intentDetail = new Intent(context, Detail.class);
            context.startActivity(intentDetail);
        } else {
            ViewHolder.checkBox.setChecked(!ViewHolder.checkBox.isChecked());
            if (ViewHolder.checkBox.isChecked()) {
                selectedTitles.add(item.title);
                ViewHolder.content.setBackgroundColor(selectedColorId);
            } else {
                selectedTitles.remove(item.title);
                ViewHolder.content.setBackgroundColor(colorId);
            }
        }
        if (tooltipLayout != null)
            tooltipLayout.removeAllViews();
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The footer also gets an AnimeViewHolder, built with a null context over the loading layout.
     */
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_anime, parent, false);
            return new AnimeViewHolder(context, v);
        }
        else
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading, parent, false);
            return new AnimeViewHolder(null, v);

        }
    }

    private void onDescriptionClick(View v)
    {
        showDescription(v);
    }

    /**
     * The background is set on the checkbox's parent view.
     */
    private void onSelectCheckChanged(int position, @ColorInt int selectedColorId, @ColorInt int colorId, View v)
    {
        final AnimeItem item = items.get(position);

        if (((CheckBox)v).isChecked()) {
            selectedTitles.add(item.title);
            View parent = (View)(v.getParent());

            parent.setBackgroundColor(selectedColorId);
        } else {
            selectedTitles.remove(item.title);
            View parent = (View)(v.getParent());

            parent.setBackgroundColor(colorId);
        }
    }

    /**
     * The title is put at the front of the BLOCK list, the item is saved to the repository if it
     * is not stored yet, and its row is removed at once.
     */
    private void onBlockClick(int position, View v)
    {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        final AnimeItem item = items.get(position);

        ArrayList<String> blocks = AppConfig.getInstance().getDatabase(context).getList("BLOCK");
        blocks.add(0, item.title);
        AppConfig.getInstance().getDatabase(context).putList("BLOCK", blocks);

        if (AnimeRepository.exists(item.title) == false)
            AnimeRepository.save(item);

        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Tag 0 means the item is not yet a favorite. Adding removes the title first and then puts it
     * in front, so it appears once and comes first: ["A","B"] with B added gives ["B","A"].
     * setDataChanged marks the stored lists as changed.
     */
    private void onFavoriteToggle(int position, AnimeViewHolder HolderView, View v)
    {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        final AnimeItem item = items.get(position);
        final ImageButton btn = (ImageButton)v;

        if ((int) btn.getTag() == 0) {

            ArrayList<String> favs = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            favs.remove(item.title);
            favs.add(0, item.title);
            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", favs);
            AppConfig.getInstance().setDataChanged(context, true);

            btn.setImageResource(R.drawable.favorites_icon);
            btn.setTag(1);
            HolderView.favoriteBadge.setVisibility(View.VISIBLE);

            // An item with episodes is saved at once; without episodes its details are filled on a
            // new thread first.
            if (item.episodes.size() > 0) {
                if (AnimeRepository.exists(item.title) == false)
                    AnimeRepository.save(item);
            }
            else {
                // fillDetails changes the item off the main thread, and the save runs even if the
                // fetch failed.
                new Thread(() -> {
                    try {
                        CommonData.getInstance().fillDetails(item.title, item, item.url);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (AnimeRepository.exists(item.title) == false)
                        AnimeRepository.save(item);

                }).start();
            }
        }
        else
        {
            ArrayList<String> favs = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
            favs.remove(item.title);
            AppConfig.getInstance().getDatabase(context).putList("FAVORITES", favs);
            AppConfig.getInstance().setDataChanged(context, true);

            btn.setImageResource(R.drawable.unfavorites_icon);
            btn.setTag(0);
            HolderView.favoriteBadge.setVisibility(View.INVISIBLE);
        }

        // The row is removed whichever way the toggle went; otherwise it is rebound so its badges
        // and icons match the stored list.
        if (removeOnFavorite) {
            items.remove(position);
            notifyItemRemoved(position);
        }
        else
            notifyItemChanged(position);
    }

    /**
     * Works the same as onFavoriteToggle, using the FOLLOW list and removeOnFollow.
     */
    private void onFollowToggle(int position, AnimeViewHolder HolderView, View v)
    {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        final AnimeItem item = items.get(position);
        final ImageButton btn = (ImageButton)v;

        if ((int)btn.getTag() == 0) {

            ArrayList<String> follows = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            follows.remove(item.title);
            follows.add(0, item.title);
            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", follows);
            AppConfig.getInstance().setDataChanged(context, true);

            btn.setImageResource(R.drawable.follow_icon);
            btn.setTag(1);
            HolderView.followBadge.setVisibility(View.VISIBLE);

            if (item.episodes.size() > 0) {
                if (AnimeRepository.exists(item.title) == false)
                    AnimeRepository.save(item);
            }
            else {
                new Thread(() -> {
                    try {
                        CommonData.getInstance().fillDetails(item.title, item, item.url);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (AnimeRepository.exists(item.title) == false)
                        AnimeRepository.save(item);

                }).start();
            }
        }
        else
        {
            ArrayList<String> follows = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
            follows.remove(item.title);
            AppConfig.getInstance().getDatabase(context).putList("FOLLOW", follows);
            AppConfig.getInstance().setDataChanged(context, true);

            btn.setImageResource(R.drawable.unfollow_icon);
            btn.setTag(0);
            HolderView.followBadge.setVisibility(View.INVISIBLE);
        }

        if (removeOnFollow) {
            items.remove(position);
            notifyItemRemoved(position);
        }
        else
            notifyItemChanged(position);
    }

    /**
     * updateItem runs before the flip. Every episode's watched flag and item.unread are set to the
     * new state, and the item is always saved, even if already stored. No notify follows, so the
     * row's alpha changes on its next bind.
     */
    private void onReadToggle(int position, AnimeViewHolder HolderView, View v)
    {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        AppConfig config = AppConfig.getInstance();
        final AnimeItem item = items.get(position);
        config.updateItem(item);

        final ImageButton btn = (ImageButton)v;
        if ((int) btn.getTag() == 0) {
            btn.setImageResource(R.drawable.read_icon);
            btn.setTag(1);
            HolderView.unreadBadge.setVisibility(View.INVISIBLE);
            item.unread = false;
            for (AnimeItem.Episode2 part: item.episodes)
                part.watched = true;
            AnimeRepository.save(item);
        }
        else
        {
            btn.setImageResource(R.drawable.unread_icon);
            btn.setTag(0);
            HolderView.unreadBadge.setVisibility(View.VISIBLE);
            item.unread = true;
            for (AnimeItem.Episode2 part: item.episodes)
                part.watched = false;
            AnimeRepository.save(item);
        }
    }

    /**
     * The wave animation plays even without a tooltip host. Existing tooltips are removed first,
     * so at most one is shown, and its text comes from the view's tag.
     */
    private void showDescription(View v)
    {
        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);

            if (tooltipLayout == null)
                return;

            tooltipLayout.removeAllViews();

            String description = (String)v.getTag();

            ToolTip toolTip = new ToolTip();
            toolTip.withText(description);
            toolTip.withColor(Color.DKGRAY);
            toolTip.withShadow();
            toolTip.withAnimationType(ToolTip.AnimationType.FROM_TOP);

            tooltipLayout.showToolTipForView(toolTip, v);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }
}
