package com.calbeno.pl.activity;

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
import com.calbeno.pl.common.AnimeRepository;
import com.moddroid.Crunchyroll.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.NavigationDrawerAdapter;

/**
 * Fragmento usado para exibir o menu de navegacao principal na tela principal
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * A lembrar de qual foi o item selecionado do menu de navegacao 
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Chave que guarda se o usuario ja aprendeu a abrir e fechar o menu de navegacao
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Callback da atividade proprietaria
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Created in setUp and null until then, which is why the menu and configuration callbacks
     * check it first.
     */
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private View drawerView;

    //  A posicao do item atualmente selecionado no menu  
    private int selectedPosition = 0;

    private RecyclerView recyclerView;
    private int[] icons;
    /**
     * Row data: index 0 is the label, and index 1 is "0" for fixed entries and headers or the key
     * for type and genre rows.
     */
    private List<String[]> items;
    /**
     * Seven badge slots, one per fixed entry in items order; null means no badge.
     */
    private String[] badgeCounts;
    private NavigationDrawerAdapter adapter;
    /**
     * Row shown as highlighted; selectNext and selectPrevious move it without notifying the host.
     */
    private int currentPosition;

    //  Aqui so para rastrear se o dropdown pela primeira vez foi aberto
    private boolean drawerLearned;

    // Impede a abertura automatica do menu lateral
    private boolean autoOpenSuppressed;

    /**
     * A barra de acoes da atividade.
     * @return ActionBar.
     */
    private ActionBar getToolbarActionBar() {
        return ((AppCompatActivity) this.getActivity()).getSupportActionBar();
    }

    /**
     * Trata o clique em um item do menu.
     */
    private void onItemClick(View view, int position) {
        // The row at index fixedMenuCount never reacts to a click.
        if (position == AppConfig.mainMenuCount) {
            return;
        }
        else if (position >= 0 && position < AppConfig.mainMenuCount){
            // Writes back the same seven ids onCreateView starts with, so icons must keep at least
            // seven slots.
            icons[0] = R.drawable.home_icon;
            icons[1] = R.drawable.favorites_icon;
            icons[2] = R.drawable.follow_icon;
            icons[3] = R.drawable.download_green;
            icons[4] = R.drawable.recent_icon;
            icons[5] = R.drawable.setting_icon;
            icons[6] = R.drawable.comment_icon;
        }

        // Only rows past the fixed entries are checked, and only when the index lies within items.
        if (items.size() > position && position >= AppConfig.mainMenuCount){
            String category = items.get(position)[0];

            // A row holding only a label gets an empty count and so stays clickable.
            String count = items.get(position).length > 1 ? items.get(position)[1] : "";

            // Rows whose second value is "0" cannot be selected; this covers the section headers
            // added in onCreateView.
            if (count.equalsIgnoreCase("0")) {
                return;
            }

            // Header labels are also skipped by text, ignoring case, whatever their second value.
            if (category.equalsIgnoreCase(AppConfig.getString(R.string.string_status)) ||
                    category.equalsIgnoreCase(AppConfig.getString(R.string.string_type)) ||
                    category.equalsIgnoreCase(AppConfig.getString(R.string.string_genres)) ||
                    category.equalsIgnoreCase(AppConfig.getString(R.string.string_alphabet))) {
                return;
            }
        }

        // The highlight moves before the host is told, so the list redraws with the new row
        // selected.
        currentPosition = position;
        adapter.notifyDataSetChanged();

        selectItem(position);
    }

    private void syncDrawerState() {
        drawerToggle.syncState();
    }

    /**
     * Chamadas para outros compontenentes, uma vez que um item e selecionado.
     *
     * @param  position
     */
    private void selectItem(int position) {
        // Any Throwable from closing the drawer, the callback or the adapter is caught and not
        // rethrown.
        try {
            selectedPosition = position;

            // drawerLayout and drawerView exist only after setUp; before that the selection is
            // still reported to the host.
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerView);
            }
            if (callbacks != null) {
                // A position past the end of items reaches the host with a null category.
                if (items != null && items.size() > position) {
                    callbacks.onNavigationDrawerItemSelected(position, items.get(position));
                } else {
                    callbacks.onNavigationDrawerItemSelected(position, null);
                }
            }

            // Set after the callback so the adapter highlights the row that was reported.
            currentPosition = selectedPosition;
            adapter.setSelectedPosition(currentPosition);
        } catch (Throwable e) {
            Log.e("NavigationDrawerFragment", "Selecting drawer item " + position + " failed", e);
        }
    }

    /**
     * Called only from onCreateOptionsMenu while the drawer is open.
     */
    private void setupActionBar() {
        // Modo de navegacao padrao
        ActionBar actionBar = getToolbarActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public void refreshSelection()
    {
        selectItem(currentPosition);
    }

    /**
     * Moves the highlight down one row without telling the host; refreshSelection reports it.
     */
    public void selectNext()
    {
        if (currentPosition >= items.size() - 1) {
            return;
        }
        currentPosition += 1;
        adapter.setSelectedPosition(currentPosition);
        recyclerView.scrollToPosition(currentPosition);
        // Redraws the old and new rows, e.g. moving from 4 to 5 refreshes rows 4 and 5.
        adapter.notifyItemRangeChanged(currentPosition - 1, 2);
    }

    public void selectPrevious()
    {
        // Stays on row 0 instead of going negative.
        if (currentPosition <= 0) {
            return;
        }

        currentPosition -= 1;
        adapter.setSelectedPosition(currentPosition);
        recyclerView.scrollToPosition(currentPosition);
        // Redraws the new row and the one below it, the old selection, e.g. 5 to 4 refreshes rows
        // 4 and 5.
        adapter.notifyItemRangeChanged(currentPosition, 2);
    }

    /**
     * Slot 6 matches the comment entry; a count of zero or less removes the badge.
     */
    public void setCommentBadge(int count)
    {
        if (count > 0) {
            badgeCounts[6] = String.valueOf(count);
        } else {
            badgeCounts[6] = null;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Slot 1 matches the favorites entry; a count of zero or less removes the badge.
     */
    public void setFavoritesBadge(int count)
    {
        if (count > 0) {
            badgeCounts[1] = String.valueOf(count);
        } else {
            badgeCounts[1] = null;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Slot 2 matches the follow entry; a count of zero or less removes the badge.
     */
    public void setFollowBadge(int count)
    {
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

        // Indicamos que este fragmento deve replicar os itens de menu vivendo atividade
        // Como consequencia, onCreateOptionsMenu sera chamado
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NavigationDrawerCallbacks; any other activity fails
            // here with this message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            // Repassa a mudanca de configuracao para o botao do menu de navegacao
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up the anime source when the process has none yet; a missing preference reads as
        // empty.
        if (AppConfig.animeSource == null) {
            SharedPreferences sp = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String source = sp.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getActivity().getApplicationContext(), source);
            AppConfig.animeSource = source;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Le se o usuario ja conhece o menu lateral
        drawerLearned = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Only a recreated fragment has a saved position to read.
        if (savedInstanceState != null) {
            // Le a posicao salva
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            autoOpenSuppressed = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu and title appear only while the drawer is open; the drawer listeners
        // invalidate the menu on each open and close so this reruns.
        if (drawerLayout != null && isDrawerOpen()) {
            // Se o menu lateral estiver aberto, exibe as opcoes de menu globais
            inflater.inflate(R.menu.global, menu);
            setupActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.animeSource == null) {
            SharedPreferences sp = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            AppConfig.animeSource = sp.getString("ANIME-SOURCE", "").toLowerCase();
            AppConfig.initSource(getActivity().getApplicationContext(), AppConfig.animeSource);
        }

        // The layout root must be a RecyclerView; it is returned as the fragment's view.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.frag_navigation_drawer, container, false);
        recyclerView.addOnItemTouchListener(
                new ItemClickListener(getContext(), this::onItemClick)
        );

        icons = new int[] {R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};

        // Start row order: a notification launch opens row 1 (favorites), else the configured
        // start row when online, else row 3 (downloads).
        if (savedInstanceState != null) {
            // selectedPosition was restored in onCreate.
        } else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
            selectedPosition = 1;
        } else if (AppConfig.isNetworkAvailable(getContext())) {
            selectedPosition = AppConfig.getInstance().getStartPage(getContext());
        } else {
            selectedPosition = 3;
        }
        currentPosition = selectedPosition;

        badgeCounts = new String[] {null, null, null, null, null, null, null};

        // Indices 0 to 6 must line up with icons and badgeCounts. After them come the type header,
        // type rows, genres header and genre rows; with three type names the genres header lands
        // at index 11.
        items = new ArrayList<>();
        items.add(new String[] {getString(R.string.menu_home), "0"});
        items.add(new String[] {getString(R.string.menu_favorite), "0"});
        items.add(new String[] {getString(R.string.menu_follow), "0"});
        items.add(new String[] {getString(R.string.menu_download), "0"});
        items.add(new String[] {getString(R.string.menu_recent), "0"});
        items.add(new String[] {getString(R.string.menu_setting), "0"});
        items.add(new String[] {getString(R.string.menu_comment), "0"});
        items.add(new String[] {getString(R.string.string_type), "0"});

        List<String[]> typesList = new ArrayList<>();
        // typeKeys must be at least as long as typeNames, or this throws.
        for (int i = 0; i < AnimeRepository.typeNames.length; i++) {
            typesList.add(new String[] {AnimeRepository.typeNames[i], AnimeRepository.typeKeys[i]});
        }
        items.addAll(typesList);

        items.add(new String[] {getString(R.string.string_genres), "0"});

        List<String[]> genres = new ArrayList<>();
        // genreKeys must be at least as long as genreNames, or this throws.
        for (int i = 0; i < AnimeRepository.genreNames.length; i++) {
            genres.add(new String[] {AnimeRepository.genreNames[i], AnimeRepository.genreKeys[i]});
        }
        items.addAll(genres);

        adapter = new NavigationDrawerAdapter(getActivity(),
                items,
                badgeCounts,
                icons,
                currentPosition
        );

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        // Reports the start row to the host; callbacks is already set because onAttach runs before
        // onCreateView.
        selectItem(selectedPosition);

        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment no longer calls into the activity; selectItem checks for
        // null.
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
       // Stores the row last reported to the host, not one only highlighted by selectNext or
       // selectPrevious.
       outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    /**
     * Usado para amarrar o fragmento dentro da barra deslizante da atividade, em outras palavras o menu lateral
     *
     * @param fragmentId   Resource do layout de fragments usando as views e icones que serao usadas para sinalizar a navegacao em uma gaveta
     * @param drawerLayout O painel principal do menu (para deslizar para dentro e para fora).
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must run after onCreateView and once the activity has a support ActionBar, since both
        // are used here.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // Definir uma sombra
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // barra de acoes deve mostrar que este e um botao que permite ao usuario fechar o menu,
        // e o botao que faz o menu tambem agir
        ActionBar actionBar = getToolbarActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        // Tints the drawer icon with the theme's menuColor; SRC_IN keeps the icon's shape and
        // replaces its colours.
        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(drawable);

        // Conecta o menu lateral ao botao da barra de acoes
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                this.drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment has left its activity; nothing is
                // done then.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu(); //Chamando onPrepareOptionsMenu ()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!drawerLearned) {
                    //O usuario conhece o menu por si propria. Note que isso vai executar somente uma vez
                    drawerLearned = true;
                    // commit writes synchronously, so the flag is stored before the menu is
                    // refreshed.
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean(PREF_USER_LEARNED_DRAWER, drawerLearned)
                            .commit();
                }
                getActivity().supportInvalidateOptionsMenu(); //Chamando onPrepareOptionsMenu ()
            }
        };

        // Abre o menu se o usuario ainda nao o conhece
        if (!drawerLearned && !autoOpenSuppressed) {
            // First run only: the drawer opens by itself until the user has opened it once.
            this.drawerLayout.openDrawer(drawerView);
        }

        // Defina o ouvinte de drawera como um ouvinte de alternância
        this.drawerLayout.post(this::syncDrawerState);
        // The toggle must be the drawer listener to receive open and close events; its icon is
        // synced in a posted call so that runs after layout.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }


    /**
     * Se torna o oposto de onde ele ja esta.
     * Caso esteja aberto, ele fecha, caso contrario abre.
     */
    public void toggleDrawer() {
        if (drawerLayout != null) {
            // Closes when open and opens when closed; does nothing before setUp.
            if (drawerLayout.isDrawerOpen(drawerView)) {
                drawerLayout.closeDrawer(drawerView);
            }
            else {
                drawerLayout.openDrawer(drawerView);
            }
        }
    }

    /**
     * Callbacks que a atividade proprietaria deve implementar.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Quando o usuario seleciona um item do menu dentro do fragmento o metodo chama-se callbacks.
         */
        void onNavigationDrawerItemSelected(int position, String[] category);
    }
}
