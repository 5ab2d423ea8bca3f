/*
 * Binds each episode of one AnimeItem to a swipeable row, showing a title without the series name,
 * a subtitle, the download status, watched styling and a selected background. Swiping a row
 * reveals two buttons. One toggles the watched flag and the other wipes the episode's download;
 * both write the item back through AnimeRepository and redraw the row. While clickable is true, a
 * row tap puts the title first in RECENT, places the item in AppConfig.selectedItem and starts
 * Episode with the episode index. There is no header row, so the adapter position and the episode
 * index are always equal.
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

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.pl.activity.Detail;
import com.calbeno.pl.activity.Episode;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Episode rows of the Polish source (newest first; episode index = adapter position). While
 * clickable (Detail) a tap opens the player; the player's episode dialog clears clickable and
 * handles taps itself.
 */
public class EpisodeListAdapter4 extends RecyclerView.Adapter<EpisodeViewHolder> {
    /**
     * Used to inflate rows, read strings and the theme, and start the player; when it is a Detail
     * it is also the screen refreshed after a delete.
     */
    private Context context;
    /**
     * Backs every row; toggles and opens change its episodes in place and save it.
     */
    private AnimeItem anime;
    /**
     * Episode index drawn with the selected background; onBindViewHolder compares each row's index
     * against it.
     */
    private int selectedPosition;

    /**
     * Read only while a row is being bound, so changing it affects rows bound after the change.
     */
    public boolean clickable = true;

    public EpisodeListAdapter4(Context context, AnimeItem anime, int selectedPosition) {
        this.context = context;
        this.anime = anime;
        this.selectedPosition = selectedPosition;
    }

    /**
     * Only stores the index and notifies nothing, so the highlight changes only on rows bound
     * afterwards.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * The button tag holds the current state: 0 marks the episode watched, 1 unwatched.
     */
    private void toggleRead(int index, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        ImageButton btnRead = (ImageButton) view;
        AppConfig.getInstance().updateItem(anime);
        // Tag 0 means the episode is currently unwatched, so watched becomes true and the tag
        // turns to 1. A second tap reads 1 and reverses it.
        boolean watched = (int) btnRead.getTag() == 0;
        btnRead.setImageResource(watched ? R.drawable.read_icon : R.drawable.unread_icon);
        btnRead.setTag(watched ? 1 : 0);
        anime.episodes.get(index).watched = watched;
        // Saved before the redraw; the rebind then sets the icon and tag again from
        // episode.watched.
        AnimeRepository.save(anime);
        // Position equals index here, so no offset is needed.
        notifyItemChanged(index);
    }

