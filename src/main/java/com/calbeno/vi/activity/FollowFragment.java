/*
 * Supplies the SavedListFragment hooks for the FOLLOW list: that key, tab 3, the follow layout and
 * sorting turned on.
 */
package com.calbeno.vi.activity;

import com.moddroid.Crunchyroll.R;

/**
 * Followed titles; a row leaves the list when unfollowed.
 */
public class FollowFragment extends SavedListFragment {

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    @Override
    String listKey() {
        return "FOLLOW";
    }

    @Override
    int tab() {
        return 3;
    }

    @Override
    int layout() {
        return R.layout.frag_follow;
    }

    @Override
    boolean sorted() {
        return true;
    }
}
