/*
 * Backs the category tabs. Each page is a StickerPackShopFragment created for the category at that
 * position. The category title is the page title that the tab strip shows.
 */
package com.brivirio.messenger.module.stickershop;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brivirio.messenger.common.server.facade.impl.sticker.StickerCategory;
import com.brivirio.messenger.module.stickershop.pack.StickerPackShopFragment;

import java.util.List;

public class StickerShopPagerAdapter extends FragmentPagerAdapter {

    private List<StickerCategory> mCategories;

    public StickerShopPagerAdapter(FragmentManager fm, List<StickerCategory> categories) {
        super(fm);
        mCategories = categories;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for
        // that position, so a fragment created here is reused afterwards.
        return StickerPackShopFragment.create(mCategories.get(position));
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mCategories.get(position).getTitle();
    }
}
