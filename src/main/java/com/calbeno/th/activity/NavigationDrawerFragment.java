/*
 * Manages a navigation drawer whose RecyclerView lists seven main menu rows, then a type header,
 * two type rows, a genres header and one row per genre, each row a two-string array of label and
 * value. The host activity must implement NavigationDrawerCallbacks, which onAttach checks. It
 * must also call setUp once the view exists, so the fragment can link its DrawerLayout, action bar
 * toggle and home indicator. Taps, selectNext, selectPrevious and reselectItem all move
 * selectedPosition. Only selectItem reports a row to the host, closes the drawer and updates
 * savedPosition, which onSaveInstanceState persists.
 */
package com.calbeno.th.activity;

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

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.ItemClickListener;
import com.calbeno.SpacingDecoration;
import com.calbeno.th.common.SyncManager;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.NavigationDrawerAdapter;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Shared preference that tracks whether the user has opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Drawable ids for the seven main menu rows, in list order; the same array is passed to the
     * adapter, and the tap handler rewrites its entries in place.
     */
    private int[] icons;
    private NavigationDrawerAdapter adapter;
    /**
     * Rows shown by the drawer; element 0 is the label and element 1 a value handed to the host,
     * "0" for main menu rows and headers.
     */
    private List<String[]> items;
    /**
     * Badge text per main menu row, null meaning no badge; the setters below write only indexes 1,
     * 2 and 6.
     */
    private String[] badges;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Null until setUp runs; isDrawerOpen, toggleDrawer and selectItem check for that, so they can
     * be called before setUp.
     */
    private DrawerLayout drawerLayout;
    private RecyclerView recyclerView;
    /**
     * The fragment's own view in the activity layout, looked up by id in setUp; it is the drawer
     * that is opened and closed.
     */
    private View drawerView;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Written to the saved state bundle and restored from it in onCreate. Without saved state,
     * onCreateView sets it to the start position before any selection is made.
     */
    private int savedPosition = 0;

    /**
     * Whether or not the drawer has been discovered by the user.
     */
    private boolean drawerLearned;
    /**
     * True when onCreate received saved state; setUp then skips opening the drawer for a
     * first-time user, so recreating the activity does not reopen it.
     */
    private boolean fromSavedState;

    /**
     * Row highlighted in the list. selectNext and selectPrevious move it without a callback, while
     * savedPosition changes only in selectItem and on restore.
     */
    private int selectedPosition;

    /**
     * Casts the host to AppCompatActivity; any other activity type makes this throw.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * selectNext and selectPrevious do not notify the host, so calling this is what reports their
     * row and closes the drawer.
     */
    public void reselectItem() {
        selectItem(selectedPosition);
    }

    /**
     * Stops at the last row. Only the old and new rows are redrawn: moving from 3 to 4 refreshes
     * rows 3 and 4.
     */
    public void selectNext() {

        // With N rows the last index is N-1; an empty list gives -1, so every position returns
        // here.
        if (selectedPosition >= items.size() - 1) {
            return;
        }

        selectedPosition++;

        adapter.setSelectedPosition(selectedPosition);
        recyclerView.scrollToPosition(selectedPosition);

        adapter.notifyItemRangeChanged(selectedPosition - 1, 2);


    }

    /**
     * Stops at row 0. Moving from 4 to 3 refreshes rows 3 and 4, so the range starts at the new
     * row, which sits above the old one.
     */
    public void selectPrevious() {

        if (selectedPosition <= 0) {
            return;
        }

        selectedPosition--;

        adapter.setSelectedPosition(selectedPosition);
        recyclerView.scrollToPosition(selectedPosition);

        adapter.notifyItemRangeChanged(selectedPosition, 2);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu and onOptionsItemSelected run for this fragment, which the
        // global menu and the drawer toggle depend on.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Host reference used by selectItem; onDetach clears it, after which selections are no
            // longer reported.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forward the new configuration the drawer toggle component.
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Source setup runs only while AppConfig.animeSource is null. The "ANIME-SOURCE" value
        // from the private "RootInfo" preferences is lowercased, or "" when absent. It is passed
        // to initSource and then cached in AppConfig.
        if (AppConfig.animeSource == null) {
            SharedPreferences sp = getActivity().getSharedPreferences(
                    "RootInfo", Context.MODE_PRIVATE);
            String str = sp.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getActivity().getApplicationContext(), str);
            AppConfig.animeSource = str;
        }

        // Read once here; onDrawerOpened writes true the first time the drawer opens.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // Restored here so onCreateView reuses it instead of computing a start row.
            savedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedState = true;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are added only while the drawer is open; the toggle's open and close callbacks
        // invalidate the menu, so this runs again on each change.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            configureActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Repeats onCreate's source setup, here caching the value before initSource is called.
        if (AppConfig.animeSource == null) {
            SharedPreferences sp = getActivity().getSharedPreferences(
                    "RootInfo", Context.MODE_PRIVATE);
            String str = sp.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.animeSource = str;
            AppConfig.initSource(getActivity().getApplicationContext(), AppConfig.animeSource);
        }
        recyclerView = (RecyclerView) inflater.inflate(
                R.layout.frag_navigation_drawer, container, false);

        recyclerView.addOnItemTouchListener(new ItemClickListener(getContext(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // A tap on the row at index AppConfig.mainMenuCount is ignored.
                if (position == AppConfig.mainMenuCount) {
                    return;
                }

                // Main menu taps restore the seven default icon ids in the array the adapter was
                // built with.
                if (position >= 0 && position < AppConfig.mainMenuCount) {
                    icons[0] = R.drawable.home_icon;
                    icons[1] = R.drawable.favorites_icon;
                    icons[2] = R.drawable.follow_icon;
                    icons[3] = R.drawable.download_green;
                    icons[4] = R.drawable.recent_icon;
                    icons[5] = R.drawable.setting_icon;
                    icons[6] = R.drawable.comment_icon;
                }
                // Section headers are not selectable
                if (items != null && items.size() > position && position > AppConfig.mainMenuCount) {
                    // Labels are compared ignoring case, so any row past mainMenuCount whose text
                    // equals one of the four header strings is skipped; rows at or below
                    // mainMenuCount are not checked this way.
                    if (items.get(position)[0].equalsIgnoreCase(AppConfig.getString(R.string.string_status))) {
                        return;
                    } else if (items.get(position)[0].equalsIgnoreCase(AppConfig.getString(R.string.string_genres))) {
                        return;
                    } else if (items.get(position)[0].equalsIgnoreCase(AppConfig.getString(R.string.string_type))) {
                        return;
                    } else if (items.get(position)[0].equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))) {
                        return;
                    }
                }

                // The full refresh redraws the new highlight; selectItem then reports the row and
                // records it in savedPosition.
                selectedPosition = position;
                adapter.notifyDataSetChanged();
                selectItem(position);

            }
        }));

        // Order matches the first seven rows added to items below.
        icons = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon, R.drawable.download_green,
                R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};

        //From notification
        boolean isFromNotification = getActivity().getIntent().getBooleanExtra("Notification-Flag", false);

        // Picks the start row: the restored value, row 1 (favorites) when launched with the
        // Notification-Flag extra, the configured start page when a network is available,
        // otherwise row 3 (downloads).
        if (savedInstanceState != null) {
            // savedPosition was restored in onCreate.
        } else if (isFromNotification) {
            savedPosition = 1;
        } else {
            if (AppConfig.isNetworkAvailable(getContext()))
                savedPosition = AppConfig.getInstance().getStartPage(getContext());
            else
                savedPosition = 3;
        }

        selectedPosition = savedPosition;

        // One slot per main menu row, all empty at start.
        badges = new String[]{null, null, null, null, null, null, null};

        items = new ArrayList<>();
        items.add(new String[]{getString(R.string.menu_home), "0"});
        items.add(new String[]{getString(R.string.menu_favorite), "0"});
        items.add(new String[]{getString(R.string.menu_follow), "0"});
        items.add(new String[]{getString(R.string.menu_download), "0"});
        items.add(new String[]{getString(R.string.menu_recent), "0"});
        items.add(new String[]{getString(R.string.menu_setting), "0"});
        items.add(new String[]{getString(R.string.menu_comment), "0"});
        items.add(new String[]{getString(R.string.string_type), "0"});
        // The two type rows take label and value from SyncManager's parallel arrays at index 0 and
        // 1.
        items.add(new String[]{SyncManager.typeNames[0], SyncManager.typeValues[0]});
        items.add(new String[]{SyncManager.typeNames[1], SyncManager.typeValues[1]});
        items.add(new String[]{getString(R.string.string_genres), "0"});
        List<String[]> genresList = new ArrayList<>();
        // Genre names and values are paired by index, so genreValues must be at least as long as
        // genreNames.
        for (int i = 0; i < SyncManager.genreNames.length; i++)
            genresList.add(new String[]{SyncManager.genreNames[i], SyncManager.genreValues[i]});

        items.addAll(genresList);

        // specify an adapter
        adapter = new NavigationDrawerAdapter(getActivity(),
                items, badges, icons, selectedPosition);
        recyclerView.setAdapter(adapter);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // add a dividing line
        recyclerView.addItemDecoration(new DividerDecoration(getContext(),
                LinearLayoutManager.HORIZONTAL));

        recyclerView.addItemDecoration(new SpacingDecoration(2));

        // Runs before setUp, so drawerLayout is still null and no drawer is closed; the host still
        // receives the initial row because onAttach set callbacks. The adapter must already exist
        // here, since selectItem updates its selection.
        selectItem(savedPosition);


        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Keeps selectItem from calling into an activity that is no longer attached.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button by opening or closing the drawer; any other item
        // falls through.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last row passed to selectItem, not a row reached only through selectNext or
        // selectPrevious.
        outState.putInt(STATE_SELECTED_POSITION, savedPosition);
    }

    /**
     * Zero or a negative status clears the badge; a status of 5 shows "5" on the comment row at
     * index 6. Needs the adapter built in onCreateView.
     */
    public void setCommentBadge(int status) {

        if (status > 0)
            badges[6] = String.valueOf(status);
        else
            badges[6] = null;

        adapter.notifyDataSetChanged();
    }


    /**
     * Count 0 or below clears the favorites badge at index 1; a count of 12 shows "12".
     */
    public void setFavoritesBadge(int count) {

        if (count > 0)
            badges[1] = String.valueOf(count);
        else
            badges[1] = null;

        adapter.notifyDataSetChanged();
    }

    /**
     * Same rule for the follow row at index 2.
     */
    public void setFollowBadge(int count) {

        if (count > 0)
            badges[2] = String.valueOf(count);
        else
            badges[2] = null;

        adapter.notifyDataSetChanged();
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must run after the activity layout holding this fragment is set, or findViewById finds
        // no view.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The home button becomes the drawer control; its indicator is replaced below.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        //Icon menu of NavigationDrawer
        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_drawer);

        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();

        // menuColor from the current theme tints the drawer icon with SRC_IN, which keeps the
        // icon's shape and replaces its colors.
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);

        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(drawable);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                  /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,             /* "open drawer" description */
                R.string.navigation_drawer_close             /* "close drawer" description */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is removed, when getActivity
                // would return null.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // commit writes synchronously, so the learned flag is stored before this callback
                // returns.
                if (!drawerLearned) {
                    drawerLearned = true;

                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();

                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };


        // If the user hasn't 'learned' about the drawer, open it to introduce them to
        // the drawer.
        if (!drawerLearned && !fromSavedState) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                syncDrawerState();
            }
        });

        // Registering the toggle as the drawer listener makes it animate the indicator and run the
        // open and close overrides above.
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

    private void syncDrawerState() {
        drawerToggle.syncState();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onItemSelected(int position, String[] values);
    }

    /**
     * Closes the drawer once set up and passes the host the row's array, or null when the position
     * is outside items. It then records the position as both saved and highlighted. Any exception,
     * such as one thrown by the host's handler, is logged and swallowed, so the fields may be left
     * partly updated.
     */
    private void selectItem(int position) {
        try {
            savedPosition = position;

            if (drawerLayout != null) {

                drawerLayout.closeDrawer(drawerView);
            }

            if (callbacks != null) {
                if (items == null || items.size() <= position) {
                    callbacks.onItemSelected(position, null);
                } else {
                    callbacks.onItemSelected(position, items.get(position));
                }
            }

            selectedPosition = savedPosition;
            adapter.setSelectedPosition(selectedPosition);
        } catch (Throwable e) {
            Log.e("NavigationDrawerFragment", "Selecting drawer item " + position + " failed", e);
        }

    }

    /**
     * Called from onCreateOptionsMenu while the drawer is open; it shows the title and uses
     * standard navigation mode.
     */
    private void configureActionBar() {

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
}
