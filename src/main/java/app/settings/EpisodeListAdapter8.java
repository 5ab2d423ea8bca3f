/*
 * Shows one anime's episodes as swipeable rows in a RecyclerView with no header, so adapter
 * positions and episode indices are the same. onBindViewHolder fills each row from
 * AnimeItem.episodes and wires the read and delete buttons and, while selectable is true, a tap
 * that opens the player. The handlers change the adapter's own anime object, save it through
 * AnimeRepository and redraw the affected rows. openEpisode also updates the RECENT list and hands
 * the anime to the player through AppConfig.selectedItem.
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
import com.calbeno.fr.activity.Episode;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Episode rows of the French source (newest first), in Detail and in the player's episode dialog.
 * Swiping a row shows read and delete buttons. While selectable, a tap opens the episode; the
 * player's dialog turns it off and handles taps itself.
 */
public class EpisodeListAdapter8 extends RecyclerView.Adapter<EpisodeViewHolder> {
    private Context context;
    /**
     * The anime whose episodes are listed; every handler changes and saves this same object.
     */
    private AnimeItem anime;
    /**
     * The highlighted episode; openEpisode moves it and redraws the old row.
     */
    private int selectedPosition;
    /**
     * Read only in onBindViewHolder, so a change takes effect on rows bound afterwards.
     */
    public boolean selectable = true;

    public EpisodeListAdapter8(Context context, AnimeItem anime, int selectedPosition) {
        this.context = context;
        this.anime = anime;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // One row per episode, with no header row.
        return anime.episodes.size();
    }

    private void toggleRead(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // The cast holds because only the read button is given this handler.
        ImageButton read = (ImageButton) view;
        // The tag holds the state set at bind time: 0 unread, 1 read.
        if ((int) read.getTag() == 0) {
            read.setImageResource(R.drawable.read_icon);
            read.setTag(1);
            anime.episodes.get(position).watched = true;
        } else {
            read.setImageResource(R.drawable.unread_icon);
            read.setTag(0);
            AppConfig.getInstance().updateItem(anime);
            anime.episodes.get(position).watched = false;
        }
        AnimeRepository.save(anime);
        // Position and episode index coincide here, so the same number redraws the row.
        notifyItemChanged(position);
    }

