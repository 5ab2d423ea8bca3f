/*
 * Lists the Brazilian source's search results with one title row per item, followed by one loading
 * row while showLoadingFooter is true. View type 1 (cell_search) and 0 (loading layout) are chosen
 * from the position alone. Binding highlights the row at selectedPosition. A tap on a title row
 * moves that index, rebinds the old row, saves the item to AnimeRepository unless its title
 * exists, puts it in AppConfig.selectedItem and starts Detail.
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
import com.calbeno.pt.activity.Detail;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results of the Brazilian source: one title per row, followed by a loading row while
 * showLoadingFooter is true. A tap stores the title if it is not stored yet and opens Detail with it.
 */
public class SearchResultAdapter4 extends RecyclerView.Adapter<SearchViewHolder> {
    private Context context;
    private List<AnimeItem> items;
    private int selectedPosition;
    /**
     * Public and read on each getItemCount call; setting it to false drops the last row from the
     * count.
     */
    public boolean showLoadingFooter = true;

    public SearchResultAdapter4(Context context, ArrayList<AnimeItem> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    private void openDetail(int position, View view) {
        int oldSelected = selectedPosition;
        selectedPosition = position;
        // Only the old row is rebound; the tapped view gets its gray directly, three lines below.
        if (oldSelected != position) notifyItemChanged(oldSelected);
        AnimeItem item = items.get(position);
        // Keyed by title: an item whose title is already stored is not saved again.
        if (!AnimeRepository.exists(item.title)) AnimeRepository.save(item);
        view.setBackgroundColor(0xffcccccc);
        AppConfig.selectedItem = item;
        context.startActivity(new Intent(context, Detail.class));
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        if (position >= items.size()) return;
        // The title is shown with "&amp;" turned back into "&"; for example, "X &amp; Y" shows "X
        // & Y".
        holder.titleText.setText(items.get(position).title.replaceAll("&amp;", "&"));
        holder.itemView.setOnClickListener(view -> openDetail(position, view));
        // Set on each bind, since a recycled view may still carry another row's gray.
        holder.itemView.setBackgroundColor(position == selectedPosition ? 0xffcccccc : Color.TRANSPARENT);
        if (AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? 0xffcccccc : Color.TRANSPARENT));
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (showLoadingFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 items, position 5 is the footer (0) and positions 0 to 4 are title rows (1).
        return position >= items.size() ? 0 : 1;
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search, parent, false);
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
