package app.settings;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.moddroid.Crunchyroll.R;

/**
 * Episode row (cell_detail) and downloaded-episode row (cell_download_detail). Each view is held
 * under both names the adapters use. On the loading footer (ctx == null) all fields stay null.
 */
public class EpisodeViewHolder extends RecyclerView.ViewHolder {

    public SwipeLayout swipeLayout;
    // Row surface.
    public View row;
    public View container;
    public TextView title;
    public TextView titleView;
    public TextView subtitle;
    public TextView subtitleView;
    public TextView status;
    public TextView statusView;
    public CheckBox checkBox;

    public EpisodeViewHolder(Context ctx, View v) {
        super(v);
        swipeLayout = v.findViewById(R.id.swipeLayout);
        row = v.findViewById(R.id.row);
        container = row;
        title = v.findViewById(R.id.titleView);
        titleView = title;
        subtitle = v.findViewById(R.id.subtitleView);
        subtitleView = subtitle;
        status = v.findViewById(R.id.statusView);
        statusView = status;
        checkBox = v.findViewById(R.id.checkBox);
    }
}
