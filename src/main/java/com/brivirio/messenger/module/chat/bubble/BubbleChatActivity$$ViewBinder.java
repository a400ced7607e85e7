/*
 * Connects the views of the bubble chat layout to the fields of BubbleChatActivity, attaches
 * debounced click handlers, and later clears those fields again. bind first lets the base binder
 * bind the shared chat views. It then looks up each required view by ID in source and stores it in
 * the matching field. castView is used wherever the field is narrower than View. unbind reverses
 * the field assignments after the base unbind has run.
 */
package com.brivirio.messenger.module.chat.bubble;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.brivirio.messenger.module.chat.BaseChatActivity$$ViewBinder;

/**
 * The generic bound T lets this binder write the activity's protected fields directly, while the
 * superclass binder handles the fields BubbleChatActivity inherits from BaseChatActivity.
 */
public class BubbleChatActivity$$ViewBinder<T extends BubbleChatActivity> extends BaseChatActivity$$ViewBinder<T> {
  /**
    * @param finder ユーティリティメソッドをそなえたFinderクラス
    * @param target バインディング先のクラスインスタンス
    * @param source 入力ソースクラス
    */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Runs first, so the base views are bound before any of this subclass's views are looked up.
    super.bind(finder, target, source);

    // One local is reused for every lookup, because each view is needed only long enough to assign
    // it or attach a listener.
    View view;
    // The third argument describes the field for the error that ButterKnife raises when source has
    // no view with this ID, so any layout missing one of these IDs fails during binding.
    view = finder.findRequiredView(source, R.id.chatName, "field 'mNameView'");
    target.mNameView = finder.castView(view, R.id.chatName, "field 'mNameView'");
    view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.back, "field 'mBackTextView'");
    // Fields declared as plain View are assigned without castView because no narrowing is needed.
    target.mBackTextView = view;
    view = finder.findRequiredView(source, R.id.chatKeyboardSwitch, "field 'mKeyBoardSwitch'");
    target.mKeyBoardSwitch = finder.castView(view, R.id.chatKeyboardSwitch, "field 'mKeyBoardSwitch'");
    view = finder.findRequiredView(source, R.id.chatMessage, "field 'mMessageView'");
    target.mMessageView = finder.castView(view, R.id.chatMessage, "field 'mMessageView'");
    view = finder.findRequiredView(source, R.id.sendLayout, "field 'mSendLayout'");
    target.mSendLayout = view;
    view = finder.findRequiredView(source, R.id.mediaLayout, "field 'mMediaLayout'");
    target.mMediaLayout = view;
    view = finder.findRequiredView(source, R.id.chatCamera, "field 'mMediaCamera'");
    target.mMediaCamera = view;
    view = finder.findRequiredView(source, R.id.chatMic, "field 'mMediaMic'");
    target.mMediaMic = view;
    view = finder.findRequiredView(source, R.id.chatMessageSentButton, "field 'mSendMessageButton'");
    target.mSendMessageButton = view;
    view = finder.findRequiredView(source, R.id.bottom_container, "field 'mBottomContainer'");
    target.mBottomContainer = view;
    view = finder.findRequiredView(source, R.id.downButton, "field 'mDownButton'");
    target.mDownButton = view;
    view = finder.findRequiredView(source, R.id.chatInputLayout, "field 'mInputLayout'");
    target.mInputLayout = finder.castView(view, R.id.chatInputLayout, "field 'mInputLayout'");
    view = finder.findRequiredView(source, R.id.nav_view, "field 'mChatNavigationView'");
    target.mChatNavigationView = finder.castView(view, R.id.nav_view, "field 'mChatNavigationView'");
    view = finder.findRequiredView(source, R.id.typeStatus, "field 'mTypeStatus'");
    target.mTypeStatus = finder.castView(view, R.id.typeStatus, "field 'mTypeStatus'");
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.mDrawerLayout = finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");
    view = finder.findRequiredView(source, R.id.searchLayout, "field 'mSearchLayout'");
    target.mSearchLayout = view;
    view = finder.findRequiredView(source, R.id.dateDivider, "field 'mDateDivider'");
    target.mDateDivider = finder.castView(view, R.id.dateDivider, "field 'mDateDivider'");
    view = finder.findRequiredView(source, R.id.layout_edit_text, "field 'mLayoutEditText'");
    target.mLayoutEditText = finder.castView(view, R.id.layout_edit_text, "field 'mLayoutEditText'");
    // The description names both a field and a method because this single view receives a field
    // and a click handler.
    view = finder.findRequiredView(source, R.id.action_underline, "field 'mActionUnderLine' and method 'fontTipsClick'");
    target.mActionUnderLine = finder.castView(view, R.id.action_underline, "field 'mActionUnderLine'");
    // ButterKnife's debouncing listener drops a second click that arrives right after the first,
    // so a quick double tap triggers the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // Passes the clicked view along, because fontTipsClick picks the formatting character from
        // the view's ID.
        target.fontTipsClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.layout_bubble_members, "field 'mLayoutMentionMembers'");
    target.mLayoutMentionMembers = finder.castView(view, R.id.layout_bubble_members, "field 'mLayoutMentionMembers'");
    view = finder.findRequiredView(source, R.id.layout_sticker_preview, "field 'mLayoutStickerPreview'");
    target.mLayoutStickerPreview = finder.castView(view, R.id.layout_sticker_preview, "field 'mLayoutStickerPreview'");
    view = finder.findRequiredView(source, R.id.chatClamp, "field 'mClampButton'");
    target.mClampButton = finder.castView(view, R.id.chatClamp, "field 'mClampButton'");
    view = finder.findRequiredView(source, R.id.chatMenuButton, "field 'mChatMenuButton'");
    target.mChatMenuButton = view;
    view = finder.findRequiredView(source, R.id.pollCounter, "field 'mPollCounterView'");
    target.mPollCounterView = finder.castView(view, R.id.pollCounter, "field 'mPollCounterView'");
    view = finder.findRequiredView(source, R.id.vote_container, "field 'mVoteContainer'");
    target.mVoteContainer = view;
    view = finder.findRequiredView(source, R.id.unreadCount, "field 'mUnreadCount'");
    target.mUnreadCount = finder.castView(view, R.id.unreadCount, "field 'mUnreadCount'");
    view = finder.findRequiredView(source, R.id.searchInput, "field 'mSearchInput'");
    target.mSearchInput = finder.castView(view, R.id.searchInput, "field 'mSearchInput'");
    view = finder.findRequiredView(source, R.id.barLayout, "field 'mBarLayout'");
    target.mBarLayout = view;
    view = finder.findRequiredView(source, R.id.callStatus, "field 'mCallStatus'");
    target.mCallStatus = finder.castView(view, R.id.callStatus, "field 'mCallStatus'");
    // The chat_call view is both stored in mCall and wired to the no-argument chatCall, which
    // places a call for the main bubble.
    view = finder.findRequiredView(source, R.id.chat_call, "field 'mCall' and method 'chatCall'");
    target.mCall = finder.castView(view, R.id.chat_call, "field 'mCall'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.chatCall();
      }
    });
    view = finder.findRequiredView(source, R.id.chat_bubble_top_recycler_view, "field 'mTopRecyclerView'");
    target.mTopRecyclerView = finder.castView(view, R.id.chat_bubble_top_recycler_view, "field 'mTopRecyclerView'");
    view = finder.findRequiredView(source, R.id.stickerSearchLayout, "field 'mStickerSearchLayout'");
    target.mStickerSearchLayout = view;
    view = finder.findRequiredView(source, R.id.callWithAnotherContainer, "field 'mCallWithAnotherContainer'");
    target.mCallWithAnotherContainer = view;
    view = finder.findRequiredView(source, R.id.callWithAnotherText, "field 'mCallWithAnotherText'");
    target.mCallWithAnotherText = finder.castView(view, R.id.callWithAnotherText, "field 'mCallWithAnotherText'");
    view = finder.findRequiredView(source, R.id.callWithAnotherDuration, "field 'mCallWithAnotherDuration'");
    target.mCallWithAnotherDuration = finder.castView(view, R.id.callWithAnotherDuration, "field 'mCallWithAnotherDuration'");
    view = finder.findRequiredView(source, R.id.bg_container, "field 'mBgContainer'");
    target.mBgContainer = finder.castView(view, R.id.bg_container, "field 'mBgContainer'");
    // The bold and italic buttons get only a click handler and no field, yet they share
    // fontTipsClick with the underline button.
    view = finder.findRequiredView(source, R.id.action_bold, "method 'fontTipsClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.fontTipsClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.action_italic, "method 'fontTipsClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.fontTipsClick(p0);
      }
    });
  }

  /**
   * Clears only the fields that bind set, after the base binder clears its own. The click
   * listeners attached in bind stay on their views.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.mNameView = null;
    target.mViewPager = null;
    target.mBackTextView = null;
    target.mKeyBoardSwitch = null;
    target.mMessageView = null;
    target.mSendLayout = null;
    target.mMediaLayout = null;
    target.mMediaCamera = null;
    target.mMediaMic = null;
    target.mSendMessageButton = null;
    target.mBottomContainer = null;
    target.mDownButton = null;
    target.mInputLayout = null;
    target.mChatNavigationView = null;
    target.mTypeStatus = null;
    target.mDrawerLayout = null;
    target.mSearchLayout = null;
    target.mDateDivider = null;
    target.mLayoutEditText = null;
    target.mActionUnderLine = null;
    target.mLayoutMentionMembers = null;
    target.mLayoutStickerPreview = null;
    target.mClampButton = null;
    target.mChatMenuButton = null;
    target.mPollCounterView = null;
    target.mVoteContainer = null;
    target.mUnreadCount = null;
    target.mSearchInput = null;
    target.mBarLayout = null;
    target.mCallStatus = null;
    target.mCall = null;
    target.mTopRecyclerView = null;
    target.mStickerSearchLayout = null;
    target.mCallWithAnotherContainer = null;
    target.mCallWithAnotherText = null;
    target.mCallWithAnotherDuration = null;
    target.mBgContainer = null;
  }
}
