/*
 * Shows a business sub-group's info screen: name, creation age, avatar with a blurred backdrop and
 * a media-info fragment for the group held in the inherited mBubble. onCreate binds the layout and
 * calls displayGroupInfo to fill it. A toolbar rename action sends a RENAME request for the same
 * group. A tap on the avatar opens a full-size overlay that a tap or Back hides, while a long
 * press runs the base class's avatar handler instead.
 */
package com.brivirio.messenger.module.contact;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.module.gallery.info.AbstractMediaInfoFragment;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.text.MessageFormat;

public class BusinessContactSubGroupInfoActivity extends BaseContactSubGroupInfoActivity {

    @Bind(R.id.blurred_image)
    ImageView mBlurredImage;

    @Bind(R.id.image)
    ImageView mGroupImageView;

    @Bind(R.id.largeImageArea)
    protected View mLargeImageArea;

    @Bind(R.id.profileLargeImage)
    protected ImageView mProfileLargeImage;

    @Bind(R.id.name)
    TextView mSubGroupNameView;

    @Bind(R.id.last_activity)
    TextView mLastActivity;

    private Animation mLargeAvatarAnimation;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base onCreate has already finished the activity, the rest is skipped, so no
        // layout is inflated and displayGroupInfo never reads mBubble.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_contact_sub_group_info_business);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.contact_sub_group_info_activity_title);
        mLargeAvatarAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
        displayGroupInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bubble_edit, menu);
        // The inflated menu must contain action_menu_rename, because its icon is tinted without a
        // null check. The tint color follows the design type.
        MenuItem renameItem = menu.findItem(R.id.action_menu_rename);
        DrawableUtils.tint(this, renameItem.getIcon(), StyleUtils.getMenuColorRes(getDesignType()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_rename:
                // After passing RENAME for the current group to onMenuAction, this returns false
                // instead of falling through to the base handler.
                onMenuAction(ContextMenuManager.ContextAction.RENAME, mBubble, null);
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void displayGroupInfo() {
        mSubGroupNameView.setText(mBubble.getName());
        // The interval since the group's creation date is passed as argument {0} to the
        // group_created_pattern string.
        mLastActivity.setText(MessageFormat.format(getString(R.string.group_created_pattern), DateTimeUtils.getFormatInterval(mBubble.getCreated())));

        // With an avatar, the image is requested at 256 by 256 and the backdrop is blurred from
        // the same URL. Without one, the new_photo placeholder is shown and the backdrop is left
        // untouched.
        if (StringUtils.isNotBlank(mBubble.getAvatarUrl())) {
            mImageLoader.displayImage(mBubble.getAvatarUrl(), mGroupImageView, false, null, new ImageSize(256, 256), true);
            mImageLoader.displayBlurredImage(mBubble.getAvatarUrl(), mBlurredImage);
        } else {
            mGroupImageView.setImageResource(R.drawable.new_photo);
        }
        // Replacing the container's fragment keeps a repeated call from adding a second media-info
        // fragment.
        AbstractMediaInfoFragment fragment = AbstractMediaInfoFragment.getInstanceForBubble(mBubble.getId(), getDesignType());
        getSupportFragmentManager().beginTransaction().replace(R.id.mediaInfoContainer, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        if (mLargeImageArea.getVisibility() == View.VISIBLE) {
            mLargeImageArea.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @OnClick(R.id.image)
    @Override
    protected void onImageClick() {
        final String avatarUrl = mBubble.getAvatarUrl();
        // The overlay opens only for a non-null, non-empty avatar URL. It loads the full image and
        // fades the area in with the alpha_in animation loaded in onCreate.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            BriviRioApplication.getImageLoader().displayImage(avatarUrl, mProfileLargeImage);
            mLargeImageArea.setVisibility(View.VISIBLE);
            mLargeImageArea.startAnimation(mLargeAvatarAnimation);
        }
    }

    @OnLongClick(R.id.image)
    protected boolean onImageLongClick() {
        // Calls the base class's onImageClick, bypassing the override above. Returning true
        // consumes the long press, so no click follows it.
        super.onImageClick();
        return true;
    }

    @OnClick({R.id.largeImageArea, R.id.profileLargeImage})
    protected void onProfileLargeImageClick() {
        mLargeImageArea.setVisibility(View.GONE);
    }
}
