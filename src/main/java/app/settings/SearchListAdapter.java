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
import com.calbeno.pl.activity.Detail;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends RecyclerView.Adapter<SearchViewHolder> {
    private Context context;
    private List<AnimeItem> items;
    /**
     * Index of the highlighted row, compared against each bound position.
     */
    private int selectedPosition;

    // *************************************************************************************************
    // Adds a loading row after the last item
    public boolean hasMore = true;

    /**
     * Uses the given list directly, so later changes to that list show up after a notify call.
     */
    public SearchListAdapter(Context context, ArrayList<AnimeItem> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }


    // *************************************************************************************************
    private void openDetail(int position, View view) {
        // The previously highlighted row is rebound to clear its color before the new row is
        // colored.
        int oldSelected = selectedPosition;
        selectedPosition = position;
        if (oldSelected != position) {
            notifyItemChanged(oldSelected);
        }

        AnimeItem item = items.get(position);
        // Stores the item only if the repository has no entry with this title.
        if (!AnimeRepository.exists(item.title)) {
            AnimeRepository.save(item);
        }

        view.setBackgroundColor(0xffcccccc);
        // The detail screen receives the item through this static field rather than the intent.
        AppConfig.selectedItem = item;
        Intent intent = new Intent(context, Detail.class);
        context.startActivity(intent);
    }


    // *************************************************************************************************
    // This method fills in each row of the RecyclerView
    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        // The loading row and positions past the end are left as inflated.
        if (position >= (items.size() )) {
            return;
        }
        AnimeItem item = items.get(position);
        if (item == null) {
            return;
        }

        // Titles show "&amp;" as "&", e.g. "X &amp; Y" becomes "X & Y".
        holder.titleText.setText(items.get(position).title.replaceAll("&amp;", "&"));
        // The click passes the position given to this bind.
        holder.itemView.setOnClickListener(view -> openDetail(position, view));

        // Check if an item is selected to change the background color of the View
        if (position == selectedPosition) {
            // The selected row gets an opaque light gray, and all others are transparent.
            holder.itemView.setBackgroundColor(0xffcccccc);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (AppConfig.isTvMode()) {
            // In TV mode, focus gives a row the same highlight color and clears it when focus
            // leaves.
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
    @Override
    public long getItemId(int position) {
        return 0;
    }


    // *************************************************************************************************
    // This method returns the number of elements in the RecyclerView
    @Override
    public int getItemCount() {
        // Counts one extra loading row while hasMore is true.
        return items.size() + (hasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past items.size() get type 0, the loading row.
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
        // Item rows get cell_search and the given context. The loading row's holder gets null.
        if (viewType == 1) {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.cell_search, vg, false);
            return new SearchViewHolder(context, v);
        } else {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.loading, vg, false);
            return new SearchViewHolder(null, v);
        }
    }

}
