/*
 * Serves a fixed list of fragments to a ViewPager through FragmentPagerAdapter: page i is the
 * list's i-th element. The list is kept by reference, so changing it later changes what the pager
 * sees.
 */
package com.edu.school.view.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The intro pages, one IndexFragment each, in the order given (ClsRoomPagerAdapter reuses it).
 */
public class IndexPageAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> mFragments;

    public IndexPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
