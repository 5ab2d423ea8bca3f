/*
 * Gives SavedTitlesFragment the RECENT list as section 5 in its own layout, with sorting off so
 * the stored order stays.
 */
package com.calbeno.th.activity;

import com.moddroid.Crunchyroll.R;

/**
 * The titles of the episodes opened last, most recent first.
 */
public class RecentFragment extends SavedTitlesFragment {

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
