/*
 * Recently played section: the stored "RECENT" list in its stored order (sorted() is false),
 * titled through section 5, the Recent title.
 */
package com.calbeno.ru.activity;

import com.moddroid.Crunchyroll.R;

/**
 * Recently played titles, most recent first (the list order).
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
