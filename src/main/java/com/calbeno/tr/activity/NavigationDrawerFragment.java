/*
 * Hosts the app's navigation drawer as a list of menu rows and reports picks to its activity.
 * onCreateView builds the rows (seven main entries, a genres header, then one row per genre from
 * AnimeSources), picks a start row and selects it. setUp, called by the activity with the drawer
 * view id and layout, wires the action bar toggle and the first-run auto open. selectItem is the
 * only method that fires NavigationDrawerCallbacks, after closing the drawer; selectNext and
 * selectPrevious move only the highlight. The badge setters write into the array the adapter was
 * built with, then refresh it.
 */
package com.calbeno.tr.activity;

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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.ItemClickListener;
import com.calbeno.SpacingDecoration;
import com.calbeno.tr.common.AnimeSources;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.DrawerMenuAdapter;

public class NavigationDrawerFragment extends Fragment {
  /**
   * The drawer panel found by id in setUp; opening, closing and isDrawerOpen all act on this view.
   */
  private View drawerView;
  
  private DrawerMenuAdapter adapter;
  
  /**
   * Set when onCreate restores saved state, so setUp does not force the drawer open again on
   * recreation.
   */
  private boolean autoOpenPending;
  
  private ActionBarDrawerToggle drawerToggle;
  
  private DrawerLayout drawerLayout;
  
  /**
   * Mirrors the "navigation_drawer_learned" preference; false until the drawer has been opened
   * once, and while false setUp opens it automatically.
   */
  private boolean hasLearnedDrawer;
  
  /**
   * The attached activity, set in onAttach and cleared in onDetach; selectItem skips the callback
   * while this is null.
   */
  private NavigationDrawerCallbacks callbacks;
  
  /**
   * Each row is a two-element array of label and value: main entries and the genres header carry
   * "0", genre rows carry their genre key from AnimeSources.
   */
  private List<String[]> menuItems;
  
  /**
   * One slot per main entry, index-aligned with menuItems; null means no badge. Only slots 1, 2
   * and 6 (favorites, follow, comment) are ever written.
   */
  private String[] badgeCounts;
  
  private RecyclerView recyclerView;
  
  private int[] menuIcons;
  
  
  /**
   * selectedPosition is the last row passed to selectItem and the one saved in
   * onSaveInstanceState; currentPosition is the highlighted row, which selectNext and
   * selectPrevious move without touching selectedPosition.
   */
  private int selectedPosition = 0, currentPosition;
  
  private ActionBar getActionBar() {
    return ((AppCompatActivity) getActivity()).getSupportActionBar();
  }
  
  private void syncDrawerState() {
    drawerToggle.syncState();
  }
  
  /**
   * Passes the row array only when the index lies inside menuItems, otherwise null. The highlight
   * is moved last; any exception, including one thrown by the callback, is logged rather than
   * rethrown.
   */
  private void selectItem(int paramInt) {
    try {
      selectedPosition = paramInt;
      if (drawerLayout != null)
        drawerLayout.closeDrawer(drawerView); 
      if (callbacks != null)
        if (menuItems != null && menuItems.size() > paramInt) {
          callbacks.onNavigationDrawerItemSelected(paramInt, menuItems.get(paramInt));
        } else {
          callbacks.onNavigationDrawerItemSelected(paramInt, null);
        }  
      currentPosition = selectedPosition;
      adapter.setSelectedIndex(currentPosition);
    } catch (Throwable throwable) {
      Log.e("NavigationDrawerFragment", "Selecting drawer item " + paramInt + " failed", throwable);
    } 
  }
  
  private void setupActionBar() {
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setNavigationMode(0);
  }
  
  public boolean isDrawerOpen() {
    return (drawerLayout != null && drawerLayout.isDrawerOpen(drawerView));
  }
  
  /**
   * Runs the full selection for the highlighted row, so after selectNext or selectPrevious this is
   * what actually notifies the activity.
   */
  public void reselectCurrent() {
    selectItem(currentPosition);
  }
  
  /**
   * Stops at the last row. Only the old and new rows are redrawn: from row 2 the index becomes 3
   * and the range starting at 2 with length 2 refreshes rows 2 and 3.
   */
  public void selectNext() {
    if (currentPosition >= menuItems.size() - 1) {
      return;
    }
    int i = ++currentPosition;
    adapter.setSelectedIndex(i);
    recyclerView.scrollToPosition(currentPosition);
    adapter.notifyItemRangeChanged(currentPosition - 1, 2);
  }
  
  /**
   * Stops at row 0. From row 3 the index becomes 2 and the range starting at 2 with length 2 again
   * refreshes rows 2 and 3.
   */
  public void selectPrevious() {
    if (currentPosition <= 0) {
      return;
    }
    currentPosition--;
    adapter.setSelectedIndex(currentPosition);
    recyclerView.scrollToPosition(currentPosition);
    adapter.notifyItemRangeChanged(currentPosition, 2);
  }
  
  @Override
  public void onActivityCreated(Bundle paramBundle) {
    super.onActivityCreated(paramBundle);
    setHasOptionsMenu(true);
  }
  
