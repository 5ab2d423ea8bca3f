package app.settings;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.moddroid.Crunchyroll.R;

/** Search result row (cell_search). On the loading footer (ctx == null) titleText stays null. */
public class SearchViewHolder extends RecyclerView.ViewHolder {

    public TextView titleText;

    public SearchViewHolder(Context ctx, View v) {
        super(v);
        titleText = v.findViewById(R.id.titleText);
    }
}