    /**
     * Resets the episode's download and deletes its file and partial file. When no episode of the
     * title is downloaded any more, the title leaves the DOWNLOAD list. Detail is then refreshed.
     */
    private void deleteDownload(int index, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            // The stored copy is edited when the repository has one; otherwise the adapter's own
            // item is used.
            AnimeItem stored = AnimeRepository.find(anime.title);
            if (stored == null) stored = anime;
            AnimeItem.Episode2 episode = stored.episodes.get(index);
            // State 0 is shown as no download. onBindViewHolder treats 2 as finished and any other
            // positive state as running.
            episode.state = 0;
            episode.downloadedBytes = 0;
            episode.segments.clear();
            // The partial file is this same path with ".download" appended.
            String path = new File(AppConfig.storePath, AppConfig.localPath(stored.title + "/" + episode.title + ".mp4")).getPath();
            // A failed delete is only logged, so the reset state below is still saved.
            try {
                FileUtils.delete(new File(path));
                FileUtils.delete(new File(path + ".download"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Any episode with state > 0, finished or running, keeps the title listed. For
            // example, states [0,2,0] keep it and [0,0,0] remove it.
            boolean noDownloads = true;
            for (AnimeItem.Episode2 e : stored.episodes) {
                if (e.state > 0) noDownloads = false;
            }
            if (noDownloads) {
                AppConfig.getInstance().removeDownload(stored.title);
                stored.downloading = false;
                // The whole DOWNLOAD list is read, edited and written back. Removing a title that
                // is absent leaves the list unchanged.
                ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                list.remove(stored.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", list);
                AppConfig.getInstance().setDataChanged(context, true);
            }
            AnimeRepository.save(stored);
            // Detail reloads its episodes itself. Elsewhere, the edited episode is put into this
            // adapter's list so the redrawn row shows the reset.
            if (context instanceof Detail) ((Detail) context).refreshEpisodes();
            else {
                anime.episodes.set(index, episode);
                notifyItemChanged(index);
            }
        } catch (Throwable e) {
            // Any failure, such as an index past the end of the stored list, is only logged, and
            // the row stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Moves the title to the front of RECENT, hands it to the player in AppConfig.selectedItem and
     * opens the player at this episode.
     */
    private void openEpisode(EpisodeViewHolder holder, int index, @ColorInt int selected, View row) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        // Highlights the tapped row at once; the row highlighted before is not rebound here.
        setSelectedPosition(index);
        row.setBackgroundColor(selected);
        // Remove then insert at 0 keeps each title once. For example, opening C in [A,B,C] gives
        // [C,A,B].
        ArrayList<String> recent = AppConfig.getInstance().getDatabase(context).getList("RECENT");
        recent.remove(anime.title);
        recent.add(0, anime.title);
        AppConfig.getInstance().getDatabase(context).putList("RECENT", recent);
        AppConfig.getInstance().setDataChanged(context, true);
        AppConfig.getInstance().updateItem(anime);
        AnimeRepository.save(anime);
        // The player takes the item from this static field; the extras carry only the episode
        // index and the title.
        AppConfig.selectedItem = anime;
        Intent intent = new Intent(context, Episode.class);
        intent.putExtra("iPosEpisode", index);
        intent.putExtra("AnimeName", anime.title);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return anime.episodes.size();
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
        return new EpisodeViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        int index = position;
        // Skips positions beyond the current episode list.
        if (index >= anime.episodes.size()) return;
        AnimeItem.Episode2 episode = anime.episodes.get(index);

        // The swipe setup is repeated on every bind, including for recycled rows.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        // Clearing first keeps a recycled row from gathering one more animation listener on each
        // bind.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });
        btnRead.setImageResource(episode.watched ? R.drawable.read_icon : R.drawable.unread_icon);
        // The tag mirrors episode.watched (1 watched, 0 not) and is what toggleRead reads.
        btnRead.setTag(episode.watched ? 1 : 0);

        // "Show Episode 12" of the title "Show" shows "Episode 12"; a bare "12" gets the label.
        String title = episode.title.replace(anime.title, "").trim();
        // Any remainder of five characters or fewer gets the label, so a short title that is not a
        // number is prefixed too.
        if (title.length() <= 5) title = context.getString(R.string.value_episode_num) + " " + title;
        holder.title.setText(title);
        // Without a duration, the description alone is used; the trimmed text decides whether the
        // view is shown.
        String subtitle = AppConfig.isNullOrEmpty(episode.duration) ? episode.description : episode.description + "  " + episode.duration;
        if (!AppConfig.isNullOrEmpty(subtitle.trim())) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(subtitle.trim());
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // Finished downloads show their size, running ones the share of the partial file.
        if (episode.state > 0) {
            String size;
            String path = anime.title + "/" + episode.title + ".mp4";
            // State 2 shows totalSize when it is known, and otherwise the size of the finished
            // file on disk.
            if (episode.state == 2) {
                holder.status.setTextColor(Color.parseColor("#2F5A87"));
                size = FileUtils.formatSize(episode.totalSize == 0 ? AppConfig.fileSize(path, AppConfig.storePath) : episode.totalSize);
            } else {
                holder.status.setTextColor(Color.GRAY);
                // Whole percent, truncated: 512 bytes of 2048 gives 25%. A totalSize of 0 shows
                // "---%" instead of dividing by zero.
                long partial = AppConfig.fileSize(path + ".download", AppConfig.storePath);
                if (partial == 0) size = "0%";
                else if (episode.totalSize == 0) size = "---%";
                else size = partial * 100 / episode.totalSize + "%";
            }
            holder.status.setText(size);
        } else {
            holder.status.setText("");
        }

        // Unwatched rows are bold and fully opaque; watched rows are normal weight at half alpha
        // on all three texts.
        int style = episode.watched ? Typeface.NORMAL : Typeface.BOLD;
        float alpha = episode.watched ? 0.5f : 1.0f;
        holder.title.setTypeface(null, style);
        holder.subtitle.setTypeface(null, style);
        holder.status.setTypeface(null, style);
        holder.title.setAlpha(alpha);
        holder.subtitle.setAlpha(alpha);
        holder.status.setAlpha(alpha);

        // The theme colours are resolved on each bind; bg and sel are captured by the listeners
        // below.
        Resources.Theme theme = context.getTheme();
        TypedValue bgColor = new TypedValue();
        TypedValue selColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selColor, true);
        int bg = bgColor.data;
        int sel = selColor.data;
        // Set on every bind so that a recycled row does not keep another episode's highlight.
        holder.row.setBackgroundColor(index == selectedPosition ? sel : bg);

        // Each listener captures the index of the episode at bind time.
        btnRead.setOnClickListener(v -> toggleRead(index, v));
        btnDelete.setOnClickListener(v -> deleteDownload(index, v));
        if (clickable) {
            holder.row.setOnClickListener(v -> openEpisode(holder, index, sel, v));
        }
        // On TV, focus drives the colour: a focused row gets the selected colour, and losing focus
        // restores the plain one, even on the selected row.
        if (AppConfig.isTvMode()) {
            holder.row.setOnFocusChangeListener((v, focus) -> v.setBackgroundColor(focus ? sel : bg));
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