  /**
   * Fails fast with a clear message when the host activity does not implement
   * NavigationDrawerCallbacks.
   */
  @Override
  public void onAttach(Activity paramActivity) {
    super.onAttach(paramActivity);
    try {
      callbacks = (NavigationDrawerCallbacks)paramActivity;
    } catch (ClassCastException classCastException) {
      throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
    } 
  }
  
  @Override
  public void onConfigurationChanged(Configuration paramConfiguration) {
    super.onConfigurationChanged(paramConfiguration);
    // drawerToggle exists only after setUp, hence the null check here and in
    // onOptionsItemSelected.
    if (drawerToggle != null)
      drawerToggle.onConfigurationChanged(paramConfiguration); 
  }
  
  @Override
  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    // Initialises the content source from the stored "ANIME-SOURCE" preference, lower-cased, when
    // it has not been set yet; an unset preference yields an empty name.
    if (AppConfig.animeSource == null) {
      String str = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
      AppConfig.initSource(getActivity().getApplicationContext(), str);
      AppConfig.animeSource = str;
    } 
    hasLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
    // A non-null bundle means recreation: restore the selected row and suppress the first-run auto
    // open.
    if (paramBundle != null) {
      selectedPosition = paramBundle.getInt("selected_navigation_drawer_position");
      autoOpenPending = true;
    } 
  }
  
  @Override
  public void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater) {
    // The global menu is added only while the drawer is open; the drawer callbacks invalidate the
    // options menu so this runs again on each open and close.
    if (drawerLayout != null && isDrawerOpen()) {
      paramMenuInflater.inflate(R.menu.global, paramMenu);
      setupActionBar();
    } 
    super.onCreateOptionsMenu(paramMenu, paramMenuInflater);
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
    // Same source initialisation as onCreate, here storing the name before initSource rather than
    // after.
    if (AppConfig.animeSource == null) {
      AppConfig.animeSource = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
      AppConfig.initSource(getActivity().getApplicationContext(), AppConfig.animeSource);
    } 
    recyclerView = (RecyclerView)paramLayoutInflater.inflate(R.layout.frag_navigation_drawer, paramViewGroup, false);
    recyclerView.addOnItemTouchListener(new ItemClickListener(getContext(), new ItemClickListener.OnItemClickListener() {
          @Override
          public void onItemClick(View param1View, int param1Int) {
            // A click on the row at mainMenuCount is ignored outright.
            if (param1Int == AppConfig.mainMenuCount)
              return; 
            // Any click on a main entry puts the seven default icons back into the array the
            // adapter reads.
            if (param1Int >= 0 && param1Int < AppConfig.mainMenuCount) {
              menuIcons[0] = R.drawable.home_icon;
              menuIcons[1] = R.drawable.favorites_icon;
              menuIcons[2] = R.drawable.follow_icon;
              menuIcons[3] = R.drawable.download_green;
              menuIcons[4] = R.drawable.recent_icon;
              menuIcons[5] = R.drawable.setting_icon;
              menuIcons[6] = R.drawable.comment_icon;
            } 
            // Section header rows are not selectable
            if (menuItems != null && menuItems.size() > param1Int && param1Int > AppConfig.mainMenuCount) {
              if (((String[])menuItems.get(param1Int))[0].equalsIgnoreCase(AppConfig.getString(R.string.string_status)))
                return; 
              if (((String[])menuItems.get(param1Int))[0].equalsIgnoreCase(AppConfig.getString(R.string.string_genres)))
                return; 
              if (((String[])menuItems.get(param1Int))[0].equalsIgnoreCase(AppConfig.getString(R.string.string_type)))
                return; 
              if (((String[])menuItems.get(param1Int))[0].equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet)))
                return; 
            } 
            // notifyDataSetChanged redraws every row so the previous highlight clears before
            // selectItem runs.
            currentPosition = param1Int;
            adapter.notifyDataSetChanged();
            NavigationDrawerFragment.this.selectItem(param1Int);
          }
        }));
    // Index i holds the icon for main entry i; the array exists before any click can reach the
    // listener above.
    menuIcons = new int[] { 
        R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon
      };
    // Start row in priority order: the restored value, row 1 (favorites) when launched with the
    // "Notification-Flag" extra, the configured start page when a network is available, otherwise
    // row 3 (downloads).
    if (paramBundle != null) {
      // selectedPosition was restored in onCreate.
    } else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
      selectedPosition = 1;
    } else if (AppConfig.isNetworkAvailable(getContext())) {
      selectedPosition = AppConfig.getInstance().getStartPage(getContext());
    } else {
      selectedPosition = 3;
    } 
    currentPosition = selectedPosition;
    badgeCounts = new String[] { null, null, null, null, null, null, null };
    menuItems = new ArrayList<String[]>();
    menuItems.add(new String[] { getString(R.string.menu_home), "0" });
    menuItems.add(new String[] { getString(R.string.menu_favorite), "0" });
    menuItems.add(new String[] { getString(R.string.menu_follow), "0" });
    menuItems.add(new String[] { getString(R.string.menu_download), "0" });
    menuItems.add(new String[] { getString(R.string.menu_recent), "0" });
    menuItems.add(new String[] { getString(R.string.menu_setting), "0" });
    menuItems.add(new String[] { getString(R.string.menu_comment), "0" });
    menuItems.add(new String[] { getString(R.string.string_genres), "0" });
    ArrayList<String[]> arrayList = new ArrayList<String[]>();
    // genreNames and genreKeys are read pairwise by index, so genreKeys must be at least as long
    // as genreNames.
    for (int b = 0; b < (AnimeSources.genreNames).length; b++)
      arrayList.add(new String[] { AnimeSources.genreNames[b], AnimeSources.genreKeys[b] }); 
    menuItems.addAll(arrayList);
    // The adapter receives these same list and array objects, which is why the badge setters can
    // write into badgeCounts and just notify.
    adapter = new DrawerMenuAdapter(getActivity(), menuItems, badgeCounts, menuIcons, currentPosition);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
    recyclerView.addItemDecoration(new SpacingDecoration(2));
    // Fires the callback for the start row as soon as the view is built, so the activity shows
    // content without a tap.
    selectItem(selectedPosition);
    return (View)recyclerView;
  }
  
  @Override
  public void onDetach() {
    super.onDetach();
    callbacks = null;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
    if (drawerToggle != null && drawerToggle.onOptionsItemSelected(paramMenuItem))
      return true; 
    return super.onOptionsItemSelected(paramMenuItem);
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle) {
    super.onSaveInstanceState(paramBundle);
    // Saves selectedPosition, not the highlight, so a row reached only through selectNext or
    // selectPrevious is not restored.
    paramBundle.putInt("selected_navigation_drawer_position", selectedPosition);
  }
  
  /**
   * Zero or below clears the badge; a positive count is shown as its decimal text, e.g. 12 becomes
   * "12".
   */
  public void setCommentBadge(int paramInt) {
    if (paramInt > 0) {
      badgeCounts[6] = String.valueOf(paramInt);
    } else {
      badgeCounts[6] = null;
    } 
    adapter.notifyDataSetChanged();
  }
  
  public void setFavoritesBadge(int paramInt) {
    if (paramInt > 0) {
      badgeCounts[1] = String.valueOf(paramInt);
    } else {
      badgeCounts[1] = null;
    } 
    adapter.notifyDataSetChanged();
  }
  
  public void setFollowBadge(int paramInt) {
    if (paramInt > 0) {
      badgeCounts[2] = String.valueOf(paramInt);
    } else {
      badgeCounts[2] = null;
    } 
    adapter.notifyDataSetChanged();
  }
  
  /**
   * Looks up both the drawer view and the action bar from the activity, so it must run once those
   * exist.
   */
  public void setUp(int paramInt, DrawerLayout paramDrawerLayout) {
    drawerView = getActivity().findViewById(paramInt);
    drawerLayout = paramDrawerLayout;
    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    // Tints the drawer icon with the value resolved from the theme's menuColor attribute; SRC_IN
    // keeps the icon's shape and replaces its colour.
    Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);
    Resources.Theme theme = getActivity().getTheme();
    TypedValue typedValue = new TypedValue();
    theme.resolveAttribute(R.attr.menuColor, typedValue, true);
    drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
    actionBar.setHomeAsUpIndicator(drawable);
    drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
        @Override
        public void onDrawerClosed(View param1View) {
          super.onDrawerClosed(param1View);
          // Both drawer callbacks return early unless the fragment is added, since they go through
          // getActivity().
          if (!NavigationDrawerFragment.this.isAdded())
            return; 
          NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
        }
        
        @Override
        public void onDrawerOpened(View param1View) {
          super.onDrawerOpened(param1View);
          if (!NavigationDrawerFragment.this.isAdded())
            return; 
          // The first open records that the drawer has been seen; commit writes the preference
          // synchronously.
          if (!hasLearnedDrawer) {
            hasLearnedDrawer = true;
            PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit().putBoolean("navigation_drawer_learned", true).commit();
          } 
          NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
        }
      };
    // Opens the drawer on first run only, never when state was restored.
    if (!hasLearnedDrawer && !autoOpenPending)
      drawerLayout.openDrawer(drawerView); 
    // Posted to the layout's queue so the toggle syncs its indicator after this setup has
    // finished.
    drawerLayout.post(new Runnable() {
          public void run() {
            NavigationDrawerFragment.this.syncDrawerState();
          }
        });
    // Registered after the toggle is built, so drawer open and close events reach the callbacks
    // above.
    drawerLayout.setDrawerListener((DrawerLayout.DrawerListener)drawerToggle);
  }
  
  /**
   * Does nothing before setUp, while drawerLayout is null.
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
   * Receives the row index and its label/value array; the array is null when the index lies
   * outside the row list.
   */
  public static interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int param1Int, String[] param1ArrayOfString);
  }
}
