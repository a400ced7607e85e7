/*
 * Chat screen for one main bubble and its visible child bubbles. A ViewPager holds one
 * ChatFragment per bubble, with the main bubble at position 0 and the children after it, and a
 * horizontal top strip shows the same list in the same order. Selecting a page sets
 * mCurrentBubble, which then drives the title, wallpaper, mention helper, side menu and input
 * visibility. Event-bus handlers, registered in onStart and unregistered in onStop, rebuild or
 * refresh the pager, strip, unread badge and poll counter. The keyboard, audio-record menu, search
 * panel and sticker search panel all change the pager's bottom padding and the down button's
 * margin.
 */
package com.brivirio.messenger.module.chat.bubble;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.ext.ImageLoadingListenerAdapter;
import com.brivirio.messenger.common.server.facade.impl.poll.PollByBubbleUpdatedEvent;
import com.brivirio.messenger.common.ui.BriviRioEmojEditText;
import com.brivirio.messenger.common.ui.TabStatePagerAdapter;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.core.event.bubble.BubbleCreatedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleDeletedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleUpdatedEvent;
import com.brivirio.messenger.core.event.bubble.NewMessageReceivedEvent;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.chat.ChatFragment;
import com.brivirio.messenger.module.chat.ChatInputLayout;
import com.brivirio.messenger.module.chat.ChatNavigationView;
import com.brivirio.messenger.module.chat.OnChatMenuListener;
import com.brivirio.messenger.module.chat.OnSizeChangeListener;
import com.brivirio.messenger.module.chat.behavior.ScrollableChat;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.module.chat.mention.OnMentionBubbleMemberClick;
import com.brivirio.messenger.module.gallery.BucketsActivity;
import com.brivirio.messenger.module.home.ChatSearchPanelHelper;
import com.brivirio.messenger.module.home.ChatStickerSearchPanelHelper;
import com.brivirio.messenger.module.poll.PollsActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.DepthPageTransformer;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for most header and input views, receives mention picks from
 * MentionHelper, and receives taps on the top bubble strip through onClick(Bubble).
 */
public class BubbleChatActivity extends BaseChatActivity implements View.OnClickListener, OnMentionBubbleMemberClick, BubbleTopClickListener {

    public static final int NAME_TEXT_SIZE_TWO_LINES = 16;
    public static final int NAME_TEXT_SIZE_SINGLE_LINE = 22;
    @Bind(R.id.chatName)
    protected TextView mNameView;
    @Bind(R.id.viewPager)
    protected ViewPager mViewPager;
    @Bind(R.id.back)
    protected View mBackTextView;
    @Bind(R.id.chatKeyboardSwitch)
    protected ImageButton mKeyBoardSwitch;
    @Bind(R.id.chatMessage)
    protected BriviRioEmojEditText mMessageView;
    @Bind(R.id.sendLayout)
    protected View mSendLayout;
    @Bind(R.id.mediaLayout)
    protected View mMediaLayout;
    @Bind(R.id.chatCamera)
    protected View mMediaCamera;
    @Bind(R.id.chatMic)
    protected View mMediaMic;
    @Bind(R.id.chatMessageSentButton)
    protected View mSendMessageButton;
    @Bind(R.id.bottom_container)
    protected View mBottomContainer;
    @Bind(R.id.downButton)
    protected View mDownButton;
    @Bind(R.id.chatInputLayout)
    protected ChatInputLayout mInputLayout;
    @Bind(R.id.nav_view)
    protected ChatNavigationView mChatNavigationView;
    @Bind(R.id.typeStatus)
    protected TextView mTypeStatus;
    @Bind(R.id.drawer_layout)
    protected DrawerLayout mDrawerLayout;
    @Bind(R.id.searchLayout)
    protected View mSearchLayout;
    @Bind(R.id.dateDivider)
    protected TextView mDateDivider;
    @Bind(R.id.layout_edit_text)
    protected ViewGroup mLayoutEditText;
    @Bind(R.id.action_underline)
    protected TextView mActionUnderLine;
    @Bind(R.id.layout_bubble_members)
    protected ViewGroup mLayoutMentionMembers;
    @Bind(R.id.layout_sticker_preview)
    protected ViewGroup mLayoutStickerPreview;
    @Bind(R.id.chatClamp)
    protected ImageButton mClampButton;
    @Bind(R.id.chatMenuButton)
    protected View mChatMenuButton;
    @Bind(R.id.pollCounter)
    protected TextView mPollCounterView;
    @Bind(R.id.vote_container)
    protected View mVoteContainer;
    @Bind(R.id.unreadCount)
    protected TextView mUnreadCount;
    @Bind(R.id.searchInput)
    protected EditText mSearchInput;
    @Bind(R.id.barLayout)
    protected View mBarLayout;
    @Bind(R.id.callStatus)
    protected TextView mCallStatus;
    @Bind(R.id.chat_call)
    protected ImageView mCall;
    @Bind(R.id.chat_bubble_top_recycler_view)
    protected RecyclerView mTopRecyclerView;
    @Bind(R.id.stickerSearchLayout)
    protected View mStickerSearchLayout;
    @Bind(R.id.callWithAnotherContainer)
    protected View mCallWithAnotherContainer;
    @Bind(R.id.callWithAnotherText)
    protected TextView mCallWithAnotherText;
    @Bind(R.id.callWithAnotherDuration)
    protected TextView mCallWithAnotherDuration;
    @Bind(R.id.bg_container)
    protected ImageView mBgContainer;
    private ChatStickerSearchPanelHelper mStickerSearchPanelHelper;
    private ChatSearchPanelHelper mSearchPanelHelper;
    private TabStatePagerAdapter mPagerAdapter;
    /**
     * Set by the fragment through setCurrentChatFragment. It stays null until a fragment reports
     * itself, which is why updateSatelliteUnreadStatus checks it.
     */
    private ChatFragment mCurrentChatFragment;
    private MentionHelper mMentionHelper;
    private BubbleTopAdapter mBubbleTopAdapter;
    /**
     * Lets fillMenu run on the first slide event of each drawer drag instead of on every event. It
     * is reset when the drawer finishes opening or closing.
     */
    private boolean isFillMenu = true;

