/*
 * Binds the sticker shop screen's views into StickerShopActivity. bind finds each required view by
 * id and casts it to its field's type: the category pager, tab strip, progress bar, featured
 * pager, featured indicator and featured container. Any missing id makes binding fail. unbind
 * nulls all six fields so the activity stops referencing the view tree.
 */
package com.brivirio.messenger.module.stickershop;

import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.CircleIndicator;
import com.google.android.material.tabs.TabLayout;

public class StickerShopActivity$$ViewBinder<T extends StickerShopActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
        target.mViewPager = (ViewPager) finder.castView(view, R.id.viewPager, "field 'mViewPager'");
        view = (View) finder.findRequiredView(source, R.id.tabs, "field 'mTabLayout'");
        target.mTabLayout = (TabLayout) finder.castView(view, R.id.tabs, "field 'mTabLayout'");
        view = (View) finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        target.mProgressBar = (ContentLoadingProgressBar) finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
        view = (View) finder.findRequiredView(source, R.id.featuredViewPager, "field 'mFeaturedViewPager'");
        target.mFeaturedViewPager = (ViewPager) finder.castView(view, R.id.featuredViewPager, "field 'mFeaturedViewPager'");
        view = (View) finder.findRequiredView(source, R.id.featuredIndicator, "field 'mFeaturedCircleIndicator'");
        target.mFeaturedCircleIndicator = (CircleIndicator) finder.castView(view, R.id.featuredIndicator, "field 'mFeaturedCircleIndicator'");
        view = (View) finder.findRequiredView(source, R.id.featuredContainer, "field 'mFeaturedContainer'");
        // The featured container field is declared as a plain View, so no cast is needed here.
        target.mFeaturedContainer = view;
    }

    @Override
    public void unbind(T target) {
        // These are the same six fields that bind set, so every view reference is released
        // together.
        target.mViewPager = null;
        target.mTabLayout = null;
        target.mProgressBar = null;
        target.mFeaturedViewPager = null;
        target.mFeaturedCircleIndicator = null;
        target.mFeaturedContainer = null;
    }
}
