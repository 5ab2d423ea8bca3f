/*
 * Builds and drives a navigation drawer list: onCreateView fills menuItems with seven main rows, a
 * Status header with three status rows, a Genres header and one row per genre, then gives them to
 * the adapter together with badgeCounts and menuIcons. Touches reach onItemClicked, which filters
 * some rows and passes the rest to selectItem. selectItem records the position, closes the drawer
 * and tells the host activity through NavigationDrawerCallbacks. The host must call setUp with its
 * DrawerLayout; until then drawerLayout and drawerToggle are null and the open, close and toggle
 * calls do nothing. selectedPosition survives recreation through the saved state bundle, while
 * currentPosition is the row the adapter highlights.
 */
package com.calbeno.ru.activity;

import android.app.Activity;
import android.content.Context;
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

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.ItemClickListener;
import com.calbeno.SpacingDecoration;
import com.calbeno.ru.common.AnimeRepository;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.NavigationDrawerAdapter;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Bundle key under which onSaveInstanceState stores selectedPosition and onCreate reads it
     * back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Default shared preference key, set to true the first time the drawer is opened; after that,
     * setUp no longer opens the drawer by itself.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * The host activity, cast in onAttach and cleared in onDetach; selectItem skips the
     * notification while this is null.
     */
    private NavigationDrawerCallbacks callbacks;

    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private View drawerView;

    /**
     * True when onCreate received a saved bundle; it makes onCreateView keep the restored position
     * and stops setUp from opening the drawer automatically.
     */
    private boolean fromSavedInstanceState;

    private boolean userLearnedDrawer;

    private RecyclerView recyclerView;

    /**
     * Last position passed to selectItem and the one saved across recreation; the arrow moves
     * change only currentPosition.
     */
    private int selectedPosition = 0;

    /**
     * Row the adapter highlights. moveToNextItem and moveToPreviousItem change it without telling
     * the host, and reselectCurrentItem then sends it through selectItem.
     */
    private int currentPosition;

    /**
     * Seven icon ids for the main rows, in the same order as the first seven entries of menuItems.
     */
    private int[] menuIcons;

    private NavigationDrawerAdapter adapter;

    /**
     * Each entry is {title, value}; header rows and main rows carry the value "0".
     */
    private List<String[]> menuItems;
    /**
     * Seven badge strings, one per main row, where null means no badge; index 1 is favorites, 2 is
     * follow and 6 is comments.
     */
    private String[] badgeCounts;
    /**
     * Requires the host to be an AppCompatActivity, otherwise the cast throws.
     */
    private ActionBar getSupportActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    /**
     * Touch handler for the list. A click on position AppConfig.mainMenuCount is ignored. For rows
     * past it, rows whose value is "0" and rows titled Status, Type, Genres or Alphabet are
     * ignored as well.
     */
    private void onItemClicked(View view, final int position) {
        if (position == AppConfig.mainMenuCount) {
            return;
        }
        // For main rows, the icon array is reset to the same ids that onCreateView set, before the
        // list is refreshed.
        if (position >= 0 && position < AppConfig.mainMenuCount) {
            this.menuIcons[0] = R.drawable.home_icon;
            this.menuIcons[1] = R.drawable.favorites_icon;
            this.menuIcons[2] = R.drawable.follow_icon;
            this.menuIcons[3] = R.drawable.download_green;
            this.menuIcons[4] = R.drawable.recent_icon;
            this.menuIcons[5] = R.drawable.setting_icon;
            this.menuIcons[6] = R.drawable.comment_icon;
        }
        // Only rows at or past mainMenuCount are filtered, so a main row reaches selectItem even
        // though its value is also "0".
        if (menuItems.size() > position && position >= AppConfig.mainMenuCount) {
            String s = menuItems.get(position)[0];
            String count = "";
            // A row with only a title is treated as having an empty value, so the "0" test does
            // not skip it.
            if (menuItems.get(position).length > 1) {
                count = menuItems.get(position)[1];
            }
            if (count.equalsIgnoreCase("0")) {
                return;
            }
            // The titles are compared ignoring case, so a genre whose name equals one of these
            // labels also cannot be selected.
            if (
                    s.equalsIgnoreCase(AppConfig.getString(R.string.string_status)) ||
                    s.equalsIgnoreCase(AppConfig.getString(R.string.string_type)) ||
                    s.equalsIgnoreCase(AppConfig.getString(R.string.string_genres)) ||
                    s.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))
            ) {
                return;
            }
        }
        // The highlight is set here and again in selectItem. selectItem catches and logs any
        // Throwable, so a failing callback still leaves this value in place.
        currentPosition = position;
        adapter.notifyDataSetChanged();
        selectItem(position);
    }

    /**
     * Makes the toggle icon match the drawer's current open state. setUp posts this call to the
     * drawer's message queue so that it runs after the current setup pass rather than during it.
     */
    private void syncDrawerState() {
        drawerToggle.syncState();
    }

    /**
     * Records the selection, closes the drawer and passes the host the row's {title, value} array.
     * The host gets null when the position is past the list. Any Throwable is caught and logged,
     * so a failing callback never reaches the click handler or onCreateView.
     */
    private void selectItem(int position) {
        try {
            selectedPosition = position;
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerView);
            }
            if (callbacks != null) {
                if (menuItems != null && menuItems.size() > position) {
                    callbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
                } else {
                    callbacks.onNavigationDrawerItemSelected(position, null);
                }
            }
            currentPosition = selectedPosition;
            adapter.setSelectedPosition(currentPosition);
        } catch (Throwable throwable) {
            Log.e("NavigationDrawerFragment", "Selecting drawer item " + position + " failed", throwable);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Returns false until setUp has supplied the DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Sends currentPosition to the host. After moveToNextItem or moveToPreviousItem, this commits
     * the row that was only highlighted.
     */
    public void reselectCurrentItem() {
        selectItem(currentPosition);
    }

    /**
     * Moves the highlight one row down without notifying the host. Does nothing at the last row.
     * Moving from 3 to 4 refreshes rows 3 and 4.
     */
    public void moveToNextItem() {
        if (currentPosition >= menuItems.size() - 1) {
            return;
        }
        currentPosition++;
        adapter.setSelectedPosition(currentPosition);
        recyclerView.scrollToPosition(currentPosition);
        adapter.notifyItemRangeChanged(currentPosition - 1, 2);
    }

    /**
     * Mirror of moveToNextItem; does nothing at row 0. Moving from 4 to 3 refreshes rows 3 and 4,
     * which are the new row and the one below it.
     */
    public void moveToPreviousItem() {
        if (currentPosition <= 0) {
            return;
        }
        currentPosition--;
        adapter.setSelectedPosition(currentPosition);
        recyclerView.scrollToPosition(currentPosition);
        adapter.notifyItemRangeChanged(currentPosition, 2);
    }

    /**
     * Shows count on the comment row, index 6; zero or a negative count removes the badge.
     * badgeCounts is null until onCreateView runs.
     */
    public void setCommentBadge(int count) {
        if (count > 0) {
            badgeCounts[6] = String.valueOf(count);
        } else {
            badgeCounts[6] = null;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Same rule as setCommentBadge, for the favorites row at index 1; for example, 3 shows "3" and
     * 0 clears the badge.
     */
    public void setFavoritesBadge(int count) {
        if (count > 0) {
            badgeCounts[1] = String.valueOf(count);
        } else {
            badgeCounts[1] = null;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Same rule, for the follow row at index 2.
     */
    public void setFollowBadge(int count) {
        if (count > 0) {
            badgeCounts[2] = String.valueOf(count);
        } else {
            badgeCounts[2] = null;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment add items to the action bar through onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement NavigationDrawerCallbacks; the rethrown exception only
            // replaces the message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle exists only after setUp, hence the null check.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no source is set yet, initialises it from the lowercased "ANIME-SOURCE" value in
        // the RootInfo preferences.
        if (AppConfig.animeSource == null) {
            String source_id = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getActivity().getApplicationContext(), source_id);
            AppConfig.animeSource = source_id;
        }
        // Read once here; the drawer listener in setUp then updates this field and the preference
        // together.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            // Only selectedPosition is restored; onCreateView derives currentPosition from it.
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The global menu and the standard action bar setup apply only while the drawer is open.
        // onDrawerOpened and onDrawerClosed invalidate the menu so that this runs again on each
        // change.
        if (drawerLayout != null && isDrawerOpen()) {
            menuInflater.inflate(R.menu.global, menu);
            setupActionBar();
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Repeats the check from onCreate, but stores the source name before initSource runs.
        if (AppConfig.animeSource == null) {
            AppConfig.animeSource = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getActivity().getApplicationContext(), AppConfig.animeSource);
        }
        // The layout's root is the RecyclerView itself, and it is returned as the fragment's view.
        recyclerView = (RecyclerView) layoutInflater.inflate(R.layout.frag_navigation_drawer, viewGroup, false);
        recyclerView.addOnItemTouchListener(new ItemClickListener(getContext(), this::onItemClicked));

        menuIcons = new int[] {
                R.drawable.home_icon,
                R.drawable.favorites_icon,
                R.drawable.follow_icon,
                R.drawable.download_green,
                R.drawable.recent_icon,
                R.drawable.setting_icon,
                R.drawable.comment_icon
        };

        boolean notificationFlag = getActivity().getIntent().getBooleanExtra("Notification-Flag", false);
        // Chooses the start row, in order of priority: the restored position, then row 1 when the
        // launching intent carries Notification-Flag, then the configured start page when a
        // network is available, and otherwise row 3.
        if (fromSavedInstanceState) {
            // selectedPosition was restored in onCreate.
        } else if (notificationFlag) {
            selectedPosition = 1;
        } else if (AppConfig.isNetworkAvailable(getContext())) {
            selectedPosition = AppConfig.getInstance().getStartPage(getContext());
        } else {
            selectedPosition = 3; // Downloads
        }

        currentPosition = selectedPosition;
        // One badge slot per main row, all empty at start.
        badgeCounts = new String[]{null, null, null, null, null, null, null};
        menuItems = new ArrayList<>();
        menuItems.add(new String[]{getString(R.string.menu_home), "0"});
        menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
        menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
        menuItems.add(new String[]{getString(R.string.menu_download), "0"});
        menuItems.add(new String[]{getString(R.string.menu_recent), "0"});
        menuItems.add(new String[]{getString(R.string.menu_setting), "0"});
        menuItems.add(new String[]{getString(R.string.menu_comment), "0"});
        menuItems.add(new String[]{getString(R.string.string_status), "0"});
        // Three status rows, taken in order from AnimeRepository; each row's value is the matching
        // statusValues entry.
        menuItems.add(new String[]{AnimeRepository.statusNames[0], AnimeRepository.statusValues[0]});
        menuItems.add(new String[]{AnimeRepository.statusNames[1], AnimeRepository.statusValues[1]});
        menuItems.add(new String[]{AnimeRepository.statusNames[2], AnimeRepository.statusValues[2]});
        menuItems.add(new String[]{getString(R.string.string_genres), "0"});
        List<String[]> tempMenu = new ArrayList<>();
        // Adds one row per genre name, paired by index with genreValues, which must be at least as
        // long as genreNames.
        for (int i = 0; i < AnimeRepository.genreNames.length; i++) {
            tempMenu.add(new String[]{AnimeRepository.genreNames[i], AnimeRepository.genreValues[i]});
        }
        menuItems.addAll(tempMenu);
        // The adapter receives references to menuItems, badgeCounts and menuIcons, and starts with
        // currentPosition highlighted.
        adapter = new NavigationDrawerAdapter(getActivity(), menuItems, badgeCounts, menuIcons, currentPosition);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        // Notifies the host of the start row as soon as the view is built; onAttach has already
        // set callbacks by this point in the lifecycle.
        selectItem(selectedPosition);
        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops selectItem from calling an activity that is no longer attached.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores selectedPosition, not currentPosition, so a highlight moved without a selection
        // is not restored.
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    /**
     * Called by the host with the drawer container's view id and the DrawerLayout. Until this
     * runs, the drawer fields are null.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        Drawable homeAsUpIndicator = getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        // Tints the drawer icon with the theme's menuColor attribute; SRC_IN keeps the icon's
        // shape and replaces its colour.
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        homeAsUpIndicator.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        supportActionBar.setHomeAsUpIndicator(homeAsUpIndicator);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // isAdded stops the menu from being invalidated after the fragment is removed,
                // when getActivity returns null.
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // The flag is written once, on the first open, and commit writes it synchronously.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        // The drawer opens by itself only for a user who has never opened it, and only on a fresh
        // start, not after recreation.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            this.drawerLayout.openDrawer(drawerView);
        }
        this.drawerLayout.post(() -> syncDrawerState());
        // From here on, the toggle receives the drawer's open, close and slide events.
        this.drawerLayout.setDrawerListener(drawerToggle);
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
     * Implemented by the host activity. strings is the row's {title, value} array, or null for a
     * position past the end of the list.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, String[] strings);
    }
}
