/*
 * Hosts the navigation drawer as a RecyclerView list whose first seven rows are fixed menu entries
 * (home through comments), followed by optional status filters and a genre list taken from
 * AnimeFetcher. onCreateView builds the rows, picks the start row and calls navigateTo at once,
 * which records the selection in the adapter, closes the drawer and hands the chosen row to the
 * host activity through NavigationDrawerCallbacks. The host must implement that interface, which
 * onAttach checks, and calls setUp with its DrawerLayout to wire the ActionBar toggle; until then
 * the drawer calls are skipped by null checks. selectedPosition survives recreation through the
 * saved-state Bundle, while currentPosition tracks the highlighted row.
 */
package com.calbeno.ar.activity;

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
import com.calbeno.ar.common.AnimeFetcher;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.DrawerAdapter;

public class NavigationDrawerFragment extends Fragment {
  /**
   * Set in onAttach and cleared in onDetach; navigateTo skips the host notification while it is
   * null.
   */
  private NavigationDrawerCallbacks callbacks;
  private ActionBarDrawerToggle drawerToggle;
  private DrawerLayout drawerLayout;
  private View drawerView;
  /**
   * Read from the default preferences key "navigation_drawer_learned"; while false (and the
   * fragment is not restored), setUp opens the drawer by itself, and the first opening sets and
   * persists it.
   */
  private boolean drawerLearned;
  /**
   * True only when onCreate received saved state; it stops setUp from opening the drawer on
   * recreation.
   */
  private boolean restored;
  /**
   * Highlighted row; selectNext and selectPrevious move it without telling the host, and
   * refreshSelection commits it.
   */
  private int currentPosition;
  /**
   * Last position passed to navigateTo; this is the value saved in onSaveInstanceState.
   */
  private int selectedPosition = 0;
  private RecyclerView recyclerView;
  private DrawerAdapter adapter;
  /**
   * Each entry is {label, id}: id "0" marks the seven main rows and the section headers, and other
   * ids are filter values from AnimeFetcher.
   */
  private List<String[]> menuItems;
  /**
   * One slot per main row, in menu order; a null slot shows no badge. The setters below use index
   * 1 for favorites, 2 for follow and 6 for comments.
   */
  private String[] badges;
  /**
   * Drawable ids for the seven main rows, handed to the adapter in onCreateView.
   */
  private int[] icons;

  private ActionBar getActionBar() {
    return ((AppCompatActivity) this.getActivity())
            .getSupportActionBar();
  }

