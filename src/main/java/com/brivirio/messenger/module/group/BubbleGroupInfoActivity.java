/*
 * Shows a group's info screen with a collapsing toolbar header, an avatar and a two-tab pager
 * holding members and media. onCreate inflates and binds the views, builds the pager and then
 * calls updateBubble, which can run again later to refresh the header, avatar and debug hash,
 * reselect the last tab and rebuild the options menu. mBubble and mBubbleManager come from the
 * base class. Member and leave-button changes are not applied here but posted as sticky events on
 * the core service's event bus for other components to pick up.
 */
package com.brivirio.messenger.module.group;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ui.OnPageChangeListenerAdapter;
import com.brivirio.messenger.common.ui.TabPagerAdapter;
import com.brivirio.messenger.module.gallery.info.AbstractMediaInfoFragment;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.text.MessageFormat;

public class BubbleGroupInfoActivity extends BaseGroupInfoActivity {

    @Bind(R.id.hash)
    protected TextView mHash;

    @Bind(R.id.image)
    protected ImageView mImageView;

    @Bind(R.id.nestedSrollView)
    protected NestedScrollView mNestedScrollView;

    @Bind(R.id.toolbarLayout)
    protected SubtitleCollapsingToolbarLayout mToolbarLayout;

    @Bind(R.id.tabs)
    protected TabLayout mTabLayout;

    @Bind(R.id.viewPager)
    protected ViewPager mViewPager;

    /**
     * Index of the selected tab, kept current by the page listener in onCreate, so updateBubble
     * can reselect it instead of jumping back to the members tab at 0.
     */
    private int mLastPagerPosition = 0;

    private TabPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        initActionBar(true);
        // Binding has to follow setContentView, because the fields are looked up in the inflated
        // layout and every later line in onCreate uses them.
        ButterKnife.bind(this);
        mToolbarLayout.setScrimAnimationDuration(300);
        // Lets short tab content stretch to the scroll view's full height.
        mNestedScrollView.setFillViewport(true);

        mViewPager.addOnPageChangeListener(new OnPageChangeListenerAdapter() {
            @Override
            public void onPageSelected(int position) {
                mLastPagerPosition = position;
            }
        });

        // Pages are added in a fixed order, members at index 0 and media at 1, so the stored pager
        // position maps to the same tab each time.
        AbstractMediaInfoFragment mediaFragment = AbstractMediaInfoFragment.getInstanceForBubble(mBubble.getId(), getDesignType());
        mPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mPagerAdapter.addFragment(BubbleInfoMembersFragment.createFor(mBubble), getString(R.string.bubble_info_members));
        mPagerAdapter.addFragment(mediaFragment, getString(R.string.clamp_menu_media));
        mViewPager.setAdapter(mPagerAdapter);

        // Builds the tabs from the adapter's page titles, so it has to come after setAdapter.
        mTabLayout.setupWithViewPager(mViewPager);
        // Runs last because it needs the bound views and the adapter that setCurrentItem acts on.
        updateBubble();
    }

    @Override
    public void updateBubble() {
        mToolbarLayout.setTitle(BubbleUtils.getBubbleName(mBubble));
        mToolbarLayout.setSubtitle(MessageFormat.format(getString(R.string.group_created_pattern), DateTimeUtils.getFormatInterval(mBubble.getCreated())));
        Contact owner = mBubbleManager.getOwner(mBubble);
        // The third header line is only written when an owner is found; on a later refresh with no
        // owner, the earlier text stays.
        if (owner != null) {
            mToolbarLayout.set3Line(MessageFormat.format(getString(R.string.group_created_by), owner.getName()));
        }
        String avatarUrl = mBubble.getAvatarUrl();
        ImageLoader loader = BriviRioApplication.getImageLoader();
        // A blank avatar URL shows the built-in group placeholder instead of starting a load.
        if (StringUtils.isBlank(avatarUrl)) {
            mImageView.setImageResource(R.drawable.ic_no_photo_group_vector);
        } else {
            loader.displayImage(avatarUrl, mImageView);
        }
        mViewPager.setCurrentItem(mLastPagerPosition);

        BriviRioApplication app = BriviRioApplication.getInstance();
        // The hash view is shown only when the application is in debug mode, and it then lists the
        // group's jid uid and key.
        boolean debugEnabled = app.isDebugEnabled();
        mHash.setVisibility(debugEnabled ? View.VISIBLE : View.GONE);
        if (debugEnabled) {
            mHash.setText(
                    MessageFormat.format("jid {0}\n my key {1}", JidUtils.getUid(mBubble), mBubble.getKey())
            );
        }

        // Rebuilds the menu so onCreateOptionsMenu checks admin permission again against the
        // updated group.
        invalidateOptionsMenu();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only admins get the rename menu; returning true shows the menu in either case.
        if (hasAdminPermission()) {
            getMenuInflater().inflate(R.menu.menu_bubble_edit, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_rename:
                rename();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateMembers() {
        // Posted as a sticky event, so a subscriber that registers later, such as a pager
        // fragment, still receives the latest group.
        getCoreService().getEventBus().postSticky(new UpdateMembersEvent(mBubble));
    }

    @Override
    public void updateLeaveButtonStatus() {
        getCoreService().getEventBus().postSticky(new UpdateLeaveStatusEvent(mBubble));
    }

    @OnClick(R.id.image)
    protected void onImageClick() {
        // Only an admin of a loaded group may replace its picture; for anyone else a tap does
        // nothing.
        if (mBubble == null) return;
        if (isIAdminOf(mBubble)) {
            changePicture(mBubble);
        }
    }

    @OnClick(R.id.hash)
    protected void hashClick() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Hash copied", mHash.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Hash copied", Toast.LENGTH_SHORT).show();
    }
}
