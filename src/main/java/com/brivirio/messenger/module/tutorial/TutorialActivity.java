/*
 * Shows a six-page tutorial in a ViewPager, where each page is a TutorialFragment that
 * TutorialPagerAdapter builds from a TutorialItem. Each item holds an animation JSON asset path
 * plus a title and a subtitle string. The first page's animation starts when the adapter reports
 * that fragment initialized, and later pages start playing when the pager selects them. The
 * page-change listener also swaps the skip and done controls so that done shows only on the last
 * page, and both controls just finish the activity.
 */
package com.brivirio.messenger.module.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BaseFragmentPagerAdapter;
import com.brivirio.messenger.common.ui.CircleIndicator;
import com.brivirio.messenger.common.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends BaseActivity {
    /**
     * Starts the tutorial with no extras; everything it shows is built in onCreate.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, TutorialActivity.class);
        context.startActivity(starter);
    }

    @Bind(R.id.featuredIndicator)
    protected CircleIndicator mFeaturedCircleIndicator;

    @Bind(R.id.viewPager)
    protected ViewPager mViewPager;

    @Bind(R.id.skip)
    protected View mSkip;

    @Bind(R.id.done)
    protected View mDone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // Binding must follow setContentView so the ids resolve against the inflated layout, and
        // the bound fields are used below.
        ButterKnife.bind(this);

        // Order in this list is page order in the pager, so the last entry added is the page that
        // reveals done.
        List<TutorialItem> items = new ArrayList<>();
        items.add(new TutorialItem("tutorial/01.json"
                , getString(R.string.tutorial_1_title)
                , getString(R.string.tutorial_1_subtitle)));

        items.add(new TutorialItem("tutorial/02.json"
                , getString(R.string.tutorial_2_title)
                , getString(R.string.tutorial_2_subtitle)));

        items.add(new TutorialItem("tutorial/03.json"
                , getString(R.string.tutorial_3_title)
                , getString(R.string.tutorial_3_subtitle)));

        items.add(new TutorialItem("tutorial/04.json"
                , getString(R.string.tutorial_4_title)
                , getString(R.string.tutorial_4_subtitle)));

        items.add(new TutorialItem("tutorial/05.json"
                , getString(R.string.tutorial_5_title)
                , getString(R.string.tutorial_5_subtitle)));

        items.add(new TutorialItem("tutorial/06.json"
                , getString(R.string.tutorial_6_title)
                , getString(R.string.tutorial_6_subtitle)));

        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager(), items);
        adapter.setListener(new BaseFragmentPagerAdapter.InitializerListener<TutorialFragment>() {
            @Override
            public void onInitialized(final TutorialFragment tutorialFragment, final int position) {
                // The pager opens on page 0 without an onPageSelected call for it, so page 0 is
                // played from here instead.
                if (0 == position) {
                    tutorialFragment.play();
                }
            }
        });


        mViewPager.setAdapter(adapter);
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // The cast relies on this adapter producing only TutorialFragment pages; play()
                // defers itself if that fragment's view is not created yet.
                TutorialFragment tutorialFragment = (TutorialFragment) adapter.getRegisteredFragment(position);
                tutorialFragment.play();

                // With six items getCount() - 1 is 5, so selecting index 5 shows done and hides
                // skip, and any index from 0 to 4 does the reverse. INVISIBLE keeps the hidden
                // control's layout space.
                if (position == adapter.getCount() - 1) {
                    mDone.setVisibility(View.VISIBLE);
                    mSkip.setVisibility(View.INVISIBLE);
                } else {
                    mDone.setVisibility(View.INVISIBLE);
                    mSkip.setVisibility(View.VISIBLE);
                }
            }
        };
        mViewPager.addOnPageChangeListener(onPageChangeListener);

        // Done starts hidden because the first page is not the last one and no selection event
        // arrives for it.
        mDone.setVisibility(View.INVISIBLE);
        mFeaturedCircleIndicator.setViewPager(mViewPager);

    }

    /**
     * Skip and done both close the tutorial; only their visibility differs by page.
     */
    @OnClick(R.id.skip)
    protected void skip() {
        finish();
    }

    @OnClick(R.id.done)
    protected void done() {
        finish();
    }
}
