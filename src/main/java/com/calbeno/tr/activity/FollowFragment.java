/*
 * Gives the shared title-list base the settings for the followed list: the stored list key
 * "FOLLOW", which Main also counts for a drawer badge, title index 3, its layout, and sorting on.
 */
package com.calbeno.tr.activity;

import com.moddroid.Crunchyroll.R;

/**
 * Followed titles; rows leave the list when unfollowed.
 */
public class FollowFragment extends TitleListFragment {

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    @Override
    String listKey() {
        return "FOLLOW";
    }

    @Override
    int titlePosition() {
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
