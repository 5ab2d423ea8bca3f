/*
 * Builds the navigation drawer list and reports each chosen entry to the host activity, which must
 * implement NavigationDrawerCallbacks. onCreateView fills menuItems with the main entries, a
 * status header and its two values, a genres header and the genre rows. It then navigates to a
 * start position at once, so the host gets its first selection during view creation. The host must
 * call setUp afterwards to attach the DrawerLayout and action-bar toggle; until then the drawer
 * methods do nothing. navigationPosition is saved and restored across recreation, selectedPosition
 * drives the adapter's highlight, and the badge setters edit badges before refreshing the adapter.
 */
package com.calbeno.it.activity;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.ItemClickListener;
import com.calbeno.SpacingDecoration;
import com.calbeno.it.common.BackgroundServiceHelper;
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
	 * Tracks whether the user has already opened the drawer once.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * Bundle key under which onSaveInstanceState stores navigationPosition and onCreate reads it
	 * back.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;
	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private RecyclerView recyclerView;
	private View drawerView;
	/**
	 * Position last passed to navigateTo, and the start position used when the view is recreated
	 * from saved state.
	 */
	private int navigationPosition = 0;

	/**
	 * Rows of the drawer, each a display label followed by a value; main entries and section
	 * headers carry "0".
	 */
	private List<String[]> menuItems;
	private int[] icons;
	/**
	 * One badge text per main entry, where null means no badge; indexes 1, 2 and 6 are set by the
	 * badge methods.
	 */
	private String[] badges;

	private NavigationDrawerAdapter adapter;

	/**
	 * Highlighted row; selectNext and selectPrevious move it without notifying the host.
	 */
	private int selectedPosition;

	/**
	 * drawerLearned mirrors the stored preference, and fromSavedState is set when onCreate gets a
	 * saved bundle; together they decide whether setUp opens the drawer by itself.
	 */
	private boolean drawerLearned, fromSavedState;

	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Handles a tap from the item touch listener. Rows past the main entries are refused when
	 * their value is "0" or their label equals a section header label; any other row is
	 * highlighted and passed to navigateTo.
	 */
	private void selectItem(View view, int position) {

		// The row at index AppConfig.mainMenuCount is never selectable.
		if (position == AppConfig.mainMenuCount) {
			return;
		}

		// For main entries the icon array is reset to the same defaults that onCreateView sets.
		if (position >= 0 && position < AppConfig.mainMenuCount) {
			icons[0] = R.drawable.home_icon;
			icons[1] = R.drawable.favorites_icon;
			icons[2] = R.drawable.follow_icon;
			icons[3] = R.drawable.download_green;
			icons[4] = R.drawable.recent_icon;
			icons[5] = R.drawable.setting_icon;
			icons[6] = R.drawable.comment_icon;
		}

		// Section headers and entries with value "0" are not selectable
		if (menuItems.size() > position && position >= AppConfig.mainMenuCount) {
			String key = menuItems.get(position)[0];
			// A row holding only a label gets an empty value, which passes the "0" check.
			String val = menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "";
			if (val.equalsIgnoreCase("0")) {
				return;
			}
			// Labels equal to a header string are refused whatever their value.
			if (key.equalsIgnoreCase(AppConfig.getString(R.string.string_status)) || key.equalsIgnoreCase(AppConfig.getString(R.string.string_type))
					|| key.equalsIgnoreCase(AppConfig.getString(R.string.string_genres)) || key.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))) {
				return;
			}
		}

		// selectedPosition is set and the list redrawn before navigateTo, which assigns the same
		// value again and pushes it to the adapter.
		selectedPosition = position;
		adapter.notifyDataSetChanged();
		navigateTo(position);
	}

	private void syncDrawerState() {
		drawerToggle.syncState();
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 *
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The drawer view is looked up in the activity, so setUp must run after the activity
		// layout holding this fragment exists.
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// The drawer icon is tinted with the theme's menuColor; SRC_IN keeps only the icon's shape
		// and replaces its colors.
		Drawable navIcon = getResources().getDrawable(R.drawable.ic_drawer);
		Resources.Theme theme = getActivity().getTheme();
		TypedValue value = new TypedValue();
		theme.resolveAttribute(R.attr.menuColor, value, true);
		int color = value.data;
		navIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		actionBar.setHomeAsUpIndicator(navIcon);

		drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Drawer callbacks can arrive after the fragment is detached, when getActivity
				// would give null, so they stop early.
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				// The first opening stores the learned flag once; commit writes it synchronously.
				if (!drawerLearned) {
					drawerLearned = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
				}
				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// On a first run, with the flag unset and no saved state, the drawer opens by itself.
		if (!drawerLearned && !fromSavedState) {
			this.drawerLayout.openDrawer(drawerView);
		}

		// syncState is posted so it runs after the current layout pass, once the DrawerLayout has
		// settled its open or closed state, keeping the indicator in step.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				syncDrawerState();
			}
		});

		// setDrawerListener replaces any listener set earlier, so a repeated setUp swaps in the
		// new toggle.
		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Does nothing before setUp has supplied the DrawerLayout.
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
	 * False before setUp, so onCreateOptionsMenu leaves the menu untouched then.
	 */
	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}

	/**
	 * Records the position, closes the drawer, passes the chosen row to the host and updates the
	 * highlight. A position beyond menuItems sends null as the row. Any error, such as the adapter
	 * not yet existing, is logged and swallowed.
	 */
	private void navigateTo(int position) {
		try {
			navigationPosition = position;
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(drawerView);
			}
			if (callbacks != null) {
				if (menuItems != null && menuItems.size() > position)
					callbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
				else
					callbacks.onNavigationDrawerItemSelected(position, null);
			}
			selectedPosition = navigationPosition;
			adapter.setSelectedPosition(selectedPosition);
		} catch (Throwable e) {
			Log.e("NavigationDrawerFragment", "Selecting drawer item " + position + " failed", e);
		}
	}

	/**
	 * Called from onCreateOptionsMenu while the drawer is open, giving a plain titled action bar.
	 */
	private void configureActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Sends the highlighted row to the host again.
	 */
	public void refreshSelection() {
		navigateTo(selectedPosition);
	}

	/**
	 * Moves the highlight down one row without notifying the host. Example: from 4 to 5 it
	 * refreshes rows 4 and 5, so both the old and new highlight redraw; on the last row it stays
	 * put.
	 */
	public void selectNext() {
		if (selectedPosition >= menuItems.size() - 1) {
			return;
		}

		adapter.setSelectedPosition(++selectedPosition);
		recyclerView.scrollToPosition(selectedPosition);
		adapter.notifyItemRangeChanged(selectedPosition - 1, 2);
	}

	public void selectPrevious() {
		if (selectedPosition <= 0) {
			return;
		}
		// Here the range starts at the new row: moving from 5 to 4 refreshes rows 4 and 5.
		adapter.setSelectedPosition(--selectedPosition);
		recyclerView.scrollToPosition(selectedPosition);
		adapter.notifyItemRangeChanged(selectedPosition, 2);
	}

	/**
	 * Badge on the main entry at index 6; zero or negative hides it. All badge setters need
	 * onCreateView to have created badges.
	 */
	public void setCommentBadge(int no) {
		if (no > 0) {
			badges[6] = String.valueOf(no);
		} else {
			badges[6] = null;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same rule for the favorites entry at index 1.
	 */
	public void setFavoritesBadge(int no) {
		if (no > 0) {
			badges[1] = String.valueOf(no);
		} else {
			badges[1] = null;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same rule for the follow entry at index 2.
	 */
	public void setFollowBadge(int no) {
		if (no > 0) {
			badges[2] = String.valueOf(no);
		} else {
			badges[2] = null;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
		// called.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity doubles as the callback; a host without the interface fails here
			// with a clearer message.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			// drawerToggle stays null until setUp runs.
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When AppConfig has no source yet, it is read from the RootInfo preferences, lowercased
		// (empty when absent) and used to initialise AppConfig.
		if (AppConfig.animeSource == null) {
			SharedPreferences pre = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String mSource = pre.getString("ANIME-SOURCE", "").toLowerCase();
			AppConfig.initSource(getActivity().getApplicationContext(), mSource);
			AppConfig.animeSource = mSource;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		drawerLearned = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			// Only the position is restored here; fromSavedState later stops setUp from opening
			// the drawer.
			navigationPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			fromSavedState = true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The global menu is added only while the drawer is open.
		if (drawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			configureActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Same lazy source setup as onCreate, but animeSource is stored before initSource is
		// called.
		if (AppConfig.animeSource == null) {
			SharedPreferences pre = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String mSource = pre.getString("ANIME-SOURCE", "").toLowerCase();
			AppConfig.animeSource = mSource;
			AppConfig.initSource(getActivity().getApplicationContext(), AppConfig.animeSource);
		}
		recyclerView = (RecyclerView) inflater.inflate(R.layout.frag_navigation_drawer, container, false);
		// Taps reach selectItem with the tapped row position.
		recyclerView.addOnItemTouchListener(new ItemClickListener(getContext(), this::selectItem));

		icons = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon,
				R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};

		// Start position order: saved state first, then a notification launch opens row 1
		// (favorites), then the configured start page when online, otherwise row 3 (downloads).
		if (savedInstanceState != null) {
			// navigationPosition was restored in onCreate.
		} else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
			navigationPosition = 1;
		} else {
			if (AppConfig.isNetworkAvailable(getContext())) {
				navigationPosition = AppConfig.getInstance().getStartPage(getContext());
			} else {
				navigationPosition = 3;
			}
		}

		selectedPosition = navigationPosition;
		// Seven slots, one per main entry, all without a badge at first.
		badges = new String[]{null, null, null, null, null, null, null};

		menuItems = new ArrayList<>();
		menuItems.add(new String[]{getString(R.string.menu_home), "0"});
		menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
		menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
		menuItems.add(new String[]{getString(R.string.menu_download), "0"});
		menuItems.add(new String[]{getString(R.string.menu_recent), "0"});
		menuItems.add(new String[]{getString(R.string.menu_setting), "0"});
		menuItems.add(new String[]{getString(R.string.menu_comment), "0"});
		menuItems.add(new String[]{getString(R.string.string_status), "0"});
		menuItems.add(new String[]{getString(R.string.string_status_completed), BackgroundServiceHelper.statusValues[0]});
		menuItems.add(new String[]{getString(R.string.string_status_ongoing), BackgroundServiceHelper.statusValues[1]});
		menuItems.add(new String[]{getString(R.string.string_genres), "0"});

		List<String[]> genreStrings = new ArrayList<>();

		// genreNames and genreValues are paired by index, so genreValues must be at least as long
		// as genreNames.
		for (int i = 0; i < BackgroundServiceHelper.genreNames.length; i++) {
			genreStrings.add(new String[]{BackgroundServiceHelper.genreNames[i], BackgroundServiceHelper.genreValues[i]});
		}
		menuItems.addAll(genreStrings);

		adapter = new NavigationDrawerAdapter(getActivity(), menuItems, badges, icons, selectedPosition);

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
		recyclerView.addItemDecoration(new SpacingDecoration(2));

		// Sends the start row to the host now, so every view creation delivers an initial
		// selection.
		navigateTo(navigationPosition);
		return recyclerView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a navigateTo after detaching skips the callback.
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home button to open or close the drawer.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// navigationPosition is saved rather than selectedPosition, so a highlight moved only by
		// selectNext or selectPrevious is not kept.
		outState.putInt(STATE_SELECTED_POSITION, navigationPosition);
	}

	/**
	 * Implemented by the host activity; item is the row's label and value, or null when the
	 * position lies outside the list.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position, String[] item);
	}
}
