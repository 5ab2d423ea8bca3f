/*
 * Binds navigation drawer rows from string arrays whose first element is the title, with optional
 * icons and badges matched by index and text colours taken from theme attributes. Positions 0 to 6
 * each use their own colour attribute. Position 7 and any later row whose title matches the
 * status, type, genres or alphabet string are headers that take the menu background and are
 * neither clickable nor focusable, while other later rows are smaller, normal-weight detail
 * entries. The row at selectedIndex gets the selected colour, and in TV mode focus switches
 * between that colour and the row's own background.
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

public class DrawerAdapter extends RecyclerView.Adapter<DrawerViewHolder> {
    /**
     * Only element 0 of each array, the title, is read here.
     */
    private List<String[]> items;
    /**
     * A row gets no badge when this array is shorter than the position or its entry is null.
     */
    private String[] badges;
    private Context context;
    private int[] icons;
    private int selectedIndex;

    public DrawerAdapter(Context context, List<String[]> items, String[] badges, int[] icons, int selectedIndex) {
        this.context = context;
        this.items = items;
        this.badges = badges;
        this.icons = icons;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onBindViewHolder(@NonNull DrawerViewHolder holder, int position) {
        holder.titleView.setText(items.get(position)[0]);
        // With 5 icons, rows at position 5 and beyond hide the icon.
        if (icons.length <= position) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(icons[position]);
        }
        if (badges.length <= position) {
            holder.badgeView.setVisibility(View.GONE);
        } else if (badges[position] == null) {
            holder.badgeView.setVisibility(View.GONE);
        } else {
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.badgeView.setText(badges[position]);
            // The badge at position 6 uses the badge_normal_count background; all other badges use
            // badge_count.
            if (position == 6) {
                holder.badgeView.setBackgroundResource(R.drawable.badge_normal_count);
            } else {
                holder.badgeView.setBackgroundResource(R.drawable.badge_count);
            }
        }
        // Bold, 16sp and focusable are reset on each bind because a recycled holder may carry a
        // detail row's 14sp normal style or a header's unfocusable state.
        holder.titleView.setTypeface(null, Typeface.BOLD);
        holder.titleView.setTextSize(16);
        holder.itemView.setFocusable(true);
        final TypedValue bgcolor = new TypedValue();

        Resources.Theme theme = context.getTheme();
        TypedValue line = new TypedValue();

        theme.resolveAttribute(R.attr.menuBgColor, bgcolor, true);

        int bgcolor_int = bgcolor.data;
        // only header rows get the menu background; the others stay transparent
        int rowBackground = 0;

        switch (position) {
            case 0:
                theme.resolveAttribute(R.attr.menu0Color, line, true);
                int line_int = line.data;
                holder.titleView.setTextColor(line_int);
                break;
            case 1:
                theme.resolveAttribute(R.attr.menu1Color, line, true);
                int line_int2 = line.data;
                holder.titleView.setTextColor(line_int2);
                break;
            case 2:
                theme.resolveAttribute(R.attr.menu2Color, line, true);
                int line_int3 = line.data;
                holder.titleView.setTextColor(line_int3);
                break;
            case 3:
                theme.resolveAttribute(R.attr.menu3Color, line, true);
                int line_int4 = line.data;
                holder.titleView.setTextColor(line_int4);
                break;
            case 4:
                theme.resolveAttribute(R.attr.menu4Color, line, true);
                int line_int5 = line.data;
                holder.titleView.setTextColor(line_int5);
                break;
            case 5:
                theme.resolveAttribute(R.attr.menu5Color, line, true);
                int line_int6 = line.data;
                holder.titleView.setTextColor(line_int6);
                break;
            case 6:
                theme.resolveAttribute(R.attr.menu6Color, line, true);
                int line_int7 = line.data;
                holder.titleView.setTextColor(line_int7);
                break;
            case 7:
                // Position 7 is always a header regardless of its title.
                holder.itemView.setBackgroundColor(bgcolor_int);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                theme.resolveAttribute(R.attr.menu7Color, line, true);
                int line_int8 = line.data;
                holder.titleView.setTextColor(line_int8);
                rowBackground = bgcolor_int;
                break;
            default:
                String title = items.get(position)[0];

                // Titles are compared case-insensitively with the localized strings, so a header
                // keeps its look in any language as long as its text matches one of the four.
                if (!title.equalsIgnoreCase(AppConfig.getString(R.string.string_status)) && !title.equalsIgnoreCase(AppConfig.getString(R.string.string_type)) && !title.equalsIgnoreCase(AppConfig.getString(R.string.string_genres)) && !title.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))) {
                    holder.titleView.setTypeface(null, Typeface.NORMAL);
                    theme.resolveAttribute(R.attr.menuDetailColor, line, true);
                    int line_int10 = line.data;
                    holder.titleView.setTextColor(line_int10);
                    holder.titleView.setTextSize(14);
                } else {
                    holder.itemView.setBackgroundColor(bgcolor_int);
                    holder.itemView.setClickable(false);
                    holder.itemView.setFocusable(false);
                    theme.resolveAttribute(R.attr.menuDefaultColor, line, true);
                    int line_int9 = line.data;
                    holder.titleView.setTextColor(line_int9);
                    rowBackground = bgcolor_int;
                }
                break;
        }

        // set background color of selected position
         final TypedValue colorSelected_int = new TypedValue();

        theme.resolveAttribute(R.attr.bgSelectedColor, colorSelected_int, true);

        int colorSelected_int_resolved = colorSelected_int.data;

        // The selected colour overrides the row's own background; 0 means fully transparent.
        if (position == selectedIndex) {
            holder.itemView.setBackgroundColor(colorSelected_int_resolved);
        }
        else {
            holder.itemView.setBackgroundColor(rowBackground);
        }


        if (AppConfig.isTvMode()){
            // Captures the row's own background so a header returns to the menu colour, not to
            // transparent, when it loses focus.
            final int unfocusedColor = rowBackground;
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus){
                    v.setBackgroundColor(colorSelected_int_resolved);
                } else {
                    v.setBackgroundColor(unfocusedColor);
                }
            });
        }
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list, parent, false);

        return new DrawerViewHolder(context, view);
    }

    /**
     * Only stores the index; the highlight changes when rows are rebound.
     */
    public void setSelectedIndex(int position) {
        selectedIndex = position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id 0.
        return 0 ;
    }
}
