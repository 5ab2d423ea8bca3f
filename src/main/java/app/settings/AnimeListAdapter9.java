/*
 * RecyclerView adapter that shows anime items as swipeable rows, plus an optional trailing loading
 * row. Binding fills each row from its item, from the FAVORITES and FOLLOW lists in the app
 * database, and from cached cover bitmaps. An item that lacks a url, image or description starts a
 * background TitleLoadTask, which merges the fetched data and then refreshes the row. Swipe
 * buttons toggle read, favorite and follow state or block the title, writing to the database and
 * AnimeRepository, and can remove the row. In selection mode a tap toggles the row's checkbox and
 * records the title in checkedTitles instead of opening Detail.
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

import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.de.activity.Detail;
import com.calbeno.de.common.AnimeInfoFetcher;
import com.calbeno.de.common.ImageLoadTask;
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

public class AnimeListAdapter9 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Same list object the caller passed in, so the removals made by the block, favorite and
	 * follow handlers also change the caller's list.
	 */
	private List<AnimeItem> items;
	/**
	 * Row highlighted while not in selection mode; onBindViewHolder compares it with each row's
	 * position, and onItemClicked moves it and rebinds the old row.
	 */
	private int selectedPosition;
	/**
	 * May be null; then description buttons stay hidden and showDescription returns before
	 * building a tooltip.
	 */
	private ToolTipRelativeLayout tooltipLayout;

	public boolean selectionMode = false;
	/**
	 * Holds titles rather than positions, so a check still matches its item after rows are removed
	 * or shifted.
	 */
	public List<String> checkedTitles;
	/**
	 * Titles that already have a TitleLoadTask started; a rebind does not fetch them again. Titles
	 * leave it only through clearSelection.
	 */
	public List<String> loadingTitles;
	/**
	 * With either remove flag set, the left swipe reveals bottom_wrapper instead of
	 * bottom_wrapper_block.
	 */
	public boolean removeWhenUnfavorited = false;
	public boolean removeWhenUnfollowed = false;
	/**
	 * Adds one position past the items; getItemViewType maps it to type 0, the loading layout.
	 */
	public boolean showLoadingFooter = true;

	private Context context;

	public AnimeListAdapter9(Context context, ArrayList<AnimeItem> items, int initialSelectedPosition, ToolTipRelativeLayout toolTipRelativeLayout){
		this.context = context;
		this.items = items;
		this.selectedPosition = initialSelectedPosition;
		tooltipLayout = toolTipRelativeLayout;
		checkedTitles = new ArrayList<>();
		loadingTitles = new ArrayList<>();
	}

	@NonNull
	@Override
	public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		// Type 1 is a real row. The footer holder gets no context; binding returns before using
		// it, because its position is past the end of the items.
		if (viewType == 1) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_anime, parent, false);
			AnimeViewHolder mh = new AnimeViewHolder(context, v);
			return mh;
		} else {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
			AnimeViewHolder mh = new AnimeViewHolder(null, v);
			return mh;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Example: with 3 items and the footer on, getItemCount is 4 and position 3 yields type 0.
		if(position<items.size()){
			return 1;
		}
		else {
			return 0;
		}
	}

	public void setSelectedPosition(int position){
		selectedPosition = position;
	}

	public void clearSelection(){
		checkedTitles.clear();
		loadingTitles.clear();
	}

	@Override
	public long getItemId(int position){
		return 0;
	}

	/**
	 * Holds the adapter only through a WeakReference, so a pending task does not keep the adapter
	 * alive.
	 */
	private static class TitleLoadTask extends android.os.AsyncTask<Void, Void, Void> {

		private WeakReference<AnimeListAdapter9> adapterRef;
		AnimeItem item;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Lookup order: repository first. If that misses and the item has no url, the
				// whole entry is fetched by title. If the url is known but the image or
				// description is empty, details are filled into the item itself. If the url is
				// known and both are present, result stays null and nothing is merged.
				AnimeItem result = AnimeRepository.find(item.title);
				if(null==result){
					if(item.url.isEmpty()){
						result = AnimeInfoFetcher.getInstance().fetchAnime(item.title);
					}
					else {
						if(item.imageUrl.isEmpty() || item.description.isEmpty()){
							result = item;
							AnimeInfoFetcher.getInstance().fillDetails(item.title, result, item.url);
						}
					}
				}

				// Only a result with a url is merged. The date is written after mergeItem, so the
				// value stored under "DATE-" plus the title is the item's date as the merge left
				// it.
				if(result!=null && !result.url.isEmpty()){
					AppConfig.getInstance().mergeItem(item, result);

					AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).edit().putString(
							"DATE-" + item.title, item.date
					).apply();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Refreshes the item's current row, if it is still listed. If the adapter was already
				// collected, get() yields null and the throw is caught below.
				int i = adapterRef.get().items.indexOf(item); if(i >= 0) adapterRef.get().notifyItemRangeChanged(i, 1);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		private TitleLoadTask(AnimeListAdapter9 adapter, AnimeItem initialItem, int itemPosition){
			adapterRef = new WeakReference<>(adapter);
			item = initialItem;
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vholder, int position) {
		AnimeViewHolder mHolder = ((AnimeViewHolder) vholder);

		int absPos = vholder.getAbsoluteAdapterPosition();

		// The footer position has no item, so it binds nothing.
		if(absPos >= items.size()){
			return;
		}
		mHolder.adapterPosition = absPos;

		boolean follow = false;
		AnimeItem item = items.get(absPos);
		if(item==null){
			return;
		}
		mHolder.titleView.setText(item.title.replaceAll("&amp;", "&"));

		// With no url yet, the row shows placeholders and returns before swipe and button setup;
		// the task's refresh rebinds it later. If a load for this title is already running, the
		// check fails and the row is fully bound even though the url is still empty.
		if(AppConfig.isNullOrEmpty(item.url) && !loadingTitles.contains(item.title)){
			mHolder.imageView.setImageResource(R.drawable.loading_icon);
			mHolder.episodeView.setText("");
			mHolder.descriptionView.setText(this.context.getString(R.string.string_loading));
			mHolder.viewsView.setText("");
			new TitleLoadTask(AnimeListAdapter9.this, item, absPos).executeOnExecutor(AppConfig.executor);
			loadingTitles.add(item.title);
			return;
		}

		mHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		mHolder.swipeLayout.setClickToClose(true);

		// Both remove flags off reveals the block wrapper on the left; otherwise the other left
		// wrapper.
		if (!removeWhenUnfavorited && !removeWhenUnfollowed) {
			mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mHolder.itemView.findViewById(R.id.bottom_wrapper_block));
		}
		else {
			mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, mHolder.itemView.findViewById(R.id.bottom_wrapper));
		}

		mHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, mHolder.itemView.findViewById(R.id.bottom_wrapper2));

		ImageButton favoriteButton = mHolder.swipeLayout.findViewById(R.id.btnFavorites);
		ImageButton followButton = mHolder.swipeLayout.findViewById(R.id.btnFollow);
		ImageButton readButton = mHolder.swipeLayout.findViewById(R.id.btnRead);
		ImageButton blockButton = mHolder.swipeLayout.findViewById(R.id.btnBlock);

		// Holders are recycled, so old listeners are cleared first; otherwise each rebind would
		// add one more listener and replay the animations again on every open.
		mHolder.swipeLayout.removeAllSwipeListener();
		mHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
			@Override
			public void onOpen(SwipeLayout layout) {
				YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
				YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFollow));
				YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
				YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnBlock));
			}
		});

		// A row counts as read only when it has at least one episode and every episode is watched.
		// Example: 3 episodes with one unwatched gives the unread icon, tag 0 and alpha 1. An
		// empty episode list also counts as unread. The tag is read back in onReadToggled.
		boolean allRead = true;
		for(AnimeItem.Episode2 epi : item.episodes){
			if(!epi.watched){allRead = false;}
		}
		if(allRead && item.episodes.size()>0){
			readButton.setImageResource(R.drawable.read_icon);
			readButton.setTag(1);
			mHolder.contentLayout.setAlpha(0.6f);
		}
		else {
			readButton.setImageResource(R.drawable.unread_icon);
			readButton.setTag(0);
			mHolder.contentLayout.setAlpha(1f);
		}

		// Favorite state is read again from the database on every bind and written into
		// item.favorite, which drives favoriteBadge below.
		if (AppConfig.getInstance().getDatabase(context).getList("FAVORITES").contains(item.title)) {
			favoriteButton.setImageResource(R.drawable.favorites_icon);
			favoriteButton.setTag(1);
			item.favorite = true;
		} else{
			favoriteButton.setImageResource(R.drawable.unfavorites_icon);
			favoriteButton.setTag(0);
			item.favorite = false;
		}

		if (AppConfig.getInstance().getDatabase(context).getList("FOLLOW").contains(item.title)) {
			followButton.setImageResource(R.drawable.follow_icon);
			followButton.setTag(1);
			follow = true;
		} else{
			followButton.setImageResource(R.drawable.unfollow_icon);
			followButton.setTag(0);
			follow = false;
		}


		// The checked state comes from checkedTitles, because a recycled checkbox still holds the
		// previous row's state.
		if(selectionMode){
			mHolder.checkBox.setVisibility(View.VISIBLE);
			mHolder.checkBox.setChecked(checkedTitles.contains(item.title));
		}
		else {
			mHolder.checkBox.setVisibility(View.GONE);
		}

		mHolder.titleView.setText(item.title.replaceAll("&amp;", "&"));

		if(AppConfig.isNullOrEmpty(item.date)){
			mHolder.statusView.setVisibility(View.INVISIBLE);
		}
		else {

			mHolder.statusView.setVisibility(View.VISIBLE);
			mHolder.statusView.setText(item.date);
		}

		// Builds the episode label. Example: lastEpisode "Naruto 12" with title "Naruto" leaves
		// "12". If the episode word is absent, the regex changes nothing. "12" is at most 5
		// characters, so the episode word is put in front.
		String ep = item.lastEpisode;
		String animeName = item.title;
		ep = ep.replace(animeName, "");
		ep = ep.trim();

		// Drops everything before the last occurrence of the episode word. The word is used as a
		// regular expression.
		ep = ep.replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num));
		ep = ep.trim();

		if(ep.length()<=5){
			ep = context.getString(R.string.value_episode_num) + " " + ep;
		}

		// A non-empty item.episode replaces the derived label.
		if(!item.episode.isEmpty()){
			mHolder.episodeView.setText(item.episode);
		}
		else {
			mHolder.episodeView.setText(ep);
		}

		mHolder.viewsView.setText(item.views);
		// Keeps only the digits and regroups them. Example: "1.234.567" becomes "1234567", then
		// "1,234,567 views" with an English default locale. If there are no digits,
		// Long.valueOf("") throws, the exception is caught, and the raw text set above stays.
		if (!AppConfig.isNullOrEmpty(item.views)) {
			try {
				String noteS = item.views.replaceAll("[^\\d]", "");
				DecimalFormat formatter = new DecimalFormat("#,###,###");
				mHolder.viewsView.setText(formatter.format(Long.valueOf(noteS)) + " views");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if(!AppConfig.isNullOrEmpty(item.time)){
			mHolder.viewsView.setText(AppConfig.formatTimestamp(item.time));
		}

		mHolder.descriptionView.setText(item.description);

		// The button appears only for descriptions of at least 100 characters; the full text
		// travels in the tag to showDescription.
		if(tooltipLayout!=null && item.description.length()>=100){
			mHolder.descriptionButton.setVisibility(View.VISIBLE);
			mHolder.descriptionButton.setTag(item.description);
			mHolder.descriptionButton.setOnClickListener((View v) ->
				AnimeListAdapter9.this.onDescriptionClicked(v)
			);
		}
		else {
			mHolder.descriptionButton.setVisibility(View.INVISIBLE);
		}

		String imgUrl = item.imageUrl;
		// The cached cover file is named after the title plus ".jpg" in coverPath. On a miss,
		// ImageLoadTask receives the url, that name and the path.
		String thumbName = item.title + ".jpg";
		Bitmap thumb = AppConfig.getInstance().loadBitmap(thumbName, AppConfig.coverPath);
		if (thumb != null) {
			mHolder.imageView.setImageBitmap(thumb);
		} else {
			new ImageLoadTask(mHolder.imageView).executeOnExecutor(AppConfig.executor, imgUrl, thumbName, AppConfig.coverPath);
		}

		// Normal and selected background colors come from the current theme and are captured by
		// the listeners below.
		Resources.Theme theme = context.getTheme();
		TypedValue tvBase = new TypedValue();
		TypedValue tvSelect = new TypedValue();
		theme.resolveAttribute(R.attr.backgroundColor, tvBase, true);
		theme.resolveAttribute(R.attr.bgSelectedColor, tvSelect, true);
		int color = tvBase.data;
		int selectColor = tvSelect.data;

		if (!selectionMode) {
			// Here I am just highlighting the background
			if(absPos != selectedPosition){
				mHolder.contentLayout.setBackgroundColor(color);
			}
			else {
				mHolder.contentLayout.setBackgroundColor(selectColor);
			}
		}
		else {
			// In selection mode the background follows the checkbox; the listener looks up the
			// position at click time.
			mHolder.checkBox.setOnClickListener((View v) -> {
				int pos = mHolder.getAbsoluteAdapterPosition();
				if (pos != RecyclerView.NO_POSITION) onCheckboxToggled(pos, selectColor, color, v);
			});

			if(mHolder.checkBox.isChecked()){
				mHolder.contentLayout.setBackgroundColor(selectColor);
			}
			else {
				mHolder.contentLayout.setBackgroundColor(color);
			}
		}

		if(item.unread){
			mHolder.unreadBadge.setVisibility(View.VISIBLE);
		}
		else {
			mHolder.unreadBadge.setVisibility(View.INVISIBLE);
		}
		if(item.favorite){
			mHolder.favoriteBadge.setVisibility(View.VISIBLE);
		}
		else {
			mHolder.favoriteBadge.setVisibility(View.INVISIBLE);
		}
		if(follow){
			mHolder.followBadge.setVisibility(View.VISIBLE);
		}
		else {
			mHolder.followBadge.setVisibility(View.INVISIBLE);
		}

		// Handlers read the holder's current position when they run, so it still indexes items.
		readButton.setOnClickListener((View v) -> {
			int pos = mHolder.getAbsoluteAdapterPosition();
			if (pos != RecyclerView.NO_POSITION) onReadToggled(pos, mHolder, v);
		});

		blockButton.setOnClickListener((View v) -> {
			int pos = mHolder.getAbsoluteAdapterPosition();
			if (pos != RecyclerView.NO_POSITION) onBlockClicked(pos, v);
		});

		favoriteButton.setOnClickListener((View v) -> {
			int pos = mHolder.getAbsoluteAdapterPosition();
			if (pos != RecyclerView.NO_POSITION) onFavoriteToggled(pos, mHolder, v);
		});

		followButton.setOnClickListener((View v) -> {
			int pos = mHolder.getAbsoluteAdapterPosition();
			if (pos != RecyclerView.NO_POSITION) onFollowToggled(pos, mHolder, v);
		});

		mHolder.contentLayout.setOnClickListener((View v) -> {
			int pos = mHolder.getAbsoluteAdapterPosition();
			if (pos != RecyclerView.NO_POSITION) onItemClicked(mHolder, pos, selectColor, color, v);
		});

		// On TV the focused row takes the selected color and loses it on blur.
		if(AppConfig.isTvMode()) {
			mHolder.contentLayout.setOnFocusChangeListener((View v, boolean hasFocus) -> {
				if (hasFocus) {
					v.setBackgroundColor(selectColor);
				} else {
					v.setBackgroundColor(color);
				}
			});
		}

		// A row that has a url but no image or description has been fully bound; a TitleLoadTask
		// now fills the gaps, at most once per title.
		if(AppConfig.isNullOrEmpty(item.imageUrl) || AppConfig.isNullOrEmpty(item.description)){
			if(!loadingTitles.contains(item.title)){
				if (AppConfig.isNullOrEmpty(item.imageUrl)) {
					mHolder.imageView.setImageResource(R.drawable.loading_icon);
				}
				if (AppConfig.isNullOrEmpty(item.description)) {
					mHolder.descriptionView.setText(this.context.getString(R.string.string_loading));
				}
				new TitleLoadTask(AnimeListAdapter9.this, item, absPos).executeOnExecutor(AppConfig.executor);
				loadingTitles.add(item.title);
			}
		}


		// Example page path: title "One Piece" gives baseUrl + "AnimeGerman/One-Piece". The
		// callback shows the result only if the holder still shows the same title, since it may
		// have been recycled by then.
		mHolder.noticeView.setText("..");
		String pageUrl = AppConfig.baseUrl + "AnimeGerman/" + item.title.replaceAll(" ", "-");
		final String noticeTitle = item.title;
		new AppConfig.NoticeFetchTask(pageUrl, (String result) -> {
			int pos = mHolder.getAbsoluteAdapterPosition();
			if (pos != RecyclerView.NO_POSITION && pos < items.size() && items.get(pos) != null
					&& noticeTitle.equals(items.get(pos).title)) {
				mHolder.noticeView.setText(result);
			}
		}).executeOnExecutor(AppConfig.executor);

	}

	/**
	 * Tag 0 marks every episode watched and clears unread; tag 1 does the reverse. Both paths save
	 * the item to the repository.
	 */
	private void onReadToggled(final int position, AnimeViewHolder mHolder, View v){
		YoYo.with(Techniques.Shake).duration(500).playOn(v);

		AppConfig.getInstance().updateItem(items.get(position));

		ImageButton readButton = ((ImageButton) v);
		int readTag = (Integer) readButton.getTag();
		if (readTag == 0) {
			readButton.setImageResource(R.drawable.read_icon);
			readButton.setTag(1);
			mHolder.unreadBadge.setVisibility(View.INVISIBLE);
			items.get(position).unread = false;

			for(AnimeItem.Episode2 epi : items.get(position).episodes){
				epi.watched = true;
			}
			AnimeRepository.save(items.get(position));

		}
		else {
			readButton.setImageResource(R.drawable.unread_icon);
			readButton.setTag(0);
			mHolder.unreadBadge.setVisibility(View.VISIBLE);
			items.get(position).unread = true;

			for(AnimeItem.Episode2 epi : items.get(position).episodes){
				epi.watched = false;
			}
			AnimeRepository.save(items.get(position));
		}
	}

	/**
	 * Puts the title at the front of the BLOCK list, stores the item if the repository lacks it,
	 * then removes the row.
	 */
	private void onBlockClicked(int position, View v){
		YoYo.with(Techniques.Shake).duration(500).playOn(v);

		AnimeItem item = items.get(position);

		ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("BLOCK");
		list.add(0, item.title);
		AppConfig.getInstance().getDatabase(context).putList("BLOCK", list);

		if(!AnimeRepository.exists(item.title)) AnimeRepository.save(item);

		items.remove(position);
		notifyItemRemoved(position);
	}

	/**
	 * Tag 0 favorites the title: any earlier copy is removed and the title is placed first, so the
	 * list stays newest-first with no duplicates. The data is then marked changed.
	 */
	private void onFavoriteToggled(int position, AnimeViewHolder mHolder, View v){
		YoYo.with(Techniques.Shake).duration(500).playOn(v);

		AnimeItem item = items.get(position);

		ImageButton favoriteButton = ((ImageButton) v);
		int favoriteTag = (Integer) favoriteButton.getTag();
		if (favoriteTag == 0) {
			ArrayList<String> listFav = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
			listFav.remove(item.title);
			listFav.add(0, item.title);
			AppConfig.getInstance().getDatabase(context).putList("FAVORITES", listFav);
			AppConfig.getInstance().setDataChanged(context, true);

			favoriteButton.setImageResource(R.drawable.favorites_icon);
			favoriteButton.setTag(1);
			mHolder.favoriteBadge.setVisibility(View.VISIBLE);

			// Without episodes, the details are fetched on a separate thread before saving, so the
			// repository copy gets the fetched details.
			if(0<item.episodes.size()){
				if(!AnimeRepository.exists(item.title))
					AnimeRepository.save(item);
			}
			else {
				new Thread(() -> {
					try {
						AnimeInfoFetcher.getInstance().fillDetails(item.title, item, item.url);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
					if(!AnimeRepository.exists(item.title))
						AnimeRepository.save(item);
				}).start();
			}
		}
		else {
			ArrayList<String> listFav = AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
			listFav.remove(item.title);
			AppConfig.getInstance().getDatabase(context).putList("FAVORITES", listFav);
			AppConfig.getInstance().setDataChanged(context, true);

			favoriteButton.setImageResource(R.drawable.unfavorites_icon);
			favoriteButton.setTag(0);
			mHolder.favoriteBadge.setVisibility(View.INVISIBLE);
		}

		// The row is removed only when it was just unfavorited and the flag is set. Otherwise the
		// rebind reads the database list again.
		if(removeWhenUnfavorited && favoriteTag != 0) {
			items.remove(position);
			notifyItemRemoved(position);
		}
		else {
			notifyItemChanged(position);
		}
	}

	/**
	 * Same flow as onFavoriteToggled, using the FOLLOW list and removeWhenUnfollowed.
	 */
	private void onFollowToggled(int position, AnimeViewHolder mHolder, View v){
		YoYo.with(Techniques.Shake).duration(500).playOn(v);

		AnimeItem item = items.get(position);

		ImageButton followButton = ((ImageButton) v);
		int followTag = (Integer) followButton.getTag();
		if (followTag == 0) {
			ArrayList<String> listFav = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
			listFav.remove(item.title);
			listFav.add(0, item.title);
			AppConfig.getInstance().getDatabase(context).putList("FOLLOW", listFav);
			AppConfig.getInstance().setDataChanged(context, true);

			followButton.setImageResource(R.drawable.follow_icon);
			followButton.setTag(1);
			mHolder.followBadge.setVisibility(View.VISIBLE);

			if(0<item.episodes.size()){
				if(!AnimeRepository.exists(item.title))
					AnimeRepository.save(item);
			}
			else {
				new Thread(() -> {
					try {
						AnimeInfoFetcher.getInstance().fillDetails(item.title, item, item.url);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
					if(!AnimeRepository.exists(item.title))
						AnimeRepository.save(item);
				}).start();
			}
		}
		else {
			ArrayList<String> listFav = AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
			listFav.remove(item.title);
			AppConfig.getInstance().getDatabase(context).putList("FOLLOW", listFav);
			AppConfig.getInstance().setDataChanged(context, true);

			followButton.setImageResource(R.drawable.unfollow_icon);
			followButton.setTag(0);
			mHolder.followBadge.setVisibility(View.INVISIBLE);
		}

		if(removeWhenUnfollowed && followTag != 0) {
			items.remove(position);
			notifyItemRemoved(position);
		}
		else {
			notifyItemChanged(position);
		}
	}

	/**
	 * Outside selection mode, the click moves the highlight and hands the item to Detail through
	 * AppConfig.selectedItem; the intent carries no extras.
	 */
	private void onItemClicked(AnimeViewHolder mHolder, int position, @ColorInt int selectColor, @ColorInt int color, View v){
		YoYo.with(Techniques.Shake).duration(200).playOn(mHolder.itemView);

		AnimeItem item = items.get(position);

		if(!selectionMode){
			int previousPosition = selectedPosition;
			setSelectedPosition(position);
			// The old position can be -1 or past the end after removals, so it is rebound only
			// when it is in range.
			if(previousPosition != position && previousPosition >= 0 && previousPosition < items.size()) notifyItemChanged(previousPosition);
			mHolder.contentLayout.setBackgroundColor(selectColor);

			AppConfig.selectedItem = item;

			Intent iStart = new Intent(context, Detail.class);
			context.startActivity(iStart);
		}
		else {
			// setChecked does not fire the checkbox's click listener, so onCheckboxToggled does
			// not run a second time.
			mHolder.checkBox.setChecked(!mHolder.checkBox.isChecked());

			if(mHolder.checkBox.isChecked()){
				checkedTitles.add(item.title);
				mHolder.contentLayout.setBackgroundColor(selectColor);
			}
			else {
				checkedTitles.remove(item.title);
				mHolder.contentLayout.setBackgroundColor(color);
			}
		}

		// Any open description tooltip closes on a row click.
		if(tooltipLayout != null){
			tooltipLayout.removeAllViews();
		}
	}

	/**
	 * The click has already flipped the checkbox, so its new state decides whether to add or
	 * remove the title and which color to give the checkbox's parent view.
	 */
	private void onCheckboxToggled(int position, @ColorInt int selectColor, @ColorInt int color, View v) {
		AnimeItem item = items.get(position);

		if(((CheckBox) v).isChecked()){
			checkedTitles.add(item.title);
			((View)v.getParent()).setBackgroundColor(selectColor);
		}
		else {
			checkedTitles.remove(item.title);
			((View)v.getParent()).setBackgroundColor(color);
		}
	}

	private void onDescriptionClicked(View v) {
		showDescription(v);
	}

	private void showDescription(View v) {
		try {
			YoYo.with(Techniques.Wave).duration(500).playOn(v);

			if(tooltipLayout == null){
				return;
			}

			// Only one tooltip at a time: existing ones are cleared first, and the text comes from
			// the tag set during binding.
			tooltipLayout.removeAllViews();
			String descr = (String) v.getTag();

			ToolTip toolTip = new ToolTip();
			toolTip.withText(descr);
			toolTip.withColor(Color.DKGRAY);
			toolTip.withShadow();
			toolTip.withAnimationType(ToolTip.AnimationType.FROM_TOP);
			tooltipLayout.showToolTipForView(toolTip, v);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		// Example: 10 items with the footer shown gives 11.
		return  items.size() + (showLoadingFooter ? 1 : 0);
	}

}
