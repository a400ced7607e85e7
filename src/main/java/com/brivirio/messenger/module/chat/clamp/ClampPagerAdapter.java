/*
 * Supplies the clamp menu's fixed two pages, each a `ClampItemsFragment` built from its index and
 * the design type. Returning `POSITION_NONE` makes every page be rebuilt whenever the adapter is
 * notified of a change.
 */
package com.brivirio.messenger.module.chat.clamp;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brivirio.messenger.common.local.DesignType;

public class ClampPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Passed unchanged to every page the adapter creates.
     */
    DesignType mDesignType;

    public ClampPagerAdapter(FragmentManager fm, DesignType designType) {
        super(fm);
        this.mDesignType = designType;
    }

    @Override
    public Fragment getItem(int i) {
        return ClampItemsFragment.create(i, mDesignType);
    }

    @Override
    public int getItemPosition(Object object) {
        // pages are always recreated on data set change
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // `ClampMenuHelper.updateArrows` treats index 1 as the last page because of this count.
        return 2;
    }
}
