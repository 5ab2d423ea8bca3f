/*
 * Shows an AnimeItem's episodes as swipeable rows, turning adapter positions into episode indexes
 * by subtracting the optional header row. Each bind resolves the theme's plain and selected
 * colours, reads download progress from disk through AppConfig and, when showOptions is set,
 * attaches the read, delete and row-tap handlers. Those handlers change the shared AnimeItem, pass
 * it to AppConfig.updateItem and AnimeRepository.save, then redraw the whole list. The tap handler
 * also rewrites the RECENT list and hands the item to Episode through AppConfig.selectedItem
 * before starting it. selectedPosition is an episode index, not an adapter position.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.vi.activity.Detail;
import com.calbeno.vi.activity.Episode;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Episode rows of the Vietnamese source, newest first. With showOptions (Detail) a header row with
 * the episode count comes first, the rows swipe to mark read or delete the download and a tap
 * plays the episode; without it (the player's episode dialog) the row position is the episode index.
 */
public class EpisodeAdapter3 extends RecyclerView.Adapter<EpisodeViewHolder> {
    private Context context;
    private AnimeItem anime;
    private int selectedPosition;
    /**
     * Read by getItemCount, getItemViewType and onBindViewHolder, so it must be set before the
     * list is laid out; changing it later shifts every row by one position.
     */
    public boolean showOptions = true;

    public EpisodeAdapter3(Context context, AnimeItem anime, int selectedPosition) {
        this.context = context;
        this.anime = anime;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        // With 12 episodes and showOptions the count is 13: the header sits at position 0 and
        // episode index 0 at position 1.
        return anime.episodes.size() + (showOptions ? 1 : 0);
    }

    // 0 is the header, 1 an episode row
    @Override
    public int getItemViewType(int position) {
        return showOptions && position == 0 ? 0 : 1;
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
            return new EpisodeViewHolder(context, view);
        }
        // onBindViewHolder casts the header's itemView straight to TextView, so the root of
        // vi_episode_header has to be a TextView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vi_episode_header, parent, false);
        return new EpisodeViewHolder(null, view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        if (showOptions && position == 0) {
            ((TextView) holder.itemView).setText(context.getString(R.string.string_episode) + ": " + anime.episodes.size());
            return;
        }
        final int index = showOptions ? position - 1 : position;
        // Guards against positions that no longer map to an episode, such as a bind arriving after
        // the list shrank.
        if (index < 0 || index >= anime.episodes.size()) return;
        final AnimeItem.Episode2 episode = anime.episodes.get(index);

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        // A drag from the left reveals bottom_wrapper and a drag from the right reveals
        // bottom_wrapper2.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        final ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        // Holders are recycled, so old listeners are cleared first; otherwise each bind would add
        // one more and the buttons would animate several times per open.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });
        btnRead.setImageResource(episode.watched ? R.drawable.read_icon : R.drawable.unread_icon);
        // toggleRead reads this tag rather than the episode, so it must match the icon set on the
        // line above.
        btnRead.setTag(episode.watched ? 1 : 0);

        // "<title> Episode 12" shows as "Episode 12"; a bare short number gets the label.
        String name = episode.title.replace(anime.title, "").trim();
        if (name.length() <= 5) name = context.getString(R.string.value_episode_num) + " " + name;
        holder.title.setText(name);
        // The subtitle is hidden when the duration is null or empty, but its text is still set
        // either way.
        holder.subtitle.setVisibility(AppConfig.isNullOrEmpty(episode.duration) ? View.GONE : View.VISIBLE);
        holder.subtitle.setText(episode.duration);

        // Download state: finished shows the size, queued or partial the percentage done.
        if (episode.state == 2) {
            holder.status.setTextColor(Color.parseColor("#2F5A87"));
            // A totalSize of 0 means the size is unknown, so the finished file
            // storePath/<title>/<episode>.mp4 is measured instead.
            long size = episode.totalSize == 0 ? AppConfig.fileSize(anime.title + "/" + episode.title + ".mp4", AppConfig.storePath) : episode.totalSize;
            holder.status.setText(FileUtils.formatSize(size));
        } else if (episode.state == 1) {
            holder.status.setTextColor(Color.GRAY);
            long done = AppConfig.fileSize(anime.title + "/" + episode.title + ".mp4.download", AppConfig.storePath);
            // Integer maths truncates: 30 MB done of a 120 MB total shows "25%". With no known
            // total, "0%" means nothing is on disk yet and "---%" means bytes exist but the share
            // can't be computed.
            holder.status.setText(episode.totalSize == 0 ? (done == 0 ? "0%" : "---%") : done * 100 / episode.totalSize + "%");
        } else {
            holder.status.setText("");
        }

        // Watched rows are dimmed, unwatched ones bold.
        holder.title.setTypeface(null, episode.watched ? Typeface.NORMAL : Typeface.BOLD);
        holder.title.setAlpha(episode.watched ? 0.5f : 1.0f);
        holder.subtitle.setAlpha(episode.watched ? 0.5f : 1.0f);
        holder.status.setAlpha(episode.watched ? 0.5f : 1.0f);

        Resources.Theme theme = context.getTheme();
        TypedValue bg = new TypedValue();
        TypedValue bgSelected = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bg, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, bgSelected, true);
        final int colorBg = bg.data;
        // With resolveRefs set to true, data holds the final colour int even when the attribute
        // points to a colour resource.
        final int colorSelected = bgSelected.data;
        // The highlight compares the episode index, so the header never counts toward
        // selectedPosition.
        holder.row.setBackgroundColor(index == selectedPosition ? colorSelected : colorBg);

