/*
 * Drives the side navigation list. onCreateView builds a list of {label, value} rows: seven main
 * entries, then status filters and genre filters from ChannelManager, each group after a header
 * row. It picks a start row and hands it to the host activity through NavigationDrawerCallbacks.
 * The host must implement that interface and call setUp with its DrawerLayout; until then the
 * drawer open and close calls are skipped. Taps go through onItemTouched to selectItem, while
 * selectNext and selectPrevious only move the highlight until refreshSelection commits it.
 */
package com.calbeno.es.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.es.common.ChannelManager;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.ItemClickListener;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.NavigationDrawerAdapter;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; selectItem skips the notification
     * while it is null.
     */
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * True when the fragment was recreated from saved state; setUp then does not open the drawer
     * on its own.
     */
    private boolean fromSavedState;
    /**
     * Mirrors the navigation_drawer_learned preference; while false, setUp opens the drawer, and
     * the first open stores true.
     */
    private boolean userLearnedDrawer;
    private RecyclerView recyclerView;
    private View drawerView;
    private DrawerLayout drawerLayout;
    private List<String[]> menuItems;
    /**
     * Row last committed through selectItem; this is the value onSaveInstanceState writes out.
     */
    private int selectedPosition = 0;
    /**
     * Row highlighted in the adapter. selectNext and selectPrevious move it without telling the
     * host, so it can differ from selectedPosition until refreshSelection runs.
     */
    private int currentPosition;
    /**
     * One badge text per main entry, indexed like iconIds, where null means no badge; slots 1, 2
     * and 6 are written by the set*Count methods.
     */
    private String[] badgeCounts;
    private int[] iconIds;
    private NavigationDrawerAdapter adapter;

    /**
     * Handles a tap at an adapter position. The row at exactly AppConfig.mainMenuCount is ignored,
     * and so is any later row whose value is "0" or whose label matches a section header string.
     * Any other position becomes both the highlighted and the selected row.
     */
    private void onItemTouched(View view, int position) {
        if (position == AppConfig.mainMenuCount) return;

        // Rewrites the seven icon slots with the same drawables set in onCreateView, so iconIds
        // must hold at least seven entries.
        if (position >= 0 && position < AppConfig.mainMenuCount) {
            iconIds[0] = R.drawable.home_icon;
            iconIds[1] = R.drawable.favorites_icon;
            iconIds[2] = R.drawable.follow_icon;
            iconIds[3] = R.drawable.download_green;
            iconIds[4] = R.drawable.recent_icon;
            iconIds[5] = R.drawable.setting_icon;
            iconIds[6] = R.drawable.comment_icon;
        }

        if (menuItems.size() > position && position >= AppConfig.mainMenuCount) {
            String[] menuItem = menuItems.get(position);
            String itemName = menuItem[0];
            // A row built with only a label counts as enabled, because its missing value becomes
            // an empty string rather than "0".
            String isDisabled = menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "";
            if (isDisabled.equalsIgnoreCase("0")) return;

            // Section headers are not selectable
            if (itemName.equalsIgnoreCase(AppConfig.getString(R.string.string_status))
                    || itemName.equalsIgnoreCase(AppConfig.getString(R.string.string_type))
                    || itemName.equalsIgnoreCase(AppConfig.getString(R.string.string_genres))
                    || itemName.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))) {
                return;
            }
        }

        // The highlight is refreshed before selectItem, which sets the same row again and notifies
        // the host.
        currentPosition = position;
        adapter.notifyDataSetChanged();
        selectItem(position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called, letting the drawer
        // toggle handle the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, at attach time, instead of on the first
            // selection.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // Keeps the toggle indicator in step with the new configuration; skipped before setUp
            // creates the toggle.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up the content source from the stored channel if no earlier screen did; the channel
        // is lowercased and is empty when none is stored.
        if (AppConfig.animeSource == null) {
            String channel = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();

            AppConfig.initSource(getActivity().getApplicationContext(), channel);
            AppConfig.animeSource = channel;
        }

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = defaultPreferences.getBoolean("navigation_drawer_learned", false);

        // Only the restored row is applied here; onCreateView sees the non-null bundle and leaves
        // it unchanged.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Items are added only while the drawer is open; the toggle's open and close callbacks
        // invalidate the menu, so this check runs again after each change.
        if (drawerLayout != null && isDrawerOpen()) {
            menuInflater.inflate(R.menu.global, menu);
            setupActionBar();
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (AppConfig.animeSource == null) {
            String channel = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();

            AppConfig.animeSource = channel;
            AppConfig.initSource(getActivity().getApplicationContext(), AppConfig.animeSource);
        }

        recyclerView = (RecyclerView) layoutInflater.inflate(R.layout.frag_navigation_drawer, viewGroup, false);
        // ItemClickListener reports taps by adapter position, and they go to onItemTouched rather
        // than straight to selectItem.
        recyclerView.addOnItemTouchListener(new ItemClickListener(getContext(), (view, position) -> {
            onItemTouched(view, position);
        }));

        iconIds = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};
        int invokedByNotification = getActivity().getIntent().getBooleanExtra("Notification-Flag", false) ? 1 : 0;

        // Start row: a restored position comes first, then a launch from a notification (row 1),
        // then the configured start page when the network is up, and otherwise row 3.
        if (bundle != null) {
            // selectedPosition was restored in onCreate.
        } else if (invokedByNotification == 1) {
            selectedPosition = 1;
        } else {
            if (AppConfig.isNetworkAvailable(getContext()) == true) {
                selectedPosition = AppConfig.getInstance().getStartPage(getContext());
            } else {
                selectedPosition = 3;
            }
        }

        currentPosition = selectedPosition;
        // Seven empty badge slots, one per main entry.
        badgeCounts = new String[]{null, null, null, null, null, null, null};
        menuItems = new ArrayList<>();
        // The "0" on main entries is never checked, because onItemTouched tests values only at or
        // past AppConfig.mainMenuCount.
        menuItems.add(new String[]{getString(R.string.menu_home), "0"});
        menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
        menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
        menuItems.add(new String[]{getString(R.string.menu_download), "0"});
        menuItems.add(new String[]{getString(R.string.menu_recent), "0"});
        menuItems.add(new String[]{getString(R.string.menu_setting), "0"});
        menuItems.add(new String[]{getString(R.string.menu_comment), "0"});

        // Header rows carry "0" so onItemTouched ignores them; filter rows carry their value from
        // ChannelManager.
        menuItems.add(new String[]{getString(R.string.string_status), "0"});
        menuItems.add(new String[]{getString(R.string.string_status_completed), ChannelManager.statusValues[0]});
        menuItems.add(new String[]{getString(R.string.string_status_ongoing), ChannelManager.statusValues[1]});

        menuItems.add(new String[]{getString(R.string.string_genres), "0"});

        ArrayList<String[]> newItems = new ArrayList<>();
        // genreNames and genreValues are read as parallel arrays, so genreValues must be at least
        // as long as genreNames.
        for (int i = 0; i < ChannelManager.genreNames.length; i++) {
            newItems.add(new String[]{ChannelManager.genreNames[i], ChannelManager.genreValues[i]});
        }

        menuItems.addAll(newItems);
        adapter = new NavigationDrawerAdapter(getActivity(), menuItems, badgeCounts, iconIds, currentPosition);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        // Notifies the host of the start row. drawerLayout is still null here, so no drawer is
        // closed, but callbacks was already set in onAttach.
        selectItem(selectedPosition);

        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the committed row, not a pending highlight left by selectNext or selectPrevious.
        bundle.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    /**
     * The host calls this after the fragment's view exists, passing the drawer view's id and the
     * DrawerLayout that holds it; it ties the action bar home button to the drawer.
     */
    public void setUp(int id, DrawerLayout layout) {
        drawerView = getActivity().findViewById(id);
        drawerLayout = layout;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Drawable toolbarIcon = getResources().getDrawable(R.drawable.ic_drawer);

        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        // The drawer icon is tinted with the theme's menuColor attribute so it follows the current
        // theme.
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        int menuIconColor = typedValue.data;

        toolbarIcon.setColorFilter(menuIconColor, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(toolbarIcon);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Drawer events can arrive after the fragment is detached, when
                // getActivity would no longer return the activity.
                if (!isAdded()) {
                    return;
                }
                // Invalidating rebuilds the options menu, so onCreateOptionsMenu sees the new
                // drawer state.
                getActivity().supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                if (!isAdded()) {
                    return;
                }
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    // commit writes synchronously, so the flag is stored before this callback
                    // returns.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).commit();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Users who have never opened the drawer see it open, unless the fragment was recreated.
        if (!userLearnedDrawer && !fromSavedState) {
            drawerLayout.openDrawer(drawerView);
        }
        // Posted to the DrawerLayout's queue so syncState runs after the current setup work rather
        // than in the middle of it.
        drawerLayout.post(() -> syncDrawerState());
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Commits row i. It records the row, closes the drawer once set up, passes the row's {label,
     * value} to the host (null when i is past the end of menuItems) and moves the adapter
     * highlight. Any exception is logged, not thrown.
     */
    private void selectItem(int i) {
        try {
            selectedPosition = i;
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerView);
            }
            if (callbacks != null) {
                if (menuItems == null || menuItems.size() <= i) {
                    callbacks.onNavigationDrawerItemSelected(i, null);
                } else {
                    callbacks.onNavigationDrawerItemSelected(i, menuItems.get(i));
                }
            }
            currentPosition = selectedPosition;
            adapter.setSelectedPosition(selectedPosition);
        } catch (Throwable e) {
            Log.e("NavigationDrawerFragment", "Selecting drawer item " + i + " failed", e);
        }
    }

    /**
     * Does nothing before setUp.
     */
    public void toggleDrawer() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(drawerView)) {
                drawerLayout.closeDrawer(drawerView);
            } else {
                drawerLayout.openDrawer(drawerView);
            }
        }
    }

    /**
     * Commits the highlight moved by selectNext or selectPrevious and notifies the host.
     */
    public void refreshSelection() {
        selectItem(currentPosition);
    }

    /**
     * Moves the highlight one row down, onto header rows too, without telling the host. Example:
     * from row 3 it moves to 4 and refreshes rows 3 and 4, the old and the new highlight.
     */
    public void selectNext() {
        // The position never goes past the last row.
        if (currentPosition >= menuItems.size() - 1) return;

        currentPosition += 1;
        adapter.setSelectedPosition(currentPosition);
        recyclerView.scrollToPosition(currentPosition);
        adapter.notifyItemRangeChanged(currentPosition - 1, 2);
    }

    public void selectPrevious() {
        if (currentPosition <= 0) return;

        currentPosition -= 1;
        adapter.setSelectedPosition(currentPosition);
        recyclerView.scrollToPosition(currentPosition);
        // Refreshes the new row and the one below it, which held the old highlight.
        adapter.notifyItemRangeChanged(currentPosition, 2);
    }

    /**
     * Badge on the comment entry, slot 6; zero or a negative count clears it.
     */
    public void setCommentCount(int commentCount) {
        if (commentCount > 0) {
            badgeCounts[6] = String.valueOf(commentCount);
        } else {
            badgeCounts[6] = null;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Badge on the favorites entry, slot 1, with the same rule.
     */
    public void setFavoritesCount(int favoritesCount) {
        if (favoritesCount > 0) {
            badgeCounts[1] = String.valueOf(favoritesCount);
        } else {
            badgeCounts[1] = null;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Badge on the follow entry, slot 2, with the same rule.
     */
    public void setFollowCount(int followCardCount) {
        if (followCardCount > 0) {
            badgeCounts[2] = String.valueOf(followCardCount);
        } else {
            badgeCounts[2] = null;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Implemented by the host activity; itemData is the chosen row's {label, value}, or null when
     * the index is past the end of the list.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int i,String[] itemData);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Needs setUp to have created drawerToggle first.
     */
    private void syncDrawerState() {
        drawerToggle.syncState();
    }
}
