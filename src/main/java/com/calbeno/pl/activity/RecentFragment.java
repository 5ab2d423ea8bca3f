package com.calbeno.pl.activity;

import com.moddroid.Crunchyroll.R;

/**
 * The RECENT titles, last opened first; the menu can clear the list.
 */
public class RecentFragment extends SavedListFragment {

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    @Override
    String listKey() {
        return "RECENT";
    }

    @Override
    int section() {
        return 5;
    }

    @Override
    int layout() {
        return R.layout.frag_recent;
    }

    @Override
    boolean sorted() {
        return false;
    }
}
