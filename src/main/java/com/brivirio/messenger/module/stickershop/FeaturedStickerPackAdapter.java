/*
 * Supplies the featured-pack banner pager with one FeaturedStickerPackFragment per pack in the
 * given list. The list is kept by reference, so its size and order define the pages.
 */
package com.brivirio.messenger.module.stickershop;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.ui.BaseFragmentPagerAdapter;

import java.util.List;

public class FeaturedStickerPackAdapter extends BaseFragmentPagerAdapter<FeaturedStickerPackFragment> {

    List<ApiStickerPack> mItems;

    public FeaturedStickerPackAdapter(FragmentManager fm, List<ApiStickerPack> items) {
        super(fm);
        mItems = items;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager treat every existing page as removed on
        // notifyDataSetChanged. The pages are then rebuilt from the current list instead of being
        // kept.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return FeaturedStickerPackFragment.newInstance(mItems.get(position));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
}
