/*
 * Plugs the RECENT list into SavedListFragment, shown as tab 5 with the frag_recent layout in
 * stored order, ignoring OTHER_SORT.
 */
package com.calbeno.vi.activity;

import com.moddroid.Crunchyroll.R;

/**
 * Titles whose episodes were opened, most recent first.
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
    int tab() {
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
