/*
 * Builds and drives the navigation drawer. onCreateView fills a RecyclerView with seven fixed menu
 * rows followed by optional type, status and genre sections, picks a starting row and selects it.
 * The host activity later calls setUp to attach a DrawerLayout and an action bar toggle. Taps
 * reach onItemClicked, which filters out header rows and passes the rest to selectItem; selectItem
 * records the row, closes the drawer and reports the row to the activity through
 * NavigationDrawerCallbacks. selectedPosition is the row reported and saved across recreation,
 * while currentPosition is the highlighted row that selectNext and selectPrevious move without
 * reporting.
 */
package com.calbeno.de.activity;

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

import com.calbeno.DividerDecoration;
import com.calbeno.AppConfig;
import com.calbeno.ItemClickListener;
import com.calbeno.SpacingDecoration;
import com.calbeno.de.common.AnimeInfoFetcher;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.NavigationDrawerAdapter;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Preference key for whether the user has opened the drawer once; while it is false and state
     * is not being restored, setUp opens the drawer automatically.
     */
    private final String KEY_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Bundle key under which onSaveInstanceState stores selectedPosition and onCreate reads it
     * back.
     */
    private final String KEY_CURRENT_POSITION = "selected_navigation_drawer_position";
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private RecyclerView recyclerView;
    /**
     * Drawable ids for the seven fixed rows, in the same order as the first seven entries of
     * menuItems; the array is handed to the adapter.
     */
    private int[] menuIcons;
    /**
     * Badge text per fixed row, with null meaning no badge; the badge setters write indices 1, 2
     * and 6. The array object is handed to the adapter, so it must be changed in place and never
     * replaced.
     */
    private String[] badgeCounts;
    private boolean userLearnedDrawer;
    /**
     * Set when onCreate receives saved state, which stops setUp from auto-opening the drawer after
     * recreation.
     */
    private boolean fromSavedInstanceState;
    /**
     * Highlighted row; it equals selectedPosition after selectItem, but selectNext and
     * selectPrevious move it alone.
     */
    private int currentPosition;
    /**
     * Each row is {title, value}: fixed rows and section headers carry "0" as value, and filter
     * rows carry the value from AnimeInfoFetcher.
     */
    private List<String[]> menuItems;
    private NavigationDrawerAdapter adapter;
    /**
     * Row last reported to the callbacks, and the one saved in onSaveInstanceState.
     */
    private int selectedPosition = 0;

    /**
     * Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast or
     * the later calls on the result fail.
     */
    private ActionBar getActionBarCompat() {
        return ((AppCompatActivity) this.getActivity()).getSupportActionBar();
    }

    /**
     * Tap handler wired through ItemClickListener in onCreateView. The row at index mainMenuCount
     * is ignored outright. Rows past it are ignored when their value is "0" or their title matches
     * a section header string, so only fixed rows and filter rows reach selectItem.
     */
    private void onItemClicked(View view, int position) {
        if (position == AppConfig.mainMenuCount) return;

        // For a fixed row, the icon array is reset to its default drawables before the redraw.
        if ((position >= 0) && (position < AppConfig.mainMenuCount)) {
            menuIcons[0] = R.drawable.home_icon;
            menuIcons[1] = R.drawable.favorites_icon;
            menuIcons[2] = R.drawable.follow_icon;
            menuIcons[3] = R.drawable.download_green;
            menuIcons[4] = R.drawable.recent_icon;
            menuIcons[5] = R.drawable.setting_icon;
            menuIcons[6] = R.drawable.comment_icon;
        }

        if ((menuItems.size() > position) && (position >= AppConfig.mainMenuCount)) {
            String title = menuItems.get(position)[0];
            // A row without a second element is treated as having an empty value, which does not
            // match "0".
            String type = (menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "");

            if (type.equalsIgnoreCase("0")) return;

            if (title.equalsIgnoreCase(AppConfig.getString(R.string.string_status))
                    || title.equalsIgnoreCase(AppConfig.getString(R.string.string_type))
                    || title.equalsIgnoreCase(AppConfig.getString(R.string.string_genres))
                    || title.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))) {
                return;
            }
        }

        // All rows are redrawn before selecting, so the icon reset above is shown.
        adapter.notifyDataSetChanged();
        this.selectItem(position);
    }

    private void syncDrawerState() {
        drawerToggle.syncState();
    }

    // Основная логика при выборе элемента навигации
    private void selectItem(int position) {
        // Both positions are set to the row, so refreshSelection and onSaveInstanceState see it.
        // The drawer is closed only once setUp has run, because onCreateView calls this before any
        // DrawerLayout is attached.
        try {
            this.selectedPosition = position;
            this.currentPosition = this.selectedPosition;
            adapter.setSelectedPosition(this.currentPosition);
            if (drawerLayout != null) drawerLayout.closeDrawer(drawerView);
            if (callbacks != null) {
                // A position outside the list is reported with a null row instead of throwing.
                if (menuItems == null || menuItems.size() <= position) callbacks.onDrawerItemSelected(position, null);
                else callbacks.onDrawerItemSelected(position, menuItems.get(position));
            }
        } catch (Throwable t){
            // Any failure, including one thrown by the activity's callback, is logged and
            // swallowed.
            Log.e("NavigationDrawerFragment", "selectItem failed at position " + position, t);
        }
    }

    /**
     * Called from onCreateOptionsMenu while the drawer is open, to show the title in standard
     * navigation mode.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Returns false before setUp, when no DrawerLayout is attached.
     */
    public boolean isDrawerOpen() {
        return (drawerLayout != null) && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Re-reports the highlighted row to the activity; after selectNext or selectPrevious, this
     * commits the moved highlight.
     */
    public void refreshSelection() {
        this.selectItem(currentPosition);
    }

    /**
     * Moves the highlight one row down without notifying the activity, stopping at the last row.
     * Both the old and the new row are redrawn: from 3, currentPosition becomes 4 and rows 3 and 4
     * are refreshed.
     */
    public void selectNext() {
        if (currentPosition >= menuItems.size() - 1) return;
        this.currentPosition += 1;
        adapter.setSelectedPosition(currentPosition);
        recyclerView.scrollToPosition(currentPosition);
        adapter.notifyItemRangeChanged((currentPosition - 1), 2);
    }

    /**
     * Mirror of selectNext that stops at row 0: from 4, currentPosition becomes 3 and rows 3 and 4
     * are refreshed, again without reporting.
     */
    public void selectPrevious() {
        if (this.currentPosition <= 0) return;
        this.currentPosition -= 1;
        adapter.setSelectedPosition(currentPosition);
        recyclerView.scrollToPosition(currentPosition);
        adapter.notifyItemRangeChanged(currentPosition, 2);
    }

    /**
     * Badge for the comment row at index 6; a zero or negative count removes it. Only valid after
     * onCreateView has created the array and the adapter.
     */
    public void setCommentBadge(int count) {
        if (count > 0) this.badgeCounts[6] = String.valueOf(count);
        else this.badgeCounts[6] = null;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Same rule for the favorites row at index 1.
     */
    public void setFavoritesBadge(int count) {
        if (count > 0) this.badgeCounts[1] = String.valueOf(count);
        else this.badgeCounts[1] = null;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Same rule for the follow row at index 2.
     */
    public void setFollowBadge(int count) {
        if (count > 0) this.badgeCounts[2] = String.valueOf(count);
        else this.badgeCounts[2] = null;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu contribute the global menu while the drawer is open.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity receives every selection; a host that does not implement the
            // interface fails here at attach time rather than on the first tap.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skipped before setUp has created the toggle.
        if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up the anime source from the stored RootInfo preference, lowercased, when nothing
        // has done so yet; onCreateView repeats the same check.
        if (AppConfig.animeSource == null) {
            SharedPreferences sp = this.getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String anime_source = sp.getString("ANIME-SOURCE", "");
            anime_source = anime_source.toLowerCase();
            AppConfig.initSource(this.getActivity().getApplicationContext(), anime_source);
            AppConfig.animeSource = anime_source;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // Read here so that setUp, which runs later, knows whether to open the drawer.
        this.userLearnedDrawer = sp.getBoolean(KEY_USER_LEARNED_DRAWER, false);

        // Restores the saved row.
        if (savedInstanceState != null) {
            // onCreateView keeps this value instead of choosing a start page.
            this.selectedPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION);
            this.fromSavedInstanceState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The toggle's open and close callbacks rebuild the menu, so the global menu appears only
        // while the drawer is open.
        if ((drawerLayout != null) && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            this.setupActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.animeSource == null) {
            SharedPreferences sp = this.getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            AppConfig.animeSource = sp.getString("ANIME-SOURCE", "");
            AppConfig.animeSource = AppConfig.animeSource.toLowerCase();
            AppConfig.initSource(this.getActivity().getApplicationContext(), AppConfig.animeSource);
        }

        // The inflated layout is the RecyclerView itself, and it is returned as the fragment's
        // view.
        this.recyclerView = (RecyclerView) inflater.inflate(R.layout.frag_navigation_drawer, container, false);
        this.recyclerView.addOnItemTouchListener(new ItemClickListener(this.getContext(), this::onItemClicked));

        // ------------------ Иконки --------------------
        this.menuIcons = new int[]{
                R.drawable.home_icon,
                R.drawable.favorites_icon,
                R.drawable.follow_icon,
                R.drawable.download_green,
                R.drawable.recent_icon,
                R.drawable.setting_icon,
                R.drawable.comment_icon};

        // Start row: the restored row after recreation; row 1 (favorites) when launched with
        // Notification-Flag; otherwise the configured start page when online, or row 3 (downloads)
        // when offline.
        if (savedInstanceState != null) {
            // selectedPosition was restored in onCreate.
        } else if (this.getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
            this.selectedPosition = 1;
        } else {
            if (AppConfig.isNetworkAvailable(this.getContext())) this.selectedPosition = AppConfig.getInstance().getStartPage(this.getContext());
            else this.selectedPosition = 3;  //Иначе отобразить страницу "Закачки"
        }
        this.currentPosition = this.selectedPosition;
        // One slot per fixed row, all without a badge at first.
        this.badgeCounts = new String[]{null, null, null, null, null, null, null};

        // ------------------- Заполнить элементы навигации -----------------
        this.menuItems = new ArrayList<>();
        // Fixed rows come first, in the same order as menuIcons; the badge setters and start-row
        // rules rely on these indices.
        this.menuItems.add(new String[]{this.getString(R.string.menu_home), "0"});
        this.menuItems.add(new String[]{this.getString(R.string.menu_favorite), "0"});
        this.menuItems.add(new String[]{this.getString(R.string.menu_follow), "0"});
        this.menuItems.add(new String[]{this.getString(R.string.menu_download), "0"});
        this.menuItems.add(new String[]{this.getString(R.string.menu_recent), "0"});
        this.menuItems.add(new String[]{this.getString(R.string.menu_setting), "0"});
        this.menuItems.add(new String[]{this.getString(R.string.menu_comment), "0"});
        // Each non-empty category adds a header row, then one row per name paired with the value
        // at the same index, so the value arrays must be at least as long as the name arrays. With
        // two types, the header is row 7 and the types are rows 8 and 9.
        if (AnimeInfoFetcher.typeNames.length > 0) {
            this.menuItems.add(new String[]{this.getString(R.string.string_type), "0"});
            ArrayList<String[]> ar = new ArrayList<>();
            for (int i = 0; i < AnimeInfoFetcher.typeNames.length; ++i)
                ar.add(new String[]{AnimeInfoFetcher.typeNames[i], AnimeInfoFetcher.typeValues[i]});
            this.menuItems.addAll(ar);
        }
        if (AnimeInfoFetcher.statusNames.length > 0) {
            this.menuItems.add(new String[]{this.getString(R.string.string_status), "0"});
            ArrayList<String[]> ar = new ArrayList<>();
            for (int i = 0; i < AnimeInfoFetcher.statusNames.length; ++i)
                ar.add(new String[]{AnimeInfoFetcher.statusNames[i], AnimeInfoFetcher.statusValues[i]});
            this.menuItems.addAll(ar);
        }
        if (AnimeInfoFetcher.genreNames.length > 0) {
            this.menuItems.add(new String[]{this.getString(R.string.string_genres), "0"});
            ArrayList<String[]> ar = new ArrayList<>();
            for (int i = 0; i < AnimeInfoFetcher.genreNames.length; ++i)
                ar.add(new String[]{AnimeInfoFetcher.genreNames[i], AnimeInfoFetcher.genreValues[i]});
            this.menuItems.addAll(ar);
        }
        // -----------------------------------------------------------------

        this.adapter = new NavigationDrawerAdapter(this.getActivity(), this.menuItems, this.badgeCounts, this.menuIcons, currentPosition);
        // The adapter receives the live menuItems, badgeCounts and menuIcons objects, so in-place
        // changes show after a notify call.
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        // ------ Установить стиль отображение элементов навигации --------
        this.recyclerView.addItemDecoration(new DividerDecoration(this.getContext(), 0));
        this.recyclerView.addItemDecoration(new SpacingDecoration(2));

        // ----------------------------------------------------------------
        this. selectItem(this.selectedPosition);
        // The starting row has already been reported to the host at this point, before setUp
        // attaches the drawer.
        return this.recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops selectItem from calling a detached activity, since selectItem checks for null.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home button, which opens or closes the drawer.
        if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only selectedPosition is saved, so a highlight moved by selectNext or selectPrevious and
        // never committed is lost on recreation.
        outState.putInt(KEY_CURRENT_POSITION, this.selectedPosition);
    }

    /**
     * The host calls this after the fragment's view exists, passing the id of the drawer view in
     * its layout. It tints the drawer icon, creates the toggle and opens the drawer on first use.
     */
    public void setUp(int menuId, DrawerLayout drawerLayout) {
        //-------------------------
        drawerView = this.getActivity().findViewById(menuId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar actionBar = this.getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // -------------------------------------------------------------------------------------------
        Drawable d = this.getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        // Resolves the themed menuColor attribute so the drawer icon follows the theme.
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        d.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(d);
        // ---------------------------------------------------------------------------------------------
        drawerToggle = new ActionBarDrawerToggle(
                this.getActivity(),
                this.drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Ignores callbacks that arrive after the fragment is removed, when getActivity
                // would be null.
                if (!isAdded()) return;
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) return;
                // The first open is stored with a synchronous commit, so later launches do not
                // auto-open the drawer.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(KEY_USER_LEARNED_DRAWER, true).commit();
                }
                // Rebuilds the options menu so onCreateOptionsMenu sees the new drawer state.
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Auto-opens only for a user who has never opened the drawer, and never when a recreated
        // screen is being restored.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // syncState is posted so it runs after the DrawerLayout has laid out and restored its own
        // state, which makes the indicator match the real drawer state.
        this.drawerLayout.post(this::syncDrawerState);
        this.drawerLayout.setDrawerListener(drawerToggle);
        // -------------------------
    }

    /**
     * Opens or closes the drawer; does nothing before setUp.
     */
    public void toggleDrawer() {
		if (drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(drawerView))
				drawerLayout.closeDrawer(drawerView);
			else
				drawerLayout.openDrawer(drawerView);
		}
	}
	
    // --------------------------------------------
    public interface NavigationDrawerCallbacks {
        /**
         * position is the row index and m is its {title, value} pair, or null when position is
         * outside the list.
         */
        void onDrawerItemSelected(int position, String[] m);
    }
}
