/*
 * Binds the navigation drawer rows: each shows the first string of its titles entry, an optional
 * icon and an optional badge, and is styled by position. Positions 0 to 6 are entries with their
 * own theme colors; position 7 and any row whose title matches one of four section strings are
 * non-clickable headers on the menu background; the rest are smaller, normal-weight detail rows.
 * The selected index, and on TV the focus, override the row background.
 */
package app.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.moddroid.Crunchyroll.R;

import java.util.List;

public class DrawerMenuAdapter extends RecyclerView.Adapter<DrawerViewHolder> {
    /**
     * Only element 0 of each array is used, as the row title.
     */
    private List<String[]> titles;
    private Context context;
    /**
     * May be shorter than titles; rows past its end get no icon.
     */
    private int[] iconIds;
    /**
     * May be shorter than titles; a missing or null entry hides the badge.
     */
    private String[] badgeCounts;
    private int selectedIndex;

    public DrawerMenuAdapter(Context context, List<String[]> titles, String[] badgeCounts, int[] iconIds, int selectedIndex) {
        this.context = context;
        this.titles = titles;
        this.badgeCounts = badgeCounts;
        this.iconIds = iconIds;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drawer_list, parent, false);
        return new DrawerViewHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DrawerViewHolder holder, int position) {

        holder.title.setText(titles.get(position)[0]);

        if (iconIds.length <= position) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(iconIds[position]);
        }

        if (badgeCounts.length <= position) {
            holder.badge.setVisibility(View.GONE);
        } else if (badgeCounts[position] == null) {
            holder.badge.setVisibility(View.GONE);
        } else {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(badgeCounts[position]);
            // Row 6 uses a different badge background from every other row.
            if (position == 6) {
                holder.badge.setBackgroundResource(R.drawable.badge_normal_count);
            } else {
                holder.badge.setBackgroundResource(R.drawable.badge_count);
            }
        }

        // Bold 16 and focusable are reset on each bind because holders are recycled; detail rows
        // switch to normal 14 and header rows turn focus off below.
        holder.title.setTypeface(null, Typeface.BOLD);
        holder.title.setTextSize(16);

        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();

        TypedValue bgColorValue = new TypedValue();
        theme.resolveAttribute(R.attr.menuBgColor, bgColorValue, true);
        // Resolved once here for both kinds of header row.
        final int mainBgColor = bgColorValue.data;
        // Header rows get the menu background, all other rows stay transparent
        int rowBgColor = 0;
        holder.itemView.setFocusable(true);

        // Cases 0 to 6 differ only in the theme attribute that supplies the title color.
        switch (position) {
            case 0:
                theme.resolveAttribute(R.attr.menu0Color, typedValue, true);
                int color = typedValue.data;
                holder.title.setTextColor(color);
                break;
            case 1:
                theme.resolveAttribute(R.attr.menu1Color, typedValue, true);
                color = typedValue.data;
                holder.title.setTextColor(color);
                break;
            case 2:
                theme.resolveAttribute(R.attr.menu2Color, typedValue, true);
                color = typedValue.data;
                holder.title.setTextColor(color);
                break;
            case 3:
                theme.resolveAttribute(R.attr.menu3Color, typedValue, true);
                color = typedValue.data;
                holder.title.setTextColor(color);
                break;
            case 4:
                theme.resolveAttribute(R.attr.menu4Color, typedValue, true);
                color = typedValue.data;
                holder.title.setTextColor(color);
                break;
            case 5:
                theme.resolveAttribute(R.attr.menu5Color, typedValue, true);
                color = typedValue.data;
                holder.title.setTextColor(color);
                break;
            case 6:
                theme.resolveAttribute(R.attr.menu6Color, typedValue, true);
                color = typedValue.data;
                holder.title.setTextColor(color);
                break;
            case 7:
                // The final block below sets the background again, using rowBgColor or the
                // selected color, so this call is overwritten.
                holder.itemView.setBackgroundColor(mainBgColor);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.menu7Color, typedValue, true);
                color = typedValue.data;
                holder.title.setTextColor(color);
                rowBgColor = mainBgColor;
                break;
            default:
                String title = titles.get(position)[0];

                // Headers are recognized by a case-insensitive match with four localized strings,
                // so any row whose text equals one of them is styled as a header.
                if (title.equalsIgnoreCase(AppConfig.getString(R.string.string_status))
                        || title.equalsIgnoreCase(AppConfig.getString(R.string.string_type))
                        || title.equalsIgnoreCase(AppConfig.getString(R.string.string_genres))
                        || title.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))) {

                    holder.itemView.setBackgroundColor(mainBgColor);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.menuDefaultColor, typedValue, true);
                    color = typedValue.data;
                    holder.title.setTextColor(color);
                    rowBgColor = mainBgColor;
                } else {
                    holder.title.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.menuDetailColor, typedValue, true);
                    color = typedValue.data;
                    holder.title.setTextColor(color);
                    holder.title.setTextSize(14);
                }
                break;
        }

        TypedValue selectedColorValue = new TypedValue();
        theme.resolveAttribute(R.attr.bgSelectedColor, selectedColorValue, true);
        final int selectedColor = selectedColorValue.data;
        final int defaultColor = rowBgColor;

        // The selected highlight applies to header rows as well.
        if (position == selectedIndex) {
            holder.itemView.setBackgroundColor(selectedColor);
        } else {
            holder.itemView.setBackgroundColor(defaultColor);
        }

        if (AppConfig.isTvMode()) {
            // On TV, focus shows the selected color and focus loss restores the row's own color,
            // also on the selected row.
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(selectedColor);
                } else {
                    view.setBackgroundColor(defaultColor);
                }
            });
        }

    }

    /**
     * Only stores the index; rows show the new highlight when next bound, so callers need to
     * notify the adapter.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
