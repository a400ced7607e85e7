/*
 * Holds parallel lists of fragments and tab titles that the pager reads by position: getItem
 * returns the fragment, getPageTitle returns its title and getCount returns the list size. Pages
 * must be added before the adapter is attached, because addFragment sends no change notification.
 */
package com.brivirio.messenger.common.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a fixed list of fragments, each with the title shown on its tab. Pages are
 * added with {@link #addFragment} before the adapter is set on the pager.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept the same length as mTitles, since addFragment is the only writer and adds to both, so
     * one position indexes both lists.
     */
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A position outside the list makes the list lookup throw, so the pager must only ask for
        // positions below getCount.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
