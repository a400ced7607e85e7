/*
 * Shows a sticker picker in which a tab strip and a ViewPager hold one page for recent stickers
 * followed by one page per sticker pack that the sticker manager reports. The constructor inflates
 * the layout, wires the plus and search buttons to the plus listener, and builds the tabs.
 * initTabs rebuilds the adapter and tab icons, both on construction and whenever a
 * ReloadStickersEvent arrives on the core service's event bus, which the view joins only while
 * attached to a window. onPageSelected persists the chosen page, tints the recent tab and shows
 * the bottom container again.
 */
package com.vanniktech.emoji;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.core.event.sticker.ReloadStickersEvent;
import com.brivirio.messenger.core.manager.StickerManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.vanniktech.emoji.emoji.DbStickerCategory;
import com.vanniktech.emoji.emoji.RecentSticker;
import com.vanniktech.emoji.emoji.StickerCategory;
import com.vanniktech.emoji.listeners.OnEmojiconPreview;
import com.vanniktech.emoji.listeners.OnStickerClickedListener;
import com.vanniktech.emoji.listeners.OnStickerPlusClickedListener;
import com.vanniktech.emoji.recent.IRecentSticker;
import com.vanniktech.emoji.recent.RecentEmoji;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

@SuppressLint("ViewConstructor")
public final class StickerView extends FrameLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Only used to log reload events.
	 */
	private  Logger logger = LoggerProvider.getLogger(getClass());

	private final TabLayout mTabLayout;
    private final @ColorInt int themeIconColor;
    private final @ColorInt int themeAccentColor;

    final ViewPager emojisPager;
    /**
     * -1 means no page has been handled yet, so the first onPageSelected call always runs the
     * tinting branch.
     */
    private int emojiTabLastSelectedIndex = -1;
    private StickerPagerAdapter emojiPagerAdapter;
    final OnStickerClickedListener onEmojiClickedListener;
    final OnEmojiLongClickedListener onEmojiLongClickedListener;
    final OnEmojiconPreview onEmojiconPreview;
    final OnStickerPlusClickedListener onStickerPlusClickedListener;
    @NonNull final RecentEmoji recentEmoji;
    @NonNull final IRecentSticker recentSticker;
    final EmojiColorManager colorManager;
    /**
     * Passed to the pager adapter and slid back to translationY 0 on every page selection.
     */
    private View mBottomContainer;
    private ImageView mSearch;

    /**
     * Used by loadPackImage to build the local icon file for a pack.
     */
    private StickerManager mStickerManager;


    StickerView(final AppCompatActivity emojiContext,
                final OnStickerClickedListener onEmojiClickedListener,
                final OnEmojiLongClickedListener onEmojiLongClickedListener,
                final OnEmojiconPreview onEmojiconPreview,
                final OnStickerPlusClickedListener onStickerPlusClickedListener,
                @NonNull final RecentEmoji recentEmoji,
                @NonNull final IRecentSticker recentSticker,
                final EmojiColorManager colorManager
                ) {
        super(emojiContext);

        this.onEmojiClickedListener = onEmojiClickedListener;
        this.onEmojiLongClickedListener = onEmojiLongClickedListener;
        this.onEmojiconPreview = onEmojiconPreview;
        this.onStickerPlusClickedListener = onStickerPlusClickedListener;
        this.recentEmoji = recentEmoji;
        this.recentSticker = recentSticker;
        this.colorManager = colorManager;

        // Resolved once here, while initTabs asks the core service for the manager again on each
        // rebuild.
        mStickerManager = BriviRioApplication.getInstance().getCoreService().getStickerManager();

        // The layout must be inflated into this view before any findViewById below can find its
        // children.
        inflate(emojiContext, com.brivirio.messenger.R.layout.sticker_view, this);
        setBackgroundColor(ContextCompat.getColor(emojiContext, com.brivirio.messenger.R.color.emoji_background));

        themeIconColor = ContextCompat.getColor(emojiContext, com.brivirio.messenger.R.color.emoji_icons);

        final TypedValue value = new TypedValue();
        // With resolveRefs true a colour reference is followed, so value.data holds the final
        // accent colour used for the selected recent tab.
        emojiContext.getTheme().resolveAttribute(divstar.ico4a.R.attr.colorAccent, value, true);
        themeAccentColor = value.data;

        mBottomContainer = findViewById(com.brivirio.messenger.R.id.bottom_container);

        emojisPager = findViewById(com.brivirio.messenger.R.id.emojis_pager);
        mTabLayout = findViewById(com.brivirio.messenger.R.id.emojis_tab);

        View v = findViewById(com.brivirio.messenger.R.id.addPlus);


        emojisPager.addOnPageChangeListener(this);

        mSearch = findViewById(com.brivirio.messenger.R.id.search_sticker);
        mSearch.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);



        // Both buttons call the same optional listener, checked for null at click time, so a
        // missing listener makes the clicks do nothing.
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StickerView.this.onStickerPlusClickedListener != null) {
                    StickerView.this.onStickerPlusClickedListener.onStickerPlusClicked();
                }
            }
        });

        mSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StickerView.this.onStickerPlusClickedListener != null) {
                    StickerView.this.onStickerPlusClickedListener.onStickerSearchClicked();
                }
            }
        });

        // Runs after all fields and listeners are set, since building the tabs calls
        // onPageSelected, which uses the tab layout, adapter and bottom container.
        initTabs();

    }


    /**
     * method which is be invocked when sticker pack is changed or add or deleted
     */
    public void onEventMainThread(ReloadStickersEvent event) {
    	// Rebuilds the whole pager and tab strip, replacing the adapter and every tab view.
    	logger.debug("ReloadStickersEvent");
    	initTabs();
    }

    /**
     * Initializes the tabs and can be called again to re-init all tabs. The recent tab, which
     * shows the most recently used stickers, gets a fixed icon while the other sticker-pack icons are loaded.
     */
    private void initTabs() {

        // Category order fixes page order: the recent category is always index 0, then packs in
        // the order returned. For example, three packs give four categories, with tabs 0 to 3 and
        // tab 0 for recent stickers.
        List<StickerPack> stickerPacks = BriviRioApplication.getInstance().getCoreService().getStickerManager().getPayedAndVisibleStickerPacks();

        List<StickerCategory> stickerCategories = new ArrayList<>();
        StickerCategory recentSticker = new RecentSticker();
        stickerCategories.add(recentSticker);
        for (StickerPack stickerPack : stickerPacks){
            StickerCategory stickerCategory = new DbStickerCategory(stickerPack);
            stickerCategories.add(stickerCategory);
        }

        emojiPagerAdapter = new StickerPagerAdapter(onEmojiClickedListener,
                onEmojiLongClickedListener, recentEmoji, this.recentSticker,
                onEmojiconPreview, stickerCategories, colorManager, mBottomContainer);

        emojisPager.setAdapter(emojiPagerAdapter);

        // Creates one tab per adapter page; the loop below indexes stickerCategories by tab
        // position, so it relies on the adapter giving one page per category.
        mTabLayout.setupWithViewPager(emojisPager, false);

        //init tab-layout
        for (int i = 0; i < mTabLayout.getTabCount(); i ++) {

            final StickerCategory emojiCategory = stickerCategories.get(i);

            final ImageView emojiButton;

            // Only the recent tab uses an ImageButton with a tinted fixed drawable; pack tabs are
            // plain ImageViews filled from the pack icon, which is why tinting in onPageSelected
            // is limited to position 0.
            if ( emojiCategory.isRecent() ) {

                ImageButton recentButton = (ImageButton) LayoutInflater.from(getContext()).inflate(com.brivirio.messenger.R.layout.emoji_category_fixed, null);
                emojiButton = recentButton;

                recentButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), com.brivirio.messenger.R.drawable.emoji_recent));

                recentButton.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
            }else {

                emojiButton = (ImageView) LayoutInflater.from(getContext()).inflate(com.brivirio.messenger.R.layout.sticker_category_fixed, null);
                loadPackImage(emojiButton, emojiCategory);
            }

            // Copied into a final local so each click listener keeps its own page index.
            final int finalI = i;
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emojisPager.setCurrentItem(finalI);
                }
            });

            mTabLayout.getTabAt(i).setCustomView(emojiButton);
        }

        // Restores the page last stored by onPageSelected, which also survives rebuilds from
        // reload events.
        final int stickerLastPosition = LastPositionHolder.getInstance(BriviRioApplication.getInstance()).getStickerLastPosition();
        emojisPager.setCurrentItem(stickerLastPosition);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        try {
            // Called directly because setCurrentItem does not report a page that is already
            // current, such as position 0 right after setAdapter; any exception thrown here is
            // ignored.
            onPageSelected(stickerLastPosition);
        }catch (Exception e) {
        }


    }

    /**
     * With retry true the icon is loaded from the file the sticker manager creates for the pack;
     * if that fails, a second load with retry false uses the category's icon URL. That second load
     * does not fall back again, so there are at most two attempts per icon. Fetched source data is
     * kept in Glide's disk cache.
     */
    private void loadPackImage(final ImageView imageView, final StickerCategory stickerCategory, final boolean retry) {
        final Object loadModel = retry? mStickerManager.createIconFileForPack(stickerCategory.getStickerPack()) : stickerCategory.getIconUrl();
        Glide.with(BriviRioApplication.getInstance()).setDefaultRequestOptions(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)).load(loadModel).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (retry) {
                    // Glide takes no new load from inside its callback, so the fallback load is posted.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadPackImage(imageView, stickerCategory, false);
                        }
                    });
                }
                // Returning false in both callbacks lets Glide handle the target as usual, such as
                // setting the loaded drawable or an error placeholder.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(imageView);
    }

    /**
     * Entry point for tab building; always starts with the local icon file.
     */
    private void loadPackImage(final ImageView imageView, final StickerCategory stickerCategory) {
        loadPackImage(imageView, stickerCategory, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {

        // Saved on every call, even when the page is unchanged, so initTabs can restore it later.
        LastPositionHolder.getInstance(BriviRioApplication.getInstance()).saveStickerLastPosition(position);

        if (emojiTabLastSelectedIndex != position) {
            // Returning to the recent page refreshes its list so stickers used on other pages
            // appear.
            if (position == 0) {
                emojiPagerAdapter.invalidateRecentStickers();
            }
            // The bounds check guards against a stale index after a rebuild has left fewer tabs.
            if (emojiTabLastSelectedIndex >= 0 && emojiTabLastSelectedIndex < mTabLayout.getTabCount()) {
                final TabLayout.Tab tab = mTabLayout.getTabAt(emojiTabLastSelectedIndex);
                if(emojiTabLastSelectedIndex == 0) {
                    ImageButton imageButton = (ImageButton) tab.getCustomView();
                    imageButton.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                }
            }

            final TabLayout.Tab newTab = mTabLayout.getTabAt(position);
            if(position == 0) {
                ImageButton imageButton = (ImageButton) newTab.getCustomView();
                imageButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
            }
            emojiTabLastSelectedIndex = position;
        }
        // Every page selection brings the bottom container fully back into view, whatever offset
        // the pages gave it.
        mBottomContainer.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
        
    }

    @Override
    public void onPageScrollStateChanged(int state) {}


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach limits reload events to the time the
        // view is on screen and keeps the bus from holding a detached view.
        BriviRioApplication.getInstance().getCoreService().getEventBus().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        BriviRioApplication.getInstance().getCoreService().getEventBus().unregister(this);
        super.onDetachedFromWindow();
    }
}
