/*
 * Builds one StickerGridView page per sticker category, in list order, for a ViewPager. Every page
 * receives the same listeners, color manager, recent-sticker store and bottom container. The page
 * for the recent category is flagged and kept in a field, so invalidateRecentStickers can ask it
 * to refresh its stickers. Refresh requests made while no recent page is held do nothing.
 */
package com.vanniktech.emoji;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.vanniktech.emoji.emoji.StickerCategory;
import com.vanniktech.emoji.listeners.OnEmojiconPreview;
import com.vanniktech.emoji.listeners.OnStickerClickedListener;
import com.vanniktech.emoji.recent.IRecentSticker;
import com.vanniktech.emoji.recent.RecentEmoji;
import com.vanniktech.emoji.ui.EmojiGridView;
import com.vanniktech.emoji.ui.StickerGridView;

import java.util.List;

public class StickerPagerAdapter extends PagerAdapter {

    /**
     * The most recently built recent-category page, or null before one is instantiated.
     */
    private StickerGridView recentStickerGridView;
    private final OnStickerClickedListener listener;
    private final OnEmojiLongClickedListener longListener;
    private final RecentEmoji recentEmoji;
    private final OnEmojiconPreview emojiPreviewListener;
    private final List<StickerCategory> categories;
    private EmojiColorManager colorManager;
    private final IRecentSticker recentSticker;
    /**
     * Passed unchanged to each page's init call.
     */
    private View mBottomContainer;

    StickerPagerAdapter(OnStickerClickedListener listener, OnEmojiLongClickedListener longListener,
                        RecentEmoji recentEmoji, IRecentSticker recentSticker,
                        OnEmojiconPreview emojiPreviewListener, List<StickerCategory> categories,
                        EmojiColorManager colorManager, View bottomContainer) {
        this.listener = listener;
        this.longListener = longListener;
        this.recentEmoji = recentEmoji;
        this.emojiPreviewListener = emojiPreviewListener;
        this.categories = categories;
        this.colorManager = colorManager;
        this.recentSticker = recentSticker;
        this.mBottomContainer = bottomContainer;
    }

    @Override
    public int getCount() {
        // One page per category, so an empty list gives a pager with no pages.
        return categories.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final StickerCategory category = categories.get(position);
        final StickerGridView stickerGridView;
        // Both branches build the page the same way and differ only in the recent flag and the
        // stored reference.
        if(category.isRecent()){
            stickerGridView = new StickerGridView(container.getContext())
                    .init(listener, longListener, emojiPreviewListener, category, colorManager,recentSticker,mBottomContainer);
            stickerGridView.setRecentStickers(true);
            // A rebuilt recent page replaces any earlier reference, so refreshes go to the newest
            // instance.
            recentStickerGridView = stickerGridView;
        }else {
            stickerGridView = new StickerGridView(container.getContext())
                    .init(listener, longListener, emojiPreviewListener, category, colorManager,recentSticker,mBottomContainer);
            stickerGridView.setRecentStickers(false);
        }
        container.addView(stickerGridView);
        return stickerGridView;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
        // The reference is cleared only when the removed object passes both checks and is marked
        // recent, so destroying other category pages leaves it intact.
        if(object instanceof EmojiGridView){
            if(((StickerGridView) object).isRecentStickers()) {
                recentStickerGridView = null;
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Pages are their own keys, so equality with the returned view identifies them.
        return view.equals(obj);
    }

    int numberOfRecentStickers() {
        // Counts from the recent-sticker store rather than from a grid, so it works even when no
        // recent page exists.
        return recentSticker.getRecentEmojis().size();
    }

    void invalidateRecentStickers() {
        // Does nothing while no recent page is held.
        if(recentStickerGridView != null) {
            recentStickerGridView.invalidateEmojis();
        }
    }
}
