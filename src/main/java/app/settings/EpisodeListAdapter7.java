/*
 * Shows one series' episodes as swipeable rows in a RecyclerView, with an optional header row in
 * front that depends on the public clickable flag. onBindViewHolder fills each row from
 * AnimeItem.episodes and wires the read, delete and row-tap handlers, each capturing the episode
 * index computed at bind time. toggleRead, deleteDownload and openEpisode save their changes
 * through AnimeRepository and AppConfig, then redraw one row or refresh the Detail screen. Because
 * clickable shifts every adapter position by one, it has to be settled before the list is bound;
 * getItemCount, getItemViewType and each notify call all read it.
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

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.ru.activity.Detail;
import com.calbeno.ru.activity.Episode;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Episode rows of the Russian source (newest first). With clickable (Detail) row 0 is a header with
 * the episode count, so episode index = adapter position - 1, and a tap opens the player; the
 * player's episode dialog clears clickable, lists the episodes alone and handles taps itself.
 */
public class EpisodeListAdapter7 extends RecyclerView.Adapter<EpisodeViewHolder> {
    private Context context;
    /**
     * The series whose episodes are listed; the read and open handlers change and save this same
     * object.
     */
    private AnimeItem series;
    /**
     * An episode index, not an adapter position: onBindViewHolder compares it with the index after
     * the header offset is removed.
     */
    private int selectedPosition;

    /**
     * True adds header row 0 and a tap handler on each row; false lists the episodes alone from
     * position 0.
     */
    public boolean clickable = true;

    public EpisodeListAdapter7(Context context, AnimeItem series, int selectedPosition) {
        this.context = context;
        this.series = series;
        this.selectedPosition = selectedPosition;
    }

