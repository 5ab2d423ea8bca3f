/*
 * Builds the navigation drawer's list and reports the chosen entry to the host activity. onAttach
 * stores the activity as the NavigationDrawerCallbacks receiver, onCreate restores the saved
 * selection, and onCreateView fills items and then calls selectItem on the start position. The
 * items are seven main menu rows, a status header, two status rows, a genres header and one row
 * per genre. The host must then call setUp to bind the DrawerLayout and the action bar toggle;
 * until then selectItem notifies the callback but closes no drawer. The badges array is passed to
 * the adapter once, and the count setters write into it and then call notifyDataSetChanged.
 */
package com.calbeno.en.activity;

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
import com.calbeno.en.common.AppServices;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.NavigationDrawerAdapter;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set in onAttach and cleared in onDetach, so selectItem skips the callback while the fragment
     * is detached.
     */
    private NavigationDrawerCallbacks callbacks;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private RecyclerView recyclerView;
    private NavigationDrawerAdapter adapter;
    /**
     * Each row is {title, value}; onItemSelected ignores a value of "0" only for rows at or after
     * AppConfig.mainMenuCount.
     */
    private List<String[]> items;
    /**
     * True once the user has opened the drawer themselves; it is persisted under
     * "navigation_drawer_learned" and read by setUp to decide whether to open the drawer on start.
     */
    private boolean userLearnedDrawer;
    /**
     * Set when state is restored, so setUp does not open the drawer again after a rotation.
     */
    private boolean fromSavedState;
    private int[] icons;
    /**
     * One badge per main menu row, where null means no badge; indices 1, 2 and 6 line up with the
     * favorites, follow and comment rows.
     */
    private String[] badges;
    /**
     * Position last passed to selectItem; this is the value that onSaveInstanceState writes.
     */
    private int selectedPosition = 0;
    /**
     * Highlighted row; selectNext and selectPrevious move it without changing selectedPosition or
     * firing the callback.
     */
    private int currentPosition;

    private ActionBar supportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Handles a tap from ItemClickListener. The row at index mainMenuCount is ignored. Rows past
     * the main menu are also ignored when their value is "0" or their title is the status, type,
     * genres or alphabet label. An accepted tap moves the highlight and goes through selectItem.
     */
    private void onItemSelected(View view, int position) {
        if (position == AppConfig.mainMenuCount) return;
        // Resets the main menu icons to the same drawables that onCreateView installed.
        if (position >= 0 && position < AppConfig.mainMenuCount) {
            icons[0] = R.drawable.home_icon;
            icons[1] = R.drawable.favorites_icon;
            icons[2] = R.drawable.follow_icon;
            icons[3] = R.drawable.download_green;
            icons[4] = R.drawable.recent_icon;
            icons[5] = R.drawable.setting_icon;
            icons[6] = R.drawable.comment_icon;
        }
        if(items.size() > position && position >= AppConfig.mainMenuCount){
            String title =  items.get(position)[0];
            String number =  items.get(position).length > 1 ? items.get(position)[1] : "";
            // For example, the genres header at index 10, added with value "0", returns here.
            if(number.equalsIgnoreCase("0")) return;
            if(title.equalsIgnoreCase(AppConfig.getString(R.string.string_status))
                    || title.equalsIgnoreCase(AppConfig.getString(R.string.string_type))
                    || title.equalsIgnoreCase(AppConfig.getString(R.string.string_genres))
                    || title.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))){
                return;
            }
        }
        currentPosition = position;
        adapter.notifyDataSetChanged();
        selectItem(position);
    }

    /**
     * Syncs the toggle button state after onRestoreInstanceState has occurred.
     */
    private void syncDrawerState() {
        drawerToggle.syncState();
    }

    /**
     * Commits a selection. It stores the position and closes the drawer if setUp has run. It then
     * passes the row to the callback, or null when the position is past the end of items, and
     * moves the adapter highlight. Any exception is caught and logged rather than propagated.
     */
    private void selectItem(int position) {
        try {
            selectedPosition = position;
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerView);
            }
            if (callbacks != null){
                if(items != null && items.size() > position)
                    callbacks.onNavigationDrawerItemSelected(position, items.get(position));
                else
                    callbacks.onNavigationDrawerItemSelected(position, null);
            }
            currentPosition = selectedPosition;
            adapter.setSelectedPosition(selectedPosition);

        }catch (Throwable e){
            Log.e("NavigationDrawerFragment", "Selecting drawer item " + position + " failed", e);
        }
    }

    /**
     * Per the navigation drawer design guidelines, updates the action bar to show the global app
     * 'context', rather than just what's in the current screen.
     */
    private void setupActionBar() {
        ActionBar actionBar = supportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has supplied a DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public void reselectCurrent(){
        selectItem(currentPosition);
    }

    public void selectNext(){
        // Stops at the last row; with 15 items, currentPosition never goes past 14.
        if(currentPosition >= items.size() - 1) return;
        currentPosition+=1;
        adapter.setSelectedPosition(currentPosition);
        recyclerView.scrollToPosition(currentPosition);
        // Redraws the old and new rows together: moving from 3 to 4 refreshes rows 3 and 4.
        adapter.notifyItemRangeChanged(currentPosition - 1, 2);
    }

    public void selectPrevious(){
        if(currentPosition <= 0) return;
        currentPosition-=1;
        adapter.setSelectedPosition(currentPosition);
        recyclerView.scrollToPosition(currentPosition);
        // After moving from 4 to 3, the two rows to redraw start at the new position.
        adapter.notifyItemRangeChanged(currentPosition, 2);
    }

    /**
     * A zero or negative count clears the comment badge at index 6; a positive count is shown as
     * text, so 12 becomes "12". The favorites setter (index 1) and the follow setter (index 2)
     * below use the same rule.
     */
    public void setCommentCount(int number){
        if(number > 0)
            badges[6] = String.valueOf(number);
        else
            badges[6] = null;
        adapter.notifyDataSetChanged();
    }

    public void setFavoritesCount(int number){
        if(number > 0)
            badges[1] = String.valueOf(number);
        else
            badges[1] = null;
        adapter.notifyDataSetChanged();
    }

    public void setFollowCount(int number){
        if(number > 0)
            badges[2] = String.valueOf(number);
        else
            badges[2] = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message, so a host that does not implement the interface fails at
            // attach time rather than on the first selection.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no source is loaded yet, reads it from the "RootInfo" preferences (an empty string
        // when unset) and initializes AppConfig before the rest of setup runs.
        if (AppConfig.animeSource == null) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(
                    "RootInfo", Context.MODE_PRIVATE);
            String source = sharedPref.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getActivity().getApplicationContext(), source);
            AppConfig.animeSource = source;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);
        // onCreateView uses this restored position instead of choosing a start page.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu is inflated only while the drawer is open; nothing is added here while
        // it is closed.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            setupActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.animeSource == null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                    "RootInfo", Context.MODE_PRIVATE);
            AppConfig.animeSource = sharedPreferences.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getActivity().getApplicationContext(), AppConfig.animeSource);
        }

        recyclerView = (RecyclerView) inflater.inflate(R.layout.frag_navigation_drawer, container, false);
        // Taps go through onItemSelected, which filters out header rows before selecting.
        recyclerView.addOnItemTouchListener(new ItemClickListener(getContext(), this::onItemSelected));

        // set up the drawer's list view with items and click listener
        icons = new int[]{R.drawable.home_icon, R.drawable.favorites_icon,
                R.drawable.follow_icon, R.drawable.download_green,
                R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};

        boolean isNotification = getActivity().getIntent().getBooleanExtra("Notification-Flag", false);
        // The start position is chosen in this order: restored state first, then the notification
        // flag (row 1), then the configured start page when a network is available. Otherwise it
        // falls back to row 3, the downloads row.
        if (savedInstanceState != null) {
            // selectedPosition was restored in onCreate.
        } else if (isNotification) {
            selectedPosition = 1;
        } else if(AppConfig.isNetworkAvailable(getContext())) {
            selectedPosition = AppConfig.getInstance().getStartPage(getContext());
        }else{
            selectedPosition = 3;
        }

         currentPosition = selectedPosition;
        // Seven null slots, one per main menu row; none shows a badge until a count setter runs.
        badges = new String[]{null, null, null, null, null, null, null};
        items = new ArrayList<>();
        items.add(new String[]{getString(R.string.menu_home), "0"});
        items.add(new String[]{getString(R.string.menu_favorite), "0"});
        items.add(new String[]{getString(R.string.menu_follow), "0"});
        items.add(new String[]{getString(R.string.menu_download), "0"});
        items.add(new String[]{getString(R.string.menu_recent), "0"});
        items.add(new String[]{getString(R.string.menu_setting), "0"});
        items.add(new String[]{getString(R.string.menu_comment), "0"});
        // Index 7 is the status header; the two status rows follow at 8 and 9, and the genres
        // header sits at 10.
        items.add(new String[]{getString(R.string.string_status), "0"});
        items.add(new String[]{getString(R.string.string_status_completed), AppServices.statusValues[0]});
        items.add(new String[]{getString(R.string.string_status_ongoing), AppServices.statusValues[1]});
        items.add(new String[]{getString(R.string.string_genres), "0"});
        List<String[]> genres = new ArrayList<>();
        // genreNames and genreValues are read as parallel arrays, so genreValues must be at least
        // as long as genreNames.
        for(int i = 0; i < AppServices.genreNames.length; ++i){
            genres.add(new String[]{AppServices.genreNames[i], AppServices.genreValues[i]});
        }
        items.addAll(genres);
        adapter = new NavigationDrawerAdapter(getActivity(), items, badges, icons, currentPosition);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        // Fires the callback for the start position while the view is being built; if setUp has
        // not run yet, no drawer is closed.
        selectItem(selectedPosition);
        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves selectedPosition, not currentPosition, so a highlight moved by selectNext or
        // selectPrevious without a later reselectCurrent is not restored.
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // drawerView is looked up in the activity by the fragment's id; it is the view passed to
        // every open and close call.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar actionBar = supportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValues = new TypedValue();
        // Tints the drawer icon with the theme's menuColor attribute.
        theme.resolveAttribute(R.attr.menuColor, typedValues, true);
        drawable.setColorFilter(typedValues.data, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(drawable);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is removed, when getActivity would
                // return null, so they are ignored then.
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

                if (!userLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // commit writes synchronously, so the flag is stored before the menu refresh
                    // below.
                    sp.edit().putBoolean("navigation_drawer_learned", true).commit();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
        // per the navigation drawer design guidelines.
        if (!userLearnedDrawer && !fromSavedState) {
            // Opens the drawer only on a fresh start, for a user who has never opened it. The
            // toggle's state is then synced in a task posted to the layout, so it runs after any
            // pending state restore.
            this.drawerLayout.openDrawer(drawerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(this::syncDrawerState);

        // From here on the toggle receives the drawer's open and close events, which drive the
        // menu refreshes above.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Does nothing before setUp has supplied a DrawerLayout.
     */
    public void toggleDrawer(){
        if (drawerLayout != null){
            if(drawerLayout.isDrawerOpen(drawerView)) drawerLayout.closeDrawer(drawerView);
            else drawerLayout.openDrawer(drawerView);
        }
    }


    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, String[] menuInfo);
    }
}