        if (showOptions) {
            // The lambdas capture the episode index, not the adapter position, so they act on the
            // right episode despite the header offset.
            btnRead.setOnClickListener(view -> toggleRead(index, view));
            btnDelete.setOnClickListener(view -> deleteDownload(index, view));
            holder.row.setOnClickListener(view -> openEpisode(index, colorSelected, view));
        }
        if (AppConfig.isTvMode()) {
            // On TV the row lights up while focused and returns to the plain background when focus
            // leaves.
            holder.row.setOnFocusChangeListener((view, hasFocus) -> view.setBackgroundColor(hasFocus ? colorSelected : colorBg));
        }
    }

    /** The tag holds the shown state: 0 unread, 1 read. */
    private void toggleRead(int index, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // A tag of 0 (shown unread) marks the episode watched and 1 marks it unwatched; the full
        // redraw then refreshes the icon, the styling and the header.
        AppConfig.getInstance().updateItem(anime);
        anime.episodes.get(index).watched = (int) view.getTag() == 0;
        AnimeRepository.save(anime);
        notifyDataSetChanged();
    }

    /**
     * Resets the episode's download state and deletes its file; a title left without downloads
     * leaves the DOWNLOAD list.
     */
    private void deleteDownload(int index, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AppConfig.getInstance().updateItem(anime);
        AnimeItem.Episode2 episode = anime.episodes.get(index);
        // Resetting state to 0 is what lets the loop below treat this episode as no longer
        // downloaded.
        episode.state = 0;
        episode.downloadedBytes = 0;
        episode.segments.clear();
        // Downloads are kept under the name with the characters outside \w, Cyrillic letters, '/',
        // '.' and '-' dropped ("My Show" is the folder "MyShow").
        String path = (AppConfig.storePath + "/" + anime.title + "/" + episode.title + ".mp4").replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
        // Failures to delete are only logged; the reset state is still saved below.
        try {
            FileUtils.delete(new File(path));
            FileUtils.delete(new File(path + ".download"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        boolean noDownloads = true;
        for (AnimeItem.Episode2 e : anime.episodes) {
            // Any episode still queued or finished (state above 0) keeps the title in the
            // downloads.
            if (e.state > 0) noDownloads = false;
        }
        if (noDownloads) {
            AppConfig.getInstance().removeDownload(anime.title);
            anime.downloading = false;
            // DOWNLOAD is read, changed and written back whole; removing a title that isn't listed
            // leaves the list unchanged.
            ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
            list.remove(anime.title);
            AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", list);
        }
        AnimeRepository.save(anime);
        notifyDataSetChanged();
    }

    /** Puts the title at the front of RECENT and plays the episode. */
    private void openEpisode(int index, int colorSelected, View row) {
        YoYo.with(Techniques.Shake).duration(200).playOn(row);
        // Stores the episode index so that later binds highlight this row.
        selectedPosition = index;
        row.setBackgroundColor(colorSelected);
        ArrayList<String> recent = AppConfig.getInstance().getDatabase(context).getList("RECENT");
        // Removing the title before inserting it at 0 keeps RECENT free of duplicates, with the
        // most recent title first.
        recent.remove(anime.title);
        recent.add(0, anime.title);
        AppConfig.getInstance().getDatabase(context).putList("RECENT", recent);
        AppConfig.getInstance().updateItem(anime);
        AnimeRepository.save(anime);
        // Episode gets the item through this static field, alongside the index and title extras.
        AppConfig.selectedItem = anime;
        Intent intent = new Intent(context, Episode.class);
        intent.putExtra("iPosEpisode", index);
        intent.putExtra("AnimeName", anime.title);
        context.startActivity(intent);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }
}
