/*
 * Shows a two-level switcher: a ViewPager whose tabs pick the main pages (emoji first, then
 * stickers), plus a backspace button that repeats while held. The constructor inflates the layout,
 * sets colours, builds an EmojiTabPagerAdapter from all the listeners and recent stores, and puts
 * a tinted icon button on each tab. onPageSelected moves the accent tint from the old tab to the
 * new one and stores the position, and the constructor restores that stored position at the end so
 * the view reopens on the last main tab.
 */
package com.vanniktech.emoji;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.google.android.material.tabs.TabLayout;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickedListener;
import com.vanniktech.emoji.listeners.OnEmojiconPreview;
import com.vanniktech.emoji.listeners.OnStickerClickedListener;
import com.vanniktech.emoji.listeners.OnStickerPlusClickedListener;
import com.vanniktech.emoji.listeners.RepeatListener;
import com.vanniktech.emoji.recent.IRecentSticker;
import com.vanniktech.emoji.recent.RecentEmoji;

import java.util.concurrent.TimeUnit;

/**
 * A View with tabs that switch between the emoji and sticker pages of a {@link ViewPager}.
 */
public class TabEmojiView extends LinearLayout implements ViewPager.OnPageChangeListener {

    private static final String TAG = "TabEmojiView";

    /**
     * TimeUnit.SECONDS.toMillis(1) is 1000, halved to 500 ms; passed with NORMAL_INTERVAL (50 ms)
     * as the first two RepeatListener arguments.
     */
    private static final long INITIAL_INTERVAL = TimeUnit.SECONDS.toMillis(1) / 2;
    private static final int NORMAL_INTERVAL = 50;

    private final TabLayout mTabLayout;


    private final EmojiTabPagerAdapter emojiTabPagerAdapter;
    private final @ColorInt int themeIconColor;
    private final @ColorInt int themeAccentColor;

    /**
     * Nullable and checked on each press, so backspace presses do nothing until
     * setOnEmojiBackspaceClickListener supplies a listener.
     */
    private @Nullable OnEmojiBackspaceClickListener onEmojiBackspaceClickListener;
    /**
     * -1 means no tab has been tinted yet, so the first onPageSelected call always runs its
     * tinting branch.
     */
    private int emojiTabLastSelectedIndex = -1;

