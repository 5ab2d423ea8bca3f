/*
 * Shows a series' episodes one row per episode with no header, so the adapter position is also the
 * episode index. Binding reads download progress from files named by episode.fileName, applies
 * theme colours and always attaches the read and delete handlers, while the row-tap handler is
 * attached only while selectable is on. toggleRead updates its button in place and redraws one
 * row. deleteDownload works on the repository's copy of the series when one exists and asks a
 * hosting Detail to refresh. openEpisode puts the series first in RECENT, flags the data as
 * changed and hands the series to Episode through AppConfig.selectedItem and intent extras.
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
import com.calbeno.pt.activity.Detail;
import com.calbeno.pt.activity.Episode;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Episodes of a series of the Brazilian source, newest first (row = episode index). Swiping a row
 * shows read and delete-download buttons. While selectable, a tap opens the episode in Episode;
 * the player's own episode list turns it off and handles taps itself.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeViewHolder> {
    private Context context;
    private AnimeItem series;
    private int selectedPosition;
    /**
     * Checked when a row is bound, so changing it only affects rows bound afterwards.
     */
    public boolean selectable = true;

    public EpisodeListAdapter(Context context, AnimeItem series, int selectedPosition) {
        this.context = context;
        this.series = series;
        this.selectedPosition = selectedPosition;
    }

    private void toggleRead(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        ImageButton read = (ImageButton) view;
        AppConfig.getInstance().updateItem(series);
        // The tag holds the state set when binding: 0 unread, 1 read.
        boolean watched = (int) read.getTag() == 0;
        series.episodes.get(position).watched = watched;
        // The icon and tag are updated right away, so a second tap before the row is redrawn flips
        // the state back.
        read.setImageResource(watched ? R.drawable.read_icon : R.drawable.unread_icon);
        read.setTag(watched ? 1 : 0);
        AnimeRepository.save(series);
        notifyItemChanged(position);
    }

    /**
     * Deletes the episode's file (finished or partial) and resets its download state; the title
     * leaves DOWNLOAD once none of its episodes is downloaded.
     */
    private void deleteDownload(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            // The repository's copy is preferred so that the reset reaches the stored object; when
            // there isn't one, the adapter's own series is changed.
            AnimeItem anime = AnimeRepository.find(series.title);
            if (anime == null) anime = series;
            AnimeItem.Episode2 episode = anime.episodes.get(position);
            episode.state = 0;
            episode.downloadedBytes = 0;
            episode.segments.clear();
            String file = anime.title + "/" + episode.fileName;
            for (String path : new String[]{AppConfig.findLocalFile(file, AppConfig.storePath),
                    AppConfig.findLocalFile(file + ".download", AppConfig.storePath)}) {
                // An empty path from findLocalFile is skipped instead of being passed to delete.
                if (!path.isEmpty()) FileUtils.delete(new File(path));
            }
            boolean none = true;
            for (AnimeItem.Episode2 e : anime.episodes) {
                // Any episode that is still queued or finished (state above 0) keeps the series in
                // the downloads.
                if (e.state > 0) none = false;
            }
            if (none) {
                AppConfig.getInstance().removeDownload(anime.title);
                anime.downloading = false;
                ArrayList<String> downloads = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                downloads.remove(anime.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", downloads);
                // Marks the data as changed only when the DOWNLOAD list was rewritten.
                AppConfig.getInstance().setDataChanged(context, true);
            }
            AnimeRepository.save(anime);
            // The adapter doesn't notify itself here; the row is redrawn only when the hosting
            // Detail refreshes.
            if (context instanceof Detail) ((Detail) context).refresh();
        } catch (Throwable e) {
            // Any failure, including a position outside the list, is logged and swallowed, and
            // changes made before the save are left unsaved.
            e.printStackTrace();
        }
    }

    /** Moves the series to the front of RECENT and opens the episode (index and title as extras). */
    private void openEpisode(EpisodeViewHolder holder, int position, @ColorInt int selectedColor, View view) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
        setSelectedPosition(position);
        // Only the tapped view is recoloured; other rows pick up the new selection when they are
        // bound again.
        view.setBackgroundColor(selectedColor);
        ArrayList<String> recent = AppConfig.getInstance().getDatabase(context).getList("RECENT");
        // Removing before inserting at 0 keeps RECENT free of duplicates, with the series first.
        recent.remove(series.title);
        recent.add(0, series.title);
        AppConfig.getInstance().getDatabase(context).putList("RECENT", recent);
        AppConfig.getInstance().setDataChanged(context, true);
        AppConfig.getInstance().updateItem(series);
        AnimeRepository.save(series);
        // Episode reads the series from this static field along with the index and title extras.
        AppConfig.selectedItem = series;
        Intent intent = new Intent(context, Episode.class);
        intent.putExtra("iPosEpisode", position);
        intent.putExtra("AnimeName", series.title);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return series.episodes.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        // Skips positions past the end of the list, such as a bind arriving after episodes were
        // removed.
        if (position >= series.episodes.size()) return;
        AnimeItem.Episode2 episode = series.episodes.get(position);
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        btnRead.setImageResource(episode.watched ? R.drawable.read_icon : R.drawable.unread_icon);
        btnRead.setTag(episode.watched ? 1 : 0);

        // The series title is cut off; a short rest gets the episode label, e.g. "Episode 3".
        String label = context.getString(R.string.value_episode_num);
        // The greedy regex drops everything up to the last occurrence of the label, which is used
        // as a pattern without escaping. If the label were "Episode", "Special Episode 4" would
        // become "Episode 4", and a bare "4" would then gain the label below.
        String text = episode.title.replace(series.title, "").trim().replaceAll(".*" + label, label).trim();
        if (text.length() <= 5) text = label + " " + text;
        holder.titleView.setText(text);
        holder.subtitleView.setText(episode.description);
        holder.subtitleView.setVisibility(AppConfig.isNullOrEmpty(episode.description) ? View.GONE : View.VISIBLE);

        // Finished: the file size; queued or partial: the percentage downloaded.
        String file = series.title + "/" + episode.fileName;
        if (episode.state == 2) {
            holder.statusView.setTextColor(Color.parseColor("#2F5A87"));
            holder.statusView.setText(FileUtils.formatSize(episode.totalSize > 0 ? episode.totalSize : AppConfig.fileSize(file, AppConfig.storePath)));
        } else if (episode.state == 1) {
            holder.statusView.setTextColor(Color.GRAY);
            long done = AppConfig.fileSize(file + ".download", AppConfig.storePath);
            // With no known total this always shows "0%". Otherwise integer division truncates: 50
            // MB of 200 MB shows "25%".
            holder.statusView.setText(episode.totalSize == 0 ? "0%" : done * 100 / episode.totalSize + "%");
        } else {
            holder.statusView.setText("");
        }

        int style = episode.watched ? Typeface.NORMAL : Typeface.BOLD;
        float alpha = episode.watched ? 0.5f : 1f;
        // Watched rows are dimmed to half alpha and use the normal weight; unwatched rows are bold
        // at full alpha.
        for (TextView textView : new TextView[]{holder.titleView, holder.subtitleView, holder.statusView}) {
            textView.setTypeface(null, style);
            textView.setAlpha(alpha);
        }

        Resources.Theme theme = context.getTheme();
        TypedValue bgColor = new TypedValue();
        TypedValue selectedColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selectedColor, true);
        // Position and episode index are the same here, so selectedPosition can be compared
        // directly.
        holder.container.setBackgroundColor(position == selectedPosition ? selectedColor.data : bgColor.data);

        btnRead.setOnClickListener(view -> toggleRead(position, view));
        btnDelete.setOnClickListener(view -> deleteDownload(position, view));
        if (selectable) {
            // The captured position is passed through to Episode as the iPosEpisode extra.
            holder.container.setOnClickListener(view -> openEpisode(holder, position, selectedColor.data, view));
        }
        if (AppConfig.isTvMode()) {
            holder.container.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? selectedColor.data : bgColor.data));
        }
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
        EpisodeViewHolder holder = new EpisodeViewHolder(context, v);
        // Added once when the holder is created rather than on each bind, so recycled holders
        // don't collect duplicate listeners.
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
        // Doesn't redraw anything; rows show the new selection only when they are bound again.
        this.selectedPosition = position;
    }
}
