/*
 * Backs a RecyclerView of a series' episodes with checkboxes for choosing downloads, and keeps the
 * caller's selected list of episode titles in step with the ticks. The constructor pre-adds every
 * episode whose state is above zero. onBindViewHolder then sets each checkbox from membership in
 * that list, and the row and checkbox click handlers add or remove the title as the tick changes.
 * Episodes in state 2 are shown dimmed and disabled. The row at selectedPosition, or the focused
 * row in TV mode, is highlighted.
 */
package app.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.moddroid.Crunchyroll.R;

import java.util.List;

public class DownloadAdapter2 extends RecyclerView.Adapter<EpisodeViewHolder> {
    private Context context;
    private AnimeItem series;
    /**
     * Shared with the caller and changed in place; it holds episode titles, not positions, so
     * lookups depend on title equality.
     */
    private List<String> selected;
    private int selectedPosition;

    public DownloadAdapter2(Context context, AnimeItem series, List<String> selected, int selectedPosition) {
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.series = series;
        this.selected = selected;
        // selected is filled here with downloaded episodes
        for (AnimeItem.Episode2 episode : series.episodes) {
            // Any state above zero, whether the finished state 2 or a partial one, starts the row
            // ticked.
            if (episode.state > 0) {
                selected.add(episode.title);
            }
        }
    }


    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_download_detail, parent, false);
        return new EpisodeViewHolder(context, view);
    }

    @Override
    public int getItemViewType(int position) {
        int VIEW_TYPE_LOADING = 0;
        if (position >= series.episodes.size()) {
            return VIEW_TYPE_LOADING;
        }
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return series.episodes.size();
    }

    private void onRowClicked(@NonNull final EpisodeViewHolder holder, final AnimeItem.Episode2 episode, View view) {
        // A row tap toggles the checkbox in code first, so the list update below reads the new
        // tick state.
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
        if (holder.checkBox.isChecked() == true) {
            selected.add(episode.title);
        } else {
            selected.remove(episode.title);
        }
    }

    private void onCheckClicked(final AnimeItem.Episode2 episode, View view) {
        // the checkbox has already toggled itself before this click callback
        final CheckBox checkbox = (CheckBox) view;
        if (checkbox.isChecked()) {
            selected.add(episode.title);
        } else {
            selected.remove(episode.title);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final EpisodeViewHolder holder, int index) {
        final AnimeItem.Episode2 episode = series.episodes.get(index);
        // Example with episode label L: series 'Foo' and title 'Foo Part 1 L 3' give 'Part 1 L 3'
        // here, then the greedy replace below keeps everything from the last L, giving 'L 3'.
        String formattedTitle = episode.title.replace(series.title, "").trim();
        // drop everything before the episode label
        formattedTitle = formattedTitle.replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();
        // A remainder no longer than the label, such as '3' after stripping, gets the label
        // prefixed and becomes 'L 3'.
        if (formattedTitle.length() <= context.getString(R.string.value_episode_num).length()) formattedTitle = context.getString(R.string.value_episode_num) + " " + formattedTitle;
        holder.title.setText(formattedTitle);
        holder.checkBox.setChecked(selected.contains(episode.title));
        holder.checkBox.setTag(index);
        if (episode.watched) {
            holder.title.setAlpha(0.6f);
        } else {
            holder.title.setAlpha(1.0f);
        }
        // State 2 rows are locked: they are dimmed to half alpha and disabled, so neither the row
        // nor its checkbox accepts taps.
        if (episode.state == 2) {
            holder.checkBox.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        } else {
            holder.itemView.setAlpha(1f);
            holder.checkBox.setEnabled(true);
            holder.itemView.setEnabled(true);
            holder.itemView.setOnClickListener(view -> onRowClicked(holder, episode, view));
            holder.checkBox.setOnClickListener(view -> onCheckClicked(episode, view));
        }

        // Static highlight for the initially chosen index; in TV mode the focus listener below
        // repaints the background on each focus change.
        if (index == selectedPosition)
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        else
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        if (AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }

    }
}
