package app.settings;

import android.content.Context;

import java.util.List;

/**
 * Drawer rows as DrawerAdapter draws them, for the drawers that mark the selected row with
 * setSelectedPosition.
 */
public class NavigationDrawerAdapter extends DrawerAdapter {

    public NavigationDrawerAdapter(Context context, List<String[]> items, String[] badges, int[] icons, int selectedPosition) {
        super(context, items, badges, icons, selectedPosition);
    }

    public void setSelectedPosition(int position) {
        setSelectedIndex(position);
    }
}
