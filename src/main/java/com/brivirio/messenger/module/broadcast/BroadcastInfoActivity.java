/*
 * Info screen for a broadcast. The base class loads mBubble, and then this screen inflates the
 * layout, binds the views and calls updateBubble. updateBubble sets the collapsing toolbar title
 * to the bubble name and the subtitle to its creation interval, then builds a members tab and a
 * media tab. The base class calls updateBubble again on each OK BubbleUpdatedEvent.
 */
package com.brivirio.messenger.module.broadcast;

import android.os.Bundle;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.TabPagerAdapter;
import com.brivirio.messenger.module.gallery.info.AbstractMediaInfoFragment;
import com.brivirio.messenger.module.group.BubbleInfoMembersFragment;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.text.MessageFormat;

public class BroadcastInfoActivity extends BaseBroadcastActivity {

    @Bind(R.id.viewPager)
    protected ViewPager mViewPager;
    @Bind(R.id.tabs)
    protected TabLayout mTabLayout;
    @Bind(R.id.toolbarLayout)
    protected SubtitleCollapsingToolbarLayout mToolbarLayout;
    @Bind(R.id.nestedSrollView)
    protected NestedScrollView mNestedScrollView;

    private TabPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate loads mBubble before the views that display it are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_info);
        initActionBar(true);
        ButterKnife.bind(this);
        setTitle(R.string.broadcast_info_activity_title);
        // Sets the toolbar scrim fade to 300 milliseconds.
        mToolbarLayout.setScrimAnimationDuration(300);
        mNestedScrollView.setFillViewport(true);

        // Called only after bind, because updateBubble writes to the bound views.
        updateBubble();
    }

    @Override
    protected void updateBubble() {
        mToolbarLayout.setTitle(BubbleUtils.getBubbleName(mBubble));
        // The formatted creation interval fills argument 0 of the group_created_pattern string.
        mToolbarLayout.setSubtitle(MessageFormat.format(
                getString(R.string.group_created_pattern), DateTimeUtils.getFormatInterval(mBubble.getCreated())));

        AbstractMediaInfoFragment mediaFragment = AbstractMediaInfoFragment.getInstanceForBubble(mBubble.getId(), getDesignType());
        // Each refresh creates a new adapter with fresh fragments and links the tabs to the pager
        // again.
        mPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mPagerAdapter.addFragment(BubbleInfoMembersFragment.createFor(mBubble), getString(R.string.bubble_info_members));
        mPagerAdapter.addFragment(mediaFragment, getString(R.string.clamp_menu_media));
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }
}
