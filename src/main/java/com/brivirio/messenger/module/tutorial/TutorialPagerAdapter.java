/*
 * Supplies the tutorial pager with a new TutorialFragment for each TutorialItem, chosen by index,
 * and reports the list size as the page count.
 */
package com.brivirio.messenger.module.tutorial;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivirio.messenger.common.ui.BaseFragmentPagerAdapter;

import java.util.List;

public class TutorialPagerAdapter extends BaseFragmentPagerAdapter<TutorialFragment> {
    /**
     * The list is held by reference, so its size must not change while the pager uses it without
     * the adapter being notified.
     */
    private List<TutorialItem> mItems;

    public TutorialPagerAdapter(FragmentManager fm, List<TutorialItem> items) {
        super(fm);
        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        return TutorialFragment.createFor(mItems.get(position));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
}
