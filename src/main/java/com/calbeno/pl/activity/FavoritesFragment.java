/*
 * Supplies SavedListFragment with the favorites list's stored key, drawer section number, layout
 * and the flag that turns sorting on.
 */
package com.calbeno.pl.activity;

import com.moddroid.Crunchyroll.R;

/**
 * The FAVORITES titles, sorted by OTHER_SORT.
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
    int section() {
        // Section 2 is the favorites title in Main.setTitleForPosition.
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
