/*
 * Backs a RecyclerView listing a series' episodes, optionally preceded by a header slot at adapter
 * position 0. While hasHeader is true, adapter positions run one ahead of episode indexes.
 * onBindViewHolder maps the position back, fills the title, subtitle, download status and watched
 * styling, and wires swipe-revealed buttons that mark an episode watched or delete its download.
 * Those handlers change the series' episodes, persist through AnimeRepository and rebind the row
 * with the header offset restored. Inside a Detail screen, a row tap records the series as recent
 * and opens the Episode screen.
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

import com.calbeno.ar.activity.Detail;
import com.calbeno.ar.activity.Episode;
import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeViewHolder> {
    private Context context;
    /**
     * When true, position 0 is the header and every episode's adapter position is its index plus
     * one; getItemCount, getItemViewType, onBindViewHolder and the notify calls all apply this
     * offset.
     */
    public boolean hasHeader = true;

    /**
     * Episode index, with the header excluded, whose row is painted with the selected background
     * colour.
     */
    private int selectedPosition;
    private AnimeItem series;

    public EpisodeAdapter(Context context, AnimeItem series, int selectedPosition) {
        this.context = context;
        this.series = series;
        this.selectedPosition = selectedPosition;
    }

    private void toggleRead(int position, View view) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(view);
        ImageButton btnRead = (ImageButton) view;
        // The button's tag mirrors the watched flag (1 watched, 0 not), set during binding, so it
        // decides which way to toggle.
        if ((int) (btnRead.getTag()) == 0) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
            series.episodes.get(position).watched = true;
            AnimeRepository.save(series);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
            AppConfig.getInstance().updateItem(series);
            series.episodes.get(position).watched = false;
            AnimeRepository.save(series);
        }
        // Converts the episode index back to an adapter position, e.g. index 4 is position 5 with
        // a header, so the row rebinds with the new styling.
        notifyItemChanged(position + (hasHeader ? 1 : 0));
    }

    /**
     * Resets the episode's download state to 0, with size and chunks cleared. This happens in the
     * repository's copy of the series if one exists, otherwise in the adapter's own series. It
     * then deletes the finished file and its ".download" partial. File errors are only printed.
     * Any other failure is caught and printed. Then Detail is refreshed, or else the row rebound.
     */
    private void deleteDownload(int position, View view) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(view);
        try {
            AnimeItem readAnimeItem = AnimeRepository.find(series.title);
            if (readAnimeItem == null) {
                readAnimeItem = series;
            }
            // The position indexes the repository copy's episodes, so that list must be in the
            // same order as the adapter's.
            AnimeItem.Episode2 episode = readAnimeItem.episodes.get(position);
            episode.state = 0;
            episode.downloadedBytes = 0;
            episode.segments.clear();
            String path = AppConfig.storePath + "/" + readAnimeItem.title + "/" + episode.title + ".mp4";
            // Strips every run of characters other than ASCII word characters, Cyrillic letters,
            // slash, dot and hyphen. For example, 'Show A/Ep 1.mp4' becomes 'ShowA/Ep1.mp4', so
            // spaces vanish from the path.
            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            try {
                FileUtils.delete(new File(path));
                FileUtils.delete(new File(path + ".download"));
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Once no episode of the series is above state 0, the series is dropped from the
            // download registry and from the stored DOWNLOAD list.
            boolean noDownloads = true;
            for (AnimeItem.Episode2 item : readAnimeItem.episodes) {
                if (item.state > 0) {
                    noDownloads = false;
                    break;
                }
            }
            if (noDownloads) {
                AppConfig.getInstance().removeDownload(readAnimeItem.title);
                // remove from the stored download list
                ArrayList<String> list = AppConfig.getInstance().getDatabase(context).getList("DOWNLOAD");
                list.remove(readAnimeItem.title);
                AppConfig.getInstance().getDatabase(context).putList("DOWNLOAD", list);
            }
            AnimeRepository.save(readAnimeItem);
            if (context instanceof Detail) ((Detail) context).refresh();
            else {
                // Puts the reset episode into the adapter's own list, so the row shows it even
                // when the reset happened on the repository copy.
                series.episodes.set(position, episode);
                notifyItemChanged(position + (hasHeader ? 1 : 0));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlights the tapped row and moves the series to the front of "RECENT". The earlier entry
     * is removed first, so the name appears once. It then saves the series, publishes it as
     * AppConfig.selectedItem and opens Episode with the episode index and series name.
     */
    private void openEpisode(@NonNull EpisodeViewHolder holder, final int position, @ColorInt int bgSelected, View row) {
        YoYo.with(Techniques.Shake)
                .duration(200)
                .playOn(holder.itemView);
        setSelectedPosition(position);
        row.setBackgroundColor(bgSelected);
        ArrayList<String> history = AppConfig.getInstance().getDatabase(context).getList("RECENT");
        history.remove(series.title);
        history.add(0, series.title);
        AppConfig.getInstance().getDatabase(context).putList("RECENT", history);
        AnimeRepository.save(series);
        AppConfig.selectedItem = series;
        // open the episode screen
        Intent episodeIntent = new Intent(context, Episode.class);
        episodeIntent.putExtra("iPosEpisode", position);
        episodeIntent.putExtra("AnimeName", series.title);
        context.startActivity(episodeIntent);
    }

    @Override
    public int getItemCount() {
        // Adds one extra slot for the header, e.g. 12 episodes give 13 items.
        return series.episodes.size() + (hasHeader ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the header slot; onCreateViewHolder inflates the loading layout for any
        // type other than 1.
        int VIEW_TYPE_HEADER = 0;
        if (hasHeader && position == 0) {
            return VIEW_TYPE_HEADER;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull final EpisodeViewHolder holder, int position) {
        // Turns the adapter position into an episode index; out-of-range results, such as -1 for
        // the header, bind nothing.
        if (hasHeader)
            position -= 1;
        if (position >= series.episodes.size() || position < 0)
            return;
        final AnimeItem.Episode2 episode = series.episodes.get(position);
        if (episode == null) return;

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);

        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        // The tag marks a holder whose swipe listener is already attached, so recycled holders
        // don't stack one more listener on each bind.
        if (holder.swipeLayout.getTag(R.id.btnRead) == null) {
            holder.swipeLayout.setTag(R.id.btnRead, Boolean.TRUE);
            holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    YoYo.with(Techniques.Tada)
                            .duration(500)
                            .playOn(layout.findViewById(R.id.btnDelete));
                    YoYo.with(Techniques.Tada)
                            .duration(500)
                            .playOn(layout.findViewById(R.id.btnRead));
                }
            });
        }
        if (episode.watched) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
        }

        String titleEp = episode.title.replace(series.title, "").trim();
        // Short remainders of five characters or fewer, e.g. '12' after removing the series title,
        // get the episode label prefixed.
        if (titleEp.length() <= 5) titleEp = context.getString(R.string.value_episode_num) + " " + titleEp;
        holder.title.setText(titleEp);
        // The subtitle shows the description with the note in brackets, or only whichever of the
        // two is present, and is hidden when both are null or empty.
        if (!AppConfig.isNullOrEmpty(episode.description)) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(episode.description);
            if (!AppConfig.isNullOrEmpty(episode.note)) {
                holder.subtitle.setText(episode.description + " [" + episode.note + "]");
            }
        } else if (!AppConfig.isNullOrEmpty(episode.note)) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(episode.note);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // Status shows nothing for state 0, the size for the finished state 2, and the percent
        // downloaded for any other positive state.
        if (episode.state > 0) {
            String size;
            if (episode.state == 2) { // finished
                holder.status.setTextColor(Color.parseColor("#2F5A87"));
                String path = series.title + "/" + episode.title + ".mp4";
                long fileSize = AppConfig.fileSize(path, AppConfig.storePath);
                // Prefers the recorded total size and falls back to the finished file's size on
                // disk when that total is 0.
                if (episode.totalSize == 0)
                    size = FileUtils.formatSize(fileSize);
                else
                    size = FileUtils.formatSize(episode.totalSize);
            } else {
                holder.status.setTextColor(Color.GRAY);
                String path = series.title + "/" + episode.title + ".mp4" + ".download";
                long trinked_size = AppConfig.fileSize(path, AppConfig.storePath);
                // Progress is partial-file bytes over totalSize, e.g. 250 of 1000 gives 25%; a
                // totalSize of 0 shows ---% instead of dividing by zero.
                if (trinked_size == 0)
                    size = "0%";
                else if (episode.totalSize == 0)
                    size = "---%";
                else size = trinked_size * 100 / episode.totalSize + "%";
            }
            holder.status.setText(size);
        } else {
            holder.status.setText("");
        }

        if (episode.watched) { // read
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.subtitle.setTypeface(null, Typeface.NORMAL);
            holder.status.setTypeface(null, Typeface.NORMAL);
            holder.title.setAlpha(0.5f);
            holder.subtitle.setAlpha(0.5f);
            holder.status.setAlpha(0.5f);
        } else {
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.subtitle.setTypeface(null, Typeface.BOLD);
            holder.status.setTypeface(null, Typeface.BOLD);
            holder.title.setAlpha(1.0f);
            holder.subtitle.setAlpha(1.0f);
            holder.status.setAlpha(1.0f);
        }

        // Theme colours are resolved on every bind, so both the static highlight and the TV focus
        // listener use the current theme's values.
        final Resources.Theme theme = context.getTheme();
        final TypedValue bgCol = new TypedValue();
        final TypedValue bgSelected = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, bgCol, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, bgSelected, true);
        final int clrBgCol = bgCol.data;
        final int clrBgSelected = bgSelected.data;
        if (position == selectedPosition)
            holder.row.setBackgroundColor(clrBgSelected);
        else
            holder.row.setBackgroundColor(clrBgCol);

        // Captures the episode index, not the adapter position, for the click handlers; they add
        // the header offset themselves when notifying.
        final int episodePosition = position;
        btnRead.setOnClickListener(view -> toggleRead(episodePosition, view));
        btnDelete.setOnClickListener(view -> deleteDownload(episodePosition, view));

        // Rows open episodes only inside a Detail screen; elsewhere this bind sets no row click
        // handler.
        if (context instanceof Detail) {
            holder.row.setOnClickListener(view -> openEpisode(holder, episodePosition, clrBgSelected, view));
        }
        if (AppConfig.isTvMode()) {
            holder.row.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(clrBgSelected);
                } else {
                    view.setBackgroundColor(clrBgCol);
                }
            });
        }
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type 1 is an episode row; anything else, i.e. the header type 0, gets the loading layout
        // and a holder with a null context.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
            return new EpisodeViewHolder(context, view);
        } else { // Loading View
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            return new EpisodeViewHolder(null, view);
        }
    }

    /**
     * Only stores the index; callers must rebind or repaint rows themselves, as openEpisode does
     * for the tapped row.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
