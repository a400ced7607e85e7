/*
 * Connects the business chat screen to its layout. bind first lets the base chat binder fill the
 * inherited fields, then finds each view here by resource id, casts it to the field's declared
 * type and stores it on the target. It also wires the three text-format buttons so that a tap
 * calls the target's fontTipsClick. unbind mirrors this: the base clears its own fields, then
 * every field bound here is set back to null, so bind must run before any use of the fields and
 * unbind after the last one.
 */
package com.brivirio.messenger.module.chat.business;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BriviRioEmojEditText;
import com.brivirio.messenger.module.chat.BaseChatActivity$$ViewBinder;
import com.brivirio.messenger.module.chat.ChatInputLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * The type parameter lets the binder write the screen's fields through target for the business
 * chat screen or any subclass of it.
 */
public class BusinessChatActivity$$ViewBinder<T extends BusinessChatActivity> extends BaseChatActivity$$ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // The base binder runs first, so the inherited chat views are in place before the
        // screen-specific ones; if it fails, none of the fields below is set.
        super.bind(finder, target, source);
        // findRequiredView fails with a message naming the field when the id is not in the layout,
        // and castView fails when the found view has a different type, so a mismatched layout
        // shows up at bind time rather than as a later null or cast error.
        target.mViewPager = (ViewPager) finder.castView((View) finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'"), R.id.viewPager, "field 'mViewPager'");
        target.mTabLayout = (TabLayout) finder.castView((View) finder.findRequiredView(source, R.id.tabs, "field 'mTabLayout'"), R.id.tabs, "field 'mTabLayout'");
        target.mKeyBoardSwitch = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.chatKeyboardSwitch, "field 'mKeyBoardSwitch'"), R.id.chatKeyboardSwitch, "field 'mKeyBoardSwitch'");
        target.mMessageView = (BriviRioEmojEditText) finder.castView((View) finder.findRequiredView(source, R.id.chatMessage, "field 'mMessageView'"), R.id.chatMessage, "field 'mMessageView'");
        target.mCameraButton = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.chatCamera, "field 'mCameraButton'"), R.id.chatCamera, "field 'mCameraButton'");
        target.mMicButton = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.chatMic, "field 'mMicButton'"), R.id.chatMic, "field 'mMicButton'");
        target.mClampButton = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.chatClamp, "field 'mClampButton'"), R.id.chatClamp, "field 'mClampButton'");
        // Fields declared as plain View need no cast, so only the lookup is done.
        target.mSendLayout = (View) finder.findRequiredView(source, R.id.sendLayout, "field 'mSendLayout'");
        target.mMediaLayout = (View) finder.findRequiredView(source, R.id.mediaLayout, "field 'mMediaLayout'");
        target.mSendMessageButton = (View) finder.findRequiredView(source, R.id.chatMessageSentButton, "field 'mSendMessageButton'");
        target.mLeftSatelliteButton = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.leftSatelliteButton, "field 'mLeftSatelliteButton'"), R.id.leftSatelliteButton, "field 'mLeftSatelliteButton'");
        target.mRightSatelliteButton = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.rightSatelliteButton, "field 'mRightSatelliteButton'"), R.id.rightSatelliteButton, "field 'mRightSatelliteButton'");
        target.mTabsContainer = (View) finder.findRequiredView(source, R.id.tabsContainer, "field 'mTabsContainer'");
        target.mChatInputLayout = (ChatInputLayout) finder.castView((View) finder.findRequiredView(source, R.id.chatInputLayout, "field 'mChatInputLayout'"), R.id.chatInputLayout, "field 'mChatInputLayout'");
        target.mDownButton = (View) finder.findRequiredView(source, R.id.downButton, "field 'mDownButton'");
        target.mLayoutEditText = (ViewGroup) finder.castView((View) finder.findRequiredView(source, R.id.layout_edit_text, "field 'mLayoutEditText'"), R.id.layout_edit_text, "field 'mLayoutEditText'");
        // view is reused for the three format buttons because each one needs a listener registered
        // on it as well as the lookup.
        View view;
        // The underline button is the only format button that is also stored in a field, so its
        // description string names both the field and the method.
        view = (View) finder.findRequiredView(source, R.id.action_underline, "field 'mActionUnderLine' and method 'fontTipsClick'");
        target.mActionUnderLine = (TextView) finder.castView(view, R.id.action_underline, "field 'mActionUnderLine'");
        // The debouncing listener drops a click that arrives right after another one was handled,
        // so a quick double tap formats the text only once; target is final so the anonymous
        // listener can reach it.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.fontTipsClick(p0);
            }
        });
        target.mLayoutMentionMembers = (ViewGroup) finder.castView((View) finder.findRequiredView(source, R.id.layout_bubble_members, "field 'mLayoutMentionMembers'"), R.id.layout_bubble_members, "field 'mLayoutMentionMembers'");
        target.mLayoutStickerPreview = (ViewGroup) finder.castView((View) finder.findRequiredView(source, R.id.layout_sticker_preview, "field 'mLayoutStickerPreview'"), R.id.layout_sticker_preview, "field 'mLayoutStickerPreview'");
        target.mUnreadCount = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.unreadCount, "field 'mUnreadCount'"), R.id.unreadCount, "field 'mUnreadCount'");
        target.mStickerSearchLayout = (View) finder.findRequiredView(source, R.id.stickerSearchLayout, "field 'mStickerSearchLayout'");
        target.mCallWithAnotherContainer = (View) finder.findRequiredView(source, R.id.callWithAnotherContainer, "field 'mCallWithAnotherContainer'");
        target.mCallWithAnotherText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.callWithAnotherText, "field 'mCallWithAnotherText'"), R.id.callWithAnotherText, "field 'mCallWithAnotherText'");
        target.mCallWithAnotherDuration = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.callWithAnotherDuration, "field 'mCallWithAnotherDuration'"), R.id.callWithAnotherDuration, "field 'mCallWithAnotherDuration'");
        // Bold and italic have no field on the screen; they are looked up only to attach the same
        // handler, which tells the buttons apart by view id.
        view = (View) finder.findRequiredView(source, R.id.action_bold, "method 'fontTipsClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.fontTipsClick(p0);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.action_italic, "method 'fontTipsClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.fontTipsClick(p0);
            }
        });
    }

    @Override
    public void unbind(T target) {
        // The base binder releases the inherited fields; the lines after it drop this screen's
        // view references so the activity no longer holds them once unbound.
        super.unbind(target);
        target.mViewPager = null;
        target.mTabLayout = null;
        target.mKeyBoardSwitch = null;
        target.mMessageView = null;
        target.mCameraButton = null;
        target.mMicButton = null;
        target.mClampButton = null;
        target.mSendLayout = null;
        target.mMediaLayout = null;
        target.mSendMessageButton = null;
        target.mLeftSatelliteButton = null;
        target.mRightSatelliteButton = null;
        target.mTabsContainer = null;
        target.mChatInputLayout = null;
        target.mDownButton = null;
        target.mLayoutEditText = null;
        target.mActionUnderLine = null;
        target.mLayoutMentionMembers = null;
        target.mLayoutStickerPreview = null;
        target.mUnreadCount = null;
        target.mStickerSearchLayout = null;
        target.mCallWithAnotherContainer = null;
        target.mCallWithAnotherText = null;
        target.mCallWithAnotherDuration = null;
    }
}
