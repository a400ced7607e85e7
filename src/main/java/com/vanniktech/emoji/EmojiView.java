/*
 * Builds the emoji picker page from the categories held by EmojiManager: a scrollable TabLayout
 * sits on top, and a weighted ViewPager fills the rest of the height. Page 0 is a
 * RecentEmojiGridView, and each later page is an EmojiGridView for one category, so the tab index
 * and the page index always match. Tab buttons only move the pager. onPageSelected then dims the
 * other tabs, refreshes the recent grid when it is shown, and stores the index in
 * LastPositionHolder. The constructor reads that stored index, clamps it and selects that page, so
 * the picker reopens on the last tab used.
 */
package com.vanniktech.emoji;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.google.android.material.tabs.TabLayout;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.listeners.OnEmojiClickedListener;
import com.vanniktech.emoji.listeners.OnEmojiconPreview;
import com.vanniktech.emoji.recent.RecentEmoji;
import com.vanniktech.emoji.recent.RecentEmojiGridView;
import com.vanniktech.emoji.ui.EmojiGridView;

/**
 * The emoji page: a row of category tabs over a pager with one grid per category. The first tab
 * holds the recent emojis and is refreshed each time it is selected. The selected tab is kept
 * across rebuilds.
 */
@SuppressLint("ViewConstructor")
final class EmojiView extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Alpha of every tab button except the selected one, which onPageSelected sets to 1.
     */
    private static final float UNSELECTED_ALPHA = 0.4f;

    private final TabLayout tabLayout;
    private final ViewPager emojisPager;
    private final EmojiCategory[] categories;
    @Nullable private final OnEmojiClickedListener onEmojiClickedListener;
    @Nullable private final OnEmojiLongClickedListener onEmojiLongClickedListener;
    private final OnEmojiconPreview onEmojiconPreview;
    @NonNull private final RecentEmoji recentEmoji;
    private final EmojiColorManager colorManager;
    /**
     * Set while page 0 exists in the pager and cleared in destroyItem, so onPageSelected only
     * refreshes a live grid.
     */
    @Nullable private RecentEmojiGridView recentGridView;

    EmojiView(final AppCompatActivity context,
              @Nullable final OnEmojiClickedListener onEmojiClickedListener,
              @Nullable final OnEmojiLongClickedListener onEmojiLongClickedListener,
              final OnEmojiconPreview onEmojiconPreview,
              @NonNull final RecentEmoji recentEmoji,
              final EmojiColorManager colorManager) {
        super(context);
        this.onEmojiClickedListener = onEmojiClickedListener;
        this.onEmojiLongClickedListener = onEmojiLongClickedListener;
        this.onEmojiconPreview = onEmojiconPreview;
        this.recentEmoji = recentEmoji;
        this.colorManager = colorManager;
        // Read once here; the adapter's page count and the tab icons both depend on this array, so
        // it must not change while the view exists.
        this.categories = EmojiManager.getInstance().getCategories();

        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.emoji_background));

        tabLayout = new TabLayout(context);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        emojisPager = new ViewPager(context);
        // Gives the pager an id, which Android needs to save and restore a view's state.
        emojisPager.setId(View.generateViewId());
        // Height 0 with weight 1 lets the pager take all the vertical space left under the tabs.
        addView(emojisPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        emojisPager.setAdapter(new CategoryPagerAdapter());
        emojisPager.addOnPageChangeListener(this);

        // With autoRefresh set to false, the tabs are not rebuilt when the adapter changes, so the
        // custom buttons set in the loop below are kept.
        tabLayout.setupWithViewPager(emojisPager, false);
        final int iconColor = ContextCompat.getColor(context, R.color.emoji_icons);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            final ImageButton button = (ImageButton) LayoutInflater.from(context).inflate(R.layout.emoji_category_fixed, null);
            // Tab 0 gets the recent icon, tinted with iconColor. Tab i gets the first emoji of
            // categories[i - 1], so every category must hold at least one emoji.
            if (i == 0) {
                button.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.emoji_recent));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            } else {
                // A category shows its first emoji as its icon.
                button.setImageDrawable(categories[i - 1].getEmojis()[0].getDrawable(context));
            }
            // Every button starts dimmed; onPageSelected then brightens the selected one.
            button.setAlpha(UNSELECTED_ALPHA);
            final int position = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    emojisPager.setCurrentItem(position);
                }
            });
            // getTabAt(i) is non-null here because i stays below getTabCount().
            tabLayout.getTabAt(i).setCustomView(button);
        }

        // onPageSelected is called directly because setCurrentItem reports nothing when the item
        // is already current.
        final int lastPosition = Math.min(Math.max(0, lastPositionHolder(context).getLastPosition()),
                tabLayout.getTabCount() - 1);
        // lastPosition is clamped into 0 to tabCount - 1. With 9 tabs, a stored 12 becomes 8 and a
        // stored -1 becomes 0.
        emojisPager.setCurrentItem(lastPosition);
        onPageSelected(lastPosition);
    }

    private static LastPositionHolder lastPositionHolder(final Context context) {
        // Prefers the application singleton and falls back to the context's application context,
        // so the holder is given an application-level context rather than the activity.
        final Context appContext = BriviRioApplication.getInstance() != null ? BriviRioApplication.getInstance() : context.getApplicationContext();
        return LastPositionHolder.getInstance(appContext);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // Only custom views are faded; a tab with no custom view is skipped.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            final View tabView = tabLayout.getTabAt(i).getCustomView();
            if (tabView != null) {
                tabView.setAlpha(i == position ? 1f : UNSELECTED_ALPHA);
            }
        }
        // The recent list may have changed since the grid was built, so it is reloaded each time
        // page 0 is selected. It is null when the pager has destroyed page 0.
        if (position == 0 && recentGridView != null) {
            recentGridView.invalidateEmojis();
        }
        // Also runs for the constructor's own call, so the clamped position is written back.
        lastPositionHolder(getContext()).saveLastPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /**
     * Page 0 is the recent grid, page i the grid of category i - 1.
     */
    private final class CategoryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The extra page is the recent grid at index 0.
            return categories.length + 1;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final View page;
            if (position == 0) {
                // The reference is kept so onPageSelected can call invalidateEmojis on this grid
                // later.
                recentGridView = new RecentEmojiGridView(container.getContext())
                        .init(onEmojiClickedListener, onEmojiLongClickedListener, recentEmoji);
                page = recentGridView;
            } else {
                page = new EmojiGridView(container.getContext()).init(onEmojiClickedListener,
                        onEmojiLongClickedListener, onEmojiconPreview, categories[position - 1],
                        colorManager, recentEmoji);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
            // Clears the reference only when the recent page is the one removed, so a category
            // page's removal leaves it alone.
            if (object == recentGridView) {
                recentGridView = null;
            }
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Each page object is itself the view added to the container.
            return view == object;
        }
    }
}
