/*
 * Supplies the SavedListFragment hooks for the FAVORITES list: that key, tab 2, the favorites
 * layout and sorting turned on.
 */
package com.calbeno.vi.activity;

import com.moddroid.Crunchyroll.R;

/**
 * Favorite titles; a row leaves the list when unfavorited.
 */
public class FavoritesFragment extends SavedListFragment {

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    String listKey() {
        return "FAVORITES";
    }

    @Override
    int tab() {
        return 2;
    }

    @Override
    int layout() {
        return R.layout.frag_favorites;
    }

    @Override
    boolean sorted() {
        return true;
    }
}
