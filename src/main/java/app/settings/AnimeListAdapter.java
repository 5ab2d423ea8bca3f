/*
 * Binds a list of anime items to RecyclerView rows with swipe actions (favorite, follow, mark
 * read, block), plus an optional trailing loading row. onBindViewHolder fills each row from the
 * item, from the FAVORITES and FOLLOW lists in the app database, and from a cached cover bitmap.
 * Items missing a URL, cover or description are completed by CellLoadTask in the background, which
 * then refreshes their row. The click handlers re-read the holder's position, update the database
 * lists and AnimeRepository, then remove the row or rebind it. loadingIds and selectedIds are
 * keyed by title and shared between binding and the handlers.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.ar.activity.Detail;
import com.calbeno.ar.common.AnimeFetcher;
import com.calbeno.ar.common.CoverLoader;
import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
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

public class AnimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	private List<AnimeItem> items;
	/**
	 * Row highlighted in single-select mode; onItemClick moves it and rebinds the row it leaves.
	 */
	private int selectedPosition;
	/**
	 * When set, rows show checkboxes and a row click toggles selection instead of opening Detail.
	 */
	public boolean multiSelect = false;
	/**
	 * With either remove flag set, a toggle removes the row and the left swipe reveals
	 * bottom_wrapper instead of bottom_wrapper_block.
	 */
	public boolean removeOnFavorite = false;
	public boolean removeOnFollow = false;
	/**
	 * Holds titles, not positions, so entries still match after rows are removed or reordered.
	 */
	public List<String> selectedIds;
	/**
	 * Titles whose CellLoadTask has started; an entry is added each time a task starts and is
	 * removed only by clearSelection, so rebinding a row does not fetch again.
	 */
	public List<String> loadingIds;
	/**
	 * Adds one extra position after the last item, drawn with the loading layout.
	 */
	public boolean showFooter = true;
	/**
	 * May be null; then the info button stays hidden and showDescription does nothing but animate.
	 */
	private ToolTipRelativeLayout tooltipLayout;
	
	/**
	 * The list is kept by reference, so block and remove actions also shrink the caller's list.
	 */
	public AnimeListAdapter(Context context, ArrayList<AnimeItem> items, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
		this.context = context;
		this.items = items;
		this.selectedPosition = selectedPosition;
		this.tooltipLayout = tooltipLayout;
		this.selectedIds = new ArrayList();
		this.loadingIds = new ArrayList();
	}

	/**
	 * Emptying loadingIds lets items that are still incomplete be fetched again on their next
	 * bind; no rows are notified here.
	 */
	public void clearSelection() {
		selectedIds.clear();
		loadingIds.clear();
	}
	
	@Override
	public int getItemCount() {
		int extraItems = 0;
		if (showFooter) extraItems = 1;
		return this.items.size() + extraItems;
	}


	 
	@Override
	public int getItemViewType(int position) {
		// Any position at or past the item count is the footer (type 0); real items are type 1.
		if (position >= this.items.size()) return 0;
	    return 1;
	}
	
	@NonNull
	@Override
	public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
    		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_anime, parent, false);
			return new AnimeViewHolder(this.context, v);
        }
         else {
        	// The footer holder is built with a null context because it is never filled.
        	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
        	return new AnimeViewHolder(null, v);
        }
	}

	
	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
	
		final AnimeViewHolder holder = (AnimeViewHolder)viewHolder;
		// The adapter position is read from the holder instead of the position parameter; the
		// button and row listeners below read it again when clicked.
		final int adapterPosition = holder.getAbsoluteAdapterPosition();
		
		// A footer position has nothing to bind.
		if (adapterPosition >= this.items.size()) {
			return;
		}
		holder.boundPosition = adapterPosition;
		final AnimeItem item = this.items.get(adapterPosition);
		
		if (item == null) return;
		
    	// The title is set before the early return below so that placeholder rows still show it;
    	// "&amp;" entities are shown as "&".
    	holder.titleView.setText(item.title.replaceAll("&amp;", "&"));
   	
		// Without a URL the row can't be bound yet: show placeholders, fetch once, and return
		// before any listener is wired. The task refreshes the item's row when done.
		if (AppConfig.isNullOrEmpty(item.url) && !loadingIds.contains(item.title)) {
		    holder.coverView.setImageResource(R.drawable.loading_icon);
    	    holder.episodeView.setText("");
    	    holder.descriptionView.setText(context.getString(R.string.string_loading));
    	    holder.viewsView.setText("");
    	    new CellLoadTask(this, item, adapterPosition).executeOnExecutor(AppConfig.executor);
    	    // Recording the title right after starting the task keeps later binds of this row from
    	    // starting a second fetch.
    	    loadingIds.add(item.title);
    	    return;
		}
		
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        
        // The left edge reveals the full action panel only in lists that remove rows on favorite
        // or follow; the right edge always reveals bottom_wrapper2.
        if (removeOnFavorite || removeOnFollow) {
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        } else {
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper_block));
        	
		}
		holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
		
		
        ImageButton btnFavorites = holder.swipeLayout.findViewById(R.id.btnFavorites);
        ImageButton btnFollow = holder.swipeLayout.findViewById(R.id.btnFollow);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        ImageButton btnBlock = holder.swipeLayout.findViewById(R.id.btnBlock);
        
        // The tag marks that the open animation listener is already attached, so a recycled holder
        // does not gain another listener on every bind.
        if (holder.swipeLayout.getTag(R.id.btnFavorites) == null) {
            holder.swipeLayout.setTag(R.id.btnFavorites, Boolean.TRUE);
            holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    YoYo.with(Techniques.Tada).duration(500L).playOn(layout.findViewById(R.id.btnFavorites));
                    YoYo.with(Techniques.Tada).duration(500L).playOn(layout.findViewById(R.id.btnFollow));
                    YoYo.with(Techniques.Tada).duration(500L).playOn(layout.findViewById(R.id.btnRead));
                    YoYo.with(Techniques.Tada).duration(500L).playOn(layout.findViewById(R.id.btnBlock));
                }
            });
        }

		// The row counts as read only if it has at least one episode and all are watched; then it
		// is dimmed to 60% opacity. The button tag (1 read, 0 unread) is what onToggleRead reads
		// on click.
		boolean allRead = true;
		for (AnimeItem.Episode2 ep : item.episodes) if (!ep.watched) allRead= false; 
		if (allRead && item.episodes.size() > 0) {
			btnRead.setImageResource(R.drawable.read_icon);
			btnRead.setTag(1);
			holder.container.setAlpha(0.6f);
		} else {
			btnRead.setImageResource(R.drawable.unread_icon);
			btnRead.setTag(0);
			holder.container.setAlpha(1f);
		}
		
		
		// Favorite state is read from the database on every bind and copied into item.favorite,
		// which drives favoriteIndicator further down.
		if (AppConfig.getInstance().getDatabase(context).getList("FAVORITES").contains(item.title)) {
			btnFavorites.setImageResource(R.drawable.favorites_icon);
			btnFavorites.setTag(1); //favorite
			item.favorite = true;
		} else {
			btnFavorites.setImageResource(R.drawable.unfavorites_icon);
			btnFavorites.setTag(0);
			item.favorite = false;
		}
		
		boolean isFollow = false;
		// Follow state is kept only in the local isFollow, which later sets followIndicator.
		if (AppConfig.getInstance().getDatabase(context).getList("FOLLOW").contains(item.title)) {
			btnFollow.setImageResource(R.drawable.follow_icon);
			btnFollow.setTag(1); 
			isFollow = true;
		} else {
			btnFollow.setImageResource(R.drawable.unfollow_icon);
			btnFollow.setTag(0);
		}

		if (multiSelect) {
			holder.checkBox.setVisibility(View.VISIBLE);
			// The checkbox is restored from selectedIds because recycled holders keep the previous
			// row's check state.
			holder.checkBox.setChecked(selectedIds.contains(item.title));
		}
		else {
			holder.checkBox.setVisibility(View.GONE);
		}

		holder.titleView.setText(item.title.replaceAll("&amp;", "&"));
		
        if (AppConfig.isNullOrEmpty(item.date)) {
        	// INVISIBLE rather than GONE keeps the layout space, so rows stay aligned with or
        	// without a date.
        	holder.dateView.setVisibility(View.INVISIBLE);
        } else {
        	holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(item.date);
        }
        
        // The title is stripped from lastEpisode, and a short remainder gets the localized episode
        // prefix. Example: title "Naruto", lastEpisode "Naruto 12" gives "12", shown as the prefix
        // plus " 12"; a remainder longer than five characters is shown unprefixed.
        String episodeNum = item.lastEpisode.replace(item.title, "").trim();
        if (episodeNum.length() <= 5) {
            episodeNum = context.getString(R.string.value_episode_num) + " " + episodeNum;
        }
        
        // A non-empty episode label overrides the derived text.
        if (!item.episode.isEmpty()) {
            episodeNum = item.episode; 
        }

        holder.episodeView.setText(episodeNum);
        holder.viewsView.setText(item.views);
        // Non-digits are stripped and the number regrouped, so "1234567 watching" becomes
        // "1,234,567 views". With no digits Long.valueOf("") throws, the exception is caught, and
        // the raw views text set above stays. With no views, a formatted timestamp is shown
        // instead.
        if (!AppConfig.isNullOrEmpty(item.views)) {
	        try {
			    String watchingStr = item.views.replaceAll("[^\\d]", "");
			    DecimalFormat formatter = new DecimalFormat("#,###,###");
			    long watchingLong = Long.valueOf(watchingStr).longValue();
			    String formattedWatchingVal = formatter.format(watchingLong);
			    holder.viewsView.setText(formattedWatchingVal + " views");
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }	
        } else if(!AppConfig.isNullOrEmpty(item.time)) {
        	holder.viewsView.setText(AppConfig.formatTimestamp(item.time));	
        }
        	 
        holder.descriptionView.setText(item.description);
        
        // The info button appears only for descriptions of 100 characters or more; the description
        // travels in the button's tag to showDescription.
        if (this.tooltipLayout != null && item.description.length() >= 100) {
        	holder.infoButton.setVisibility(View.VISIBLE);
            holder.infoButton.setTag(item.description);
            holder.infoButton.setOnClickListener(v -> onDescriptionClick(v));
        } else {
        	holder.infoButton.setVisibility(View.INVISIBLE);
        }
        
        // Covers are cached as "<title>.jpg" under AppConfig.coverPath; on a miss CoverLoader gets
        // the image URL, that file name and the path, in that order.
        String coverTileName = item.title + ".jpg";
        Bitmap bmp = AppConfig.getInstance().loadBitmap(coverTileName, AppConfig.coverPath);
        if (bmp != null) {
        	holder.coverView.setImageBitmap(bmp);
        	
        } else {
            new CoverLoader(holder.coverView).executeOnExecutor(AppConfig.executor, new String[] { item.imageUrl, coverTileName, AppConfig.coverPath });
        }
        
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValue2 = new TypedValue();
        // Both theme colors are resolved on every bind, and their data values are used directly as
        // colors by the lambdas below.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, typedValue2, true);
        final int bgColor = typedValue.data;
        final int bgSelectedColor = typedValue2.data;
        
        // Single-select highlights only selectedPosition; multi-select follows the checkbox that
        // was restored above.
        if (!multiSelect) {
            if (adapterPosition == this.selectedPosition) {
            	holder.container.setBackgroundColor(bgSelectedColor);
            } else {
            	holder.container.setBackgroundColor(bgColor);
            }
        } else {
        	// This listener keeps the position from bind time, while the button and row listeners
        	// below read the holder's position when clicked.
        	holder.checkBox.setOnClickListener(v -> onCheckChanged(adapterPosition, bgSelectedColor, bgColor, v));
        	if (holder.checkBox.isChecked()) {
            	holder.container.setBackgroundColor(bgSelectedColor);
            } else {
            	holder.container.setBackgroundColor(bgColor);
            }
        }
        
        if (item.unread) {
            holder.newIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.newIndicator.setVisibility(View.INVISIBLE);
        }
        
        if (item.favorite) {
            holder.favoriteIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIndicator.setVisibility(View.INVISIBLE);
        }
        
        if (isFollow) {
            holder.followIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.followIndicator.setVisibility(View.INVISIBLE);
        }
        
        // A NO_POSITION reading means the row is no longer bound to an item, and the click is
        // dropped.
        btnRead.setOnClickListener(v -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onToggleRead(p, holder, v); });
        btnBlock.setOnClickListener(v -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onBlockClick(p, v); });
        btnFavorites.setOnClickListener(v -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFavoriteClick(p, holder, v); });
        btnFollow.setOnClickListener(v -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onFollowClick(p, holder, v); });
        
        holder.container.setOnClickListener(v -> { int p = holder.getAbsoluteAdapterPosition(); if (p != RecyclerView.NO_POSITION) onItemClick(holder, p, bgSelectedColor, bgColor, v); });
                
		// In TV mode focus replaces touch, so the focused row takes the selected color.
		if (AppConfig.isTvMode()) holder.container.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				v.setBackgroundColor(bgSelectedColor);
			} else {
				v.setBackgroundColor(bgColor);
			}
		});
		
	    // An item that has a URL but lacks a cover or description is completed in the background;
	    // only the missing parts get placeholders, and loadingIds keeps this to one task per
	    // title.
	    if ((AppConfig.isNullOrEmpty(item.imageUrl) || AppConfig.isNullOrEmpty(item.description)) && !loadingIds.contains(item.title)) {
            if (AppConfig.isNullOrEmpty(item.imageUrl)) holder.coverView.setImageResource(R.drawable.loading_icon);
            if (AppConfig.isNullOrEmpty(item.description)) holder.descriptionView.setText(context.getString(R.string.string_loading));
            new CellLoadTask(this, item, adapterPosition).executeOnExecutor(AppConfig.executor);   
            loadingIds.add(item.title);
        }
        
 		holder.noticeView.setText("..");
 		// The page URL is derived from the title, e.g. "One Piece" gives baseUrl +
 		// "AnimeArabic/One-Piece". The tag lets the callback write only if the recycled view still
 		// shows that same page.
 		String slug = item.title.replaceAll(" ", "-");
 		String page = AppConfig.baseUrl + "AnimeArabic/" + slug;
 		holder.noticeView.setTag(page);
		AppConfig.NoticeFetchTask noticeFetchTask = new AppConfig.NoticeFetchTask(page, (info) -> {
			if (page.equals(holder.noticeView.getTag())) holder.noticeView.setText(info);
		});
	    noticeFetchTask.executeOnExecutor(AppConfig.executor);
        
	}

	@Override
	public long getItemId(int position) {
		return 0; 
	}

	/**
	 * No notify is sent here; callers refresh the affected rows themselves.
	 */
	public void setSelectedPosition (int val) {
		selectedPosition = val;
	}
	
	/**
	 * Single-select opens Detail; the item travels through AppConfig.selectedItem, not the intent.
	 * Multi-select toggles the row and mirrors it in selectedIds.
	 */
	private void onItemClick(AnimeViewHolder holder, int position, int selectedColor, int bgColor, View v) {
		YoYo.with(Techniques.Shake).duration(200L).playOn(holder.itemView);
		AnimeItem item = items.get(position);
        if (!multiSelect) {
			// Only the row that loses the highlight is rebound; the clicked row is colored
			// directly. A previous value below 0 means no row was highlighted.
			int previous = this.selectedPosition;
			setSelectedPosition(position);
			if (previous != position && previous >= 0) notifyItemChanged(previous);
			holder.container.setBackgroundColor(selectedColor);
			AppConfig.selectedItem = item;
			Intent myIntent = new Intent(context, Detail.class);
			context.startActivity(myIntent);
        } else {
        	holder.checkBox.setChecked(!holder.checkBox.isChecked());
            if (holder.checkBox.isChecked()) {
                selectedIds.add(item.title);
            	holder.container.setBackgroundColor(selectedColor);
            } else {
                selectedIds.remove(item.title);
            	holder.container.setBackgroundColor(bgColor);
            }
        }
        if (this.tooltipLayout != null) this.tooltipLayout.removeAllViews();
	}
	
	/**
	 * Colors the checkbox's parent view, the row container, to match the new check state.
	 */
	private void onCheckChanged(int position, int selectedColor, int bgColor, View v) {
		AnimeItem item = items.get(position);
        if (((CheckBox)v).isChecked()) {
            selectedIds.add(item.title);
            ((View)v.getParent()).setBackgroundColor(selectedColor);
        } else {
            selectedIds.remove(item.title);
            ((View)v.getParent()).setBackgroundColor(bgColor);
        }
	}
	
	private void onDescriptionClick(View v) {		
        showDescription(v);
	}
	
	/**
	 * The tag set at bind (0 unread, 1 read) picks the direction. Marking read sets every episode
	 * watched and clears unread, then saves the item; marking unread does the opposite.
	 */
	private void onToggleRead(int position, AnimeViewHolder holder, View v) {
        YoYo.with(Techniques.Shake).duration(500L).playOn(v);
        AnimeItem item = this.items.get(position);
        AppConfig.getInstance().updateItem(item);
        ImageButton button = (ImageButton) v;
        int value = (Integer)button.getTag();
        if (value == 0) {
            button.setImageResource(R.drawable.read_icon);
            button.setTag(1); 
            holder.newIndicator.setVisibility(View.INVISIBLE);
            item.unread = false;
            for (AnimeItem.Episode2 ep: item.episodes) ep.watched = true;
            AnimeRepository.save(item);
        } else {
            button.setImageResource(R.drawable.unread_icon);
            button.setTag(0);
            holder.newIndicator.setVisibility(View.VISIBLE);
            item.unread = true;
            for (AnimeItem.Episode2 ep: item.episodes) ep.watched = false;
            AnimeRepository.save(item);
        }
	}
	
	/**
	 * The title is pushed to the front of the BLOCK list, the item is stored if the repository
	 * lacks it, then the row is removed from both the list and the adapter.
	 */
	private void onBlockClick(int position, View v) {
    	YoYo.with(Techniques.Shake).duration(500L).playOn(v);
        
        AnimeItem item = items.get(position);
        
        ArrayList<String> blocked =  AppConfig.getInstance().getDatabase(context).getList("BLOCK");
		blocked.add(0, item.title);
		AppConfig.getInstance().getDatabase(context).putList("BLOCK", blocked);
		if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);

        this.items.remove(position);
        this.notifyItemRemoved(position);
	}
	
	private void onFavoriteClick(int position, AnimeViewHolder holder, View v) {
    	YoYo.with(Techniques.Shake).duration(500L).playOn(v);
        AnimeItem item = items.get(position);
	    ImageButton button = (ImageButton) v;
	    int value = (Integer)button.getTag();
	    if (value == 0) {
	    	ArrayList<String> favorites =  AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
	    	// Removing before inserting keeps the title listed once, newest first.
	    	favorites.remove(item.title);
	    	favorites.add(0, item.title);
	    	AppConfig.getInstance().getDatabase(context).putList("FAVORITES", favorites);
	    	AppConfig.getInstance().setDataChanged(context, true);
	        
            button.setImageResource(R.drawable.favorites_icon);
            button.setTag(1); 
            holder.favoriteIndicator.setVisibility(View.VISIBLE);
            
            // Storing needs episodes; without them a background thread fetches details into the
            // item first. The save still runs if that fetch throws.
            if (item.episodes.size() > 0) {
                if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
                
            } else {
                // episodes not loaded yet: fetch details before storing
                new Thread(() -> {
                    try {
                        AnimeFetcher.getInstance().fetchDetails(item.title, item, item.url);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
                }).start();
            }
            
	    } else {
	    	ArrayList<String> favorites =  AppConfig.getInstance().getDatabase(context).getList("FAVORITES");
	    	favorites.remove(item.title);
	    	AppConfig.getInstance().getDatabase(context).putList("FAVORITES", favorites);
	    	AppConfig.getInstance().setDataChanged(context, true);
	        
            button.setImageResource(R.drawable.unfavorites_icon);
            button.setTag(0);
            holder.favoriteIndicator.setVisibility(View.INVISIBLE);
	    }
	    
        // Otherwise the row is rebound, so the indicators and icons are reread from the database.
        if (removeOnFavorite) {
            this.items.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
        
	}
	
	/**
	 * Mirrors onFavoriteClick for the FOLLOW list: the tag picks add or remove, adding moves the
	 * title to the front, and the item is stored with episodes fetched first when it has none.
	 */
	private void onFollowClick(int position, AnimeViewHolder holder, View v) {
    	YoYo.with(Techniques.Shake).duration(500L).playOn(v);
        AnimeItem item = items.get(position);
	    ImageButton button = (ImageButton) v;
	    int value = (Integer)button.getTag();
	    if (value == 0) {
	    	ArrayList<String> list =  AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
	    	list.remove(item.title);
	    	list.add(0, item.title);
	    	AppConfig.getInstance().getDatabase(context).putList("FOLLOW", list);
	    	AppConfig.getInstance().setDataChanged(context, true);
	        
            button.setImageResource(R.drawable.follow_icon);
            button.setTag(1);
            holder.followIndicator.setVisibility(View.VISIBLE);
            
            if (item.episodes.size() > 0) {
                if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
                
            } else {
                new Thread(() -> {
                    try {
                        AnimeFetcher.getInstance().fetchDetails(item.title, item, item.url);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
                }).start();
            }
            
	    } else {

	    	ArrayList<String> list =  AppConfig.getInstance().getDatabase(context).getList("FOLLOW");
	    	list.remove(item.title);
	    	AppConfig.getInstance().getDatabase(context).putList("FOLLOW", list);
	    	AppConfig.getInstance().setDataChanged(context, true);
	        
            button.setImageResource(R.drawable.unfollow_icon);
            button.setTag(0);
            holder.followIndicator.setVisibility(View.INVISIBLE);
 
	    }
	    
        // In a list that removes on follow, an unfollowed (or followed) row leaves the list;
        // otherwise it is rebound.
        if (removeOnFollow) {
            this.items.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
        
	}

	// Loads missing details of a cell's item in the background and refreshes that cell.
	private static class CellLoadTask extends AsyncTask<Void, Void, Void> {

	    /**
	     * Weakly held so a pending task does not keep the adapter alive after its screen is gone.
	     */
	    private WeakReference<AnimeListAdapter> adapter;
	    AnimeItem item;

	    @Override
	    protected Void doInBackground(Void... params) {
	    	
	    	try {
	    		
	    		AnimeItem info = null;
	    		// The repository copy is preferred; the network is used only when none is stored.
	    		info = AnimeRepository.find(item.title);
	    		if (info == null) {
		    		
	        		// With no URL the item is looked up by title; with a URL but missing cover or
	        		// description it is filled in place. Otherwise info stays null and nothing is
	        		// merged.
	        		if (item.url.isEmpty()) {
	        			info = AnimeFetcher.getInstance().fetchByTitle(item.title);
	        			
	    			} else if (item.imageUrl.isEmpty() || item.description.isEmpty()) {
	    				info = item;
	    				AnimeFetcher.getInstance().fetchDetails(item.title, info, item.url);
	    	        }
	        		
	    		}
	    		 
	    		// Merging needs a result with a URL; the merged date is then stored in the
	    		// "AnimeArabicInfo" preferences under "DATE-" plus the title. Any failure is
	    		// caught and printed, and onPostExecute still refreshes the row.
	    		if (info != null && !info.url.isEmpty()) {
	                AppConfig.getInstance().mergeItem(item, info);
	                SharedPreferences preferences = AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
	                SharedPreferences.Editor editor = preferences.edit();
	                editor.putString("DATE-" + item.title, item.date);
	                editor.apply();
	    		}
	    		
	    	} catch (Throwable ex) {
	    		ex.printStackTrace();
	    	}
	    	
	        return null;
	    }

	    @Override
	    protected void onPostExecute (Void result) {
			// Refreshes the item's current row, if it is still listed. A collected adapter makes get() return
			// null, and that exception is caught.
			try {  int i = adapter.get().items.indexOf(item); if (i >= 0) adapter.get().notifyItemRangeChanged(i, 1);
	        } catch (Throwable ex) { ex.printStackTrace(); }			
	    }
	    
	    /**
	     * The position is not stored; onPostExecute looks the item up again because rows may have
	     * moved while the task ran.
	     */
	    private CellLoadTask(AnimeListAdapter adapter, AnimeItem item, int position) {
	        this.adapter = new WeakReference<>(adapter);
	        this.item = item;
	    }

	}
	
    /**
     * Clears any shown tooltip first so only one is visible, then shows the description kept in
     * the view's tag. Errors are caught and printed.
     */
    private void showDescription(View v) {
		try {
			YoYo.with(Techniques.Wave).duration(500L).playOn(v);
			if (this.tooltipLayout == null) return; 
			this.tooltipLayout.removeAllViews();
			String desc = (String) v.getTag();
			ToolTip toolTip =  new ToolTip();
			toolTip.withText(desc);
			toolTip.withColor(-12303292);
			toolTip.withShadow();
			toolTip.withAnimationType(ToolTip.AnimationType.FROM_TOP);
			this.tooltipLayout.showToolTipForView(toolTip, v);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
    }
	

 
}
