/*
 * Builds and runs a side navigation drawer whose list holds fixed menu rows, then a status section
 * and a genre section, and reports each chosen row to the host activity. The host must implement
 * NavigationDrawerCallbacks, which onAttach enforces. The host must also call setUp so that the
 * DrawerLayout, the action-bar toggle and the first-launch auto-open are wired. onCreateView
 * builds the item list and picks the starting row. selectPosition commits a selection: it closes
 * the drawer, notifies the host and updates the adapter highlight. mCurrentPosition is the row
 * that selectNext and selectPrevious move through, while mSelectedPosition is the committed row
 * that survives recreation.
 */
package com.calbeno.vi.activity;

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
import com.calbeno.vi.common.CommonData;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.NavigationDrawerAdapter;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set by the cast in onAttach and cleared in onDetach; selectPosition checks it for null, so
     * selections made while detached reach no host.
     */
    private NavigationDrawerCallbacks mCallbacks;

    private RecyclerView mRecyclerView;

    /**
     * Icon resources for the seven fixed menu rows, in the same order as the first seven entries
     * of mItems; onRecyclerItemClick rewrites these entries in place.
     */
    private int[] mIcons;

    /**
     * Badge text per fixed menu row, where null means no badge; slot 1 is favorites, 2 is follow
     * and 6 is comments, set by the badge setters below.
     */
    private String[] mBadges;

    /**
     * Row highlighted and stepped by selectNext and selectPrevious; it can run ahead of
     * mSelectedPosition until selectCurrentPosition commits it.
     */
    private int mCurrentPosition;
    /**
     * Committed row, saved in onSaveInstanceState and read back in onCreate.
     */
    private int mSelectedPosition = 0;

    private NavigationDrawerAdapter mAdapter;

    /**
     * Each entry is {label, value}; menu rows and section headers carry "0", while status and
     * genre rows carry values from CommonData.
     */
    private List<String[]> mItems;

    /**
     * Per the design guidelines, you should show the drawer on launch until the user manually
     * expands it. This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * The drawer's own view, found in setUp, and used as the target of every open, close and
     * isDrawerOpen call.
     */
    private View mFragmentContainerView;
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * True after recreation from saved state; it suppresses the first-launch auto-open in setUp.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * Read from default SharedPreferences in onCreate; it becomes true and is persisted the first
     * time the drawer is opened.
     */
    private boolean mUserLearnedDrawer;

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs a live activity, so setUp must run after this fragment is attached.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue value = new TypedValue();

        // Tint the drawer icon with the theme's menu color
        theme.resolveAttribute(R.attr.menuColor, value, true);
        // With resolveRefs true, value.data holds the resolved menuColor. SRC_IN keeps the icon's
        // alpha shape and fills it with that color.
        int x = value.data;
        drawable.setColorFilter(x, PorterDuff.Mode.SRC_IN);

        actionBar.setHomeAsUpIndicator(drawable);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is removed, when getActivity() would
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

                // Only the first opening writes the flag; commit() writes synchronously on this
                // thread.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
        // per the navigation drawer design guidelines.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // On a fresh start with no saved state the drawer opens; after a rotation
            // mFromSavedInstanceState is true and it stays as restored.
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // syncState makes the toggle indicator match the drawer's current open or closed
                // state.
                syncDrawerState();
            }
        });

        // Registering the toggle routes open and close events to the overrides above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Returns false until setUp has run, because mDrawerLayout is null before then.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Per the navigation drawer design guidelines, updates the action bar to show the global app
     * 'context', rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        // Called from onCreateOptionsMenu only while the drawer is open.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        // Callers assume the host is an AppCompatActivity with a support action bar.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a plain message so a host missing the interface fails at attach time
            // rather than at the first selection.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lazily sets the static content source from the "RootInfo" preferences; the same block
        // sits in onCreateView and in the search activities, so whichever screen runs first sets
        // it.
        if (AppConfig.animeSource == null) {
            SharedPreferences prefs = getActivity()
                    .getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String nameAnime = prefs.getString("ANIME-SOURCE", "")
                    .toLowerCase();
            AppConfig.initSource(getActivity()
                    .getApplicationContext(), nameAnime);
            AppConfig.animeSource = nameAnime;
        }
        // read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // A non-null bundle means recreation, and onCreateView then keeps the position restored
        // here.
        if (savedInstanceState != null) {
            mSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.animeSource == null) {
            SharedPreferences prefs = getActivity()
                    .getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            AppConfig.animeSource = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getActivity()
                    .getApplicationContext(), AppConfig.animeSource);
        }
        mRecyclerView = (RecyclerView) inflater.inflate(
                R.layout.frag_navigation_drawer, container, false);
        // Taps are routed through ItemClickListener to onRecyclerItemClick with the tapped adapter
        // position.
        mRecyclerView.addOnItemTouchListener(new ItemClickListener(getContext(), (v, p) -> onRecyclerItemClick(v, p)));
        mIcons = new int[] {R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};
        // Chooses the starting row in this order: restored state wins; otherwise a launch from a
        // notification opens row 1 (favorites); otherwise, when online, the configured start page
        // is used; otherwise row 3 (downloads). For example, an offline cold start opens
        // downloads.
        if (savedInstanceState != null) {
            // mSelectedPosition was restored in onCreate.
        }
        else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
            mSelectedPosition = 1;
        }
        else if (AppConfig.isNetworkAvailable(getContext())) {
            mSelectedPosition = AppConfig.getInstance().getStartPage(getContext());
        }
        else mSelectedPosition = 3;
        mCurrentPosition = mSelectedPosition;
        // One badge slot per fixed menu row, all empty at first.
        mBadges = new String[] {null, null, null, null, null, null, null};
        mItems = new ArrayList<>();
        // The list is built as indices 0–6 for the menu, 7 for the status header, 8–9 for the two
        // status filters, 10 for the genres header, and one row per genre from index 11 on.
        mItems.add(new String[] {getString(R.string.menu_home), "0"});
        mItems.add(new String[] {getString(R.string.menu_favorite), "0"});
        mItems.add(new String[] {getString(R.string.menu_follow), "0"});
        mItems.add(new String[] {getString(R.string.menu_download), "0"});
        mItems.add(new String[] {getString(R.string.menu_recent), "0"});
        mItems.add(new String[] {getString(R.string.menu_setting), "0"});
        mItems.add(new String[] {getString(R.string.menu_comment), "0"});
        mItems.add(new String[] {getString(R.string.string_status), "0"});
        mItems.add(new String[] {getString(R.string.string_status_completed), CommonData.statusValues[0]});
        mItems.add(new String[] {getString(R.string.string_status_ongoing), CommonData.statusValues[1]});
        mItems.add(new String[] {getString(R.string.string_genres), "0"});

        List<String[]> list = new ArrayList<>();
        // Reads genreValues at index i, so it must be at least as long as genreNames.
        for (int i = 0; i < CommonData.genreNames.length; i++) {
            list.add(new String[] { CommonData.genreNames[i], CommonData.genreValues[i] } );
        }
        mItems.addAll(list);
        mAdapter = new NavigationDrawerAdapter(getActivity(), mItems, mBadges, mIcons, mCurrentPosition);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        mRecyclerView.addItemDecoration(new SpacingDecoration(2));
        // Commits the starting row at once, so the host gets a selection callback during view
        // creation; if setUp has not run yet, the drawer close is skipped.
        selectPosition(mSelectedPosition);
        return mRecyclerView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home indicator to open or close the drawer, and returns
        // true when it does.
        if (mDrawerToggle != null)
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the committed row is saved; any uncommitted stepping in mCurrentPosition is lost on
        // recreation.
        outState.putInt(STATE_SELECTED_POSITION, mSelectedPosition);
    }

    private void onRecyclerItemClick(View view, int position) {
        // A tap on the row whose index equals mainMenuCount is ignored outright.
        if (position == AppConfig.mainMenuCount)
            return;

        // A tap on a fixed menu row restores every menu icon to the same defaults set in
        // onCreateView.
        if (position >= 0 && position < AppConfig.mainMenuCount) {
            mIcons[ 0] = R.drawable.home_icon;
            mIcons[ 1] = R.drawable.favorites_icon;
            mIcons[ 2] = R.drawable.follow_icon;
            mIcons[ 3] = R.drawable.download_green;
            mIcons[ 4] = R.drawable.recent_icon;
            mIcons[ 5] = R.drawable.setting_icon;
            mIcons[ 6] = R.drawable.comment_icon;
        }
        // Header rows and items without a value cannot be selected
        if (mItems.size() > position && position >= AppConfig.mainMenuCount) {
            String stringCollection = mItems.get(position)[0];
            // A row with only a label gets "" so that the label checks below still run.
            String name = mItems.get(position).length > 1 ? mItems.get(position)[1] : "";
            if (name.equalsIgnoreCase("0"))
                return;
            if (stringCollection.equalsIgnoreCase(AppConfig.getString(R.string.string_status)))
                return;
            if (stringCollection.equalsIgnoreCase(AppConfig.getString(R.string.string_type)))
                return;
            if (stringCollection.equalsIgnoreCase(AppConfig.getString(R.string.string_genres)))
                return;
            if (stringCollection.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet)))
                return;
        }

        // Redraws every row, then commits through selectPosition, which informs the host.
        mCurrentPosition = position;
        mAdapter.notifyDataSetChanged();
        selectPosition(position);
    }

    private void syncDrawerState() {
        mDrawerToggle.syncState();
    }

    private void selectPosition(int pos) {
        // Failures from the host callback or the adapter are logged and swallowed; by then
        // mSelectedPosition has already been set.
        try {
            mSelectedPosition = pos;
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            if (mCallbacks != null) {
                // A position outside the built list sends a null item, so the host must accept
                // null.
                if (mItems == null || mItems.size() <= pos) {
                    mCallbacks.onNavigationDrawerItemSelected(pos, null);
                }
                else {
                    mCallbacks.onNavigationDrawerItemSelected(pos, mItems.get(pos));
                }
            }
            // Realigns the stepping cursor with the committed row.
            mCurrentPosition = mSelectedPosition;
            mAdapter.setSelectedPosition(mSelectedPosition);
        }
        catch (Throwable e) {
            Log.e("NavigationDrawerFragment", "Selecting drawer item " + pos + " failed", e);
        }
    }

    /**
     * Does nothing before setUp has supplied the DrawerLayout.
     */
    public void toggleDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
        }
    }

    public void selectCurrentPosition() {
        // Commits the row reached by stepping: it closes the drawer and fires the host callback.
        selectPosition(mCurrentPosition);
    }

    public void selectNext() {
        // Stops at the last row; it only moves the highlight and does not notify the host.
        if (mCurrentPosition >= mItems.size() - 1) return;
        mAdapter.setSelectedPosition(++mCurrentPosition);
        mRecyclerView.scrollToPosition(mCurrentPosition);
        // Redraws the old and new rows; stepping from 4 to 5 refreshes rows 4 and 5.
        mAdapter.notifyItemRangeChanged(mCurrentPosition - 1, 2);
    }

    public void selectPrevious() {
        // Stops at row 0; like selectNext, it only moves the highlight.
        if (mCurrentPosition <= 0) return;
        mAdapter.setSelectedPosition(--mCurrentPosition);
        mRecyclerView.scrollToPosition(mCurrentPosition);
        // Stepping from 5 to 4 makes mCurrentPosition 4, so rows 4 and 5 are refreshed.
        mAdapter.notifyItemRangeChanged(mCurrentPosition, 2);
    }

    public void setCommentBadge(int count) {
        // A count of 3 shows "3"; zero or a negative count clears the comment-row badge.
        if (count > 0)
            mBadges[6] = String.valueOf(count);
        else
            mBadges[6] = null;
        mAdapter.notifyDataSetChanged();
    }

    public void setFavoritesBadge(int count) {
        // Same rule for the favorites row in slot 1.
        if (count > 0)
            mBadges[1] = String.valueOf(count);
        else
            mBadges[1] = null;
        mAdapter.notifyDataSetChanged();
    }

    public void setFollowBadge(int count) {
        // Same rule for the follow row in slot 2.
        if (count > 0)
            mBadges[2] = String.valueOf(count);
        else
            mBadges[2] = null;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, String[] item);
    }
}
