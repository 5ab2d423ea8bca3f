/*
 * Hosts a navigation drawer list whose rows are seven fixed menu entries followed by optional
 * status, type and genre sections, each opened by a header row. onCreateView builds the row list,
 * the badge array and the icon array, then picks a start row and selects it. The host activity
 * must then call setUp to attach the DrawerLayout and the action bar toggle. Row taps, selectNext,
 * selectPrevious and refreshSelection all work through the shared currentPosition and
 * selectedPosition, either in selectItem or in the adapter. Each committed selection is reported
 * to the host through NavigationDrawerCallbacks, and selectedPosition is kept across recreation.
 */
package com.calbeno.id.activity;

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
import com.calbeno.id.common.ApiClient;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.NavigationDrawerAdapter;

public class NavigationDrawerFragment extends Fragment {
	/**
	 * Host activity, set in onAttach and cleared in onDetach; selectItem skips the callback while
	 * it is null.
	 */
	private NavigationDrawerCallbacks callbacks;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private RecyclerView recyclerView;
	private View drawerView;
	private NavigationDrawerAdapter adapter;
	/**
	 * Each row is {title, value}. Fixed rows and section headers carry "0" as the value; section
	 * rows carry the value from ApiClient.
	 */
	private List<String[]> menuItems;
	private int[] menuIcons;
	/**
	 * True only when onCreate found a saved state; setUp then skips the first-run automatic open.
	 */
	private boolean fromSavedState;
	/**
	 * Persisted in the default preferences; false until the drawer has been opened once.
	 */
	private boolean userLearnedDrawer;
	/**
	 * Row highlighted in the adapter; selectNext and selectPrevious move it without notifying the
	 * host.
	 */
	private int currentPosition;
	/**
	 * Row last passed to selectItem; this is the value onSaveInstanceState stores.
	 */
	private int selectedPosition = 0;
	/**
	 * One badge per fixed row, indexed like the first seven rows; null means no badge.
	 */
	private String[] badgeCounts;