    /**
     * Deletes the episode's file (and its partial file) and resets its download state; the title
     * leaves DOWNLOAD when none of its episodes is downloaded any more.
     */
    private void deleteDownload(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            // The episode is changed in place in the adapter's list, so the redrawn row already
            // shows the reset.
            AnimeItem.Episode2 episode = anime.episodes.get(position);
            episode.state = 0;
            // Progress, byte count and segments are all cleared so that a new download starts from
            // nothing.
            episode.progress = 0;
            episode.downloadedBytes = 0;
            episode.segments.clear();
            // The filter removes every character that is not an ASCII word character, a Cyrillic
            // letter, a slash, a dot or a hyphen, across the whole path, e.g. "My Show/Ep 1.mp4"
            // becomes "MyShow/Ep1.mp4".
            String path = (AppConfig.storePath + "/" + anime.title + "/" + episode.fileName).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            try {
                FileUtils.delete(new File(path));
                FileUtils.delete(new File(path + ".download"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Any episode with state above 0 keeps the title in the DOWNLOAD list.
            boolean allDeleted = true;
            for (AnimeItem.Episode2 e : anime.episodes) {
                if (e.state > 0) allDeleted = false;
            }
            if (allDeleted) {
                AppConfig.getInstance().removeDownload(anime.title);
                anime.downloading = false;
                // DOWNLOAD is read, changed and written back as a whole list.
                ArrayList<String> downloads = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                downloads.remove(anime.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", downloads);
            }
            AnimeRepository.save(anime);
            notifyItemChanged(position);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the title in front of RECENT and opens the episode; Episode reads the anime from
     * AppConfig.selectedItem and the episode index from the intent.
     */
    private void openEpisode(@NonNull EpisodeViewHolder holder, int position, @ColorInt int selectedColor, View view) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        // The old row is redrawn to drop its highlight; a negative previous value, such as -1,
        // means none was selected and nothing is redrawn.
        int previous = selectedPosition;
        setSelectedPosition(position);
        if (previous != position && previous >= 0) notifyItemChanged(previous);
        // The tapped row is painted directly instead of waiting for a rebind.
        view.setBackgroundColor(selectedColor);

        // Removing before inserting at 0 keeps the title once and in front, e.g. [A, B, C] with B
        // tapped becomes [B, A, C].
        ArrayList<String> recent = AppConfig.getInstance().getDatabase(context).getList("RECENT");
        recent.remove(anime.title);
        recent.add(0, anime.title);
        AppConfig.getInstance().getDatabase(context).putList("RECENT", recent);

        AnimeRepository.save(anime);
        // The player takes the anime from this static field; the intent carries only the index and
        // the title.
        AppConfig.selectedItem = anime;
        Intent intent = new Intent(context, Episode.class);
        intent.putExtra("iPosEpisode", position);
        intent.putExtra("AnimeName", anime.title);
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        // Guards against a position past the list end, which leaves the recycled row unchanged.
        if (position >= anime.episodes.size()) return;
        AnimeItem.Episode2 episode = anime.episodes.get(position);

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        final ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);

        btnRead.setImageResource(episode.watched ? R.drawable.read_icon : R.drawable.unread_icon);
        // This tag is the state toggleRead reads on the next tap.
        btnRead.setTag(episode.watched ? 1 : 0);

        // The title without the anime's name; a bare number gets the "Episode" prefix.
        String prefix = context.getString(R.string.value_episode_num);
        // The greedy .* turns everything up to the last occurrence of the prefix into the prefix
        // itself, e.g. "Show Episode 12" in "Show" becomes "Episode 12".
        String text = episode.title.replace(anime.title, "").trim().replaceAll(".*" + prefix, prefix).trim();
        if (text.length() <= 5) text = prefix + " " + text;
        holder.titleView.setText(text);

        if (AppConfig.isNullOrEmpty(episode.description)) {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);
            // With a duration the subtitle reads like "Pilot [24m]"; without a description the
            // subtitle is hidden, even if a duration exists.
            holder.subtitleView.setText(AppConfig.isNullOrEmpty(episode.duration) ? episode.description : episode.description + " [" + episode.duration + "]");
        }

        // Download state: the size of a finished file, the share of a partial one.
        if (episode.state == 2) {
            holder.statusView.setTextColor(Color.parseColor("#2F5A87"));
            // The size comes from the file on disk at the anime's folder and the episode's
            // fileName.
            holder.statusView.setText(FileUtils.formatSize(AppConfig.fileSize(anime.title + "/" + episode.fileName, AppConfig.storePath)));
        } else if (episode.state == 1) {
            holder.statusView.setTextColor(Color.GRAY);
            // Long arithmetic on the stored byte counts, e.g. 50 of 200 bytes gives 25%; an
            // unknown total shows 0%.
            holder.statusView.setText(episode.totalSize == 0 ? "0%" : episode.downloadedBytes * 100 / episode.totalSize + "%");
        } else {
            holder.statusView.setText("");
        }

        // Only the title changes weight; title and subtitle both fade to half opacity when
        // watched.
        holder.titleView.setTypeface(null, episode.watched ? Typeface.NORMAL : Typeface.BOLD);
        holder.titleView.setAlpha(episode.watched ? 0.5f : 1f);
        holder.subtitleView.setAlpha(episode.watched ? 0.5f : 1f);

        Resources.Theme theme = context.getTheme();
        TypedValue bgColor = new TypedValue();
        TypedValue bgSelectedColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, bgSelectedColor, true);
        // Position is compared directly with selectedPosition because there is no header offset.
        holder.container.setBackgroundColor(position == selectedPosition ? bgSelectedColor.data : bgColor.data);

        // The lambdas keep the position of this bind; rebinding after list changes keeps them
        // pointing at the right episode.
        btnRead.setOnClickListener(view -> toggleRead(position, view));
        btnDelete.setOnClickListener(view -> deleteDownload(position, view));
        if (selectable) {
            holder.container.setOnClickListener(view -> openEpisode(holder, position, bgSelectedColor.data, view));
        }
        if (AppConfig.isTvMode()) {
            // On TV, focus paints the selected color and losing focus paints the plain background,
            // even on the selected row.
            holder.container.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? bgSelectedColor.data : bgColor.data));
        }
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
        EpisodeViewHolder holder = new EpisodeViewHolder(context, v);
        // Added once per holder at creation, so recycled rows never stack listeners; opening a
        // swipe plays an animation on both buttons.
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });
        return holder;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }
}
