/*
 * Supplies what SavedTitlesFragment asks for: the FOLLOW list key, section number 3, the
 * frag_follow layout, and true from sorted().
 */
package com.calbeno.th.activity;

import com.moddroid.Crunchyroll.R;

/**
 * The FOLLOW titles, sorted by OTHER_SORT.
 */
public class FollowFragment extends SavedTitlesFragment {

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    @Override
    String listKey() {
        return "FOLLOW";
    }

    @Override
    int section() {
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
