/*
 * Supplies the edit pager with one ImagePreviewFragment per media item, passing the shared bubble
 * id and camera flag into each new page.
 */
package com.brivirio.messenger.module.gallery.edit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivirio.messenger.common.ui.BaseFragmentPagerAdapter;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;

import java.util.List;

public class PreviewPagerAdapter extends BaseFragmentPagerAdapter<ImagePreviewFragment> {

    /**
     * Holds the caller's list itself, so getCount follows later changes to it.
     */
    List<FullMediaItem> mFullMediaItems;
    private Long mBubbleId;
    private boolean mFromCamera;

    public PreviewPagerAdapter(FragmentManager fm, List<FullMediaItem> fullMediaItems) {
        super(fm);
        this.mFullMediaItems = fullMediaItems;
    }

    /**
     * Read only in getItem, so a new value reaches pages created after the call.
     */
    public void setBubbleId(Long bubbleId) {
        this.mBubbleId = bubbleId;
    }

    public void setFromCamera(boolean fromCamera) {
        this.mFromCamera = fromCamera;
    }

    @Override
    public Fragment getItem(int position) {
        return ImagePreviewFragment.newInstance(mFullMediaItems.get(position), mBubbleId, mFromCamera);
    }

    @Override
    public int getCount() {
        return mFullMediaItems.size();
    }


    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
