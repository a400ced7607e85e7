/*
 * Shows a business contact's profile screen: avatar, blurred backdrop, name, online status and a
 * media-info fragment for the contact. onCreate inflates and binds the layout, then passes the
 * inherited mContact to updateView. updateView fills every view and finishes by calling
 * updateLastOnlineView. A full-size avatar overlay, mLargeImageArea, is hidden by a tap on it or
 * by Back, while a tap on the small avatar opens the contact's avatar gallery.
 */
package com.brivirio.messenger.module.contact;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.module.contact.avatar.ContactAvatarsActivity;
import com.brivirio.messenger.module.gallery.info.AbstractMediaInfoFragment;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.StringUtils;

public class BusinessContactInfoInfoActivity extends BaseContactInfoActivity {

    @Bind(R.id.blurred_image)
    protected ImageView mBlurredImage;

    @Bind(R.id.image)
    protected ImageView mImageView;

    @Bind(R.id.name)
    protected TextView mNameView;

    @Bind(R.id.last_activity)
    protected TextView mLastActivity;

    @Bind(R.id.largeImageArea)
    protected View mLargeImageArea;

    @Bind(R.id.profileLargeImage)
    protected ImageView mProfileLargeImage;

    private Animation mLargeAvatarAnimation;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info_business);
        // Binding must follow setContentView, because it looks up views in the layout just set,
        // and updateView at the end relies on those fields being filled.
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.contact_info_activity_title);
        mLargeAvatarAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
        updateView(mContact);
    }

    @Override
    protected void updateView(Contact contact) {
        // Each call replaces whatever fragment sits in mediaInfoContainer, so repeated updates do
        // not stack media-info fragments.
        AbstractMediaInfoFragment fragment = AbstractMediaInfoFragment.getInstanceForContact(contact.getId(), getDesignType());
        getSupportFragmentManager().beginTransaction().replace(R.id.mediaInfoContainer, fragment).commit();

        final String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);
        final ImageLoader imageLoader = BriviRioApplication.getImageLoader();
        imageLoader.displayImage(avatarUrl, mImageView);
        // TextUtils.isEmpty treats both null and "" as empty, so a contact without an avatar URL
        // gets CENTER scaling and any other URL gets FIT_CENTER.
        if (TextUtils.isEmpty(avatarUrl)) {
            mImageView.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        if (StringUtils.isNotBlank(avatarUrl)) {
            // mBitmap is taken from the loader's cache when present. Otherwise the bitmap is
            // loaded in the background, and mBitmap stays null until the callback stores it.
            mBitmap = imageLoader.getCache(avatarUrl, null);
            if (mBitmap == null) {
                imageLoader.loadImage(avatarUrl, null, new ImageLoadingListenerAdapter() {
                    @Override
                    public void onLoadingComplete(final String imageUri, final View loadedView, final Bitmap loadedBitmap) {
                        // Caching the loaded bitmap lets a later updateView find it through
                        // getCache and skip the reload.
                        imageLoader.putInCache(avatarUrl, loadedBitmap);
                        mBitmap = loadedBitmap;
                    }
                });
            }
            imageLoader.displayBlurredImage(avatarUrl, mBlurredImage);
        }
        mNameView.setText(contact.getName());
        updateLastOnlineView(contact);
    }

    @Override
    protected void updateLastOnlineView(Contact contact) {
        mLastActivity.setText(String.valueOf(ContactsUtil.getUserOnlineStatus(contact)));
    }

    @Override
    public void onBackPressed() {
        // While the large-image overlay is visible, Back only hides it and returns without closing
        // the activity.
        if (mLargeImageArea.getVisibility() == View.VISIBLE) {
            mLargeImageArea.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @OnClick(R.id.image)
    protected void onImageClick() {
        final String avatarUrl = AvatarUtils.getCurrentAvatarUrl(mContact);
        // The avatar gallery opens only when the contact has a non-null, non-empty current avatar
        // URL. Otherwise the tap does nothing.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            startActivity(ContactAvatarsActivity.prepareFor(this, mContact.getId()));
        }
    }

    @OnClick({R.id.largeImageArea, R.id.profileLargeImage})
    protected void onProfileLargeImageClick() {
        // Taps on the overlay background and taps on the large image both run this handler, and it
        // just hides the overlay.
        mLargeImageArea.setVisibility(View.GONE);
    }
}