	private ActionBar getSupportBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Ignores taps on the row at index mainMenuCount. Past that index it also ignores any row
	 * whose value is "0" or whose title matches a section header string, so header rows never
	 * reach the host. For a tap inside the fixed rows, the icon array is first reset to its
	 * default drawables.
	 */
	private void onItemClicked(View view, int position) {
		if (position == AppConfig.mainMenuCount) {
			return;
		}
		if (position >= 0 && position < AppConfig.mainMenuCount) {
			// Indices 0 through 6 are written, matching the seven slots built in onCreateView.
			menuIcons[0] = R.drawable.home_icon;
			menuIcons[1] = R.drawable.favorites_icon;
			menuIcons[2] = R.drawable.follow_icon;
			menuIcons[3] = R.drawable.download_green;
			menuIcons[4] = R.drawable.recent_icon;
			menuIcons[5] = R.drawable.setting_icon;
			menuIcons[6] = R.drawable.comment_icon;
		}
		if (menuItems.size() > position && position >= AppConfig.mainMenuCount) {
			String title = menuItems.get(position)[0];
			// A row with only a title is treated as value "" and stays selectable.
			String total = menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "";
			if (total.equalsIgnoreCase("0"))
				return;
			// Section headers are not selectable
			if (title.equalsIgnoreCase(AppConfig.getString(R.string.string_status))
					|| title.equalsIgnoreCase(AppConfig.getString(R.string.string_type))
					|| title.equalsIgnoreCase(AppConfig.getString(R.string.string_genres))
					|| title.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))) {
				return;
			}
		}
		currentPosition = position;
		adapter.notifyDataSetChanged();
		selectItem(position);
	}

	private void syncDrawerState() {
		drawerToggle.syncState();
	}

	/**
	 * Closes the drawer and passes the row to the host, or null when position is past the end of
	 * menuItems. Any throwable, including one from the callback, is caught and logged, so
	 * selectedPosition may change while the adapter highlight does not.
	 */
	private void selectItem(int position) {
		try {
			selectedPosition = position;
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(drawerView);
			}
			if (callbacks != null) {
				if (menuItems != null && menuItems.size() > position) {
					callbacks.onItemSelected(position, menuItems.get(position));
				} else {
					callbacks.onItemSelected(position, null);
				}
			}
			currentPosition = selectedPosition;
			adapter.setSelectedPosition(currentPosition);
		} catch (Throwable e) {
			Log.e("NavigationDrawerFragment", "Selecting drawer item " + position + " failed", e);
		}
	}

	/**
	 * Called from onCreateOptionsMenu while the drawer is open; it shows the title in standard
	 * navigation mode.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * False before setUp, since drawerLayout is still null then.
	 */
	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}

	/**
	 * Sends the highlighted row to the host and closes the drawer; after selectNext or
	 * selectPrevious this is what commits the moved highlight.
	 */
	public void refreshSelection() {
		selectItem(currentPosition);
	}

	/**
	 * Stops at the last row. This refreshes the old and new rows: moving to 5 redraws rows 4
	 * and 5.
	 */
	public void selectNext() {
		if (currentPosition >= menuItems.size() - 1) {
			return;
		}
		currentPosition += 1;
		adapter.setSelectedPosition(currentPosition);
		recyclerView.scrollToPosition(currentPosition);
		adapter.notifyItemRangeChanged(currentPosition - 1, 2);
	}

	/**
	 * Stops at row 0. Moving from 5 to 4 redraws rows 4 and 5, the new row and the old one.
	 */
	public void selectPrevious() {
		if (currentPosition <= 0) {
			return;
		}
		currentPosition -= 1;
		adapter.setSelectedPosition(currentPosition);
		recyclerView.scrollToPosition(currentPosition);
		adapter.notifyItemRangeChanged(currentPosition, 2);
	}

	/**
	 * Index 6 is the comment row. A count of zero or less clears the badge: 12 shows "12", while 0
	 * shows none.
	 */
	public void setCommentCount(int count) {
		if (count > 0) {
			badgeCounts[6] = String.valueOf(count);
		} else {
			badgeCounts[6] = null;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Index 1 is the favorites row; the same rules as setCommentCount apply.
	 */
	public void setFavoritesCount(int count) {
		if (count > 0) {
			badgeCounts[1] = String.valueOf(count);
		} else {
			badgeCounts[1] = null;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Index 2 is the follow row.
	 */
	public void setFollowCount(int count) {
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
		// Needed so this fragment receives onCreateOptionsMenu and onOptionsItemSelected, which
		// route the home button to drawerToggle.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement NavigationDrawerCallbacks; any other activity fails at
			// attach time with the rethrown message.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			// drawerToggle exists only after setUp, hence the null check.
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The anime source is read from the RootInfo preferences and lowercased, but only when
		// AppConfig has none yet.
		if (AppConfig.animeSource == null) {
			String as = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "")
					.toLowerCase();
			AppConfig.initSource(getActivity().getApplicationContext(), as);
			AppConfig.animeSource = as;
		}
		// Read here so setUp can decide whether to open the drawer on a first run.
		userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("navigation_drawer_learned", false);

		// Restores the selection. fromSavedState is set true here, so setUp does not open the
		// drawer automatically again on a recreation.
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			fromSavedState = true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// The global menu is shown only while the drawer is open. The toggle's open and close
		// callbacks invalidate the menu, so this runs again on each change.
		if (drawerLayout != null && isDrawerOpen()) {
			menuInflater.inflate(R.menu.global, menu);
			setupActionBar();
		}
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		if (AppConfig.animeSource == null) {
			AppConfig.animeSource = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "")
					.toLowerCase();
			AppConfig.initSource(getActivity().getApplicationContext(), AppConfig.animeSource);
		}

		recyclerView = (RecyclerView) layoutInflater.inflate(R.layout.frag_navigation_drawer, viewGroup, false);

		// Taps go through ItemClickListener to onItemClicked with the tapped position.
		recyclerView
				.addOnItemTouchListener(new ItemClickListener(getContext(), (view, position) -> onItemClicked(view, position)));

		menuIcons = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};
		// Start row priority: a notification launch picks row 1, then the saved start page, then
		// row 3. A position restored in onCreate is kept.
		if (savedInstanceState != null) {
			// selectedPosition was restored in onCreate.
		} else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
			selectedPosition = 1;
		} else if (AppConfig.isNetworkAvailable(getContext())) {
			AppConfig mAppConfig = AppConfig.getInstance();
			selectedPosition = mAppConfig.getStartPage(getContext());
		} else {
			selectedPosition = 3;
		}

		currentPosition = selectedPosition;

		badgeCounts = new String[]{null, null, null, null, null, null, null};

		// Fixed rows occupy positions 0 to 6. The sections follow in the order status, type,
		// genres, each header directly before its rows. For example, with two status names the
		// status header is at 7, the statuses are at 8 and 9, and the type header is at 10.
		menuItems = new ArrayList<>();
		menuItems.add(new String[]{getString(R.string.menu_home), "0"});
		menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
		menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
		menuItems.add(new String[]{getString(R.string.menu_download), "0"});
		menuItems.add(new String[]{getString(R.string.menu_recent), "0"});
		menuItems.add(new String[]{getString(R.string.menu_setting), "0"});
		menuItems.add(new String[]{getString(R.string.menu_comment), "0"});

		if (ApiClient.statusNames.length > 0) {
			menuItems.add(new String[]{getString(R.string.string_status), "0"});
			List<String[]> data = new ArrayList<>();
			for (int i = 0; i < ApiClient.statusNames.length; i++) {
				// statusValues is read at the same index, so it must be at least as long as
				// statusNames; the same holds for the type and genre arrays.
				data.add(new String[]{ApiClient.statusNames[i], ApiClient.statusValues[i]});
			}
			menuItems.addAll(data);
		}
		if (ApiClient.typeNames.length > 0) {
			menuItems.add(new String[]{getString(R.string.string_type), "0"});
			List<String[]> data = new ArrayList<>();
			for (int i = 0; i < ApiClient.typeNames.length; i++) {
				data.add(new String[]{ApiClient.typeNames[i], ApiClient.typeValues[i]});
			}
			menuItems.addAll(data);
		}
		if (ApiClient.genreNames.length > 0) {
			menuItems.add(new String[]{getString(R.string.string_genres), "0"});
			List<String[]> data = new ArrayList<String[]>();
			for (int i = 0; i < ApiClient.genreNames.length; i++) {
				data.add(new String[]{ApiClient.genreNames[i], ApiClient.genreValues[i]});
			}
			menuItems.addAll(data);
		}

		adapter = new NavigationDrawerAdapter(getActivity(), menuItems, badgeCounts, menuIcons, currentPosition);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
		recyclerView.addItemDecoration(new SpacingDecoration(2));
		// Reports the start row to the host at once. If setUp has not run yet, drawerLayout is
		// null and no drawer is closed.
		selectItem(selectedPosition);
		return recyclerView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so selectItem stops calling into the detached activity.
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The toggle gets the first chance to handle the home button.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(menuItem)) {
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("selected_navigation_drawer_position", selectedPosition);
	}

	/**
	 * The drawer view is looked up by fragmentId in the activity, so the activity layout must
	 * already be set. The drawer icon is tinted with the colour from the theme's menuColor
	 * attribute before it becomes the home indicator.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		ActionBar actionBar = getSupportBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);
		Resources.Theme theme = getActivity().getTheme();
		TypedValue typedValue = new TypedValue();
		theme.resolveAttribute(R.attr.menuColor, typedValue, true);
		int result = typedValue.data;
		drawable.setColorFilter(result, PorterDuff.Mode.SRC_IN);

		actionBar.setHomeAsUpIndicator(drawable);

		// Both callbacks invalidate the options menu so that onCreateOptionsMenu can show or hide
		// the global menu for the new drawer state.
		drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Drawer events can arrive after the fragment is detached. This guard keeps
				// getActivity from being used then.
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
				// The learned flag is written once, synchronously with commit, so later launches
				// no longer open the drawer automatically.
				if (!userLearnedDrawer) {
					userLearnedDrawer = true;
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
							.putBoolean("navigation_drawer_learned", true).commit();
				}
				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// The drawer opens by itself until the user has opened it once, except when the fragment
		// was recreated.
		if (!userLearnedDrawer && !fromSavedState) {
			this.drawerLayout.openDrawer(drawerView);
		}
		// syncState is posted so it runs after this setup pass has finished; the toggle then
		// becomes the drawer's listener.
		this.drawerLayout.post(this::syncDrawerState);
		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Has no effect before setUp.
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
	 * Receives the position and its row, or null when the position is past the end of the row
	 * list.
	 */
	public interface NavigationDrawerCallbacks {
		void onItemSelected(int i, String[] arrayOfString);
	}
}
