package com.edu.school.view.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * The classroom tab's pages, in the order given.
 */
public class ClsRoomPagerAdapter extends IndexPageAdapter {

    public ClsRoomPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm, fragments);
    }
}
