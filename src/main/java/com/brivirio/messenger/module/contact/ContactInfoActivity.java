/*
 * Shows one contact's profile: nickname and online status in a collapsing toolbar, phone, status,
 * name, email, avatar, a media info fragment, a block or unblock button and, in debug mode, member
 * details. onCreate sets the layout, binds views, adds long-press copying for phone and email,
 * then fills everything through updateView using mContact, which is inherited. updateView and
 * updateLastOnlineView are overrides, so the inherited logic can call them again to refresh the
 * whole screen or just the subtitle. The tap handlers toggle blocking through the contacts
 * manager, send an email, open avatars, copy the debug text or open security code verification.
 */
package com.brivirio.messenger.module.contact;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;
import com.brivirio.messenger.module.gallery.info.AbstractMediaInfoFragment;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.JidUtils;
import com.brivirio.messenger.utils.PhoneUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;

import java.text.MessageFormat;

public class ContactInfoActivity extends BaseContactInfoActivity {

    @Bind(R.id.image)
    protected ImageView mImageView;
    @Bind(R.id.status)
    protected BriviRioEmojTextView mStatusView;
    @Bind(R.id.name)
    protected TextView mNameView;
    @Bind(R.id.email)
    protected TextView mEmailView;

    @Bind(R.id.toolbarLayout)
    protected SubtitleCollapsingToolbarLayout mToolbarLayout;
    @Bind(R.id.phone) protected TextView mPhoneView;
    @Bind(R.id.emailContainer)
    protected View mEmailContainer;
    @Bind(R.id.contactBlock) protected Button mBlockContact;
    @Bind(R.id.hash) protected TextView mHash;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before ButterKnife.bind, because bind looks up the ids in the
        // inflated views and throws if one is missing.
        setContentView(R.layout.activity_contact_info);


        initActionBar(true);

        // The bound fields are null until this call, so the toolbar setup and updateView must come
        // after it.
        ButterKnife.bind(this);

        setTitle(R.string.contact_info_activity_title);

        // The collapsing toolbar fades its scrim in and out over 300 ms.
        mToolbarLayout.setScrimAnimationDuration(300L);

        // Copies the phone text exactly as displayed, which is the formatted number set in
        // updateView. Returning true consumes the long press.
        mPhoneView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Phone",mPhoneView.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ContactInfoActivity.this, R.string.phone_copied,Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // A blank email is not copied, and returning false leaves the long press unhandled in that
        // case.
        mEmailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String email = mEmailView.getText().toString();
                if (StringUtils.isNotBlank(email)) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Email",email);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ContactInfoActivity.this, R.string.email_copied,Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });

        updateView(mContact);
    }

    @Override
    protected void updateView(Contact contact) {
        mToolbarLayout.setTitle(contact.getNickname());

        updateLastOnlineView(contact);

        // TextUtils.isEmpty treats both null and "" as empty. Either one hides the phone row
        // entirely instead of showing an empty line.
        if(TextUtils.isEmpty(contact.getPhoneNumber())){
            mPhoneView.setVisibility(View.GONE);
        } else {
            mPhoneView.setVisibility(View.VISIBLE);
            mPhoneView.setText(PhoneUtil.phoneFormat(contact.getPhoneNumber()));
        }

        mStatusView.setText(contact.getStatus());
        mNameView.setText(contact.getName());
        mEmailView.setText(contact.getEmail());

        final String avatarUrl = AvatarUtils.getCurrentAvatarUrl(contact);

        final ImageLoader imageLoader = BriviRioApplication.getImageLoader();

        // Shows the avatar, or the no-photo vector when there is no usable avatar URL.
        if(StringUtils.isNotBlank(avatarUrl)){
            imageLoader.displayImage(avatarUrl, mImageView);
        } else {
            mImageView.setImageResource(R.drawable.ic_profile_no_photo_vector);
        }

        // Fills mBitmap separately from the displayed image. A cache hit sets it at once. On a
        // miss it stays null until the async load completes, then the result is put in the cache
        // and stored in mBitmap.
        if (StringUtils.isNotBlank(avatarUrl)) {

            mBitmap = imageLoader.getCache(avatarUrl, null);

            if (mBitmap == null) {
                imageLoader.loadImage(avatarUrl, null, new ImageLoadingListenerAdapter() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageLoader.putInCache(avatarUrl, loadedImage);
                        mBitmap = loadedImage;
                    }

                });
            }
        }

        // replace swaps out whichever fragment is in the container, so repeated updateView calls
        // do not stack media fragments.
        final AbstractMediaInfoFragment mediaInfoFragment = AbstractMediaInfoFragment.getInstanceForContact(contact.getId(), getDesignType());
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        supportFragmentManager.beginTransaction().replace(R.id.mediaInfoContainer, mediaInfoFragment).commit();

        // The label reflects the current blocked state: a blocked contact shows "unblock" and an
        // unblocked one shows "block". The label is read from mContact, not from the contact
        // parameter.
        mBlockContact.setText(mContact.getIsBlocked() ? R.string.menu_contact_unblock : R.string.menu_contact_block);

        final boolean debugEnabled = BriviRioApplication.getInstance().isDebugEnabled();
        mHash.setVisibility(debugEnabled ? View.VISIBLE : View.GONE);
        // In debug mode, the text shows markForSend, key and jid on three lines, for the member of
        // this contact in its main one-to-one bubble. That bubble is created if it does not exist
        // yet.
        if (debugEnabled) {
            final Bubble mainSingle = mBubbleManager.getOrCreateMainSingle(contact);
            final BubbleMember bubbleMember = BubbleUtils.findBubbleMember(mContact, mainSingle);
            mHash.setText(MessageFormat.format("markForSend {0}\nkey {1}\njid {2}", bubbleMember.getMarkForSend(), bubbleMember.getKey(), JidUtils.jidFrom(mContact)));
        }
    }

    @Override
    protected void updateLastOnlineView(Contact contact) {
        final CharSequence userOnlineStatus = ContactsUtil.getUserOnlineStatus(contact);
        mToolbarLayout.setSubtitle(userOnlineStatus);
    }

    /**
     * Copies whatever is shown in the debug text view. That view is visible only in debug mode, so
     * the tap can only happen then.
     */
    @OnClick(R.id.hash)
    protected void hashClick() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Hash copied", mHash.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Hash copied",Toast.LENGTH_SHORT).show();
    }

    /**
     * Requests the opposite of the current blocked state behind a progress dialog. Failure only
     * dismisses the dialog. Success also refreshes the contact from its profile and updates its
     * last activity.
     */
    @OnClick(R.id.contactBlock)
    protected void onContactBlockClick() {
        //noinspection deprecation
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();

        mContactsManager.updateBlock(mContact, !mContact.getIsBlocked(), new ResultListener() {
            @Override
            public void onFailed() {
                progressDialog.dismiss();
            }

            @Override
            public void onEnd() {
                progressDialog.dismiss();

                mContactsManager.updateContactInfoFromProfile(mContact);

                mActivityManager.updateLastActivity(mContact);

            }
        });
    }

    /**
     * Reached from both the email text and the email icon.
     */
    @OnClick({R.id.emailIcon, R.id.email})
    protected void onEmailIconClick() {
        sendEmailToContact();
    }

    /**
     * Overridden only so the click binding can attach to it; the behaviour is the inherited one.
     */
    @OnClick(R.id.profileAvatars)
    @Override
    protected void onProfileAvatarsClick() {
        super.onProfileAvatarsClick();
    }

    @OnClick(R.id.verifySecurityCode)
    protected void verifySecurityCode() {
        VerifySecurityActivity.startFor(this, mContact);
    }
}
