/*
 * Hosts the sticker shop screen: a tabbed pager of sticker categories under a rotating banner of
 * featured packs. onCreate binds the views and then starts two separate server requests, whose
 * results build the two pagers. The categories request also controls the progress bar, while a
 * failed featured request is only logged. Once featured packs arrive, a Runnable posted to
 * mUiHandler advances the banner every 25 seconds, and onDestroy removes it. The menu's settings
 * action opens the pack settings screen.
 */
package com.brivirio.messenger.module.stickershop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.server.facade.impl.sticker.ResponseItems;
import com.brivirio.messenger.common.server.facade.impl.sticker.StickerCategory;
import com.brivirio.messenger.common.ui.CircleIndicator;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.stickershop.settings.StickerPackSettingsActivity;
import com.brivirio.messenger.utils.ErrorUtils;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class StickerShopActivity extends BaseActivity {

    /**
     * 25 seconds converts to 25000 milliseconds, the pause between banner page changes.
     */
    private static final long FEATURED_CHANGE_DELAY = TimeUnit.SECONDS.toMillis(25);

    /**
     * Created in the field initializer, so it posts to the looper of the thread that constructs
     * the activity.
     */
    private Handler mUiHandler = new Handler();

    @Bind(R.id.viewPager)
    protected ViewPager mViewPager;

    @Bind(R.id.featuredViewPager)
    protected ViewPager mFeaturedViewPager;

    @Bind(R.id.featuredIndicator)
    protected CircleIndicator mFeaturedCircleIndicator;

    @Bind(R.id.featuredContainer)
    protected View mFeaturedContainer;

    @Bind(R.id.tabs)
    protected TabLayout mTabLayout;

    @Bind(R.id.progressBar)
    protected ContentLoadingProgressBar mProgressBar;

    /**
     * Stays null until the featured packs load, which is why onDestroy checks it before removing
     * callbacks.
     */
    private Runnable mTimerRunnable;

    public static void start(Context context) {
        context.startActivity(new Intent(context, StickerShopActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_shop);
        initActionBar(true);

        // Must follow setContentView, since the bound ids only exist once the layout is inflated.
        ButterKnife.bind(this);
        setTitle(R.string.sticker_shop);

        // The bar stays visible until the categories request either succeeds or fails; both
        // callbacks hide it.
        mProgressBar.setVisibility(View.VISIBLE);

        mCompositeDisposable.add(getCoreService().getApiManager().getCategories()
                .subscribe(new Consumer<ResponseItems<List<StickerCategory>>>() {
                    @Override
                    public void accept(ResponseItems<List<StickerCategory>> response) throws Exception {
                        mProgressBar.setVisibility(View.GONE);

                        // The order of the returned categories becomes the tab order.
                        StickerShopPagerAdapter adapter = new StickerShopPagerAdapter(getSupportFragmentManager(), response.getData().getItems());
                        mViewPager.setAdapter(adapter);
                        // Runs after setAdapter so the tabs are created from the adapter's page
                        // titles.
                        mTabLayout.setupWithViewPager(mViewPager);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("error", throwable);
                        mProgressBar.setVisibility(View.GONE);
                        toast(ErrorUtils.parseErrors(StickerShopActivity.this, throwable));
                    }
                }));

        mCompositeDisposable.add(getCoreService().getApiManager().getFeaturedPacks()
                .subscribe(new Consumer<ResponseItems<List<ApiStickerPack>>>() {
                    @Override
                    public void accept(ResponseItems<List<ApiStickerPack>> response) throws Exception {
                        final List<ApiStickerPack> featuredPacks = response.getData().getItems();
                        final FeaturedStickerPackAdapter featuredStickerPackAdapter = new FeaturedStickerPackAdapter(getSupportFragmentManager(), featuredPacks);
                        mFeaturedViewPager.setAdapter(featuredStickerPackAdapter);
                        // The indicator is attached only after the adapter is set, so it can read
                        // the page count.
                        mFeaturedCircleIndicator.setViewPager(mFeaturedViewPager);

                        // An empty featured list hides the whole banner area; otherwise it is
                        // shown.
                        if (featuredPacks.isEmpty()) {
                            mFeaturedContainer.setVisibility(View.GONE);
                        } else {
                            mFeaturedContainer.setVisibility(View.VISIBLE);
                        }

                        // Cycles through the featured packs, wrapping back to the first one
                        mTimerRunnable = new Runnable() {

                            // Starts at 0, the page the pager shows first, and keeps its value
                            // between runs.
                            private int page;

                            @Override
                            public void run() {
                                // The page wraps once it reaches the last index. With 3 packs,
                                // count - 1 = 2, so successive runs give pages 1, 2, 0, 1, and so
                                // on. With one pack, 0 >= 0 always resets to page 0. With none, 0
                                // >= -1 also gives 0.
                                if (page >= featuredStickerPackAdapter.getCount() - 1) {
                                    page = 0;
                                } else {
                                    ++page;
                                }

                                mFeaturedViewPager.setCurrentItem(page, true);
                                // Each run reposts itself, so the cycle keeps going until
                                // onDestroy removes the callback.
                                mUiHandler.postDelayed(this, FEATURED_CHANGE_DELAY);
                            }
                        };

                        // The first change happens only after a full delay, not at once.
                        mUiHandler.postDelayed(mTimerRunnable, FEATURED_CHANGE_DELAY);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures here are only logged: the banner keeps whatever visibility the
                        // layout gives it, and no timer is started.
                        logger.error("error loadStickerImage feature", throwable);
                    }
                }));

        getCoreService().getStickerManager().updateStickers();
    }

    @Override
    protected void onDestroy() {
        if (mTimerRunnable != null) {
            // Removing the callback breaks the self-reposting chain. Without it, the runnable
            // would keep driving the banner pager after the activity is destroyed.
            mUiHandler.removeCallbacks(mTimerRunnable);
        }

        getCoreService().getStickerManager().loadViewedCount();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sticker_pack, menu);

        // The menu is added before delegating, and the superclass result decides whether it is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The settings item is handled here and consumed by returning true; every other item
            // falls through to the superclass.
            case R.id.actionSettings:
                startActivity(new Intent(this, StickerPackSettingsActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