    public TabEmojiView(final AppCompatActivity emojiContext,
                        final OnEmojiClickedListener onEmojiClickedlListener,
                        final OnStickerClickedListener onStickerClickedlListener,
                        final OnEmojiLongClickedListener onEmojiLongClickedListener,
                        final OnEmojiconPreview onEmojiconPreview,
                        final OnStickerPlusClickedListener onStickerPlusClickedListener,
                        @NonNull final RecentEmoji recentEmoji,
                        @NonNull final IRecentSticker recentSticker,
                        final boolean enableStickers,
                        EmojiColorManager colorManager
    ) {
        super(emojiContext);

        // Inflation must come first because every findViewById below looks up children of this
        // layout.
        inflate(emojiContext, R.layout.emoji_new_view, this);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(ContextCompat.getColor(emojiContext, R.color.emoji_background));

        final ViewPager emojisPager = findViewById(R.id.emojis_pager);
        mTabLayout = findViewById(R.id.emojis_tab);
        final ImageButton backspace = findViewById(R.id.backspace);

        themeIconColor = ContextCompat.getColor(emojiContext, R.color.emoji_icons);

        final TypedValue value = new TypedValue();
        // Resolves the theme accent colour, following references, so value.data is the final
        // colour for the selected tab.
        emojiContext.getTheme().resolveAttribute(divstar.ico4a.R.attr.colorAccent, value, true);
        themeAccentColor = value.data;

        emojisPager.addOnPageChangeListener(this);

        // initButton sets and tints the backspace icon and returns the same button, so the touch
        // listener can be chained onto it.
        initButton(emojiContext, R.drawable.emoji_backspace, backspace)
                .setOnTouchListener(new RepeatListener(INITIAL_INTERVAL, NORMAL_INTERVAL, new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (onEmojiBackspaceClickListener != null) {
                            onEmojiBackspaceClickListener.onEmojiBackspaceClicked(v);
                        }
                    }
                }));

        emojiTabPagerAdapter = new EmojiTabPagerAdapter(
                emojiContext,
                onEmojiClickedlListener,
                onStickerClickedlListener,
                onEmojiLongClickedListener,
                onEmojiconPreview,
                onStickerPlusClickedListener,
                recentEmoji,
                recentSticker,
                enableStickers,
                colorManager
        );
        emojisPager.setAdapter(emojiTabPagerAdapter);

        // Creates one tab per adapter page, and the loop replaces each tab's view with an icon
        // button.
        mTabLayout.setupWithViewPager(emojisPager, false);
        for (int i = 0; i < mTabLayout.getTabCount(); i ++) {

            int emojiCategoryImage;

            // Tab 0 gets the smile icon and tab 1 the sticker icon; any further tab gets resource
            // id 0.
            switch (i){
                case 0:
                    emojiCategoryImage = R.drawable.ic_smile;
                    break;
                case 1:
                    emojiCategoryImage = R.drawable.ic_sticker;
                    break;
                default:
                    emojiCategoryImage = 0;
                    break;
            }

            ImageButton emojiButton = (ImageButton) LayoutInflater.from(getContext()).inflate(R.layout.emoji_category_fixed, null);

            // Copied into a final local so each click listener keeps its own page index.
            final int finalI = i;
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emojisPager.setCurrentItem(finalI);
                }
            });

            emojiButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), emojiCategoryImage));

            // All tabs start in the icon colour; onPageSelected then gives only the selected one
            // the accent colour.
            emojiButton.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);

            mTabLayout.getTabAt(i).setCustomView(emojiButton);
        }
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Restores the stored main tab, then calls onPageSelected directly because setCurrentItem
        // does not report a page that is already current, for example tab 0 just after setAdapter.
        // Any exception is only printed.
        try {
            final int lastMainTabPosition = LastPositionHolder.getInstance(BriviRioApplication.getInstance()).getLastMainTabPosition();
            emojisPager.setCurrentItem(lastMainTabPosition);
            onPageSelected(lastMainTabPosition);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ImageButton initButton(final Context context, @DrawableRes final int drawable,
                                   final ImageButton button) {
        button.setImageDrawable(AppCompatResources.getDrawable(context,drawable));
        button.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        return button;
    }

    public void setOnEmojiBackspaceClickListener(@Nullable final OnEmojiBackspaceClickListener onEmojiBackspaceClickListener) {
        this.onEmojiBackspaceClickListener = onEmojiBackspaceClickListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageSelected(int position) {

        // Only a real change of page moves the tint; repeated calls for the same page skip it.
        if(emojiTabLastSelectedIndex != position){
            // The bounds check skips an index outside the current tab range; every tab's custom
            // view is an ImageButton from the constructor, so the cast holds.
            if (emojiTabLastSelectedIndex >= 0 && emojiTabLastSelectedIndex < mTabLayout.getTabCount()) {
                final TabLayout.Tab tab = mTabLayout.getTabAt(emojiTabLastSelectedIndex);

                ImageButton imageButton = (ImageButton) tab.getCustomView();

                imageButton.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
            }

            final TabLayout.Tab newTab = mTabLayout.getTabAt(position);

            ImageButton imageButton = (ImageButton) newTab.getCustomView();

            imageButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);

            emojiTabLastSelectedIndex = position;
        }
        // Stored on every call, even when the page is unchanged, so the constructor can reopen on
        // it next time.
        LastPositionHolder.getInstance(BriviRioApplication.getInstance()).saveLastMainTabPosition(position);

    }
}
