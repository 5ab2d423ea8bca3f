package app.settings;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.moddroid.Crunchyroll.R;

/** Navigation drawer row (drawer_list); each view under both names the drawer adapters use. */
public class DrawerViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public TextView titleView;
    public ImageView icon;
    public ImageView iconView;
    // Counter shown next to the title.
    public TextView badge;
    public TextView badgeView;

    public DrawerViewHolder(Context ctx, View v) {
        super(v);
        title = v.findViewById(R.id.titleView);
        titleView = title;
        icon = v.findViewById(R.id.iconView);
        iconView = icon;
        badge = v.findViewById(R.id.badgeView);
        badgeView = badge;
    }
}
