/*
 * Serves titled fragments to a pager from two parallel lists that, unlike TabPagerAdapter, can be
 * emptied with clear and filled again. The pager reads getCount, getItem and getPageTitle by
 * position. On notifyDataSetChanged it asks getItemPosition where each live fragment now sits and
 * removes the pages that are gone.
 */
package com.brivirio.messenger.common.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * State-saving pager adapter over a list of titled fragments that may be rebuilt: after
 * {@link #clear()} and new {@link #addFragment} calls, {@link #notifyDataSetChanged()} drops the
 * pages whose fragment is no longer in the list.
 */
public class TabStatePagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public TabStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    /**
     * Empties both lists together so positions stay aligned; the pager sees the change only after
     * notifyDataSetChanged.
     */
    public void clear() {
        mFragments.clear();
        mTitles.clear();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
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

    @Override
    public int getItemPosition(@NonNull Object object) {
        // indexOf compares with equals, so a fragment added again at another position moves there;
        // one no longer in the list gets POSITION_NONE and its page is destroyed.
        int index = mFragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }
}
