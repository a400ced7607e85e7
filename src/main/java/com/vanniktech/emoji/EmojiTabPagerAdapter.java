/*
 * Supplies the pages of a picker with up to two tabs: page 0 is an EmojiView and page 1 a
 * StickerView, and the second exists only when stickers are wanted. The constructor gathers the
 * listeners, the recent-emoji and recent-sticker stores and the color manager, and instantiateItem
 * hands each page view the subset it needs. Pages are plain views added to and removed from the
 * pager's container, and each view serves as its own key object.
 */
package com.vanniktech.emoji;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.vanniktech.emoji.listeners.OnEmojiClickedListener;
import com.vanniktech.emoji.listeners.OnEmojiconPreview;
import com.vanniktech.emoji.listeners.OnStickerClickedListener;
import com.vanniktech.emoji.listeners.OnStickerPlusClickedListener;
import com.vanniktech.emoji.recent.IRecentSticker;
import com.vanniktech.emoji.recent.RecentEmoji;

public class EmojiTabPagerAdapter extends PagerAdapter {

    @NonNull
    private final RecentEmoji recentEmoji;
    @NonNull
    private final IRecentSticker recentSticker;
    /**
     * Set at construction and decides whether getCount reports one page or two.
     */
    private boolean needStickers;

    private final OnEmojiClickedListener onEmojiClickedListener;
    private final  OnEmojiconPreview onEmojiconPreview;
    private final OnEmojiLongClickedListener onEmojiLongClickedListener;
    private final OnStickerClickedListener onStickerClickedListener;
    private final OnStickerPlusClickedListener onStickerPlusClickedListener;

    private AppCompatActivity mContext;
    /**
     * Passed unchanged to both page views.
     */
    EmojiColorManager colorManager;
    public EmojiTabPagerAdapter(AppCompatActivity context,
                         final OnEmojiClickedListener
                                         onEmojiClickedListener,
                                 final OnStickerClickedListener onStickerClickedListener,
                         final OnEmojiLongClickedListener onEmojiLongClickedListener,
                         final OnEmojiconPreview onEmojiconPreview,
                                 final OnStickerPlusClickedListener onStickerPlusClickedListener,
                         @NonNull final RecentEmoji recentEmoji, @NonNull IRecentSticker recentSticker,
                                 boolean needStickers,EmojiColorManager colorManager){
        mContext = context;
        this.onEmojiClickedListener = onEmojiClickedListener;
        this.onStickerClickedListener = onStickerClickedListener;
        this.onEmojiLongClickedListener = onEmojiLongClickedListener;
        this.onEmojiconPreview = onEmojiconPreview;
        this.onStickerPlusClickedListener = onStickerPlusClickedListener;
        this.recentEmoji = recentEmoji;
        this.recentSticker = recentSticker;
        this.needStickers = needStickers;
        this.colorManager = colorManager;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the added view itself as the
        // key.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup v = null;
        // Pages are built fresh on each call and nothing is cached here, so the pager's own
        // retention decides how often views are rebuilt.
        if(position == 0){
            v = new EmojiView(mContext,onEmojiClickedListener,onEmojiLongClickedListener,onEmojiconPreview,recentEmoji,colorManager);
        }else if(position == 1){
            v = new StickerView(mContext,onStickerClickedListener,onEmojiLongClickedListener,onEmojiconPreview,onStickerPlusClickedListener,recentEmoji,recentSticker,colorManager);
        }
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // With needStickers false the pager never asks for position 1, so only the emoji page is
        // built.
        return needStickers ? 2 : 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every existing page as stale after
        // notifyDataSetChanged, so all pages are destroyed and instantiated again.
        return POSITION_NONE;
    }
}
