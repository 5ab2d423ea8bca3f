/*
 * Turns the Vietnamese source's search results into RecyclerView rows: one cell_search row per
 * item and, while loading is true, one extra row with the loading layout. Rows and taps share
 * selectedPosition, which binding paints gray and openDetail moves, rebinding only the row that
 * lost it. openDetail also records the tapped item in AnimeRepository and AppConfig.selectedItem,
 * then starts Detail.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.vi.activity.Detail;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Search rows of the Vietnamese source: one title a row, followed by a loading row while loading
 * is true. A tap opens Detail with the item in AppConfig.selectedItem.
 */
public class SearchResultAdapter3 extends RecyclerView.Adapter<SearchViewHolder> {
    private Context context;
    private List<AnimeItem> items;
    /**
     * Highlighted row index; compared with each bound position to choose gray or transparent.
     */
    private int selectedPosition;

    // Adds a loading row after the last item
    public boolean loading = true;

    public SearchResultAdapter3(Context context, ArrayList<AnimeItem> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    private void openDetail(int position, View view) {
        int oldSelected = selectedPosition;
        selectedPosition = position;
        if (oldSelected != position) {
            // Rebinding the old row lets onBindViewHolder repaint it transparent now that it no
            // longer matches selectedPosition.
            notifyItemChanged(oldSelected);
        }
        AnimeItem item = items.get(position);
        // The first opening stores the item, keyed by title; a stored copy is left as it is.
        if (!AnimeRepository.exists(item.title)) {
            AnimeRepository.save(item);
        }
        view.setBackgroundColor(0xffcccccc);
        AppConfig.selectedItem = item;
        context.startActivity(new Intent(context, Detail.class));
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        if (position >= items.size()) {
            return;
        }
        AnimeItem item = items.get(position);
        // A null entry is skipped before its title is read.
        if (item == null) {
            return;
        }
        // The "&amp;" entity is shown as "&"; the pattern has no regex metacharacters, so it
        // matches literally.
        holder.titleText.setText(item.title.replaceAll("&amp;", "&"));
        holder.itemView.setOnClickListener(view -> openDetail(position, view));
        if (position == selectedPosition) {
            holder.itemView.setBackgroundColor(0xffcccccc);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? 0xffcccccc : Color.TRANSPARENT));
        }
    }

    @Override
    public int getItemCount() {
        // The count is read on each call, so flipping loading changes it by one: 7 items give 8
        // while loading and 7 after.
        return items.size() + (loading ? 1 : 0);
    }

    // 0 is the loading row, 1 a title row
    @Override
    public int getItemViewType(int position) {
        return position >= items.size() ? 0 : 1;
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search, parent, false);
            // Item rows get the adapter's context; the loading row below gets null.
            return new SearchViewHolder(context, v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
        return new SearchViewHolder(null, v);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
