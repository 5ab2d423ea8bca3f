/*
 * Binds the Turkish source's search results: one cell_search title row per item and, while loading
 * is true, a loading row after them. Row type comes from the position alone, so appending items
 * moves the loading row down. selectedPosition links binding, which paints that row gray, with
 * openDetail, which moves it on a tap and rebinds the old row. openDetail also saves the item to
 * AnimeRepository unless its title is stored, and puts it in AppConfig.selectedItem before
 * starting Detail.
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
import com.calbeno.tr.activity.Detail;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Search rows of the Turkish source. While loading is true one loading row follows the items;
 * Search clears it once the whole list has arrived.
 */
public class SearchResultsAdapter2 extends RecyclerView.Adapter<SearchViewHolder> {
    private Context context;
    private List<AnimeItem> items;
    /**
     * Index of the highlighted row, compared with each bound position.
     */
    private int selectedPosition;

    /**
     * Public switch read by getItemCount; true adds the loading row.
     */
    public boolean loading = true;

    public SearchResultsAdapter2(Context context, ArrayList<AnimeItem> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    /**
     * Highlights the row, stores the item once under its title and opens Detail with it in
     * AppConfig.selectedItem.
     */
    private void openDetail(int position, View view) {
        // Positions past the list leave the selection and the repository untouched.
        if (position >= items.size()) return;
        int oldSelected = selectedPosition;
        selectedPosition = position;
        if (oldSelected != position) {
            notifyItemChanged(oldSelected);
        }
        AnimeItem item = items.get(position);
        // Keyed by title: only the first item with a given title is saved.
        if (!AnimeRepository.exists(item.title)) {
            AnimeRepository.save(item);
        }
        // The tapped row is painted directly, not rebound, so its gray shows at once.
        view.setBackgroundColor(0xffcccccc);
        AppConfig.selectedItem = item;
        Intent intent = new Intent(context, Detail.class);
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        // The loading row has no item behind it.
        if (position >= items.size()) {
            return;
        }
        AnimeItem item = items.get(position);
        if (item == null) {
            return;
        }
        holder.titleText.setText(item.title.replaceAll("&amp;", "&"));
        holder.itemView.setOnClickListener(view -> openDetail(position, view));
        if (position == selectedPosition) {
            holder.itemView.setBackgroundColor(0xffcccccc);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (AppConfig.isTvMode()) {
            // In TV mode, focus changes override the bound colour: gray on focus, transparent when
            // focus moves away.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(0xffcccccc);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // For example, 0 items while loading give one row, the loading row at position 0.
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the loading row, 1 an item cell.
        return position >= items.size() ? 0 : 1;
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search, parent, false);
            // Title rows get the adapter's context; the loading holder below gets null.
            return new SearchViewHolder(context, v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            return new SearchViewHolder(null, v);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
