/*
 * Builds and drives the app's side navigation list. onCreateView fills a RecyclerView with seven
 * fixed entries, then adds optional type, status and genre groups read from BackgroundTasks.
 * Later, setUp binds the fragment to the host's DrawerLayout and action bar. Taps go through
 * onItemClick, which drops header and disabled rows; selectItem then closes the drawer and reports
 * the row to the host activity, which must implement NavigationDrawerCallbacks. The chosen index
 * is kept twice: currentPosition is saved across recreation, and selectedPosition is pushed into
 * the adapter, while badge counts are written into an array handed to the adapter.
 */
package com.calbeno.fr.activity;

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

import com.calbeno.fr.common.BackgroundTasks;
import com.calbeno.AppConfig;
import com.calbeno.ItemClickListener;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.NavigationDrawerAdapter;

public class NavigationDrawerFragment extends Fragment {

	/**
	 * Implemented by the host activity; value is the chosen row as {label, link}, or null when the
	 * position lies past the end of menuItems.
	 */
	public static interface NavigationDrawerCallbacks {
		void onItemSelected( int position, String[] value );
	}

	/**
	 * One slot per fixed entry, indexed in the row order built in onCreateView (1 favorites, 2
	 * follows, 6 comments); counts of zero or less are stored as null.
	 */
	private String[] badges;

	// Variable for fragment
	private RecyclerView recyclerView;

	private NavigationDrawerAdapter adapter;
	private int[] icons;
	/**
	 * Each row is {label, link}: the fixed rows and group headers carry link "0", group entries
	 * carry the matching value from BackgroundTasks.
	 */
	private List<String[]> menuItems;
	/**
	 * Highlighted row given to the adapter; selectNext and selectPrevious move it without touching
	 * currentPosition or notifying the host.
	 */
	private int selectedPosition;

	/**
	 * Filters taps before selecting: the row at exactly AppConfig.mainMenuCount is ignored, and
	 * rows past it are skipped when their link is "0" or their label equals the status, type,
	 * genres or alphabet string. For example a group entry {"Action", v} with v not "0" reaches
	 * selectItem, while a {"Genres", "0"} header returns early.
	 */
	private void onItemClick( View view, int position ) {
		int MAX_SETTIN_MENU = AppConfig.mainMenuCount;
		if ( position == MAX_SETTIN_MENU ) {
			return;
		}

		if ( position >= 0 && position < MAX_SETTIN_MENU ) {
			icons[0] = R.drawable.home_icon;
			icons[1] = R.drawable.favorites_icon;
			icons[2] = R.drawable.follow_icon;
			icons[3] = R.drawable.download_green;
			icons[4] = R.drawable.recent_icon;
			icons[5] = R.drawable.setting_icon;
			icons[6] = R.drawable.comment_icon;
		}

		if ( menuItems.size() > position && position >= MAX_SETTIN_MENU ) {
			String key = menuItems.get( position )[0];
			String link = "";
			if ( menuItems.get( position ).length > 1 ) {
				link = menuItems.get( position )[1];
			}
			if ( link.equalsIgnoreCase( "0" ) ) {
				return;
			}
			if ( key.equalsIgnoreCase( AppConfig.getString( R.string.string_status ) ) || key.equalsIgnoreCase( AppConfig.getString( R.string.string_type ) ) || key.equalsIgnoreCase( AppConfig.getString( R.string.string_genres ) ) || key.equalsIgnoreCase( AppConfig.getString( R.string.string_alphabet ) ) ) {
				return;
			}

		}
		// selectItem sets selectedPosition again after the callback; the full refresh here redraws
		// both the old and the new highlighted row.
		selectedPosition = position;

		adapter.notifyDataSetChanged();
		selectItem( position );
	}

	/**
	 * Reports the highlighted row to the host again, which is how a move made by selectNext or
	 * selectPrevious gets acted on.
	 */
	public void reselectItem() {
		selectItem( selectedPosition );
	}

	/**
	 * Stops at the last row; the range refresh starting at selectedPosition - 1 covers the old row
	 * and the new one.
	 */
	public void selectNext() {
		if ( selectedPosition >= menuItems.size( ) - 1 ) {
			return;
		}
		selectedPosition += 1;
		adapter.setSelectedPosition( selectedPosition );
		recyclerView.scrollToPosition( selectedPosition );
		adapter.notifyItemRangeChanged( selectedPosition - 1, 2 );
	}