    /**
     * Ignores typing updates for any bubble other than the one on screen.
     */
    @Override
    protected void updateTypeStatusView(CharSequence typeStatus, long bubbleId) {
        if (mCurrentBubble != null && mCurrentBubble.getId().equals(bubbleId)) {

            logger.debug("updateTypeStatusView {}", typeStatus);
            if (!TextUtils.isEmpty(typeStatus)) {
                // While a call duration is showing, the new text is still stored but the typing
                // line is not made visible, so the call status keeps that spot.
                if (mCallStatus.getVisibility() != View.VISIBLE) {
                    mTypeStatus.setVisibility(View.VISIBLE);
                }
                mTypeStatus.setText(typeStatus);
            } else {
                mTypeStatus.setText("");
                // INVISIBLE rather than GONE keeps the header layout from shifting when typing
                // stops.
                mTypeStatus.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reacts only when the new bubble's parent is the main bubble, meaning a child was added. It
     * then rebuilds the bubble data, colors, pager pages and top strip, and reapplies mColor.
     */
    public void onEventMainThread(BubbleCreatedEvent event) {
        if (event.isOk()) {
            Long parentBubbleId = event.getData().getParentId();
            if (parentBubbleId != null && parentBubbleId.equals(mMainBubble.getId())) {
                initBubbles();
                initColors();
                initUI();
                setColor(mColor);
            }
        }
    }

    /**
     * Rebuilds after any successful deletion, whatever bubble it was, and returns to the main chat
     * page because the deleted page may no longer exist.
     */
    public void onEventMainThread(BubbleDeletedEvent event) {
        if (event.isOk()) {
            Long parentBubbleId = event.getData();
            initBubbles();
            initColors();
            initUI();
            selectMainChat(true);
            setColor(mColor);
        }
    }

    /**
     * isForThisActivity limits this to bubbles this screen shows. Avatar, unread marks, input
     * visibility and the badge are refreshed without rebuilding the pager.
     */
    public void onEventMainThread(BubbleUpdatedEvent event) {
        if (event.isOk() && isForThisActivity(event.getData())) {
            updateSatelliteUnreadStatus();
            mBubbleTopAdapter.updateAvatar(event.getData());
            updateVisibleViews();
            updateUnreadView();
        }
    }

    public void onEventMainThread(NewMessageReceivedEvent event) {
        if (event.isOk() && isForThisActivity(event.getData())) {
            updateSatelliteUnreadStatus();
            updateUnreadView();
        }
    }

    /**
     * Scans the main bubble's members and stops at the first one whose contact ID matches the
     * updated contact. initUI runs only when such a member exists.
     */
    public void onEventMainThread(ContactUpdateEvent event) {
        if (event.isOk() && mMainBubble != null) {
            boolean needUpdate = false;
            for (BubbleMember member : mMainBubble.getBubbleMemberList()) {
                if (member.getContactId().equals(event.getData().getId())) {
                    needUpdate = true;
                    break;
                }
            }
            if (needUpdate) {
                initUI();
            }
        }
    }

    /**
     * Refreshes the poll counter when the poll change belongs to the main bubble or to any child
     * of the main bubble's parent. The event's isOk flag is not checked here.
     */
    public void onEventMainThread(PollByBubbleUpdatedEvent event) {
        if (mMainBubble.getId().equals(event.getData())) {
            updateRunningPollsView();
        } else if (mMainBubble.getParent() != null) {
            for (Bubble bubble : mMainBubble.getParent().getChildren()) {
                if (bubble.getId().equals(event.getData())) {
                    updateRunningPollsView();
                }
            }
        }
    }

    /**
     * Passes the fragment's "user at bottom" state before updateUnread recomputes, and skips that
     * step while no fragment has registered yet.
     */
    private void updateSatelliteUnreadStatus() {
        if (mCurrentChatFragment != null) {
            mBubbleTopAdapter.setUserAtBottom(mCurrentChatFragment.isUserAtBottomMessage());
        }
        mBubbleTopAdapter.updateUnread();
    }

    /**
     * A zero count hides the badge. Counts from 1 to 99 are shown as the number in 10sp text. For
     * example, 150 is shown as "99+" in 9sp text so the wider label still fits.
     */
    private void updateUnreadView() {
        Integer count = mCurrentBubble.getUnreadCount();
        if (count == 0) {
            mUnreadCount.setVisibility(View.GONE);
        } else {
            mUnreadCount.setVisibility(View.VISIBLE);
            String translatedCount = String.valueOf(count);
            mUnreadCount.setTextSize(10);
            if (count > 99) {
                translatedCount = "99+";
                mUnreadCount.setTextSize(9);
            }
            mUnreadCount.setText(translatedCount);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes before everything else, so later getIntent calls, such as the
        // search-query check in initUI, see the new intent and not the one that first started the
        // activity.
        super.onNewIntent(intent);
        setIntent(intent);
        logger.debug("onNewIntent");
        // A fresh adapter drops the previous bubble's fragments before initBubbles loads the new
        // bubble set.
        mPagerAdapter = new TabStatePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        initBubbles();
        mMentionHelper.setBubble(mCurrentBubble);
        mClampHelper.updateVoteView();
        mBubbleTopAdapter.clearAndAddItems(getActualBubbleList());
        mBubbleTopAdapter.setSelectedBubble(mCurrentBubble);
        mPollManager.updatePollsByMainBubble(mMainBubble);
        updateRunningPollsView();
        updateCallView();
        initChatName();
        initColors();
        initUI();
        // Jumps to page 0 only when the pager is already on the main page. Otherwise it just
        // recomputes input visibility for the current bubble.
        selectMainChat(mViewPager.getCurrentItem() == 0);
        setColor(mColor);
        // Closes an open audio-record menu so it does not carry over into the newly opened chat.
        if (sAudioRecordHelper.isOpen()) {
            sAudioRecordHelper.hideMenu(true);
        }
        updateUnreadView();
        updateBubbleInfoFromServer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is added, so this call has to
        // precede super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_bubble);
        // Must follow setContentView, because the binder looks up every view by ID in the inflated
        // layout.
        ButterKnife.bind(this);
        mPagerAdapter = new TabStatePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // Starts with a small offscreen limit; the delayed runnable below raises it to 8 after
        // 1500 ms.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setPageTransformer(true, new DepthPageTransformer());
        mMessageView.clearFocus();
        // Built with the same order as the pager, the main bubble first and then its visible
        // children, so strip positions match page positions.
        mBubbleTopAdapter = new BubbleTopAdapter(this, getActualBubbleList());
        mBubbleTopAdapter.setListener(this);
        mTopRecyclerView.setHasFixedSize(true);
        mTopRecyclerView.setAdapter(mBubbleTopAdapter);
        // A one-span horizontal grid lays the bubbles out in a single row.
        mTopRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false));
        // initColors runs before setColor, which then applies mColor to the strip, send button and
        // drawer header.
        initColors();
        setColor(mColor);
        // Every keystroke in the search field starts a new search with the whole query.
        mSearchPanelHelper = new ChatSearchPanelHelper(mSearchLayout, new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The first tap on close clears a non-empty query. A tap with an empty query hides the
        // panel and the keyboard.
        mSearchPanelHelper.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchPanelHelper.isQueryEmpty()) {
                    mSearchPanelHelper.hideMenu(true);
                    AndroidUtil.hideSoftKeyBoard(BubbleChatActivity.this);
                } else {
                    mSearchPanelHelper.cleanQuery();
                }
            }
        });
        mSearchPanelHelper.getArrowUpButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchUp(mSearchPanelHelper.getQuery());
            }
        });
        mSearchPanelHelper.getArrowDownButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDown(mSearchPanelHelper.getQuery());
            }
        });
        // Picking a sticker sends it through the activity's own onStickerClicked, then closes the
        // panel and clears its query.
        mStickerSearchPanelHelper = new ChatStickerSearchPanelHelper(mStickerSearchLayout, getCoreService().getStickerManager(), new ChatStickerSearchPanelHelper.StickerListener() {
            @Override
            public void onStickerClicked(Sticker sticker) {
                AndroidUtil.hideSoftKeyBoard(BubbleChatActivity.this);
                BubbleChatActivity.this.onStickerClicked(sticker);
                mStickerSearchPanelHelper.hideMenu(true);
                mStickerSearchPanelHelper.cleanQuery();
            }
        });
        // Same two-step close as the message search: clear first, then hide.
        mStickerSearchPanelHelper.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStickerSearchPanelHelper.isQueryEmpty()) {
                    mStickerSearchPanelHelper.hideMenu(true);
                    AndroidUtil.hideSoftKeyBoard(BubbleChatActivity.this);
                } else {
                    mStickerSearchPanelHelper.cleanQuery();
                }
            }
        });
        // The helper is bound to mCurrentBubble here and bound again whenever the page or intent
        // changes.
        mMentionHelper = new MentionHelper(mLayoutMentionMembers, this);
        mMentionHelper.setBubble(mCurrentBubble);
        final int foregroundColor = ContextCompat.getColor(this, R.color.text_foreground_color);
        // Mention suggestions are offered only in GROUP bubbles. Every change reports typing and
        // rebuilds the font-tip spans using the color resolved once above.
        mMessageView.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (BubbleType.GROUP.equals(mCurrentBubble.getType())) {
                    mMentionHelper.onUserType(s);
                }
                onUserTypingMessage(s.toString());
                StringUtils.removeOldSpandAndMakeFontTips(s, foregroundColor);
            }
        });
        // LOCK_MODE_LOCKED_CLOSED blocks swipe gestures, so the drawer opens only through
        // openDrawer from the menu button.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mChatNavigationView.setDrawerLayout(mDrawerLayout);
        // The action is applied to mCurrentBubble, not to the bubble the menu passes in.
        mChatNavigationView.setOnChatMenuListener(new OnChatMenuListener() {
            @Override
            public void onChatMenuItemClicked(ContextMenuManager.ContextMenuItem item, Bubble bubble, Object data) {
                mDrawerLayout.closeDrawer(Gravity.END);
                onMenuAction(item, mCurrentBubble, data);
            }
        });
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                                            @Override
                                            public void onDrawerSlide(View drawerView, float slideOffset) {
                                                if (isFillMenu) {
                                                    fillMenu();
                                                    isFillMenu = false;
                                                }

                                            }

                                            @Override
                                            public void onDrawerOpened(View drawerView) {
                                                isFillMenu = true;
                                            }

                                            @Override
                                            public void onDrawerClosed(View drawerView) {
                                                isFillMenu = true;
                                            }

                                            @Override
                                            public void onDrawerStateChanged(int newState) {

                                            }
                                        }
        );
        // Uses the same key that onSaveInstanceState writes, to reopen the search panel after
        // recreation. Only a fresh start forces the main chat page.
        if (savedInstanceState != null) {
            boolean openSearch = savedInstanceState.getBoolean("key_saved_arg_is_search_panel_visible");
            if (openSearch) {
                mSearchPanelHelper.showMenu();
            }
        } else {
            selectMainChat(true);
        }
        mMessageView.clearFocus();
        // Shows the formatting bar while text is being selected and hides it when the selection
        // mode ends. No menu items are handled, so the default actions stay.
        mMessageView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mLayoutEditText.setVisibility(View.VISIBLE);
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
                mLayoutEditText.setVisibility(View.GONE);
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
        // Draws the underline button's label struck through over its whole length.
        SpannableStringBuilder spannable = new SpannableStringBuilder(mActionUnderLine.getText());
        spannable.setSpan(new StrikethroughSpan(), 0, mActionUnderLine.getText().length(), 1);
        mActionUnderLine.setText(spannable);
        // Some bubbles hide the input entirely, as decided by isNeedHideInputBubble for the
        // current bubble.
        setVisibleInputViews(!BubbleUtils.isNeedHideInputBubble(mCurrentBubble));
        updateChatPadding();
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewPager.setOffscreenPageLimit(8);
            }
        }, 1500);
        updateUnreadView();
    }

    /**
     * The call button appears only when the main bubble is a SINGLE chat.
     */
    private void updateCallView() {
        if (BubbleType.SINGLE.equals(mMainBubble.getType())) {
            mCall.setVisibility(View.VISIBLE);
        } else {
            mCall.setVisibility(View.GONE);
        }
    }

    /**
     * Counts running polls for the main bubble and hides the counter and container at zero. The
     * container is also hidden unless the current bubble is a GROUP. For example, 3 running polls
     * in a SINGLE chat set the text to "3" but keep the container hidden.
     */
    private void updateRunningPollsView() {
        long count = mPollManager.getRunningPollsCount(mMainBubble);
        mPollCounterView.setText(String.valueOf(count));
        mPollCounterView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        mVoteContainer.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        if (!BubbleType.GROUP.equals(mCurrentBubble.getType())) {
            mVoteContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMarkBubbleMemberClick(MentionHelper mentionHelper, BubbleMember bubbleMember) {
        mMentionHelper.addSpan(mMessageView, bubbleMember);
    }

    /**
     * Maps bold to '*', underline to '~' and italic to '_'. Any other ID falls back to a space.
     */
    @OnClick({R.id.action_bold, R.id.action_underline, R.id.action_italic})
    public void fontTipsClick(View view) {
        char addedChar = ' ';
        switch (view.getId()) {
            case R.id.action_bold:
                addedChar = '*';
                break;
            case R.id.action_underline:
                addedChar = '~';
                break;
            case R.id.action_italic:
                addedChar = '_';
                break;
        }
        int selectEnd = mMessageView.getSelectionEnd();
        CharSequence newMessageText = insertFontTips(addedChar, mMessageView.getText().toString(), mMessageView.getSelectionStart(), selectEnd);
        mMessageView.setText(newMessageText);
        // Puts the cursor two characters past the old selection end. For example, a selection from
        // 3 to 7 leaves the cursor at 9, which assumes insertFontTips adds one marker on each
        // side.
        mMessageView.setSelection(selectEnd + 2);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns to the message field only when the keyboard is open, the field lacks focus
        // and the search panel is not shown, so search input is never stolen.
        boolean visible = isKeyboardOpen();
        fillMenu();
        updateChatPadding();
        if (visible && !mMessageView.hasFocus() && mSearchLayout.getVisibility() != View.VISIBLE) {
            mMessageView.requestFocus();
        }
    }

    private void initChatName() {
        String name = BubbleUtils.getBubbleName(mCurrentBubble);
        mNameView.setText(name);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super, so the flag is in the bundle that onCreate reads back.
        outState.putBoolean("key_saved_arg_is_search_panel_visible", mSearchPanelHelper.isOpen());
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs from onPostResume, onNewIntent and the bubble and contact events. Each run rebuilds the
     * pager fragments through updateSatellites and attaches this activity as the click listener
     * again.
     */
    private void initUI() {
        updateSatellites();
        mBackTextView.setOnClickListener(this);
        mKeyBoardSwitch.setOnClickListener(this);
        mSendMessageButton.setOnClickListener(this);
        mMediaCamera.setOnClickListener(this);
        mClampButton.setOnClickListener(this);
        mMediaMic.setOnClickListener(this);
        mDownButton.setOnClickListener(this);
        mChatMenuButton.setOnClickListener(this);
        mVoteContainer.setOnClickListener(this);
        mNameView.setOnClickListener(this);

        mTypeStatus.setOnClickListener(this);

        // Clearing first keeps repeated initUI calls from stacking page listeners, which would run
        // the selection logic several times per swipe.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                long currentTimeMillis = System.currentTimeMillis();
                // Page 0 is the main bubble, and page n is visible child n-1. For example,
                // position 2 selects the second visible child.
                if (position > 0) {
                    selectMainChat(false);
                    mCurrentBubble = BubbleUtils.getVisibleChildren(mMainBubble).get(position - 1);
                } else {
                    selectMainChat(true);
                    mCurrentBubble = mMainBubble;
                }
                initWallpaper();
                initChatName();
                mBubbleTopAdapter.setSelectedBubble(mCurrentBubble);
                mMentionHelper.setBubble(mCurrentBubble);
                // Tells the bubble manager which bubble is now active, using the new
                // mCurrentBubble.
                mBubbleManager.setCurrentActiveBubbleId(mCurrentBubble.getId());
                // The side menu is refilled 500 ms later instead of immediately.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fillMenu();
                    }
                }, 500);
                if (mDateDivider.getVisibility() == View.VISIBLE) {
                    mDateDivider.setVisibility(View.INVISIBLE);
                }
                showDownButton(false);
                // A reply target belongs to the previous bubble, so it is dropped on every page
                // change.
                clearReplyToMessage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mMessageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the emoji panel is showing, a tap on the message field switches back to
                // the keyboard and consumes the touch.
                if (isEmojiconsShowing()) {
                    switchKeyboard();
                    return true;
                }
                return false;
            }
        });
        // Runs after the page listener is attached, so moving to the current child's page goes
        // through onPageSelected.
        navigateToSubBubble();
        onUpdateSendLayout(mMessageView.getText().toString());
        mInputLayout.setListener(new OnSizeChangeListener() {
            @Override
            public void onInputSizeChanged(int w, int h, int oldw, int oldh) {
                // Keeps the formatting bar above the bottom menu plus the input, and keeps the
                // mention list and reply bar directly above the input, whenever the input's height
                // changes.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLayoutEditText.getLayoutParams();
                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_menu_height) + h;
                mLayoutEditText.requestLayout();
                params = (ViewGroup.MarginLayoutParams) mLayoutMentionMembers.getLayoutParams();
                params.bottomMargin = h;
                mLayoutMentionMembers.requestLayout();
                params = (ViewGroup.MarginLayoutParams) mActivityReplyTo.getLayoutParams();
                params.bottomMargin = h;
                mActivityReplyTo.requestLayout();
                // oldh is 0 on the first measurement. Only later resizes recalculate padding and
                // scroll the visible chat to its end.
                if (oldh != 0) {
                    updateChatPadding();
                    if (mPagerAdapter.getCount() > 0) {
                        ChatFragment chatFragment = (ChatFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
                        chatFragment.scrollToEnd();
                    }
                }
                updateDownButtonPadding();
            }
        });
        // Reads extras without a null check, so the launching intent must carry an extras bundle.
        // A search query passed in is prefilled into the search panel.
        if (getIntent().getExtras().containsKey("com.brivirio.messenger.module.chat.EXTRA_SEARCH_QUERY")) {
            String query = getIntent().getStringExtra("com.brivirio.messenger.module.chat.EXTRA_SEARCH_QUERY");
            mSearchPanelHelper.setQuery(query);
        }
    }

    @Override
    protected void onUpdateSendLayout(String inputText) {
        // Blank text, including whitespace only, shows the media and clamp buttons. Any other text
        // shows the send button instead.
        boolean hasMessage = StringUtils.isNotBlank(inputText);
        mSendLayout.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
        mMediaLayout.setVisibility(hasMessage ? View.GONE : View.VISIBLE);
        mClampButton.setVisibility(hasMessage ? View.GONE : View.VISIBLE);
    }

    private void fillMenu() {
        mChatNavigationView.setMenuContent(mCurrentBubble, getForChatMenuItems(mCurrentBubble));
    }

    /**
     * When a message to scroll to is set, the page for the bubble holding that message opens at
     * the message, and every other page opens at its bubble.
     */
    private void updateSatellites() {
        Bubble bubble = null;
        if (mMessageToScroll != null) {
            bubble = mBubbleManager.getBubbleFromMessage(mMessageToScroll.getId());
        }
        mPagerAdapter.clear();
        ChatFragment chatForMain;
        if (mMessageToScroll != null && mMainBubble.equals(bubble)) {
            chatForMain = ChatFragment.getInstance(mMessageToScroll);
        } else {
            chatForMain = ChatFragment.getInstance(mMainBubble);
        }
        mPagerAdapter.addFragment(chatForMain, mMainBubble.getName());
        mBubbleTopAdapter.setSelectedBubble(mCurrentBubble);
        int index = 0;
        int selectItem = 0;
        // Child i goes to page i+1. For example, if mCurrentBubble is the child at index 2,
        // selectItem becomes 3. selectItem stays 0 when the current bubble is not a visible child.
        for (Bubble child : BubbleUtils.getVisibleChildren(mMainBubble)) {
            ChatFragment chatFragment;
            if (mMessageToScroll != null && child.equals(bubble)) {
                chatFragment = ChatFragment.getInstance(mMessageToScroll);
            } else {
                chatFragment = ChatFragment.getInstance(child);
            }
            mPagerAdapter.addFragment(chatFragment, child.getName());
            if (child.equals(mCurrentBubble)) {
                selectItem = index + 1;
            }
            index++;
        }
        mPagerAdapter.notifyDataSetChanged();
        mBubbleTopAdapter.clearAndAddItems(getActualBubbleList());
        mTopRecyclerView.requestLayout();
        // Selects without animation so the rebuilt pager opens directly on the current bubble.
        mViewPager.setCurrentItem(selectItem, false);
    }

    /**
     * Same order as the pager pages, main bubble first, so list indices equal page indices.
     */
    private List<Bubble> getActualBubbleList() {
        List<Bubble> actualBubbleList = new ArrayList<>();
        actualBubbleList.add(0, mMainBubble);
        actualBubbleList.addAll(BubbleUtils.getVisibleChildren(mMainBubble));
        return actualBubbleList;
    }

    @Override
    protected void onKeyboardOpen(int keyBoardHeight) {
        super.onKeyboardOpen(keyBoardHeight);
        // Moves the input and both search bars down by the bottom container's height while the
        // keyboard is up.
        ViewCompat.setTranslationY(mInputLayout, mBottomContainer.getHeight());
        ViewCompat.setTranslationY(mSearchLayout, mBottomContainer.getHeight());
        ViewCompat.setTranslationY(mStickerSearchLayout, mBottomContainer.getHeight());
        updateChatPadding();
        mClampHelper.hideMenu(false);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mActivityReplyTo.getLayoutParams();
        params.bottomMargin = mInputLayout.getHeight();
        mActivityReplyTo.requestLayout();
        // Scrolls the page being viewed to its last message after the layout changes.
        ScrollableChat chatFragment = (ScrollableChat) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        chatFragment.scrollToEnd();
        logger.debug("keyboard: onKeyboardOpen()");
    }

    @Override
    protected View getDownButtonView() {
        return mDownButton;
    }

    @Override
    protected void onKeyboardClose() {
        super.onKeyboardClose();
        // Moves the input and search bars back to their normal position and restores the smile
        // icon on the switch button.
        ViewCompat.setTranslationY(mInputLayout, 0);
        ViewCompat.setTranslationY(mSearchLayout, 0);
        ViewCompat.setTranslationY(mStickerSearchLayout, 0);
        mKeyBoardSwitch.setImageResource(R.drawable.ic_smile_vector);
        updateChatPadding();
        mMentionHelper.hide();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mActivityReplyTo.getLayoutParams();
        params.bottomMargin = mInputLayout.getHeight();
        mActivityReplyTo.requestLayout();
        ScrollableChat chatFragment = (ScrollableChat) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        chatFragment.scrollToEnd();
        logger.debug("keyboard: onKeyboardClose()");
    }

    /**
     * Waits until mInputLayout has been drawn so its height is measured. onAudioRecordOpenChange
     * uses the instant version instead.
     */
    private void updateChatPadding() {
        AndroidUtil.runOnDrawn(mInputLayout, new Runnable() {
            @Override
            public void run() {
                updateChatPaddingInstantly();
            }
        });
    }

    /**
     * Only one bottom bar counts, checked in order: input, then message search, then sticker
     * search. An input that is INVISIBLE does not count. A visible audio-record menu overrides all
     * of them. For example, a 120px input with a 300px audio menu gives 300px of padding.
     */
    private void updateChatPaddingInstantly() {
        int bottomPadding = 0;
        if (mInputLayout.getVisibility() == View.VISIBLE) {
            bottomPadding += mInputLayout.getHeight();
        } else if (mSearchLayout.getVisibility() == View.VISIBLE) {
            bottomPadding = mSearchLayout.getHeight();
        } else if (mStickerSearchLayout.getVisibility() == View.VISIBLE) {
            bottomPadding = mStickerSearchLayout.getHeight();
        }
        if (sAudioRecordHelper.isVisibleByMethodCall()) {
            bottomPadding = mAudioRecordMenu.getHeight();
        }
        mViewPager.setPadding(0, 0, 0, bottomPadding);
    }

    /**
     * Starts from the base margin. When the audio menu is visible it adds the menu height minus
     * the input height. When the input has a height it adds that height minus 48dp. For example, a
     * 16px base with a 160px input at 48dp = 144px gives 16 + 16 = 32px.
     */
    private void updateDownButtonPadding() {
        int bottomPadding = getResources().getDimensionPixelSize(R.dimen.down_button_margin);
        boolean visibleMargins = sAudioRecordHelper.isVisibleByMethodCall();
        int inputHeight = mInputLayout.getHeight();
        if (visibleMargins) {
            bottomPadding += mAudioRecordMenu.getHeight() - inputHeight;
        }
        if (inputHeight > 0) {
            bottomPadding += (inputHeight - AndroidUtil.dp(this, 48));
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mDownButton.getLayoutParams();
        params.bottomMargin = bottomPadding;
        mDownButton.setLayoutParams(params);
    }

    @Override
    public void onStart() {
        // Event handlers are active only between onStart and onStop.
        super.onStart();
        getCoreService().getEventBus().register(this);
    }


    private void initWallpaper() {
        final ImageView imageView = mBgContainer;
        String wallpaperValue = mBubbleManager.getWallpaper(mCurrentBubble);
        logger.debug("initWallpaper {}", wallpaperValue);
        // A numeric value must be one of the resource IDs listed in R.array.wallpapers, and
        // unknown numbers fall back to bg15. A value that does not parse lands in the catch block
        // and is treated as a file path.
        try {
            Integer bubbleWallpaperId = Integer.valueOf(wallpaperValue);
            TypedArray ar = getResources().obtainTypedArray(R.array.wallpapers);
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < ar.length(); i++) {
                ids.add(ar.getResourceId(i, -1));
            }
            // The TypedArray is released as soon as its IDs have been copied out.
            ar.recycle();
            // Clears any earlier custom bitmap so it cannot cover the resource background.
            imageView.setImageDrawable(null);
            if (ids.contains(bubbleWallpaperId)) {
                imageView.setBackgroundResource(bubbleWallpaperId);
            } else {
                imageView.setBackgroundResource(R.drawable.bg15);
            }
        } catch (Exception e) {
            if (FileUtils.isFileExists(wallpaperValue)) {
                logger.debug("set custom wallpaper {}", wallpaperValue);
                // Loads asynchronously and draws the bitmap as the image, over whatever background
                // is already set. A failed load falls back to bg15.
                BriviRioApplication.getImageLoader().loadImage(wallpaperValue, null, new ImageLoadingListenerAdapter() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
                        imageView.setImageDrawable(drawable);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view) {
                        super.onLoadingFailed(imageUri, view);
                        imageView.setImageDrawable(null);
                        imageView.setBackgroundResource(R.drawable.bg15);
                    }
                });
            } else {
                imageView.setImageDrawable(null);
                imageView.setBackgroundResource(R.drawable.bg15);
            }
        }
    }

    @Override
        protected void onResume() {
            // Each resume reloads the draft, wallpaper, poll counter and call button, since any of
            // them may have changed while the activity was in the background.
            super.onResume();
            mMessageView.clearFocus();
            updateMessageFromDraft();
            initWallpaper();
            updateRunningPollsView();
            updateCallView();
        }

        @Override
        protected void onPostResume() {
            super.onPostResume();
            // Rebuilds the pager on every resume, after onResume has finished.
            initUI();
            initChatName();
        }

        @Override
        protected void onPause() {
            super.onPause();
        }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, matching the registration that onStart makes after
        // super.onStart.
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    private void setVisibleInputViews(boolean visible) {
        // INVISIBLE keeps the input's space in the layout, but updateChatPaddingInstantly then
        // ignores the input's height.
        mInputLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        updateChatPadding();
    }

    @Override
    public void updateVisibleViews() {
        setVisibleInputViews(!BubbleUtils.isNeedHideInputBubble(mCurrentBubble));
    }

    @Override
    protected ViewGroup getStickerPreviewView() {
        return mLayoutStickerPreview;
    }

    @Override
    protected void openMessageKeyboard() {
        // Focuses the field, then sends a synthetic touch-down and touch-up at (0,0) so the field
        // reacts as if it had been tapped.
        mMessageView.requestFocus();
        mMessageView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        mMessageView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Override
    protected BriviRioEmojEditText getMessageView() {
        return mMessageView;
    }

    @Override
    protected void onAudioRecordOpenChange() {
        // Padding is applied at once rather than after the next draw.
        updateChatPaddingInstantly();
        updateDownButtonPadding();
    }


    private void navigateToSubBubble() {
        // indexOf returns -1 when the current bubble is the main bubble or not a visible child, so
        // the pager goes to page 0. Otherwise it goes to index + 1.
        List<Bubble> bubbles = BubbleUtils.getVisibleChildren(mMainBubble);
        if (mCurrentBubble != null && bubbles != null) {
            final int indexOf = bubbles.indexOf(mCurrentBubble);
            mViewPager.setCurrentItem(indexOf + 1, false);
        }
    }

    @Override
    protected void onEmojiconsVisible(boolean visible) {
        if (visible) {
            mKeyBoardSwitch.setImageResource(R.drawable.ic_keyboard_vector);
        } else {
            mKeyBoardSwitch.setImageResource(R.drawable.ic_smile_vector);
        }
    }

    @Override
    public void setCurrentChatFragment(ChatFragment currentChatFragment) {
        this.mCurrentChatFragment = currentChatFragment;
    }

    @Override
    public void onClick(View v) {
        // Relies on the fragment having registered itself through setCurrentChatFragment.
        ScrollableChat chatFragment = mCurrentChatFragment;
        switch (v.getId()) {
            case R.id.downButton:
                chatFragment.scrollToLastMessage();
                break;
            case R.id.chatName:
            case R.id.typeStatus:
                onNameAndStatucClick(mCurrentBubble);
                break;
            case R.id.back:
                closeChat();
                break;
            case R.id.chatKeyboardSwitch:
                // Focuses the message field first if needed, so switchKeyboard always acts on it.
                if (mMessageView.hasFocus()) {
                    switchKeyboard();
                } else {
                    mMessageView.requestFocus();
                    switchKeyboard();
                }
                break;
            case R.id.avatar:
                onInfoBubbleClick();
                break;
            case R.id.tabBackgroundFirst:
                selectMainChat(true);
                break;
            case R.id.chatMessageSentButton:
                sendMessage();
                break;
            case R.id.chatCamera:
                makePhoto();
                break;
            case R.id.chatMic:
                // Prepares the audio helper, hides the keyboard, opens the record menu and pauses
                // playback, then resizes padding for the menu.
                initAudioHelper();
                AndroidUtil.hideSoftKeyBoard(this);
                sAudioRecordHelper.showMenu();
                mSoundPlayerManager.pause();
                onAudioRecordOpenChange();
                break;
            case R.id.chatClamp:
                onClampClick();
                break;
            case R.id.chatMenuButton:
                if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                } else {
                    // The menu is refilled right before opening so it reflects the current bubble.
                    fillMenu();
                    mDrawerLayout.openDrawer(Gravity.END);
                }
                break;
            case R.id.vote_container:
                PollsActivity.startFor(this, mMainBubble);
                break;
            default:
                break;
        }
    }

    /**
     * Also wired by the generated binder as the debounced click handler for chat_call.
     */
    @OnClick(R.id.chat_call)
    protected void chatCall() {
        chatCall(mMainBubble);
    }

    private void onInfoBubbleClick() {
        // Bubble info is shown only when the main page is already selected. Either way, the main
        // chat becomes current.
        if (mMainBubble == null) {
            return;
        }
        if (mViewPager.getCurrentItem() == 0) {
            showBubbleInfo(mMainBubble);
        }
        selectMainChat(true);
        mCurrentBubble = mMainBubble;
    }

    private void selectMainChat(boolean select) {

        // With true, the pager moves to page 0 only if the strip has items. With false, only the
        // input visibility is recomputed.
        if (select) {
            if (mBubbleTopAdapter.getItemCount() > 0) {
                mViewPager.setCurrentItem(0, false);
            }
        } else {
            setVisibleInputViews(!BubbleUtils.isNeedHideInputBubble(mCurrentBubble));
        }
    }

    private void setColor(int color) {
        mBubbleTopAdapter.setColor(color);
        // mutate on a new drawable from the constant state gives this button its own copy, so
        // setting its color does not change other drawables loaded from shape_circle_chat.
        GradientDrawable gd = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.shape_circle_chat).getConstantState().newDrawable().mutate();
        gd.setColor(color);
        mSendMessageButton.setBackground(gd);
        mChatNavigationView.setHeaderColor(color);
    }

    @Override
    public void setDateDivider(Date date) {
        // Today and yesterday get localized words. Other dates are formatted with the pattern "d.
        // MMMM yyyy".
        if (DateTimeUtils.isToday(date)) {
            mDateDivider.setText(R.string.today);
        } else if (DateTimeUtils.isYesterday(date)) {
            mDateDivider.setText(R.string.yesterday);
        } else {
            mDateDivider.setText(DateTimeUtils.dateToString(date, "d. MMMM yyyy"));
        }
        // The relayout is posted so it runs after the new text has been set.
        mDateDivider.post(new Runnable() {
            @Override
            public void run() {
                mDateDivider.requestLayout();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The base handler gets the first chance. After that, back closes the drawer, then the
        // message search (clearing its results with an empty search), then the sticker search, and
        // only then closes the chat.
        boolean userBackPressed = onUserBackPressed();
        if (!userBackPressed) {
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END);
            } else if (mSearchPanelHelper.isOpen()) {
                mSearchPanelHelper.hideMenu(true);
                mSearchPanelHelper.cleanQuery();
                search("");
            } else if (mStickerSearchPanelHelper.isOpen()) {
                mStickerSearchPanelHelper.hideMenu(true);
                mStickerSearchPanelHelper.cleanQuery();
            } else {
                closeChat();
            }
        }
    }

    @Override
    public void showStickerSearchView() {
        // Toggles the panel. Opening it closes the clamp menu, focuses the search field and calls
        // switchKeyboard.
        if (mStickerSearchPanelHelper.isOpen()) {
            mStickerSearchPanelHelper.hideMenu(true);
            mStickerSearchPanelHelper.cleanQuery();
        } else {
            if (mClampHelper.isOpen()) {
                mClampHelper.hideMenu(false);
            }

            mStickerSearchPanelHelper.showMenuInstantly();
            mStickerSearchLayout.requestLayout();
            mStickerSearchPanelHelper.getSearchInputView().requestFocus();

            switchKeyboard();
        }
    }

    @Override
    public void onMenuAction(ContextMenuManager.ContextMenuItem action, Bubble bubble, Object user) {
        // Runs the base handling first, then applies the screen-specific updates below.
        super.onMenuAction(action, bubble, user);
        switch (action.getAction()) {
            case MUTE:
                mBubbleTopAdapter.updateMuted();
                break;
            case CHANGE_BACKGROUND:
                // Opens the wallpaper picker when storage is readable, otherwise requests storage
                // access with request code 42.
                if (PermissionUtil.isCanReadStorage(this)) {
                    BucketsActivity.startWallpaperPicker(BubbleChatActivity.this);
                } else {
                    PermissionUtil.requestPermissionForReadAndWriteFromStorage(BubbleChatActivity.this, 42);
                }
                break;
            case SEARCH:
                // Toggles message search. Closing it clears the query and results. Opening it
                // closes the clamp menu and brings up the keyboard on the search field.
                if (mSearchPanelHelper.isOpen()) {
                    mSearchPanelHelper.hideMenu(true);
                    mSearchPanelHelper.cleanQuery();
                    search("");
                } else {
                    if (mClampHelper.isOpen()) {
                        mClampHelper.hideMenu(false);
                    }
                    mSearchPanelHelper.showMenuInstantly();
                    mSearchLayout.requestLayout();
                    mSearchInput.requestFocus();
                    AndroidUtil.showSoftKeyBoard(this, mSearchInput);
                }
                break;
            case VOTE_LIST:
                PollsActivity.startFor(this, mMainBubble);
                break;
            default:
                break;
        }
    }

    @Override
    protected Editable getTextOfMessage() {
        return mMessageView.getText();
    }

    @Override
    protected void onClearTextMessage() {
        mMessageView.setText("");
    }

    @Override
    protected void setMessageText(String text) {
        mMessageView.setText(text);
        // With the keyboard closed, replacing the text also hides the mention suggestions.
        if (!mKeyboardIsOpened) {
            mMentionHelper.hide();
        }
    }

    public void onNameAndStatucClick(Bubble bubble) {
        // When a call exists for this activity, tapping the name or status opens the call instead
        // of the bubble.
        if (mCallManager.hasCallFor(this)) {
            chatCall(bubble);
        } else {
            onClick(bubble);
        }
    }

    @Override
    public void onClick(Bubble bubble) {
        // Tapping the bubble already on screen opens its info. Any other bubble switches to its
        // page, using the same main-then-children order as the pager. An index of -1 is clamped to
        // page 0 by ViewPager.
        if (mCurrentBubble.equals(bubble)) {
            showBubbleInfo(bubble);
        } else {
            List<Bubble> bubbleList = new ArrayList<>();
            bubbleList.add(0, mMainBubble);
            bubbleList.addAll(BubbleUtils.getVisibleChildren(mMainBubble));
            mViewPager.setCurrentItem(bubbleList.indexOf(bubble), false);
        }
    }

    @Override
    public void showCallView(final boolean active, long duration, final Contact contact, boolean isMyCall) {
        // The user's own call shows its duration in the header, turns the bar green while active,
        // and makes the bar open the call. It also hides the other-call container.
        if (isMyCall) {
            String durationString = MediaUtil.getCallStringDuration(duration);
            mCallStatus.setText(durationString);
            mBarLayout.setBackgroundResource(active ? R.drawable.bg_green : R.drawable.bg_action_bar);
            if (active) {
                mCallStatus.setVisibility(View.VISIBLE);
                mTypeStatus.setVisibility(View.INVISIBLE);
                mCall.setVisibility(View.GONE);
                mBarLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatCall();
                    }
                });
            }
            mCallWithAnotherContainer.setVisibility(View.GONE);
            mCallWithAnotherContainer.setOnClickListener(null);
        } else {
            // A call with someone else shows a separate container with the duration, and tapping
            // it opens the call screen for that contact.
            if (active) {
                String durationString = MediaUtil.getCallStringDuration(duration);
                mCallWithAnotherDuration.setText(durationString);
                mCallWithAnotherContainer.setVisibility(View.VISIBLE);
                mCallWithAnotherContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCoreService().getCallManager().startCallActivityFor(BubbleChatActivity.this, contact);
                    }
                });
            }
        }
        // Any inactive call resets the header. The typing line stays visible only if it has text,
        // and the call button is shown only for a SINGLE main bubble.
        if (!active) {
            mCallWithAnotherContainer.setVisibility(View.GONE);
            mCallWithAnotherContainer.setOnClickListener(null);
            mCallStatus.setVisibility(View.INVISIBLE);
            if (TextUtils.isEmpty(mTypeStatus.getText().toString())) {
                mTypeStatus.setVisibility(View.INVISIBLE);
            } else {
                mTypeStatus.setVisibility(View.VISIBLE);
            }
            if (mMainBubble != null && BubbleType.SINGLE.equals(mMainBubble.getType())) {
                mCall.setVisibility(View.VISIBLE);
            } else {
                mCall.setVisibility(View.GONE);
            }
            mBarLayout.setBackgroundResource(R.drawable.bg_action_bar);
            mBarLayout.setOnClickListener(null);
        }
    }

    @Override
    protected boolean isNeedStickersTab() {
        return true;
    }
}