  /**
   * Tap handler wired through ItemClickListener. The row at index AppConfig.mainMenuCount is
   * ignored outright; rows past it are ignored when their id is "0" or their label matches one of
   * the four header strings; any other row is redrawn and navigated to.
   */
  private void onItemClicked(View view, int position) {
    if (position == AppConfig.mainMenuCount)
      return;

    // For a main-menu tap the seven icon slots are written back to their default drawables before
    // the full redraw below.
    if (position >= 0 && position < AppConfig.mainMenuCount) {
      icons[0] = R.drawable.home_icon;
      icons[1] = R.drawable.favorites_icon;
      icons[2] = R.drawable.follow_icon;
      icons[3] = R.drawable.download_green;
      icons[4] = R.drawable.recent_icon;
      icons[5] = R.drawable.setting_icon;
      icons[6] = R.drawable.comment_icon;
    }

    if (menuItems.size() > position && position >= AppConfig.mainMenuCount) {
      String value = menuItems.get(position)[0];
      // An entry holding only a label gets "" as its id, which passes the "0" check.
      String itemId = menuItems.get(position).length > 1 ? menuItems.get(position)[1] : "";

      // Section headers and disabled entries are not selectable
      if (itemId.equalsIgnoreCase("0")) {
        return;
      } else {
        // Filter rows whose label equals the status, type, genres or alphabet header text,
        // ignoring case, are rejected as well.
        if (value.equalsIgnoreCase(AppConfig.getString(R.string.string_status))
                || value.equalsIgnoreCase(AppConfig.getString(R.string.string_type))
                || value.equalsIgnoreCase(AppConfig.getString(R.string.string_genres))
                || value.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))) {
          return;
        }
      }
    }

    // Rebinds every row so the reset icons and the new selection are drawn.
    adapter.notifyDataSetChanged();
    this.navigateTo(position);
  }

  private void syncDrawerState() {
    drawerToggle.syncState();
  }

  /**
   * Any Throwable, including one thrown by the host callback, is logged. The selection is updated
   * before the host is notified.
   */
  private void navigateTo(int position) {
    try {
      this.selectedPosition = position;
      // The adapter learns about the new selection before the host is notified.
      currentPosition = selectedPosition;
      adapter.setSelectedIndex(currentPosition);

      if (this.drawerLayout != null)
        this.drawerLayout.closeDrawer(this.drawerView);

      if (this.callbacks != null) {
        // A position past the end of menuItems, such as a stored start page beyond the list,
        // reaches the host with a null entry instead of failing on get().
        if (this.menuItems == null || this.menuItems.size() <= position)
          this.callbacks.onNavigationDrawerItemSelected(position, null);
        else
          this.callbacks.onNavigationDrawerItemSelected(position, this.menuItems.get(position));
      }
    } catch (Throwable t) {
      Log.w("NavigationDrawer", "Navigation failed", t);
    }
  }

  /**
   * Called from onCreateOptionsMenu only while the drawer is open, so the bar shows its title in
   * standard navigation mode.
   */
  private void setupActionBar() {
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
  }

  public boolean isDrawerOpen() {
    return this.drawerLayout != null
            && this.drawerLayout.isDrawerOpen(this.drawerView);
  }

  /**
   * Re-sends currentPosition through navigateTo, so a row reached with selectNext or
   * selectPrevious becomes selectedPosition, the drawer closes and the host is notified.
   */
  public void refreshSelection() {
    navigateTo(currentPosition);
  }

  /**
   * Moves the highlight one row down without notifying the host; on the last row nothing happens.
   * Example: currentPosition 4 becomes 5, and notifyItemRangeChanged(4, 2) redraws rows 4 and 5,
   * the old and the new highlight.
   */
  public void selectNext() {
    if (currentPosition >= menuItems.size() - 1)
      return;

    adapter.setSelectedIndex(++currentPosition);
    recyclerView.scrollToPosition(currentPosition);
    adapter.notifyItemRangeChanged(currentPosition - 1, 2);
  }

  /**
   * Moves the highlight one row up; at row 0 nothing happens. Example: 5 becomes 4, and
   * notifyItemRangeChanged(4, 2) redraws rows 4 and 5.
   */
  public void selectPrevious() {
    if (currentPosition <= 0)
      return;

    --currentPosition;
    adapter.setSelectedIndex(currentPosition);
    recyclerView.scrollToPosition(currentPosition);
    adapter.notifyItemRangeChanged(currentPosition, 2);
  }

  /**
   * A count of zero or below clears the comment badge; a positive count is shown as its decimal
   * text, e.g. 12 shows "12".
   */
  public void setCommentCount(int commentCount) {
    if (commentCount > 0)
      badges[6] = String.valueOf(commentCount);
    else
      badges[6] = null;
    adapter.notifyDataSetChanged();
  }

  /**
   * Same rule as setCommentCount, applied to the favorites row at index 1.
   */
  public void setFavoriteCount(int Count) {
    if (Count > 0)
      badges[1] = String.valueOf(Count);
    else
      badges[1] = null;
    adapter.notifyDataSetChanged();
  }

  /**
   * Same rule, applied to the follow row at index 2.
   */
  public void setFollowCount(int followCount) {
    if (followCount > 0)
      badges[2] = String.valueOf(followCount);
    else
      badges[2] = null;
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onActivityCreated(Bundle saveInstanceState) {
    super.onActivityCreated(saveInstanceState);
    // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not called.
    this.setHasOptionsMenu(true);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity must implement NavigationDrawerCallbacks; otherwise attaching fails with
      // a ClassCastException carrying the message below.
      this.callbacks = (NavigationDrawerCallbacks) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(
              "Activity must implement NavigationDrawerCallbacks.");
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // drawerToggle stays null until setUp has run.
    if (this.drawerToggle != null)
      this.drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // On first use in the process, the source name is read from the "RootInfo" preferences under
    // "ANIME-SOURCE" (default "", lowercased) and AppConfig is initialised before onCreateView
    // reads AnimeFetcher data. onCreateView repeats this under the same null check, so only the
    // first of the two runs.
    if (AppConfig.animeSource == null) {
      String Host = this.getActivity()
              .getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
              .getString("ANIME-SOURCE", "").toLowerCase();
      AppConfig.initSource(this.getActivity().getApplicationContext(), Host);
      AppConfig.animeSource = Host;
    }

    drawerLearned = PreferenceManager.getDefaultSharedPreferences(
            this.getActivity()).getBoolean("navigation_drawer_learned",
            false);

    if (savedInstanceState != null) {
      // Written under this key by onSaveInstanceState; onCreateView then keeps this value instead
      // of choosing a start row.
      selectedPosition = savedInstanceState
              .getInt("selected_navigation_drawer_position");
      restored = true;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The global menu is added only while the drawer is open; supportInvalidateOptionsMenu in the
    // toggle callbacks reruns this on each open and close.
    if (this.drawerLayout != null && this.isDrawerOpen()) {
      inflater.inflate(R.menu.global, menu);
      this.setupActionBar();
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    if (AppConfig.animeSource == null) {
      String Host = this.getActivity()
              .getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
              .getString("ANIME-SOURCE", "").toLowerCase();
      AppConfig.animeSource = Host;
      AppConfig.initSource(this.getActivity().getApplicationContext(), AppConfig.animeSource);
    }

    recyclerView = (RecyclerView) inflater.inflate(
            R.layout.frag_navigation_drawer, container, false);
    // Taps on rows are routed to onItemClicked.
    recyclerView.addOnItemTouchListener(new ItemClickListener(this.getContext(), this::onItemClicked));
    icons = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon,
            R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};
    // Start position: a notification launch opens 1 (favorites), an offline start opens 3
    // (downloads), and otherwise the stored start position is used. A recreated fragment keeps its
    // saved position.
    if (savedInstanceState != null) {
      // selectedPosition was restored in onCreate.
    } else if (this.getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
      selectedPosition = 1;
    } else if (AppConfig.isNetworkAvailable(this.getContext())) {
      selectedPosition = AppConfig.getInstance().getStartPage(this.getContext());
    } else {
      selectedPosition = 3;
    }
    // The highlight starts on the selected row.
    currentPosition = selectedPosition;
    // Seven slots matching the seven main rows, all null, so no badge shows until a setter runs.
    badges = new String[7];
    menuItems = new ArrayList<>();
    menuItems.add(new String[]{this.getString(R.string.menu_home), "0"});
    menuItems.add(new String[]{this.getString(R.string.menu_favorite), "0"});
    menuItems.add(new String[]{this.getString(R.string.menu_follow), "0"});
    menuItems.add(new String[]{this.getString(R.string.menu_download), "0"});
    menuItems.add(new String[]{this.getString(R.string.menu_recent), "0"});
    menuItems.add(new String[]{this.getString(R.string.menu_setting), "0"});
    menuItems.add(new String[]{this.getString(R.string.menu_comment), "0"});
    String[] sArr = AnimeFetcher.statusValues;
    // Status rows exist only when AnimeFetcher supplies status values: a header with id "0", then
    // "completed" and "ongoing" carrying statusValues[0] and statusValues[1].
    if (sArr.length > 0) {
      menuItems.add(new String[]{this.getString(R.string.string_status), "0"});
      menuItems.add(new String[]{this.getString(R.string.string_status_completed), sArr[0]});
      menuItems.add(new String[]{this.getString(R.string.string_status_ongoing), sArr[1]});
    }
    // The genre header is always added.
    menuItems.add(new String[]{this.getString(R.string.string_genres), "0"});
    List<String[]> genreItems = new ArrayList<>();
    // Genre names are paired by index with genreValues, e.g. genreNames[2] with genreValues[2].
    for (int i = 0; i < AnimeFetcher.genreNames.length; ++i)
      genreItems.add(new String[]{AnimeFetcher.genreNames[i], AnimeFetcher.genreValues[i]});
    menuItems.addAll(genreItems);
    // The adapter gets the same list and arrays, so in-place changes by the badge setters and
    // onItemClicked show after a notify.
    adapter = new DrawerAdapter(this.getActivity(), menuItems, badges, icons, currentPosition);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
    recyclerView.addItemDecoration(new DividerDecoration(this.getContext(), 0));
    recyclerView.addItemDecoration(new SpacingDecoration(2));
    // Selects the start row and notifies the host right away; if setUp has not run yet,
    // drawerLayout is null and closing the drawer is skipped.
    this.navigateTo(selectedPosition);
    return recyclerView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Later navigateTo calls then no longer reach the detached activity.
    this.callbacks = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toggle handles the home button to open or close the drawer.
    if (this.drawerToggle != null && this.drawerToggle.onOptionsItemSelected(item))
      return true;
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // selectedPosition is saved, not currentPosition, so a highlight moved with selectNext or
    // selectPrevious but not committed is not kept.
    outState.putInt("selected_navigation_drawer_position", this.selectedPosition);
  }

  /**
   * fragmentId is the id of the drawer's view in the host layout, found with the activity's
   * findViewById, so the host's content view must already be set. The ActionBar gets a home
   * indicator tinted with the theme's menuColor attribute.
   */
  public void setUp(int fragmentId, DrawerLayout drawerLayout) {
    this.drawerView = this.getActivity().findViewById(fragmentId);
    this.drawerLayout = drawerLayout;
    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    ActionBar actionBar = this.getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);

    Drawable drawable = this.getResources().getDrawable(
            R.drawable.ic_drawer);
    Resources.Theme theme = this
            .getActivity().getTheme();
    TypedValue typedValue = new TypedValue();
    // With resolveRefs true the attribute is followed to its final value, and data then holds the
    // colour that SRC_IN applies to the icon's shape.
    theme.resolveAttribute(R.attr.menuColor, typedValue, true);
    int color = typedValue.data;
    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    actionBar.setHomeAsUpIndicator(drawable);

    this.drawerToggle = new ActionBarDrawerToggle(
            this.getActivity(), this.drawerLayout, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close) {
      @Override
      public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // Drawer events can arrive after the fragment is removed, when getActivity would return
        // null.
        if (!NavigationDrawerFragment.this.isAdded())
          return;

        NavigationDrawerFragment.this.getActivity()
                .supportInvalidateOptionsMenu();
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if (!NavigationDrawerFragment.this.isAdded())
          return;

        // The first opening persists the flag with commit, a synchronous write, so the drawer is
        // not opened automatically on later launches.
        if (!NavigationDrawerFragment.this.drawerLearned) {
          NavigationDrawerFragment.this.drawerLearned = true;
          PreferenceManager.getDefaultSharedPreferences(
                  NavigationDrawerFragment.this.getActivity())
                  .edit()
                  .putBoolean("navigation_drawer_learned",
                          NavigationDrawerFragment.this.drawerLearned)
                  .commit();
        }
        // Invalidating reruns onCreateOptionsMenu, which adds the global menu only while the
        // drawer is open.
        NavigationDrawerFragment.this.getActivity()
                .supportInvalidateOptionsMenu();
      }
    };

    // Opens the drawer automatically only on a fresh start by a user who has never opened it.
    if (!drawerLearned && !restored)
      this.drawerLayout.openDrawer(this.drawerView);

    // Posting delays syncState until after the current message, once the DrawerLayout has settled
    // its open state, so the indicator matches it.
    this.drawerLayout.post(this::syncDrawerState);
    // The toggle receives the drawer's open and close events, including the overrides above.
    this.drawerLayout.setDrawerListener(this.drawerToggle);
  }

  /**
   * Does nothing before setUp has supplied a DrawerLayout.
   */
  public void toggleDrawer() {
    if (this.drawerLayout == null)
      return;

    if (this.drawerLayout.isDrawerOpen(this.drawerView))
      this.drawerLayout.closeDrawer(this.drawerView);
    else
      this.drawerLayout.openDrawer(this.drawerView);
  }

  /**
   * Receives the row position and its {label, id} entry, or null when the position lies past the
   * end of the list.
   */
  public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position, String[] menu);
  }
}
