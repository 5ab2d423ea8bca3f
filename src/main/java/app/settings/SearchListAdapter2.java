/*
 * Shows search results as title rows, adding one footer row at the end while the public loading
 * flag is true. getItemViewType sorts positions into item rows (1) and that footer (0), and
 * onCreateViewHolder inflates cell_search or the loading layout to match. Binding and tapping
 * share selectedPosition: binding paints that row gray, and a tap moves it, rebinds the old row
 * and stores the tapped item in AppConfig.selectedItem before starting Detail.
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

import com.calbeno.AppConfig;
import com.calbeno.fr.activity.Detail;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Title rows of the French source's search screen, followed by one loading row while loading is
 * true. A tap opens Detail on the title (handed over in AppConfig.selectedItem).
 */
public class SearchListAdapter2 extends RecyclerView.Adapter<SearchViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied, so the caller's later changes to the list are what this
     * adapter reads.
     */
    private List<AnimeItem> items;
    private int selectedPosition;

    public boolean loading = true;

    public SearchListAdapter2(Context context, ArrayList<AnimeItem> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    private void openDetail(int position, View view) {
        int oldSelected = selectedPosition;
        selectedPosition = position;
        // Only the previous row is rebound to clear its gray; the tapped row is painted on its
        // view directly below. For example, with selection 2, a tap on 5 rebinds row 2 and paints
        // row 5.
        if (oldSelected != position) notifyItemChanged(oldSelected);
        view.setBackgroundColor(0xffcccccc);
        AppConfig.selectedItem = items.get(position);
        context.startActivity(new Intent(context, Detail.class));
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        if (position >= items.size() || items.get(position) == null) return;
        // replaceAll takes a regex, but this pattern has no special characters, so "Tom &amp;
        // Jerry" becomes "Tom & Jerry".
        holder.titleText.setText(items.get(position).title.replaceAll("&amp;", "&"));
        holder.itemView.setOnClickListener(view -> openDetail(position, view));
        // Both colours are set on each bind because views are recycled; a view once highlighted
        // would otherwise keep its gray at another position.
        holder.itemView.setBackgroundColor(position == selectedPosition ? 0xffcccccc : Color.TRANSPARENT);
        if (AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundColor(hasFocus ? 0xffcccccc : Color.TRANSPARENT));
        }
    }

    @Override
    public int getItemCount() {
        // With 10 items and loading true this is 11, the footer sitting at position 10.
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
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
