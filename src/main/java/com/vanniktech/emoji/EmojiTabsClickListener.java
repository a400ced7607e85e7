/*
 * Click handler bound to one tab that switches the given ViewPager to the page index captured at
 * construction.
 */
package com.vanniktech.emoji;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class EmojiTabsClickListener implements View.OnClickListener {
    private final ViewPager emojisPager;
    private final int position;

    EmojiTabsClickListener(final ViewPager emojisPager,final int position) {
        this.emojisPager = emojisPager;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        emojisPager.setCurrentItem(position);
    }
}
