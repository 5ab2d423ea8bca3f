package com.calbeno.tr.activity;

import com.moddroid.Crunchyroll.R;

/**
 * Recently watched titles, most recent first; the menu clears the list.
 */
public class RecentFragment extends TitleListFragment {

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    @Override
    String listKey() {
        return "RECENT";
    }

    @Override
    int titlePosition() {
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
