/*
 * Shows the episodes of one AnimeItem in a RecyclerView, with an optional header row (the loading
 * layout) at adapter position 0. Binding turns an adapter position into an episode index by
 * subtracting one when hasHeader is true, and every notifyItemChanged call adds it back. Each
 * episode row is a swipe layout with read and delete buttons. Both buttons change the shared
 * series episodes and save them through AnimeRepository. Opening an episode moves the highlight,
 * updates the RECENT list and AppConfig.selectedItem, then starts the Episode activity.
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

import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.id.activity.Detail;
import com.calbeno.id.activity.Episode;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;

public class EpisodeAdapter2 extends RecyclerView.Adapter<EpisodeViewHolder> {
    private Context context;
    private AnimeItem series;
    private int selectedPosition;
    /**
     * Read on every count and bind, so flipping it shifts the mapping between adapter positions
     * and episode indexes by one for the whole list.
     */
    public boolean hasHeader = true;

    /**
     * One listener instance is shared by all rows; opening a row plays a Tada animation on both of
     * its action buttons.
     */
    private final SimpleSwipeListener swipeListener = new SimpleSwipeListener() {
        @Override
        public void onOpen(SwipeLayout swipeLayout) {
            YoYo.with(Techniques.Tada).duration(500).playOn(swipeLayout.findViewById(R.id.btnDelete));
            YoYo.with(Techniques.Tada).duration(500).playOn(swipeLayout.findViewById(R.id.btnRead));
        }
    };

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * selectedPosition is an episode index, compared with posE when binding; openEpisode treats a
     * negative value as nothing highlighted.
     */
    public EpisodeAdapter2(Context context, AnimeItem series, int selectedPosition) {
        this.context = context;
        this.series = series;
        this.selectedPosition = selectedPosition;
    }

    /**
     * The current state comes from the button tag set in onBindViewHolder (0 unread, 1 read), not
     * from episode.watched; the tag, icon and model are flipped together and then saved.
     */
    private void toggleRead(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        ImageButton read = (ImageButton) view;

        if ((int) read.getTag() == 0) {
            read.setImageResource(R.drawable.read_icon);
            read.setTag(1);
            series.episodes.get(position).watched = true;
            AnimeRepository.save(series);
        } else {
            read.setImageResource(R.drawable.unread_icon);
            read.setTag(0);
            AppConfig.getInstance().updateItem(series);
            series.episodes.get(position).watched = false;
            AnimeRepository.save(series);
        }

        // adapter positions are shifted by one when the header row is shown
        notifyItemChanged(hasHeader ? position + 1 : position);
    }

    /**
     * Resets one episode to the not-downloaded state, removes its files, drops the title from the
     * download lists when no episode is left downloading, saves, then refreshes the UI.
     */
    private void deleteDownload(int position, View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        try {
            //refresh anime from repository
            AnimeItem anime = AnimeRepository.find(series.title);
            // Falls back to the adapter's own series when the repository has no entry under this
            // title; otherwise the changes go to the repository copy.
            if (anime == null) {
                anime = series;
            }

            //mark as not downloaded
            AnimeItem.Episode2 episode = anime.episodes.get(position);
            // State 0 is what the loop below and the row's status text treat as not downloaded.
            episode.state = 0;
            episode.downloadedBytes = 0;
            episode.segments.clear();

            //delete files
            String path = (AppConfig.storePath + "/" + anime.title + "/" + episode.fileName + ".mp4").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

            // The path is stripped of every character outside word characters, Cyrillic letters,
            // digits, underscore, slash, dot and hyphen, so "My Show!" becomes "MyShow". Both the
            // finished .mp4 and its .download partial are removed.
            try {
                FileUtils.delete(new File(path));
                FileUtils.delete(new File(path + ".download"));
            } catch (Throwable e) {
                e.printStackTrace();
            }

            //unmark from downloads
            boolean isAllDeleted = true;
            for (AnimeItem.Episode2 e : anime.episodes) {
                if (e.state > 0) {
                    isAllDeleted = false;
                    break;
                }
            }

            // Runs only when every episode of the title has state 0. The title is then removed
            // from AppConfig and from the persisted DOWNLOAD list.
            if (isAllDeleted) {
                AppConfig.getInstance().removeDownload(anime.title);

                ArrayList<String> downloads = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                downloads.remove(anime.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", downloads);
            }

            //refresh repository
            AnimeRepository.save(anime);

            //refresh UI
            if (context instanceof Detail) ((Detail) context).refreshEpisodes();
            else {
                series.episodes.set(position, episode);
                notifyItemChanged(hasHeader ? position + 1 : position);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void openEpisode(@NonNull EpisodeViewHolder holder, int position, @ColorInt int bgSelectedColor, View view) {
        YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

        // The old index is kept so its row can be rebound with the normal background; the clicked
        // view is painted directly.
        int oldPosition = selectedPosition;
        setSelectedPosition(position);
        view.setBackgroundColor(bgSelectedColor);
        if (oldPosition != position && oldPosition >= 0) {
            notifyItemChanged(hasHeader ? oldPosition + 1 : oldPosition);
        }

        // The title moves to the front with no duplicate: opening A when RECENT is [B, A, C] gives
        // [A, B, C].
        ArrayList<String> recents = AppConfig.getInstance().getDatabase(context).getList("RECENT");
        recents.remove(series.title);
        recents.add(0, series.title);
        AppConfig.getInstance().getDatabase(context).putList("RECENT", recents);

        AnimeRepository.save(series);
        // selectedItem is set before the activity starts. The intent carries the episode index and
        // the series title.
        AppConfig.selectedItem = series;

        Intent intent = new Intent(context, Episode.class);
        intent.putExtra("iPosEpisode", position);
        intent.putExtra("AnimeName", series.title);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header when it is shown.
        int size = series.episodes.size();
        return hasHeader ? size + 1 : size;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 an episode row; onCreateViewHolder picks the layout from
        // this.
        return hasHeader && position == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        // With a header, adapter position 3 maps to episode index 2.
        int posE = hasHeader ? position - 1 : position;
        // Skips the header row (posE is -1) and any position past the end of the list.
        if (posE >= series.episodes.size() || posE < 0) {
            return;
        }
        AnimeItem.Episode2 episode = series.episodes.get(posE);
        if (episode == null) {
            return;
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);

        // Removing before adding keeps a recycled swipe layout from holding the listener twice.
        holder.swipeLayout.removeSwipeListener(swipeListener);
        holder.swipeLayout.addSwipeListener(swipeListener);

        if (episode.watched) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
        }

        // set title & subtitle
        String text = episode.fileName.replace(series.title, "").trim();
        // Strips the series title, then the title with its parenthesised part removed. For file
        // "Show (TV) 03" and title "Show (TV)", the first replace leaves "03".
        text = text.replace(series.title.replaceAll("\\(.*\\)", ""), "").trim();

        final String prefix = context.getString(R.string.value_episode_num);

        // The prefix is used as a regular expression, and the greedy ".*" drops everything up to
        // its last occurrence.
        text = text.replaceAll(".*" + prefix, prefix);
        // Short leftovers such as "03" (5 characters or fewer) get the prefix added in front.
        if (text.length() <= 5) {
            text = prefix + " " + text;
        }

        holder.titleView.setText(text);

        // Shows the description, or the description with the note in brackets, or the note alone;
        // the subtitle is hidden when both are empty.
        if (!AppConfig.isNullOrEmpty(episode.description)) {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(episode.description);

            if (!AppConfig.isNullOrEmpty(episode.note)) {
                String seriesName = episode.description + " [" + episode.note + "]";
                holder.subtitleView.setText(seriesName);
            }
        } else {
            if (!AppConfig.isNullOrEmpty(episode.note)) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(episode.note);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
        }

        //set download states
        if (episode.state > 0) {
            String sizeText;
            // State 2 shows the total size in blue. Other positive states show the progress of the
            // .download file in gray.
            if (episode.state == 2) {
                holder.statusView.setTextColor(Color.parseColor("#2F5A87"));
                long size = AppConfig.fileSize(series.title + "/" + episode.fileName + ".mp4", AppConfig.storePath);
                // The stored totalSize is used when set; at 0 the size measured on disk is shown.
                sizeText = episode.totalSize == 0 ? FileUtils.formatSize(size) : FileUtils.formatSize(episode.totalSize);
            } else {
                holder.statusView.setTextColor(Color.GRAY);
                String video = series.title + "/" + episode.fileName + ".mp4";
                long downloaded = AppConfig.fileSize(video + ".download", AppConfig.storePath);
                // Progress is computed in long arithmetic, so 25,000 of 100,000 bytes gives
                // 2,500,000 / 100,000 = "25%". It shows "0%" with nothing on disk and "---%" when
                // totalSize is unknown.
                sizeText = downloaded == 0
                        ? "0%"
                        : episode.totalSize == 0
                        ? "---%"
                        : downloaded * 100 / episode.totalSize + "%";
            }

            holder.statusView.setText(sizeText);
        } else {
            holder.statusView.setText("");
        }

        // Both branches set every property because holders are recycled. Watched rows are faded
        // and normal weight; unwatched rows are bold and fully opaque.
        if (episode.watched) {
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            holder.subtitleView.setTypeface(null, Typeface.NORMAL);
            holder.statusView.setTypeface(null, Typeface.NORMAL);
            holder.titleView.setAlpha(0.5f);
            holder.subtitleView.setAlpha(0.5f);
            holder.statusView.setAlpha(0.5f);
        } else {
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.subtitleView.setTypeface(null, Typeface.BOLD);
            holder.statusView.setTypeface(null, Typeface.BOLD);
            holder.titleView.setAlpha(1f);
            holder.subtitleView.setAlpha(1f);
            holder.statusView.setAlpha(1f);
        }

        // The attributes are resolved on each bind, and their data fields are used directly as
        // colour values.
        Resources.Theme theme = context.getTheme();
        TypedValue bgColor = new TypedValue();
        TypedValue bgSelectedColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, bgSelectedColor, true);

        if (posE == selectedPosition) {
            holder.container.setBackgroundColor(bgSelectedColor.data);
        } else {
            holder.container.setBackgroundColor(bgColor.data);
        }

        // The handlers capture posE from this bind, so they act on the episode index the row was
        // last bound to.
        btnRead.setOnClickListener(view -> toggleRead(posE, view));
        btnDelete.setOnClickListener(view -> deleteDownload(posE, view));

        // Tapping a row to open its episode is wired only when the adapter lives in a Detail
        // screen.
        if (context instanceof Detail) {
            holder.container.setOnClickListener(view -> openEpisode(holder, posE, bgSelectedColor.data, view));
        }

        // In TV mode, focus paints the row with the selected colour, and losing focus restores the
        // normal background.
        if (AppConfig.isTvMode()) {
            holder.container.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(bgSelectedColor.data);
                } else {
                    v.setBackgroundColor(bgColor.data);
                }
            });
        }
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Episode rows get the adapter's context, while the header row uses the loading layout
        // with a null context.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
            return new EpisodeViewHolder(this.context, v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
        return new EpisodeViewHolder(null, v);
    }

    /**
     * Stores an episode index without notifying any row, so callers refresh the affected rows
     * themselves.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }
}
