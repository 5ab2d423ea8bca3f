/*
 * Binds a list of anime download entries to RecyclerView rows, followed by one loading row while
 * showLoadingRow is set. Binding fills each row's title, date, episode count, cover, progress and
 * play/pause/queue button. The first bind of an entry with an empty url starts an EpisodeSyncTask,
 * recorded in pendingIds, which loads the entry and refreshes that row. Button handlers read the
 * holder's position at click time, then toggle read state, delete the download on a background
 * thread, start or stop the download, or open the detail screen. selectedIds holds titles checked
 * while selectionMode is on.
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

import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.pt.activity.Detail;
import com.calbeno.pt.common.CoverLoadTask;
import com.calbeno.pt.common.DownloadTask;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * When true, rows show checkboxes and a tap toggles selection instead of opening the detail
	 * screen.
	 */
	public boolean selectionMode = false;
	
	/**
	 * Titles of rows checked in selection mode; onBindViewHolder restores each checkbox from this
	 * list by title.
	 */
	public List<String> selectedIds;
	
	/**
	 * Titles whose EpisodeSyncTask has already started, so rebinding the same row does not start
	 * another one.
	 */
	public List<String> pendingIds;
	
	/**
	 * When true, getItemCount adds one trailing row of view type 0.
	 */
	public boolean showLoadingRow = true;
	
	private List<AnimeItem> items;
	
	/**
	 * Row drawn in the selected color outside selection mode; set by the constructor and by item
	 * clicks.
	 */
	private int highlightedPosition;
	
	private Context context;
	
	public DownloadListAdapter(Context context, ArrayList<AnimeItem> items, int highlightedPosition) {
		this.context = context;
		this.items = items;
		this.highlightedPosition = highlightedPosition;
		selectedIds = new ArrayList<>();
		pendingIds = new ArrayList<>();
	}

	/**
	 * Loads the entry first from the local repository, then from the remote fetch, and stops
	 * without changes if neither has a url. The adapter is held weakly so a pending task does not
	 * keep it reachable.
	 */
	private static class EpisodeSyncTask extends AsyncTask<Void, Void, Void> {
		WeakReference<DownloadListAdapter> adapterRef;
		AnimeItem anime;
		int pos;

		private EpisodeSyncTask(DownloadListAdapter adapter, AnimeItem anime, int pos) {
			this.adapterRef = new WeakReference<>(adapter);
			this.anime = anime;
			this.pos = pos;
		}

		@Override
		protected Void doInBackground(Void... v) {
			try {
				AnimeItem loaded = AnimeRepository.find(anime.title);
				if(loaded == null || loaded.url.isEmpty())
					loaded = com.calbeno.pt.common.AnimeRepository.getInstance().fetchAnime(anime.title);
				if(loaded == null || loaded.url.isEmpty()) return null;
				AppConfig.getInstance().mergeItem(anime, loaded);

				// Guarda a data do anime nas preferências
				android.content.SharedPreferences sp = AppConfig.getInstance().getCurrentActivity().getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
				sp.edit().putString("DATE-" + anime.title, anime.date).apply();

				// Set only for an episode in state 0 whose file already exists while the entry is
				// not yet downloading. With two such episodes, the first sets it and downloading
				// becomes true, so the second adds false but |= keeps it true.
				boolean changed = false;
				for(AnimeItem.Episode2 p : anime.episodes) {
					if(p.state == 0) {
						if(AppConfig.fileExists(anime.title + "/" + p.fileName, AppConfig.storePath)) {
							p.state = 1;
							changed |= !anime.downloading;
							anime.downloading = true;
						}
					}
				}

				// Saving and starting the download happen once after the loop, not once per
				// episode.
				if(changed) {
					AnimeRepository.save(anime);
					AppConfig.getInstance().startDownload(anime.title, new DownloadTask(anime.title));
				}
			} catch(Throwable e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void r) {
			try {
				// Redraws only the synced row, at the position captured when the task was created;
				// if the adapter is gone, get returns null and the resulting exception is caught
				// and printed.
				adapterRef.get().notifyItemRangeChanged(pos, 1);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Checkbox click handler in selection mode. It syncs selectedIds with the box's new state and
	 * tints the checkbox's parent; positions past the list, such as the loading row, are ignored.
	 */
	private void onCheckToggled(int position, @ColorInt int selectedColor, @ColorInt int normalColor, View view)
	{
		if(position >= items.size()) return;
		
		AnimeItem item = items.get(position);
		
		CheckBox checkBox = (CheckBox)view;
		
		if(checkBox.isChecked()) {
			selectedIds.add(item.title);
			
			((View)view.getParent()).setBackgroundColor(selectedColor);
		}
		else {
			selectedIds.remove(item.title);
			
			((View)view.getParent()).setBackgroundColor(normalColor);
		}
	}
	
	/**
	 * The button's tag holds the state. Tag 0 switches to read: hide the badge, mark every episode
	 * watched, persist with markRead and dim the row to 0.6 alpha. Tag 1 reverses all of that and
	 * persists with save. The shake plays before the bounds check, so it runs even for a stale
	 * position.
	 */
	private void toggleReadState(int position, AnimeViewHolder viewHolder, View view)
	{
		YoYo.with(Techniques.Shake).duration(500).playOn(view);
	
		if(position < 0 || position >= items.size()) return;
		
		AppConfig appConfig = AppConfig.getInstance();

		AnimeItem item = items.get(position);

		appConfig.updateItem(item);
		
		ImageButton imageButton = (ImageButton)view;
		
		if(((Integer)imageButton.getTag()) == 0) {
			imageButton.setImageResource(R.drawable.read_icon);
			imageButton.setTag(1);
				
			viewHolder.unreadBadge.setVisibility(View.INVISIBLE);

			item.unread = false;

			for(AnimeItem.Episode2 p : item.episodes) {
				p.watched = true;
			}

			AnimeRepository.markRead(item);

			viewHolder.container.setAlpha(0.6f);
		}
		else {
			imageButton.setImageResource(R.drawable.unread_icon);
			imageButton.setTag(0);

			viewHolder.unreadBadge.setVisibility(View.VISIBLE);

			item.unread = true;

			for(AnimeItem.Episode2 p : item.episodes) {
				p.watched = false;
			}

			AnimeRepository.save(item);

			viewHolder.container.setAlpha(1.0f);
		}
	}

	/**
	 * Runs on the thread started by removeItem. It stops the download, resets every episode's
	 * state, byte count and segments, clears downloadPath, deletes the entry's folder, drops the
	 * title from the DOWNLOAD list and saves the entry.
	 */
	private void deleteDownload(AnimeItem item) {
		if(item == null) return;

		AppConfig.getInstance().stopDownload(item.title);
		item.downloading = false;

		for(AnimeItem.Episode2 part : item.episodes) {
			part.state = 0;
			part.downloadedBytes = 0L;
			part.segments.clear();
		}

		item.downloadPath = "";

		// Strips every character outside word characters, the listed letter ranges, digits,
		// underscore, slash, dot and hyphen. A title containing a colon, for example, maps to the
		// folder name without it.
		String filePath = (AppConfig.storePath + "/" + item.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
		File file = new File(filePath);

		try {
			FileUtils.delete(file);
		} catch(Throwable e) {
			e.printStackTrace();
		}

		// The read-modify-write of the DOWNLOAD list is locked on the adapter class, so two
		// deletions on separate threads cannot write back lists that each lack only their own
		// removal.
		synchronized(DownloadListAdapter.class) {
			ArrayList<String> downloads = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
			downloads.remove(item.title);
			AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", downloads);
		}
		AppConfig.getInstance().setDataChanged(context, true);
		AnimeRepository.save(item);
	}

	/**
	 * The row leaves the list at once on the UI thread while file and database cleanup runs on a
	 * new thread. The item is captured before remove, because the list no longer holds it
	 * afterwards.
	 */
	private void removeItem(int position, View view)
	{
		YoYo.with(Techniques.Shake).duration(500).playOn(view);

		if(position < 0 || position >= items.size()) return;

		final AnimeItem item = items.get(position);

		new Thread(() -> deleteDownload(item)).start();

		items.remove(position);

		notifyItemRemoved(position);
	}
	
	/**
	 * Tag 0 (play icon) starts the download: the entry is marked downloading and saved, then the
	 * button shows queue (tag 2) if isQueued reports it queued, else pause (tag 1). Any other tag
	 * stops it, calls processQueue and resets the button to play. The entry is looked up again
	 * from the repository by title.
	 */
	private void togglePlayback(int position, View view)
	{
		YoYo.with(Techniques.Tada).duration(500).playOn(view);
		
		ImageButton btnPause = (ImageButton)view;
		
		if(position < 0 || position >= items.size()) return;
		
		AnimeItem item = AnimeRepository.find(items.get(position).title);

		if(item == null) return;

		// equals(0) compares against a boxed Integer, which matches the int tags set through
		// setTag.
		if(btnPause.getTag().equals(0)) {
			item.downloading = true;
			AnimeRepository.save(item);
			AppConfig.getInstance().startDownload(item.title, new DownloadTask(item.title));

			if(AppConfig.getInstance().isQueued(item.title)) {
				btnPause.setTag(2);
				btnPause.setImageResource(R.drawable.queue_icon);
			}
			else {
				btnPause.setTag(1);
				btnPause.setImageResource(R.drawable.pause_icon);
			}
		}
		else {
			AppConfig.getInstance().stopDownload(item.title);
			AppConfig.getInstance().processQueue();
			item.downloading = false;
			AnimeRepository.save(item);

			btnPause.setTag(0);
			btnPause.setImageResource(R.drawable.play_icon);
		}
	}
	
	/**
	 * Outside selection mode the row is highlighted and the detail screen opens; the Intent
	 * carries no extras, because the item is handed over through AppConfig.selectedItem. In
	 * selection mode the checkbox flips, and selectedIds and the row color follow it.
	 */
	private void onItemClicked(AnimeViewHolder viewHolder, int position, @ColorInt int selectedColor, @ColorInt int normalColor, View view)
	{
		YoYo.with(Techniques.Shake).duration(200).playOn(viewHolder.itemView);
		
		if(position < 0 || position >= items.size()) return;
		
		AnimeItem item = items.get(position);
		
		if(!selectionMode) {
			// Only the field changes, and nothing is notified, so the previously highlighted row
			// keeps its color until it is rebound.
			this.setHighlightedPosition(position);
			viewHolder.container.setBackgroundColor(selectedColor);
			
			AppConfig.selectedItem = item;
			
			Intent intent = new Intent(context, Detail.class);
			
			context.startActivity(intent);
		}
		else {
			viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
			
			if(viewHolder.checkBox.isChecked()) {
				selectedIds.add(item.title);
				
				viewHolder.container.setBackgroundColor(selectedColor);
			}
			else {
				selectedIds.remove(item.title);
				viewHolder.container.setBackgroundColor(normalColor);
			}
		}
	}
	
	public void setHighlightedPosition(int position) {
		highlightedPosition = position;
	}

	/**
	 * Emptying pendingIds as well means entries still lacking a url start a new EpisodeSyncTask on
	 * their next bind.
	 */
	public void clearSelection() {
		selectedIds.clear();
		pendingIds.clear();
	}
	
	/**
	 * Item count, plus one loading row when showLoadingRow is set
	 */
	@Override
	public int getItemCount() {
		int n = items.size();
		
		if(showLoadingRow)
			n++;
			
		return n;
	}

	/**
	 * Type 0 is the trailing loading row and type 1 is an entry. For example, with 3 items and
	 * showLoadingRow set, position 3 is type 0.
	 */
	@Override
	public int getItemViewType(int position)
	{
		if(position >= items.size())
			return 0;
			
		return 1;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Loading rows get a holder built with a null context; onBindViewHolder returns before using
	 * them, because their position is past the list.
	 */
	@NonNull
	@Override
	public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
	{
		LayoutInflater layoutInflater = null;
		View itemView = null;
		
		switch(viewType)
		{
			case 1:
				layoutInflater = LayoutInflater.from(viewGroup.getContext());
				itemView = layoutInflater.inflate(R.layout.cell_download, viewGroup, false);
				return new AnimeViewHolder(context, itemView);
				
			default:
				layoutInflater = LayoutInflater.from(viewGroup.getContext());
				itemView = layoutInflater.inflate(R.layout.loading, viewGroup, false);
				return new AnimeViewHolder(null, itemView);
		}
	}
	
	/**
	 * This method is called for every item of your RecyclerView
	 */
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos)
	{
		AnimeViewHolder viewHolder = (AnimeViewHolder)holder;
		
		// The holder's own position is used for binding; the row button handlers below read it
		// again when clicked.
		final int position = viewHolder.getAbsoluteAdapterPosition();
		
		// Stops here for the loading row.
		if(position >= items.size())
			return;
			
		viewHolder.adapterPosition = position;
		
		AnimeItem item = items.get(position);
		
		if(item == null) return;
		
		viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		viewHolder.swipeLayout.setClickToClose(true);
		
		// Swiping left or right reveals one of two separate bottom wrappers.
		viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.itemView.findViewById(R.id.bottom_wrapper));
		viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, viewHolder.itemView.findViewById(R.id.bottom_wrapper2));

		ImageButton btnDelete = viewHolder.swipeLayout.findViewById(R.id.btnDelete);
		
		ImageButton btnRead = viewHolder.swipeLayout.findViewById(R.id.btnRead);
		
		// Clearing listeners first keeps a recycled holder from gaining one more listener on each
		// bind.
		viewHolder.swipeLayout.removeAllSwipeListener();
		viewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener(){
				@Override
				public void onOpen(SwipeLayout layout) {
					YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
					YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
				}
			});
		
		// Read state is derived: an entry counts as read only if it has at least one episode and
		// all of them are watched, so an entry with no episodes shows as unread.
		boolean watched = true;
		
		for(AnimeItem.Episode2 p : item.episodes) {
			if(!p.watched)
				watched = false;
		}
		
		if(watched && item.episodes.size() > 0) {
			btnRead.setImageResource(R.drawable.read_icon);
			btnRead.setTag(1);
			
			viewHolder.container.setAlpha(0.6f);
		}
		else {
			btnRead.setImageResource(R.drawable.unread_icon);
			btnRead.setTag(0);
			
			viewHolder.container.setAlpha(1.0f);
		}
		
		if(selectionMode) {
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.checkBox.setChecked(selectedIds.contains(item.title));
		}
		else {
			viewHolder.checkBox.setVisibility(View.GONE);
		}
		
		// The title is the id with "&amp;" turned back into "&".
		viewHolder.titleView.setText(item.title.replaceAll("&amp;", "&"));

		if(item.date != null && !item.date.isEmpty()) {
			viewHolder.subtitleView.setVisibility(View.VISIBLE);
			viewHolder.subtitleView.setText(item.date);
		} else {
			viewHolder.subtitleView.setVisibility(View.INVISIBLE);
		}

		// Only the bind that starts the sync skips the detail fields. Later binds while the title
		// is pending fall through to the else branch and show whatever the entry currently holds.
		if(item.url.isEmpty() && !pendingIds.contains(item.title)) {
			new EpisodeSyncTask(this, items.get(position), position).executeOnExecutor(AppConfig.executor);
			pendingIds.add(item.title);
		}
		else {
			viewHolder.episodesView.setText(context.getString(R.string.string_episode) + ": " + item.episodes.size());
			viewHolder.summaryView.setText(item.description);

			// Usa a capa em cache quando existir; senão carrega em segundo plano.
			String coverName = item.title + ".jpg";
			Bitmap cached = AppConfig.getInstance().loadBitmap(coverName, AppConfig.coverPath);
			if(cached != null) {
				viewHolder.coverView.setImageBitmap(cached);
			} else {
				new CoverLoadTask(viewHolder.coverView).executeOnExecutor(AppConfig.executor, new String[]{item.imageUrl, coverName, AppConfig.coverPath});
			}
			// Fills the progress bar and the two size texts for this entry on the executor.
			new AppConfig.DetailLoadTask(
				viewHolder.progressBar, viewHolder.progressText, viewHolder.sizeText).executeOnExecutor(AppConfig.executor, new AnimeItem[]{item});
			
			// Uses the same tags as togglePlayback: 0 for play, 1 for pause, 2 for queue.
			if(item.downloading && !AppConfig.getInstance().isDownloading(item.title)) {
				if(AppConfig.getInstance().isQueued(item.title)) {
					viewHolder.actionButton.setTag(2);
					viewHolder.actionButton.setImageResource(R.drawable.queue_icon);
				}
				else {
					viewHolder.actionButton.setTag(1);
					viewHolder.actionButton.setImageResource(R.drawable.pause_icon);
				}
			}
			else {
				viewHolder.actionButton.setTag(0);
				viewHolder.actionButton.setImageResource(R.drawable.play_icon);
			}
		}
		
		if(item.unread)
			viewHolder.unreadBadge.setVisibility(View.VISIBLE);
		else
			viewHolder.unreadBadge.setVisibility(View.INVISIBLE);
		
		Resources.Theme theme = context.getTheme();
		
		TypedValue defaultBack = new TypedValue();
		TypedValue selectedBack = new TypedValue();
		
		// Colors come from theme attributes, resolved with references followed, so each theme
		// supplies its own pair.
		theme.resolveAttribute(R.attr.backgroundColor, defaultBack, true);
		theme.resolveAttribute(R.attr.bgSelectedColor, selectedBack, true);
		
		int defaultColor = defaultBack.data;
		int selectedColor = selectedBack.data;
	
		if(!selectionMode) {
			// Every non-highlighted row is reset to the default color, because the holder may be
			// recycled from a highlighted row.
			if(position == highlightedPosition)
				viewHolder.container.setBackgroundColor(selectedColor);
			else
				viewHolder.container.setBackgroundColor(defaultColor);
		}
		else {
			// This listener captures the bind-time position, unlike the button listeners below,
			// which read the holder's position at click time.
			viewHolder.checkBox.setOnClickListener(view -> onCheckToggled(position, selectedColor, defaultColor, view));
			
			if(viewHolder.checkBox.isChecked())
				viewHolder.container.setBackgroundColor(selectedColor);
			else
				viewHolder.container.setBackgroundColor(defaultColor);
		}
		
		// Reading the position at click time keeps each handler on the row's current entry after
		// items above it are removed.
		btnRead.setOnClickListener(view -> toggleReadState(viewHolder.getAbsoluteAdapterPosition(), viewHolder, view));

		btnDelete.setOnClickListener(view -> removeItem(viewHolder.getAbsoluteAdapterPosition(), view));
		
		viewHolder.actionButton.setOnClickListener(view -> togglePlayback(viewHolder.getAbsoluteAdapterPosition(), view));
		
		viewHolder.container.setOnClickListener(view -> onItemClicked(viewHolder, viewHolder.getAbsoluteAdapterPosition(), selectedColor, defaultColor, view));

		// In TV mode, focus drives the highlight: the focused row takes the selected color and
		// returns to the default when focus leaves.
		if(AppConfig.isTvMode()) {
			viewHolder.container.setOnFocusChangeListener((view, hasFocus) -> {
				if(hasFocus)
					view.setBackgroundColor(selectedColor);
				else
					view.setBackgroundColor(defaultColor);
			});
		}
	}
}