	public void selectPrevious() {
		if ( selectedPosition <= 0 ) {
			return;
		}
		selectedPosition -= 1;
		adapter.setSelectedPosition( selectedPosition );
		recyclerView.scrollToPosition( selectedPosition );
		// After the decrement the new row is selectedPosition and the old one is selectedPosition
		// + 1, so the two-row range starts at the new row.
		adapter.notifyItemRangeChanged( selectedPosition, 2 );
	}

	/**
	 * Counts of zero or less clear the comments slot to null; the other badge setters follow the
	 * same rule for slots 1 and 2.
	 */
	public void setCommentBadge( int count ) {
		if ( count > 0 ) {
			badges[6] = String.valueOf( count );
		} else {
			badges[6] = null;
		}
		adapter.notifyDataSetChanged();
	}

	public void setFavoriteBadge( int count ) {
		if ( count > 0 ) {
			badges[1] = String.valueOf( count );
		} else {
			badges[1] = null;
		}
		adapter.notifyDataSetChanged();
	}

	public void setFollowBadge( int count ) {
		if ( count > 0 ) {
			badges[2] = String.valueOf( count );
		} else {
			badges[2] = null;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Run through drawerLayout.post in setUp so the toggle icon matches the drawer's open state.
	 */
	private void syncDrawerState() {
		drawerToggle.syncState();
	}

	/**
	 * Closes the drawer, notifies the host, then marks the row in the adapter. Any Throwable is
	 * caught and logged, and steps done before it stay applied.
	 */
	private void selectItem( int position ) {
		try {
			NavigationDrawerFragment.this.currentPosition = position;
			// drawerLayout is null until setUp runs, which is the case for the first call made
			// from onCreateView.
			if ( drawerLayout != null ) {
				drawerLayout.closeDrawer( drawerView );
			}
			if ( callbacks != null ) {
				// A position beyond the list end still reaches the host, with a null row.
				if ( menuItems != null && menuItems.size( ) > position ) {
					callbacks.onItemSelected( position, menuItems.get( position) );
				} else {
					callbacks.onItemSelected( position, null );
				}
			}
			// Runs only after the callback returns, so if the host throws, the highlight keeps its
			// old value while currentPosition already holds the new one.
			selectedPosition = currentPosition;
			adapter.setSelectedPosition( selectedPosition );
		} catch (Throwable e){
			Log.e( "NavigationDrawerFragment", "Selecting drawer item " + position + " failed", e );
		}
	}

	/**
	 * Requires the host to be an AppCompatActivity; any other host fails with a ClassCastException
	 * here.
	 */
	private ActionBar getActionBar() {
		return ( (AppCompatActivity) getActivity() ).getSupportActionBar();
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled( true );
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );
	}

	/**
	 * Persisted once the drawer has been opened; while false, setUp opens the drawer
	 * automatically.
	 */
	private boolean drawerLearned;

	private NavigationDrawerCallbacks callbacks;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private View drawerView;
	private int currentPosition = 0;
	/**
	 * Set when state is restored, which suppresses the first-run auto-open after recreation.
	 */
	private boolean autoOpenDone;

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen( drawerView );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu( true );
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );

		try {
			callbacks = (NavigationDrawerCallbacks) activity;
		}catch ( ClassCastException e ) {
			throw new ClassCastException( "Activity must implement NavigationDrawerCallbacks." );
		}
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		// drawerToggle exists only after setUp.
		if ( drawerToggle != null ) {
			drawerToggle.onConfigurationChanged( newConfig );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Initialises the content source from the stored ANIME-SOURCE value when no screen has
		// done so yet; a missing key becomes the empty string. onCreateView repeats the same
		// check.
		if ( AppConfig.animeSource == null ) {
			SharedPreferences prfs = getActivity( ).getSharedPreferences( "RootInfo", Context.MODE_PRIVATE );
			String source = prfs.getString( "ANIME-SOURCE", "" ).toLowerCase( );
			AppConfig.initSource( getActivity( ).getApplicationContext( ), source );
			AppConfig.animeSource = source;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		drawerLearned = sp.getBoolean( "navigation_drawer_learned", false );

		// Restores the position saved by onSaveInstanceState; onCreateView keeps it instead of
		// computing a start entry.
		if ( savedInstanceState != null ) {
			currentPosition = savedInstanceState.getInt( "selected_navigation_drawer_position" );
			autoOpenDone = true;
		}
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		// Global actions appear only while the drawer is open; the toggle's open and close
		// handlers invalidate the menu so this runs again.
		if ( drawerLayout != null && isDrawerOpen() ) {
			inflater.inflate( R.menu.global, menu );
			setupActionBar();
		}
		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
	                          Bundle savedInstanceState ) {
		if ( AppConfig.animeSource == null ) {
			SharedPreferences prfs = getActivity( ).getSharedPreferences( "RootInfo", Context.MODE_PRIVATE );
			AppConfig.animeSource = prfs.getString( "ANIME-SOURCE", "" ).toLowerCase( );
			AppConfig.initSource( getActivity( ).getApplicationContext( ), AppConfig.animeSource );
		}

		recyclerView = (RecyclerView) inflater.inflate( R.layout.frag_navigation_drawer, container, false );
		// Row taps arrive through a touch listener rather than the adapter, and all go through
		// onItemClick.
		recyclerView.addOnItemTouchListener( new ItemClickListener( getContext(),
				( view, position ) -> onItemClick( view, position ) ) );

		// Set Icon
		icons = new int[]{
				R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon,
				R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon
		};
		// Start entry: a notification opens favorites (index 1). Otherwise the configured start
		// position is used when online, and downloads (index 3) when offline. A position restored
		// in onCreate is kept.
		boolean openFavorite = getActivity( ).getIntent( ).getBooleanExtra( "Notification-Flag", false );
		if ( savedInstanceState != null ) {
			// currentPosition was restored in onCreate.
		} else if ( openFavorite ) {
			currentPosition = 1;
		} else if ( AppConfig.isNetworkAvailable( getContext( ) ) ) {
			currentPosition = AppConfig.getInstance( ).getStartPage( getContext( ) );
		} else {
			currentPosition = 3;
		}

		selectedPosition = currentPosition;

		// Seven slots, one per fixed row added below.
		badges = new String[]{null, null, null, null, null, null, null};

		// The order of these seven rows fixes the badge indices and matches the order of icons.
		this.menuItems = new ArrayList<>( );
		this.menuItems.add( new String[]{
				getString( R.string.menu_home ), "0"
		} );
		this.menuItems.add( new String[]{
				getString( R.string.menu_favorite ), "0"
		} );
		this.menuItems.add( new String[]{
				getString( R.string.menu_follow ), "0"
		} );
		this.menuItems.add( new String[]{
				getString( R.string.menu_download), "0"
		} );
		this.menuItems.add( new String[]{
				getString( R.string.menu_recent ), "0"
		} );
		this.menuItems.add( new String[]{
				getString( R.string.menu_setting ), "0"
		} );
		this.menuItems.add( new String[]{
				getString( R.string.menu_comment ), "0"
		} );

		// Each group is a header row followed by one row per name, pairing typeNames[i] with
		// typeValues[i], so the values array must be at least as long as the names array. With two
		// types and no earlier groups, rows 7, 8 and 9 hold the header and the two entries; the
		// status and genre groups follow the same pattern.
		if ( BackgroundTasks.typeNames.length > 0 ) {
			this.menuItems.add( new String[]{
					getString( R.string.string_type ), "0"
			} );
			List<String[]> nlists = new ArrayList<>();
			for ( int i = 0; i < BackgroundTasks.typeNames.length; i++ ) {
				nlists.add( new String[]{
						BackgroundTasks.typeNames[i], BackgroundTasks.typeValues[i]
				} );
			}
			this.menuItems.addAll( nlists );
		}

		if ( BackgroundTasks.statusNames.length > 0 ) {
			this.menuItems.add( new String[]{
					getString( R.string.string_status ), "0"
			} );
			List<String[]> nlists = new ArrayList<>();
			for ( int i = 0; i < BackgroundTasks.statusNames.length; i++ ) {
				nlists.add( new String[]{
						BackgroundTasks.statusNames[i], BackgroundTasks.statusValues[i]
				} );
			}
			this.menuItems.addAll( nlists );
		}

		if ( BackgroundTasks.genreNames.length > 0 ) {
			this.menuItems.add( new String[]{
					getString( R.string.string_genres ), "0"
			} );
			List<String[]> nlists = new ArrayList<>( );
			for ( int i = 0; i < BackgroundTasks.genreNames.length; i++ ) {
				nlists.add( new String[]{
						BackgroundTasks.genreNames[i], BackgroundTasks.genreValues[i]
				} );
			}
			this.menuItems.addAll( nlists );
		}

		this.adapter = new NavigationDrawerAdapter( getActivity( ), this.menuItems, this.badges, this.icons, selectedPosition );
		recyclerView.setAdapter( adapter );
		recyclerView.setLayoutManager( new LinearLayoutManager( getContext() ) );
		recyclerView.addItemDecoration( new DividerDecoration( getContext(), 0 ) );
		recyclerView.addItemDecoration( new SpacingDecoration( 2 ) );
		// Reports the start entry to the host at once; setUp has not run yet, so no drawer is
		// closed.
		selectItem( currentPosition );

		return recyclerView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that selections made after detach skip the host callback.
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// The toggle consumes the home button tap and opens or closes the drawer.
		if ( drawerToggle != null && drawerToggle.onOptionsItemSelected( item ) ) {
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putInt( "selected_navigation_drawer_position", currentPosition );
	}

	/**
	 * Must be called by the host after this fragment's view exists, with the id of the view
	 * holding it; until then isDrawerOpen returns false and toggleDrawer does nothing.
	 */
	public void setUp( int fragmentId, DrawerLayout drawerLayout ) {
		drawerView = getActivity( ).findViewById( fragmentId );
		this.drawerLayout = drawerLayout;
		this.drawerLayout.setDrawerShadow( R.drawable.drawer_shadow, GravityCompat.START );
		ActionBar actionBar = getActionBar( );
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setHomeButtonEnabled( true );

		Drawable arrowDrawable = getResources( ).getDrawable( R.drawable.ic_drawer );
		Resources.Theme activityTheme = getActivity( ).getTheme( );
		TypedValue typedValue = new TypedValue( );
		// The theme's menuColor attribute tints the drawer icon; SRC_IN keeps the icon's shape and
		// replaces its colour.
		activityTheme.resolveAttribute( R.attr.menuColor, typedValue, true );
		arrowDrawable.setColorFilter( typedValue.data, PorterDuff.Mode.SRC_IN );
		actionBar.setHomeAsUpIndicator( arrowDrawable );

		drawerToggle = new ActionBarDrawerToggle( getActivity( ), NavigationDrawerFragment.this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close ) {
			@Override
			public void onDrawerClosed( View drawerView ) {
				super.onDrawerClosed( drawerView );

				// Drawer events can arrive after the fragment is removed, when getActivity would
				// be null.
				if ( !isAdded( ) ) {
					return;
				}

				getActivity( ).supportInvalidateOptionsMenu( );
			}

			@Override
			public void onDrawerOpened( View drawerView ) {
				super.onDrawerOpened( drawerView );
				if ( !isAdded( ) ) {
					return;
				}

				if ( !drawerLearned ) {
					drawerLearned = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getActivity( ) );
					// commit writes synchronously, so the flag is stored before the menu is
					// rebuilt.
					sp.edit( ).putBoolean( "navigation_drawer_learned", true ).commit( );
				}
				getActivity( ).supportInvalidateOptionsMenu( );
			}
		};

		// First-run auto-open, skipped once the drawer has been opened or after a state restore.
		if ( !drawerLearned && !autoOpenDone ) {
			NavigationDrawerFragment.this.drawerLayout.openDrawer( drawerView );
		}
		// Posted to the view's message queue so syncState runs after the current setup finishes.
		NavigationDrawerFragment.this.drawerLayout.post( new Runnable() {
			@Override
			public void run() {
				syncDrawerState();
			}
		} );
		// Registers the toggle so its indicator and the open and close handlers above follow the
		// drawer.
		NavigationDrawerFragment.this.drawerLayout.setDrawerListener( drawerToggle );
	}

	public void toggleDrawer() {
		if ( NavigationDrawerFragment.this.drawerLayout != null ) {
			if ( NavigationDrawerFragment.this.drawerLayout.isDrawerOpen( drawerView ) ) {
				NavigationDrawerFragment.this.drawerLayout.closeDrawer( drawerView );
			}else{
				NavigationDrawerFragment.this.drawerLayout.openDrawer( drawerView );
			}
		}
	}

}
