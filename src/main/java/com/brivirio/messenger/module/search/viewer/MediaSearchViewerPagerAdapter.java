/*
 * Gives the ViewPager one fragment per SearchItem and picks the fragment type from the item's
 * source string. "freesound" gets an audio viewer; "bing", "giphy" and any other source get the
 * image viewer.
 */
package com.brivirio.messenger.module.search.viewer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;
import com.brivirio.messenger.module.search.viewer.audio.AudioViewerFragment;

import java.util.List;

public class MediaSearchViewerPagerAdapter extends FragmentPagerAdapter {

    private List<SearchItem> mItems;

    public MediaSearchViewerPagerAdapter(FragmentManager fm, List<SearchItem> items) {
        super(fm);
        mItems = items;
    }

    @Override
    public Fragment getItem(int i) {
        // A switch on a String throws NullPointerException if getSource returns null.
        switch (mItems.get(i).getSource()){
            case "bing":
            case "giphy":
                return ImageViewerFragment.getNewInstance(mItems.get(i));
            case "freesound":
                return AudioViewerFragment.getNewInstance(mItems.get(i));
            default:
                return ImageViewerFragment.getNewInstance(mItems.get(i));
        }
    }

    @Override
    public int getCount() {
        // A null item list yields zero pages instead of failing.
        return mItems != null ? mItems.size() : 0 ;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as removed on a data-set change, so all
        // pages are rebuilt.
        return POSITION_NONE;
    }
}
