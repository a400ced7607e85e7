/*
 * Shows a group's info in the business design, with its name, creation time, avatar over a blurred
 * copy of it, a media fragment in a container and a full-screen overlay for a large avatar.
 * Tapping the avatar opens the overlay with a fade-in, and tapping the overlay or pressing back
 * closes it. A long press lets an admin change the picture. updateMembers and
 * updateLeaveButtonStatus do nothing in this design.
 */
package com.brivirio.messenger.module.group;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.module.gallery.info.AbstractMediaInfoFragment;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.text.MessageFormat;

public class BusinessGroupInfoActivity extends BaseGroupInfoActivity {

    @Bind(R.id.blurred_image)
    ImageView mBlurredImage;

    @Bind(R.id.image)
    BrivirioImageView mGroupImageView;

    @Bind(R.id.groupName)
    TextView mGroupNameView;

    @Bind(R.id.groupCreated)
    TextView mCreated;

    @Bind(R.id.largeImageArea)
    View mLargeImageArea;

    @Bind(R.id.profileLargeImage)
    ImageView mProfileLargeImage;

    private Animation mLargeAvatarAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info_business);
        ButterKnife.bind(this);
        initActionBar(true);
        updateBubble();
        // Loaded after updateBubble, which is fine because only onImageClick uses the animation.
        mLargeAvatarAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
    }


    @Override
    public void updateBubble() {
        AbstractMediaInfoFragment f = AbstractMediaInfoFragment.getInstanceForBubble(mBubble.getId(), getDesignType());
        // Every updateBubble call replaces the container's media fragment with a fresh instance
        // for this group.
        getSupportFragmentManager().beginTransaction().replace(R.id.mediaInfoContainer, f).commit();
        mGroupNameView.setText(mBubble.getName());
        mCreated.setText(MessageFormat.format(getString(R.string.group_created_pattern), DateTimeUtils.getFormatInterval(mBubble.getCreated())));

        if (!StringUtils.isBlank(mBubble.getAvatarUrl())) {
            // The avatar is requested at 256 by 256, and the same URL also feeds the blurred
            // background image.
            mImageLoader.displayImage(mBubble.getAvatarUrl(), mGroupImageView, false, null, new ImageSize(256, 256), true);
            mImageLoader.displayBlurredImage(mBubble.getAvatarUrl(), mBlurredImage);
        } else {
            // With no avatar, the placeholder is shown and the blurred background is left as it
            // was.
            mGroupImageView.setImageResource(R.drawable.new_photo);
        }
        invalidateOptionsMenu();
    }

    @Override
    public void updateMembers() {

    }

    @Override
    public void updateLeaveButtonStatus() {

    }

    @OnLongClick(R.id.image)
    protected boolean onImageLongClick() {
        // Always returns true, so the long press counts as consumed and Android does not fire the
        // tap handler that opens the overlay.
        if (mBubble == null) return true;
        if (isIAdminOf(mBubble)) {
            changePicture(mBubble);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open large-avatar overlay and only leaves the screen when no
        // overlay is showing.
        if(mLargeImageArea.getVisibility() == View.VISIBLE) {
            mLargeImageArea.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @OnClick(R.id.image)
    protected void onImageClick() {
        String avatarUrl = mBubble.getAvatarUrl();
        // With no avatar URL there is nothing to enlarge, so the overlay stays hidden.
        if (avatarUrl == null || avatarUrl.isEmpty()) return;
        mImageLoader.displayImage(avatarUrl, mProfileLargeImage);
        mLargeImageArea.setVisibility(View.VISIBLE);
        mLargeImageArea.startAnimation(mLargeAvatarAnimation);
    }


    @OnClick({ R.id.profileLargeImage, R.id.largeImageArea })
    protected void onProfileLargeImageClick() {
        mLargeImageArea.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The rename icon is tinted with the menu colour for the current design type before the
        // base class adds its own menu items.
        if (hasAdminPermission()) {
            getMenuInflater().inflate(R.menu.menu_bubble_edit, menu);
            MenuItem menuItem = menu.findItem(R.id.action_menu_rename);
            Drawable drawable = menuItem.getIcon();
            DrawableUtils.tint(this, drawable, StyleUtils.getMenuColorRes(getDesignType()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_rename:
                // Rename is handed to the shared onMenuAction with the RENAME action, and the
                // method returns false without calling the base handler.
                onMenuAction(ContextMenuManager.ContextAction.RENAME, mBubble, null);
                return false;

        }

        return super.onOptionsItemSelected(item);
    }

}
