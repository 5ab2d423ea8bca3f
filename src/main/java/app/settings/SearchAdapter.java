/*
 * Lists search results as rows that show only the title, with a loading row appended while hasMore
 * is set. Tapping a row moves the highlight to it and stores the item in AnimeRepository if it is
 * absent. It then opens Detail, passing the item through AppConfig.selectedItem. In TV mode, focus
 * also toggles a row's highlight.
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
import com.calbeno.it.activity.Detail;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchViewHolder> {
    private Context context;
    private List<AnimeItem> items;
    /**
     * Index of the highlighted row. It starts from the constructor argument.
     */
    private int selectedPosition;

    // *************************************************************************************************
    // Adds a loading row after the last item
    public boolean hasMore = true;
    public SearchAdapter(Context context, ArrayList<AnimeItem> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    // *************************************************************************************************
    private void openDetail(int position, View view) {
        // The old row is rebound so it loses the highlight. The tapped row's view is colored
        // directly.
        int oldSelected = selectedPosition;
        selectedPosition = position;
        if (oldSelected != position) {
            notifyItemChanged(oldSelected);
        }

        AnimeItem item = items.get(position);
        // Saving on tap lets the detail screen find the item in the repository.
        if (!AnimeRepository.exists(item.title)) {
            AnimeRepository.save(item);
        }

        view.setBackgroundColor(0xffcccccc);
        AppConfig.selectedItem = item;
        Intent intent = new Intent(context, Detail.class);
        context.startActivity(intent);
    }

    // *************************************************************************************************
    // This method fills in each row of the RecyclerView
    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        // The loading row and positions past the list end return here and keep the loading layout.
        if (position >= (items.size() )) {
            return;
        }
        AnimeItem item = items.get(position);
        if (item == null) {
            return;
        }

        // Entity text in titles is shown literally, e.g. "A &amp; B" becomes "A & B".
        holder.titleText.setText(items.get(position).title.replaceAll("&amp;", "&"));
        // The listener captures the position passed to this bind.
        holder.itemView.setOnClickListener(view -> openDetail(position, view));

        // Check if an item is selected to change the background color of the View
        if (position == selectedPosition) {
            // 0xffcccccc is an opaque light gray, and the same value is used in openDetail and for
            // focus.
            holder.itemView.setBackgroundColor(0xffcccccc);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((ul, hasfocus) -> {
                if (hasfocus) {
                    ul.setBackgroundColor(0xffcccccc);
                } else {
                    ul.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
    }

    // *************************************************************************************************
    // This method returns the number of elements in the RecyclerView
    @Override
    public int getItemCount() {
        // For example, 20 results with hasMore set give 21 positions, and the last one is the
        // loading row.
        return items.size() + (hasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= items.size() ) {
            return 0;
        } else {
            return 1;
        }
    }

    // *************************************************************************************************
    // This method creates the row view for the given view type
    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        // Type 1 inflates cell_search. Type 0 inflates the loading layout with a null context.
        if (viewType == 1) {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.cell_search, vg, false);
            return new SearchViewHolder(context, v);
        } else {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.loading, vg, false);
            return new SearchViewHolder(null, v);
        }
    }

    // *************************************************************************************************
    @Override
    public long getItemId(int position) {
        return 0;
    }
}
