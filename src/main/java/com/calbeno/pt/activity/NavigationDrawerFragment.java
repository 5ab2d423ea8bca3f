/*
 * Builds a RecyclerView menu for a navigation drawer and tells the host activity, through
 * NavigationDrawerCallbacks, which entry was chosen. onAttach captures the host as the callback.
 * onCreateView fills the list with seven fixed entries, a genres header and one entry per genre,
 * then selects a starting entry. The host must call setUp with its DrawerLayout before opening,
 * closing or the action-bar toggle have any effect. selectedPosition is the last entry reported
 * and the one saved across recreation, while currentPosition is the row the adapter highlights.
 * The badge and icon arrays are passed to the adapter, indexed like the first seven entries.
 */
package com.calbeno.pt.activity;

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
import com.calbeno.pt.common.AnimeRepository;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.NavigationDrawerAdapter;

/**
 * Fragment that manages and shows the navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
	private DrawerLayout drawerLayout;
	private View drawerContainer;
	private RecyclerView recyclerView;

	private ActionBarDrawerToggle drawerToggle;

	/**
	 * True once the user has opened the drawer; it is persisted under navigation_drawer_learned,
	 * and while it is false setUp opens the drawer automatically.
	 */
	private boolean drawerLearned;

	/**
	 * Set when onCreate restores a bundle, so that setUp does not auto-open the drawer after
	 * recreation.
	 */
	private boolean fromSavedState;

	/**
	 * Position last passed to selectDrawerItem; this, not currentPosition, is written to the
	 * saved-state bundle.
	 */
	private int selectedPosition = 0;
	private NavigationDrawerCallbacks callbacks;

	private int[] menuIcons;
	private NavigationDrawerAdapter adapter;
	/**
	 * Each entry is a title and tag pair; the fixed entries and the genres header carry tag "0",
	 * and genre entries carry their genre key.
	 */
	private List<String[]> menuItems;
	/**
	 * Seven slots matching the first seven entries; null means no badge is shown.
	 */
	private String[] badgeCounts;
	/**
	 * Row the adapter highlights; selectNext and selectPrevious move it without notifying the
	 * host.
	 */
	private int currentPosition;

	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * A tap on the row at index mainMenuCount does nothing. A row at or past mainMenuCount is
	 * ignored when its tag is "0" or its title matches the status, type, genres or alphabet
	 * heading. Any other row becomes current and is reported through selectDrawerItem.
	 */
	private void onItemClicked(View view, int position) {
		if (position == AppConfig.mainMenuCount) {
			return;
		}
		// Restores the default icon set before a fixed entry is chosen.
		if (position >= 0 && position < AppConfig.mainMenuCount) {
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
			// An entry with only a title gets an empty tag, which passes the "0" check.
			String tag = menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "";
			if (tag.equalsIgnoreCase("0")) {
				return;
			}
			if (title.equalsIgnoreCase(AppConfig.getString(R.string.string_status))
					|| title.equalsIgnoreCase(AppConfig.getString(R.string.string_type))
					|| title.equalsIgnoreCase(AppConfig.getString(R.string.string_genres))
					|| title.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))) {
				return;
			}
		}

		currentPosition = position;
		adapter.notifyDataSetChanged();
		selectDrawerItem(position);
	}

	private void syncDrawerState() {
		drawerToggle.syncState();
	}

	/**
	 * Records the position, closes the drawer once setUp has run, and reports the entry to the
	 * host, or null when the position is past the end of menuItems. Anything thrown, including
	 * from the host callback, is logged instead of propagated.
	 */
	private void selectDrawerItem(int position) {
		try {
			selectedPosition = position;
			// Null until setUp runs, so the selection made from onCreateView may skip closing the
			// drawer.
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(drawerContainer);
			}
			if (callbacks != null) {
				if (menuItems != null && menuItems.size() > position) {
					callbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
				} else {
					callbacks.onNavigationDrawerItemSelected(position, null);
				}
			}

			// Moves the adapter highlight to the position just reported.
			currentPosition = selectedPosition;
			adapter.setSelectedPosition(currentPosition);
		} catch (Throwable e) {
			Log.e("NavigationDrawerFragment", "Selecting drawer item " + position + " failed", e);
		}
	}

	private void setupActionBar() {
		final ActionBar mainActionBar = getActionBar();
		mainActionBar.setDisplayShowTitleEnabled(true);
		mainActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
	}

	public void reselectCurrent() {
		selectDrawerItem(currentPosition);
	}

	public void selectNext() {
		// Stops at the last row; with 20 entries, currentPosition 19 stays where it is.
		if (currentPosition >= menuItems.size() - 1) {
			return;
		}
		currentPosition++;
		adapter.setSelectedPosition(currentPosition);
		recyclerView.scrollToPosition(currentPosition);
		// Redraws the old and new highlighted rows; moving from 3 to 4 redraws rows 3 and 4.
		adapter.notifyItemRangeChanged(currentPosition - 1, 2);
	}

	public void selectPrevious() {
		if (currentPosition <= 0) {
			return;
		}
		currentPosition--;
		adapter.setSelectedPosition(currentPosition);
		recyclerView.scrollToPosition(currentPosition);
		// Moving from 4 to 3 redraws rows 3 and 4, starting at the new row.
		adapter.notifyItemRangeChanged(currentPosition, 2);
	}

	/**
	 * Index 6 is the comment entry; a count of zero or below clears the badge rather than showing
	 * 0.
	 */
	public void setCommentCount(final int count) {
		if (count > 0) {
			badgeCounts[6] = String.valueOf(count);
		} else {
			badgeCounts[6] = null;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Index 1 is the favorites entry; a non-positive count removes the badge.
	 */
	public void setFavoritesCount(final int count) {
		if (count > 0) {
			badgeCounts[1] = String.valueOf(count);
		} else {
			badgeCounts[1] = null;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Index 2 is the follow entry; a non-positive count removes the badge.
	 */
	public void setFollowCount(final int count) {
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

		// Lets onCreateOptionsMenu and onOptionsItemSelected be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement NavigationDrawerCallbacks; otherwise attaching fails with a
			// clearer message.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			// Keeps the toggle's indicator in step with the new configuration, once setUp has
			// created the toggle.
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lazily sets up the content source from the RootInfo preference when nothing has done so
		// yet; a missing value gives an empty suffix.
		if (AppConfig.animeSource == null) {
			final SharedPreferences preferences = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			final String suffix = preferences.getString("ANIME-SOURCE", "").toLowerCase();
			AppConfig.initSource(getActivity().getApplicationContext(), suffix);
			AppConfig.animeSource = suffix;
		}

		drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
		if (savedInstanceState != null) {
			// Restores the last reported position; onCreateView then keeps it instead of choosing
			// a start page.
			selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			fromSavedState = true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The global actions and titled action bar appear only while the drawer is open; the
		// drawer open and close handlers invalidate the menu so this runs again.
		if (drawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			setupActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Same lazy source setup as in onCreate, for when the source is still unset at this point.
		if (AppConfig.animeSource == null) {
			final SharedPreferences preferences = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			AppConfig.animeSource = preferences.getString("ANIME-SOURCE", "").toLowerCase();
			AppConfig.initSource(getActivity().getApplicationContext(), AppConfig.animeSource);
		}

		recyclerView = (RecyclerView) inflater.inflate(R.layout.frag_navigation_drawer, container, false);
		// Every tap is routed to onItemClicked with the row position.
		recyclerView.addOnItemTouchListener(new ItemClickListener(getContext(), this::onItemClicked));

		// Icons in the same order as the first seven menu entries.
		menuIcons = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon,
				R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};

		// The start entry is chosen in this order: saved state; favorites (1) when opened from a
		// notification; the configured start page when online; otherwise downloads (3).
		if (savedInstanceState != null) {
			// selectedPosition was restored in onCreate.
		} else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
			selectedPosition = 1;
		} else if (AppConfig.isNetworkAvailable(getContext())) {
			selectedPosition = AppConfig.getInstance().getStartPage(getContext());
		} else {
			//Set Downloads as default
			selectedPosition = 3;
		}

		currentPosition = selectedPosition;
		badgeCounts = new String[]{null, null, null, null, null, null, null};
		menuItems = new ArrayList<>();
		menuItems.add(new String[]{getString(R.string.menu_home), "0"});
		menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
		menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
		menuItems.add(new String[]{getString(R.string.menu_download), "0"});
		menuItems.add(new String[]{getString(R.string.menu_recent), "0"});
		menuItems.add(new String[]{getString(R.string.menu_setting), "0"});
		menuItems.add(new String[]{getString(R.string.menu_comment), "0"});
		menuItems.add(new String[]{getString(R.string.string_genres), "0"});
		List<String[]> subMenuGenreList = new ArrayList<>();
		// Genre names and keys are read in parallel, so genreKeys must be at least as long as
		// genreNames.
		for (int i = 0; i < AnimeRepository.genreNames.length; ++i) {
			String[] item = new String[]{AnimeRepository.genreNames[i], AnimeRepository.genreKeys[i]};
			subMenuGenreList.add(item);
		}
		menuItems.addAll(subMenuGenreList);
		adapter = new NavigationDrawerAdapter(getActivity(), menuItems, badgeCounts, menuIcons, currentPosition);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
		recyclerView.addItemDecoration(new DividerDecoration(this.getContext(), 0));
		recyclerView.addItemDecoration(new SpacingDecoration(2));
		// Reports the starting entry to the host straight away, so its content loads without a
		// tap.
		selectDrawerItem(selectedPosition);
		return recyclerView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Later selections then skip the host callback.
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button press to open or close the drawer.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_navigation_drawer_position", selectedPosition);
	}

	/**
	 * Must run after the fragment is attached, with fragmentId naming the drawer's container view
	 * in the activity and with an action bar present. Until it runs, isDrawerOpen reports false
	 * and toggleDrawer does nothing.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		drawerContainer = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Tints the drawer icon with the colour from the theme's menuColor attribute.
		final Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);
		final Resources.Theme theme = getActivity().getTheme();
		final TypedValue color = new TypedValue();
		theme.resolveAttribute(R.attr.menuColor, color, true);
		drawable.setColorFilter(color.data, PorterDuff.Mode.SRC_IN);
		actionBar.setHomeAsUpIndicator(drawable);

		drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(final View drawerView) {
				super.onDrawerClosed(drawerView);
				// The drawer can finish animating after the fragment is detached, when getActivity
				// would be null.
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(final View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				// Marks the drawer as learned the first time it opens, writing the preference only
				// once.
				if (!drawerLearned) {
					drawerLearned = true;
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).commit();
				}

				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// Opens the drawer on first use, but not when the activity is being recreated.
		if (!drawerLearned && !fromSavedState) {
			this.drawerLayout.openDrawer(drawerContainer);
		}

		// Posted so the indicator sync runs after the layout has restored the drawer's open or
		// closed state.
		this.drawerLayout.post(this::syncDrawerState);

		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Does nothing before setUp has supplied the drawer layout.
	 */
	public void toggleDrawer() {
		if (drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(drawerContainer)) {
				drawerLayout.closeDrawer(drawerContainer);
			} else {
				drawerLayout.openDrawer(drawerContainer);
			}
		}
	}

	/**
	 * Implemented by the host activity; menuItem is the title and tag pair, or null for an
	 * out-of-range position.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position, String[] menuItem);
	}
}