    /**
     * Only stores the value and notifies nothing, so rows already on screen keep their old
     * background until they are rebound.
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
        AppConfig.getInstance().updateItem(series);
        // The flag comes from the tag set in onBindViewHolder, e.g. tag 0 gives watched true,
        // read_icon and a new tag of 1, so a second tap flips it back.
        boolean watched = (int) btnRead.getTag() == 0;
        btnRead.setImageResource(watched ? R.drawable.read_icon : R.drawable.unread_icon);
        btnRead.setTag(watched ? 1 : 0);
        series.episodes.get(index).watched = watched;
        AnimeRepository.save(series);
        // Converts the episode index back to an adapter position: with the header, index 3 redraws
        // position 4.
        notifyItemChanged(index + (clickable ? 1 : 0));
    }

    /**
     * Resets the episode's download and deletes its file and partial file. When no episode of the
     * series is downloaded any more, the series leaves the DOWNLOAD list. Detail is then refreshed.
     */
    private void deleteDownload(int index, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            // Works on the repository's stored record when it exists, so the reset lands in what
            // is saved, and falls back to the adapter's own series otherwise.
            AnimeItem stored = AnimeRepository.find(series.title);
            if (stored == null) stored = series;
            // If the stored list is shorter than index, get throws and the outer catch swallows
            // it, so nothing is reset or saved.
            AnimeItem.Episode2 episode = stored.episodes.get(index);
            episode.state = 0;
            episode.downloadedBytes = 0;
            episode.segments.clear();
            // The download job keeps the file under the name without the characters this filter drops.
            String path = AppConfig.storePath + "/" + AppConfig.localPath(stored.title + "/" + episode.title + ".mp4");
            // File errors are printed and ignored so that the state reset and the save below still
            // happen.
            try {
                FileUtils.delete(new File(path));
                FileUtils.delete(new File(path + ".download"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Any episode with state above 0, downloading or finished, keeps the series in the
            // DOWNLOAD list.
            boolean noDownloads = true;
            for (AnimeItem.Episode2 e : stored.episodes) {
                if (e.state > 0) noDownloads = false;
            }
            if (noDownloads) {
                AppConfig.getInstance().removeDownload(stored.title);
                stored.downloading = false;
                // DOWNLOAD is read, changed and written back as a whole list; remove does nothing
                // if the title is absent.
                ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                list.remove(stored.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", list);
                AppConfig.getInstance().setDataChanged(context, true);
            }
            AnimeRepository.save(stored);
            // In Detail the whole screen reloads; elsewhere the reset episode object is put into
            // the adapter's list so the redrawn row shows it.
            if (context instanceof Detail) ((Detail) context).refresh();
            else {
                series.episodes.set(index, episode);
                notifyItemChanged(index + (clickable ? 1 : 0));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the series to the front of RECENT, hands it to the player in AppConfig.selectedItem
     * and opens the player at this episode.
     */
    private void openEpisode(EpisodeViewHolder holder, int index, @ColorInt int selected, View row) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        // Stored so that later binds highlight this episode; the row is painted directly because
        // nothing is notified.
        setSelectedPosition(index);
        row.setBackgroundColor(selected);
        // Removing before inserting at 0 keeps the title in RECENT once and in front, e.g. [A, B,
        // C] with B tapped becomes [B, A, C].
        ArrayList<String> recent = AppConfig.getInstance().getDatabase(context).getList("RECENT");
        recent.remove(series.title);
        recent.add(0, series.title);
        AppConfig.getInstance().getDatabase(context).putList("RECENT", recent);
        AppConfig.getInstance().setDataChanged(context, true);
        AppConfig.getInstance().updateItem(series);
        AnimeRepository.save(series);
        // The player takes the series from this static field; the intent only carries the episode
        // index and the title.
        AppConfig.selectedItem = series;
        Intent intent = new Intent(context, Episode.class);
        intent.putExtra("iPosEpisode", index);
        intent.putExtra("AnimeName", series.title);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // 12 episodes give 13 rows while clickable, 12 otherwise.
        return series.episodes.size() + (clickable ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 an episode row; onCreateViewHolder inflates a layout for
        // each.
        return (clickable && position == 0) ? 0 : 1;
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
            return new EpisodeViewHolder(context, view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ru_episode_header, parent, false);
        // The header holder gets no context; onBindViewHolder casts its root view to TextView.
        return new EpisodeViewHolder(null, view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        if (clickable && position == 0) {
            ((TextView) holder.itemView).setText(context.getString(R.string.string_episode) + ": " + series.episodes.size());
            return;
        }
        int index = position - (clickable ? 1 : 0);
        // Guards against a position outside the list, which leaves the recycled row as it was.
        if (index < 0 || index >= series.episodes.size()) return;
        AnimeItem.Episode2 episode = series.episodes.get(index);

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        // The tag keyed by R.id.btnDelete marks a recycled swipe layout that already has the
        // listener, so rebinding does not add a second one.
        if (holder.swipeLayout.getTag(R.id.btnDelete) == null) {
            holder.swipeLayout.setTag(R.id.btnDelete, Boolean.TRUE);
            holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                }
            });
        }
        btnRead.setImageResource(episode.watched ? R.drawable.read_icon : R.drawable.unread_icon);
        // This tag is the state toggleRead reads on the next tap.
        btnRead.setTag(episode.watched ? 1 : 0);

        // "Show Episode 12" of the series "Show" shows "Episode 12"; a bare "12" gets the label.
        String title = episode.title.replace(series.title, "").trim();
        // The greedy .* replaces everything up to the last occurrence of the label with the label
        // itself.
        title = title.replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();
        // Any remainder of five characters or fewer gets the label in front; an empty remainder
        // leaves the label and a trailing space.
        if (title.length() <= 5) title = context.getString(R.string.value_episode_num) + " " + title;
        holder.title.setText(title);
        if (!AppConfig.isNullOrEmpty(episode.duration)) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(episode.duration);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // Finished downloads show their size, running ones the share of the partial file.
        if (episode.state > 0) {
            String size;
            String path = series.title + "/" + episode.title + ".mp4";
            if (episode.state == 2) {
                holder.status.setTextColor(Color.parseColor("#2F5A87"));
                // A totalSize of 0 falls back to the size of the file on disk.
                size = FileUtils.formatSize(episode.totalSize == 0 ? AppConfig.fileSize(path, AppConfig.storePath) : episode.totalSize);
            } else {
                holder.status.setTextColor(Color.GRAY);
                long partial = AppConfig.fileSize(path + ".download", AppConfig.storePath);
                if (partial == 0) size = "0%";
                else if (episode.totalSize == 0) size = "---%";
                else size = partial * 100 / episode.totalSize + "%";
            }
            holder.status.setText(size);
        } else {
            holder.status.setText("");
        }

        // Watched rows are drawn normal and half transparent, unwatched ones bold and opaque, on
        // all three text views.
        int style = episode.watched ? Typeface.NORMAL : Typeface.BOLD;
        float alpha = episode.watched ? 0.5f : 1.0f;
        holder.title.setTypeface(null, style);
        holder.subtitle.setTypeface(null, style);
        holder.status.setTypeface(null, style);
        holder.title.setAlpha(alpha);
        holder.subtitle.setAlpha(alpha);
        holder.status.setAlpha(alpha);

        // Both colors are resolved from the current theme on every bind; their data fields feed
        // the highlight, the tap handler and the focus handler.
        Resources.Theme theme = context.getTheme();
        TypedValue bgColor = new TypedValue();
        TypedValue selColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selColor, true);
        int bg = bgColor.data;
        int sel = selColor.data;
        holder.row.setBackgroundColor(index == selectedPosition ? sel : bg);

        // The lambdas keep the index of this bind; the list has to be rebound after it changes for
        // them to target the right episode.
        btnRead.setOnClickListener(v -> toggleRead(index, v));
        btnDelete.setOnClickListener(v -> deleteDownload(index, v));
        if (clickable) {
            holder.row.setOnClickListener(v -> openEpisode(holder, index, sel, v));
        }
        if (AppConfig.isTvMode()) {
            // On TV, focus paints the row with the selected color and losing focus paints the
            // plain background, even on the selected episode.
            holder.row.setOnFocusChangeListener((v, focus) -> v.setBackgroundColor(focus ? sel : bg));
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
