/*
 * Hosts the picker as two swipeable tabs, stickers first and masks second, each a
 * DrawImageFragment created with its type. A caller opens it with start and receives the chosen
 * image in onActivityResult under REQ_DRAW_RES_PICK. The image is read from the
 * ARG_KEY_DRAWABLE_RES_ID or ARG_KEY_FILE_PATH extra that the fragment sets. The content
 * background follows the selected tab through the page listener.
 */
package com.brivirio.messenger.module.gallery.edit.imgdraw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.TabPagerAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.google.android.material.tabs.TabLayout;

public class DrawImagePickActivity extends BaseActivity {
    /**
     * Key for the fragment argument that holds the type; the other two keys name the result
     * extras.
     */
    public static final String ARG_KEY_TYPE = "arg_key_type";
    public static final String ARG_KEY_DRAWABLE_RES_ID = "arg_key_drawable_res_id";
    public static final String ARG_KEY_FILE_PATH = "arg_key_file_path";

    public static final int TYPE_STICKER = 0;
    public static final int TYPE_MASK = 1;

    /**
     * Request code for startActivityForResult; the caller's onActivityResult compares against it.
     */
    public static final int REQ_DRAW_RES_PICK = 54;

    protected
    @Bind(R.id.content)
    View mContent;
    @Bind(R.id.tabs)
    protected TabLayout mTabLayout;
    @Bind(R.id.viewPager)
    protected ViewPager mViewPager;

    private TabPagerAdapter mTabPagerAdapter;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, DrawImagePickActivity.class);
        activity.startActivityForResult(intent, REQ_DRAW_RES_PICK);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pick);
        initActionBar(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_vector);

        // Must follow setContentView, since binding looks the views up in the content just set.
        ButterKnife.bind(this);

        mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        DrawImageFragment stickerFragment = DrawImageFragment.create(TYPE_STICKER);
        DrawImageFragment maskFragment = DrawImageFragment.create(TYPE_MASK);

        // Adding order defines page positions: stickers are 0 and masks are 1. onPageSelected
        // relies on this to pick the background colour.
        mTabPagerAdapter.addFragment(stickerFragment, getString(R.string.draw_image_stickers));
        mTabPagerAdapter.addFragment(maskFragment, getString(R.string.draw_image_mask));

        mViewPager.setAdapter(mTabPagerAdapter);

        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabTextColors(ContextCompat.getColor(this, android.R.color.white),
                ContextCompat.getColor(this, R.color.colorPrimaryDark));
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        mTabPagerAdapter.notifyDataSetChanged();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    setBg(R.color.black_alpha_middle);
                } else if (position == 1) {
                    setBg(R.color.draw_mask_background);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The listener was added after the adapter, so onPageSelected is not reported for the
        // first page shown. The background for page 0 is therefore set here directly.
        setBg(R.color.black_alpha_middle);
    }

    /**
     * Receives colour resource ids from this class; setBackgroundResource accepts any resource
     * that resolves to a drawable, colours included.
     */
    public void setBg(@androidx.annotation.DrawableRes int resId) {
        mContent.setBackgroundResource(resId);
    }
}
