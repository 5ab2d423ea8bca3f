/*
 * Supplies the shared title-list base with the settings for the favorites list: the stored list
 * key "FAVORITES", title index 2 as numbered in Main.setTitleForSection, its layout, and sorting
 * on.
 */
package com.calbeno.tr.activity;

import com.moddroid.Crunchyroll.R;

/**
 * Favorite titles; rows leave the list when unfavorited.
 */
public class FavoritesFragment extends TitleListFragment {

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    String listKey() {
        return "FAVORITES";
    }

    @Override
    int titlePosition() {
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
