/*
 * Feeds a ViewPager with one ImageViewerFragment per image attachment, creating each page's
 * fragment from the list entry at its position.
 */
package com.brivirio.messenger.module.gallery.viewer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.brivirio.messenger.common.ui.BaseFragmentPagerAdapter;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;

import java.util.List;

public class ImageViewerPagerAdapter extends BaseFragmentPagerAdapter<ImageViewerFragment> {

    // region Variables

    private List<AttachmentMessageWrapper<AttachmentImage>> mAttachments;

    // endregion

    // region Constructors

    public ImageViewerPagerAdapter(FragmentManager fragmentManager,
                                   List<AttachmentMessageWrapper<AttachmentImage>> attachments) {
        super(fragmentManager);
        mAttachments = attachments;
    }

    // endregion

    // region Overrides of BaseFragmentPagerAdapter

    @Override
    public Fragment getItem(int position) {
        return ImageViewerFragment.getNewInstance(mAttachments.get(position));
    }

    @Override
    public int getCount() {
        // A null list yields no pages. getItem does no check of its own, so it relies on the pager
        // asking only for positions below this count.
        return mAttachments != null ? mAttachments.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every existing page as gone on notifyDataSetChanged,
        // so all pages are rebuilt from the current list.
        return PagerAdapter.POSITION_NONE;
    }

    // endregion
}
