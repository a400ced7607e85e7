/*
 * Runs a business chat: a main bubble and its visible child bubbles, each shown as one swipeable
 * ChatFragment page under a scrollable tab bar, with a shared message input, sticker search,
 * mention list and call banner. mainInit rebuilds the pages, tabs and page-change listener from
 * mMainBubble, and onCreate, onNewIntent and the bubble and contact events all lead to it. The
 * page listener keeps mCurrentBubble in step with the selected page. Page 0 is always the main
 * bubble and page i is visible child i-1, the same order getVisibleBubbles returns, which the tab
 * unread styling relies on.
 */
package com.brivirio.messenger.module.chat.business;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.ui.BriviRioEmojEditText;
import com.brivirio.messenger.common.ui.TabStatePagerAdapter;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.core.event.bubble.BubbleCreatedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleDeletedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleUpdatedEvent;
import com.brivirio.messenger.core.event.bubble.NewMessageReceivedEvent;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.module.chat.BaseSatelliteChatActivity;
import com.brivirio.messenger.module.chat.ChatFragment;
import com.brivirio.messenger.module.chat.ChatInputLayout;
import com.brivirio.messenger.module.chat.OnSizeChangeListener;
import com.brivirio.messenger.module.chat.behavior.ScrollableChat;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.module.chat.mention.OnMentionBubbleMemberClick;
import com.brivirio.messenger.module.home.ChatStickerSearchPanelHelper;
import com.brivirio.messenger.module.poll.PollsActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.DepthPageTransformer;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.Date;
import java.util.List;

/**
 * One click listener serves the input buttons, the satellite arrows and the down button by
 * switching on view id; the mention list reports picked members back through
 * onMarkBubbleMemberClick.
 */
public class BusinessChatActivity extends BaseSatelliteChatActivity implements View.OnClickListener, OnMentionBubbleMemberClick {

    @Bind(R.id.viewPager)
    protected ViewPager mViewPager;

    @Bind(R.id.tabs)
    protected TabLayout mTabLayout;

    @Bind(R.id.chatKeyboardSwitch)
    protected ImageButton mKeyBoardSwitch;

    @Bind(R.id.chatMessage)
    protected BriviRioEmojEditText mMessageView;
    @Bind(R.id.chatCamera)
    protected ImageButton mCameraButton;
    @Bind(R.id.chatMic)
    protected ImageButton mMicButton;
    @Bind(R.id.chatClamp)
    protected ImageButton mClampButton;
    @Bind(R.id.sendLayout)
    protected View mSendLayout;
    @Bind(R.id.mediaLayout)
    protected View mMediaLayout;

    @Bind(R.id.chatMessageSentButton)
    protected View mSendMessageButton;

    @Bind(R.id.leftSatelliteButton)
    protected ImageButton mLeftSatelliteButton;
    @Bind(R.id.rightSatelliteButton)
    protected ImageButton mRightSatelliteButton;

    @Bind(R.id.tabsContainer)
    protected View mTabsContainer;

    /**
     * Created in onCreate, replaced in onNewIntent, and emptied and refilled by mainInit; the
     * order of its pages is the order of the tabs.
     */
    private TabStatePagerAdapter mPagerAdapter;

    @Bind(R.id.chatInputLayout)
    protected ChatInputLayout mChatInputLayout;

    @Bind(R.id.downButton)
    protected View mDownButton;

    @Bind(R.id.layout_edit_text)
    protected ViewGroup mLayoutEditText;

    @Bind(R.id.action_underline)
    protected TextView mActionUnderLine;

    /**
     * Maps the tapped format button to a marker character (bold '*', italic '_', the underline
     * button '~', anything else a space), hands the text and the selection bounds to
     * insertFontTips and writes the result back. The cursor lands two characters past the old
     * selection end: a selection from 3 to 8 leaves it at 10. setText fires the text watcher, so
     * the markers are restyled at once.
     */
    @OnClick({R.id.action_bold, R.id.action_italic, R.id.action_underline})
    public void fontTipsClick(View view) {
        char tipKey;
        switch (view.getId()) {
            case R.id.action_bold:
                tipKey = '*';
                break;
            case R.id.action_italic:
                tipKey = '_';
                break;
            case R.id.action_underline:
                tipKey = '~';
                break;
            default:
                tipKey = ' ';
        }
        int start = mMessageView.getSelectionEnd();
        CharSequence result = insertFontTips(tipKey, mMessageView.getText().toString(), mMessageView.getSelectionStart(), start);
        mMessageView.setText(result);
        mMessageView.setSelection(start + 2);
    }

    /**
     * Shows member suggestions for mentions; it is given the current bubble whenever the page
     * changes, so the suggestions come from that bubble.
     */
    private MentionHelper mMentionHelper;
    @Bind(R.id.layout_bubble_members)
    protected ViewGroup mLayoutMentionMembers;

    @Bind(R.id.layout_sticker_preview)
    protected ViewGroup mLayoutStickerPreview;

    @Bind(R.id.unreadCount)
    protected TextView mUnreadCount;

    @Bind(R.id.stickerSearchLayout)
    protected View mStickerSearchLayout;
    /**
     * Created at the end of onCreate; onBackPressed and showStickerSearchView both use it and
     * depend on onCreate having finished.
     */
    private ChatStickerSearchPanelHelper mStickerSearchPanelHelper;

    @Bind(R.id.callWithAnotherContainer)
    protected View mCallWithAnotherContainer;
    @Bind(R.id.callWithAnotherText)
    protected TextView mCallWithAnotherText;
    @Bind(R.id.callWithAnotherDuration)
    protected TextView mCallWithAnotherDuration;

    /**
     * Set by the page fragments through setCurrentChatFragment and read only by the down button,
     * to scroll that chat to its last message.
     */
    private ChatFragment mCurrentChatFragment;

    /**
     * A new bubble only matters when its parent is the main bubble, since only children become
     * tabs; a bubble with no parent id is ignored. When it matches, the bubble list, colors,
     * pages, send-button color and arrows are rebuilt in that order.
     */
    public void onEventMainThread(BubbleCreatedEvent event) {
        if (event.isOk()) {
            Bubble b = event.getData();
            Long pidId = b.getParentId();
            if (pidId != null && pidId.equals(mMainBubble.getId())) {
                initBubbles();
                initColors();
                mainInit();
                setColor(mColor);
                initArrows();
            }
        }
    }

    /**
     * Every successful deletion triggers the full rebuild; the deleted id is read but not compared
     * with the bubbles shown here.
     */
    public void onEventMainThread(BubbleDeletedEvent event) {
        if (event.isOk()) {
            Long id = event.getData();
            initBubbles();
            initColors();
            mainInit();
            setColor(mColor);
            initArrows();
        }
    }

    /**
     * An update for this chat refreshes tab unread styling, whether the input is shown, and the
     * badge, without rebuilding the pages.
     */
    public void onEventMainThread(BubbleUpdatedEvent event) {
        if (event.isOk() && isForThisActivity(event.getData())) {
            updateSatelliteUnreadStatus();
            updateVisibleViews();
            updateUnreadView();
        }
    }

    /**
     * A new message for this chat refreshes the tab unread styling, the badge and the arrows; the
     * pages stay as they are.
     */
    public void onEventMainThread(NewMessageReceivedEvent event) {
        if (event.isOk() && isForThisActivity(event.getData())) {
            updateSatelliteUnreadStatus();
            updateUnreadView();
            updateArrows();
        }
    }

    /**
     * Pages are rebuilt only when the updated contact is a member of the main bubble; the loop
     * stops at the first match.
     */
    public void onEventMainThread(ContactUpdateEvent event) {
        if (event.isOk() && mMainBubble != null) {
            boolean changed = false;
            for (BubbleMember bm : mMainBubble.getBubbleMemberList()) {
                if (bm.getContactId().equals(event.getData().getId())) {
                    changed = true;
                    break;
                }
            }
            if (changed) {
                mainInit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay feature is requested before super.onCreate and setContentView, because
        // window features cannot be requested once content has been set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_business);
        // Binding has to follow setContentView so the ids resolve; every bound field is null
        // before this line.
        ButterKnife.bind(this);

        initActionBar(true);

        // The adapter is attached to the pager here and filled later by mainInit.
        mPagerAdapter = new TabStatePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // Up to eight pages on each side of the current one are kept alive, so moving between the
        // main bubble and up to eight children does not recreate their fragments.
        mViewPager.setOffscreenPageLimit(8);
        mViewPager.setPageTransformer(true, new DepthPageTransformer());

        mKeyBoardSwitch.setOnClickListener(this);
        mCameraButton.setOnClickListener(this);
        mClampButton.setOnClickListener(this);
        mMicButton.setOnClickListener(this);
        mSendMessageButton.setOnClickListener(this);
        mDownButton.setOnClickListener(this);

        mTabLayout.setBackgroundResource(R.color.bg_business_view);

        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Created before the text watcher below is registered, because the watcher forwards typing
        // to it.
        mMentionHelper = new MentionHelper(mLayoutMentionMembers, this);
        mMentionHelper.setBubble(mCurrentBubble);

        final int originMessageTextColor = ContextCompat.getColor(this, R.color.text_foreground_color);
        // After each edit, a group bubble passes the text to the mention helper, the typing status
        // is reported, and the format markers are restyled with the default text color as the
        // base.
        mMessageView.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (BubbleType.GROUP.equals(mCurrentBubble.getType())) {
                    mMentionHelper.onUserType(s);
                }
                onUserTypingMessage(s.toString());
                StringUtils.removeOldSpandAndMakeFontTips(s, originMessageTextColor);
            }
        });

        // While the emoji panel is open, a tap on the field switches back to the keyboard and
        // consumes the touch, so the tap does not also move the cursor.
        mMessageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View keyboardView, MotionEvent event) {
                if (isEmojiconsShowing()) {
                    switchKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Returning true from onCreateActionMode lets the selection mode start, and the format bar
        // is visible only while that mode lasts; onPrepareActionMode returns false, meaning it
        // changed nothing in the menu.
        mMessageView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mLayoutEditText.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mLayoutEditText.setVisibility(View.GONE);
            }
        });

        // The underline button's label is struck through over its whole text.
        final SpannableStringBuilder sb = new SpannableStringBuilder(mActionUnderLine.getText());
        final StrikethroughSpan strikethroughspan = new StrikethroughSpan();
        sb.setSpan(strikethroughspan, 0, mActionUnderLine.getText().length(), 1);
        mActionUnderLine.setText(sb);

        // Keeps the panels above the input in step with its height h: the format bar sits the
        // bottom menu height plus h above the bottom, the mention list and reply preview sit
        // exactly h up, and the down button margin is recomputed. With a 48 px bottom menu and h =
        // 120 px, the format bar's margin becomes 168 px.
        mChatInputLayout.setListener(new OnSizeChangeListener() {
            @Override
            public void onInputSizeChanged(int w, int h, int oldW, int oldH) {
                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mLayoutEditText.getLayoutParams();
                layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_menu_height) + h;
                mLayoutEditText.requestLayout();

                final ViewGroup.MarginLayoutParams mentionMembersLayoutParams = (ViewGroup.MarginLayoutParams) mLayoutMentionMembers.getLayoutParams();
                mentionMembersLayoutParams.bottomMargin = h;
                mLayoutMentionMembers.requestLayout();

                final ViewGroup.MarginLayoutParams replyToParams = (ViewGroup.MarginLayoutParams) mActivityReplyTo.getLayoutParams();
                replyToParams.bottomMargin = h;
                mActivityReplyTo.requestLayout();

                updateDownButtonPadding();
            }
        });

        // Once the input layout has been drawn its bottom margin is set to 0; the params change
        // without a requestLayout call, so it shows on the next layout pass.
        AndroidUtil.runOnDrawn(mChatInputLayout, new Runnable() {
            @Override
            public void run() {
                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mChatInputLayout.getLayoutParams();
                layoutParams.bottomMargin = 0;
            }
        });

        // Colors and pages are built before the unread styling, because that styling needs the
        // custom tab views that mainInit creates.
        initColors();
        mainInit();
        updateSatelliteUnreadStatus();
        updateUnreadView();

        // Picking a sticker hides the keyboard, sends the sticker through the screen's own
        // handler, then closes the panel and clears its query.
        mStickerSearchPanelHelper = new ChatStickerSearchPanelHelper(mStickerSearchLayout, getCoreService().getStickerManager(), new ChatStickerSearchPanelHelper.StickerListener() {
            @Override
            public void onStickerClicked(Sticker sticker) {
                AndroidUtil.hideSoftKeyBoard(BusinessChatActivity.this);
                BusinessChatActivity.this.onStickerClicked(sticker);

                mStickerSearchPanelHelper.hideMenu(true);
                mStickerSearchPanelHelper.cleanQuery();
            }
        });

        // The close button works in two steps: with text in the query it only clears the query;
        // with an empty query it closes the panel and the keyboard.
        mStickerSearchPanelHelper.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStickerSearchPanelHelper.isQueryEmpty()) {
                    mStickerSearchPanelHelper.hideMenu(true);
                    AndroidUtil.hideSoftKeyBoard(BusinessChatActivity.this);
                } else {
                    mStickerSearchPanelHelper.cleanQuery();
                }
            }
        });
    }

    @Override
    public void onMarkBubbleMemberClick(MentionHelper placeMenu, BubbleMember bubbleMember) {
        mMentionHelper.addSpan(mMessageView, bubbleMember);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means the event handlers above run
        // only while the screen is started.
        getCoreService().getEventBus().register(this);
    }

    @Override
    protected void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    protected void initColors() {
        super.initColors();

        // Tab titles use a color state list built from a dark color and the main bubble's color,
        // and the selection indicator uses the main bubble's color.
        mTabLayout.setTabTextColors(StyleUtils.createColorStateList(ContextCompat.getColor(this, R.color.second_dark), mMainBubble.getColor()));
        mTabLayout.setSelectedTabIndicatorColor(mMainBubble.getColor());

    }

    /**
     * Walks the visible bubbles in tab order, main first, and styles tab i from bubble i. A tab is
     * marked selected when its page is current, and its muted icon shows when the bubble is muted.
     * Its text is plain main color when there are unread messages, otherwise the same two-color
     * list used when the tab was created. The method returns at the first tab with no custom view,
     * and an IndexOutOfBoundsException in the loop is logged rather than thrown.
     */
    private void updateSatelliteUnreadStatus() {
        List<Bubble> bubbles = getVisibleBubbles(mMainBubble);
        try {
            for (int i = 0; i < bubbles.size(); i++) {
                Bubble b = bubbles.get(i);
                boolean isUnread = b.getUnreadCount() > 0;
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                LinearLayout view = (LinearLayout) tab.getCustomView();

                if (view == null) {
                    return;
                }
                // Only sets selected; a tab that is not current keeps whatever state it already
                // had.
                if (mViewPager.getCurrentItem() == i) {
                    view.setSelected(true);
                }
                TextView text = (TextView) view.findViewById(R.id.text);

                view.findViewById(R.id.muted).setVisibility(b.getIsMuted() ? View.VISIBLE : View.GONE);

                if (isUnread) {
                    text.setTextColor(mMainBubble.getColor());
                } else {
                    text.setTextColor(StyleUtils.createColorStateList(ContextCompat.getColor(this, R.color.second_dark), mMainBubble.getColor()));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Badge for the current bubble: hidden at 0, the number at text size 10 up to 99, and "99+" at
     * size 9 above that, so 100 shows "99+".
     */
    private void updateUnreadView() {
        Integer unreadCount = mCurrentBubble.getUnreadCount();
        if (unreadCount == 0) {
            mUnreadCount.setVisibility(View.GONE);
        } else {
            mUnreadCount.setVisibility(View.VISIBLE);
            String text = String.valueOf(unreadCount);
            mUnreadCount.setTextSize(10);
            if (unreadCount > 99) {
                mUnreadCount.setTextSize(9);
                text = "99+";
            }
            mUnreadCount.setText(text);
        }
    }

    /**
     * A fresh mutable copy of the circle drawable is tinted, so the color is not applied to other
     * views that use the same drawable resource.
     */
    private void setColor(int color) {
        GradientDrawable sendButtonBack = (GradientDrawable) ContextCompat.getDrawable(BusinessChatActivity.this, R.drawable.shape_circle_chat).getConstantState().newDrawable().mutate();
        sendButtonBack.setColor(color);
        mSendMessageButton.setBackground(sendButtonBack);
    }

    /**
     * setIntent makes later getIntent calls, including the search extra read in mainInit, see the
     * new intent. A new adapter drops the old pages; the bubbles, mention bubble, polls, colors,
     * pages and unread state are then reloaded for the new chat, and bubble info is refreshed from
     * the server.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        logger.debug("onNewIntent");
        mPagerAdapter = new TabStatePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        initBubbles();
        mMentionHelper.setBubble(mCurrentBubble);
        mPollManager.updatePollsByMainBubble(mMainBubble);
        mClampHelper.updateVoteView();
        initColors();
        mainInit();
        updateSatelliteUnreadStatus();
        updateUnreadView();
        updateBubbleInfoFromServer();
    }

    /**
     * Opens mCurrentBubble's page with animation. A child at index 2 among the visible children
     * opens page 3; for the main bubble indexOf gives -1, so page 0 opens.
     */
    private void navigateToSubBubble() {
        List<Bubble> children = BubbleUtils.getVisibleChildren(mMainBubble);
        if (mCurrentBubble != null && children != null) {
            int i = children.indexOf(mCurrentBubble);
            mViewPager.setCurrentItem(i + 1, true);
        }
    }

    /**
     * Rebuilds pages and tabs from mMainBubble. Old page listeners are removed first, so only the
     * listener added below reacts to page changes.
     */
    private void mainInit() {
        mViewPager.clearOnPageChangeListeners();
        mPagerAdapter.clear();

        // Finds the bubble that holds the message to scroll to, so only that bubble's page opens
        // at the message and every other page opens normally.
        Bubble messageToScrollBubble = mMessageToScroll != null ? mBubbleManager.getBubbleFromMessage(mMessageToScroll.getId()) : null;

        ChatFragment mainChatFragment = mMessageToScroll != null && mMainBubble.equals(messageToScrollBubble) ?
            ChatFragment.getInstance(mMessageToScroll) : // message to scroll is in the main bubble
            ChatFragment.getInstance(mMainBubble);
        mPagerAdapter.addFragment(mainChatFragment, mMainBubble.getName());

        List<Bubble> friendlyBubbles = BubbleUtils.getVisibleChildren(mMainBubble);

        // With no visible children only the main page exists and the tab bar is hidden.
        if (friendlyBubbles.isEmpty()) {
            mTabsContainer.setVisibility(View.GONE);
        } else {
            mTabsContainer.setVisibility(View.VISIBLE);
            for (Bubble b : friendlyBubbles) {
                ChatFragment chatFragment = mMessageToScroll != null && b.equals(messageToScrollBubble) ? ChatFragment.getInstance(mMessageToScroll) : // message to scroll is in this child bubble
                    ChatFragment.getInstance(b);
                mPagerAdapter.addFragment(chatFragment, b.getName());
            }
        }

        mPagerAdapter.notifyDataSetChanged();

        // setupWithViewPager creates one tab per adapter page with the page title, so it must come
        // after the adapter is filled and before the custom tab views below.
        mTabLayout.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                logger.debug("onPageSelected {}", this);
                updateArrows();
                // Page i > 0 maps to visible child i-1, so page 2 is the second child; the list is
                // fetched again at selection time. A page switch also refreshes whether the input
                // is shown, hides the down button and drops any reply-to message.
                if (i > 0) {
                    mCurrentBubble = BubbleUtils.getVisibleChildren(mMainBubble).get(i - 1);
                } else {
                    mCurrentBubble = mMainBubble;
                }
                mMentionHelper.setBubble(mCurrentBubble);
                updateVisibleViews();
                showDownButton(false);
                BusinessChatActivity.this.clearReplyToMessage();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        setColor(mMainBubble.getColor());

        // Called after the listener is added, so a page change made here goes through
        // onPageSelected too.
        navigateToSubBubble();

        mRightSatelliteButton.setOnClickListener(this);
        mLeftSatelliteButton.setOnClickListener(this);

        mTabLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateArrows();
            }
        });

        // The arrows are set up once the tab bar has been drawn and the tab widths are known;
        // after that, every scroll of the tab bar updates them.
        AndroidUtil.runOnDrawn(mTabLayout, new Runnable() {
            @Override
            public void run() {
                initArrows();
            }
        });

        // Replaces each tab's default view with the business tab layout, copying the title and
        // applying the two-color text; updateSatelliteUnreadStatus later looks up the text and
        // muted views inside it.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.tab_chat_business, null);
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(mTabLayout.getTabAt(i).getText());
            text.setTextColor(StyleUtils.createColorStateList(ContextCompat.getColor(this, R.color.second_dark), mMainBubble.getColor()));
            mTabLayout.getTabAt(i).setCustomView(view);
        }
        updateVisibleViews();
        // A search query passed in the intent extras is run once the pages exist.
        if (getIntent().getExtras().containsKey("com.brivirio.messenger.module.chat.EXTRA_SEARCH_QUERY"))
            search(getIntent().getStringExtra("com.brivirio.messenger.module.chat.EXTRA_SEARCH_QUERY"));
    }

    /**
     * Jumps to the last tab; ViewPager limits a position equal to getCount() to the last page
     * index.
     */
    private void onRightArrowClick() {
        mViewPager.setCurrentItem(mPagerAdapter.getCount());
    }

    /**
     * Jumps back to the main bubble's page.
     */
    private void onLeftArrowClick() {
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        // Read before the switch and used only by the down button; it stays null until a fragment
        // has called setCurrentChatFragment.
        ScrollableChat scrollableChat = mCurrentChatFragment;
        switch (v.getId()) {
            case R.id.chatKeyboardSwitch:
                // When the field lacks focus it is focused first, so the switch applies to it.
                if (mMessageView.hasFocus()) {
                    switchKeyboard();
                } else {
                    mMessageView.requestFocus();
                    switchKeyboard();
                }
                break;
            case R.id.chatCamera:
                makePhoto();
                break;
            case R.id.chatClamp:
                onClampClick();
                break;
            case R.id.chatMic:
                // The audio helper is initialised before its menu is shown; the keyboard is
                // hidden, playing sound is paused and the pager padding is adjusted for the audio
                // menu.
                initAudioHelper();
                AndroidUtil.hideSoftKeyBoard(this);
                sAudioRecordHelper.showMenu();
                mSoundPlayerManager.pause();
                onAudioRecordOpenChange();
                break;
            case R.id.chatMessageSentButton:
                sendMessage();
                break;
            case R.id.leftSatelliteButton:
                onLeftArrowClick();
                break;
            case R.id.rightSatelliteButton:
                onRightArrowClick();
                break;
            case R.id.downButton:
                scrollableChat.scrollToLastMessage();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The base class handles back first. Only if it did not take the press does an open
        // sticker search panel get closed, and only when that panel is closed does the chat close.
        if (!onUserBackPressed()) {
            if (mStickerSearchPanelHelper.isOpen()) {
                mStickerSearchPanelHelper.hideMenu(true);
                mStickerSearchPanelHelper.cleanQuery();
            } else {
                closeChat();
            }
        }
    }

    /**
     * Toggles sticker search: an open panel is closed and its query cleared; otherwise the clamp
     * panel is closed if open, the sticker panel is shown at once, its input is focused and the
     * keyboard is switched over.
     */
    @Override
    public void showStickerSearchView() {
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

    /**
     * The switch shows the keyboard icon while emojis are visible and the smile icon otherwise.
     */
    @Override
    protected void onEmojiconsVisible(boolean visible) {
        if (visible) {
            mKeyBoardSwitch.setImageResource(R.drawable.ic_keyboard_vector);
        } else {
            mKeyBoardSwitch.setImageResource(R.drawable.ic_smile_vector);
        }
    }

    /**
     * When the keyboard closes, the mention list is hidden and the reply preview moves to sit just
     * above the input layout's current height.
     */
    @Override
    protected void onKeyboardClose() {
        super.onKeyboardClose();
        mKeyBoardSwitch.setImageResource(R.drawable.ic_smile_vector);

        mMentionHelper.hide();
        final ViewGroup.MarginLayoutParams replyToParams = (ViewGroup.MarginLayoutParams) mActivityReplyTo.getLayoutParams();
        replyToParams.bottomMargin = mChatInputLayout.getHeight();
        mActivityReplyTo.requestLayout();
    }

    /**
     * Returns true without adding items; onPrepareOptionsMenu builds the items every time the menu
     * is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes onPrepareOptionsMenu run again, so the menu reflects the current bubble.
        supportInvalidateOptionsMenu();

        if (mMainBubble != null) {
            setTitle(mMainBubble.getName());
        }
    }

    @Override
    protected View getDownButtonView() {
        return mDownButton;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every call. Context actions become overflow items
        // whose item id is the action's ordinal, which onOptionsItemSelected maps back; SEARCH is
        // skipped.
        menu.clear();
        Bubble b = getCurrentBubble();
        if (b != null) {
            getMenuInflater().inflate(R.menu.menu_chat_business, menu);
            List<ContextMenuManager.ContextMenuItem> items = getForChatMenuItems(b);
            for (ContextMenuManager.ContextMenuItem i : items) {
                if (i.getAction().equals(ContextMenuManager.ContextAction.SEARCH)) {
                    // we don't have context menu for search. Because we have search view on action bar
                    continue;
                }
                menu.add(0, i.getAction().ordinal(), 0, i.getName()).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            final SearchView searchItem = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.chat_business_search));

            // Up and down arrows for stepping through results are inflated into the search view's
            // first child; they are added when search opens and removed when it closes.
            final ViewGroup container = (ViewGroup) searchItem.getChildAt(0);
            final ImageView up = (ImageView) LayoutInflater.from(BusinessChatActivity.this).inflate(R.layout.layout_search_arrow_button, container, false);
            final ImageView down = (ImageView) LayoutInflater.from(BusinessChatActivity.this).inflate(R.layout.layout_search_arrow_button, container, false);
            up.setImageResource(R.drawable.selector_ic_search_arrow_up_business);
            down.setImageResource(R.drawable.selector_ic_search_arrow_down_business);
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchUp(searchItem.getQuery().toString());
                }
            });

            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchDown(searchItem.getQuery().toString());
                }
            });

            // Every text change runs a new search; a submit also searches and then clears focus
            // from the search view.
            searchItem.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    search(query);
                    searchItem.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    search(newText);
                    return false;
                }
            });

            searchItem.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A view can have only one parent, so the arrows are detached from any earlier
                    // container first; without this, opening search a second time would fail on
                    // addView.
                    final ViewGroup upParent = (ViewGroup) up.getParent();
                    if (upParent != null){
                        upParent.removeView(up);
                    }
                    final ViewGroup downParent = (ViewGroup) down.getParent();
                    if (downParent != null){
                        downParent.removeView(down);
                    }
                    container.addView(up);
                    container.addView(down);
                }
            });

            searchItem.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    container.removeView(up);
                    container.removeView(down);
                    // Closing search also clears the results by searching for an empty query.
                    search("");
                    return false;
                }
            });

            // The call item is offered only for single-person bubbles.
            MenuItem callItem = menu.findItem(R.id.chat_business_call);
            if (BubbleType.SINGLE.equals(b.getType())) {
                callItem.setVisible(true);
            } else {
                callItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fixed menu ids are checked first. Any other id from 0 up to the number of actions is
        // treated as an ordinal added in onPrepareOptionsMenu, so an id equal to VOTE_LIST's
        // ordinal runs onMenuAction with VOTE_LIST.
        int id = item.getItemId();
        final ContextMenuManager.ContextAction[] values = ContextMenuManager.ContextAction.values();
        if (id == R.id.chat_business_info) {
            showBubbleInfo(getCurrentBubble());
            return true;
        } else if (id == android.R.id.home) {
            closeChat();
            return true;
        } else if (id == R.id.chat_business_call) {
            // The call item is visible only for a single-person bubble, so the contact is taken
            // from the current bubble.
            Contact contact = BubbleUtils.extractSingleContact(getCurrentBubble());
            getCoreService().getCallManager().startCallActivityFor(this, contact);
            return true;
        } else if (id >= 0 && id < values.length) {
            onMenuAction(values[id], getCurrentBubble(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After the base handling, VOTE_LIST also opens the polls of the main bubble, whichever page
     * is current.
     */
    @Override
    public void onMenuAction(ContextMenuManager.ContextAction action, Bubble bubble, Object data) {
        super.onMenuAction(action, bubble, data);
        switch (action) {
            case VOTE_LIST: {
                PollsActivity.startFor(this, mMainBubble);
                break;
            }
        }
    }

    /**
     * Typing status appears as the action bar subtitle only for the bubble on the current page;
     * null clears it, and the toolbar is laid out again to fit the new subtitle.
     */
    @Override
    protected void updateTypeStatusView(CharSequence typeStatus, long bubbleId) {
        if (mCurrentBubble != null && mCurrentBubble.getId().equals(bubbleId)) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (typeStatus != null) {
                    actionBar.setSubtitle(typeStatus);
                } else {
                    actionBar.setSubtitle(null);
                }
                ((Toolbar) findViewById(R.id.toolbar)).requestLayout();
            }
        }
    }

    @Override
    public void setDateDivider(Date date) {
        // nothing to do
    }

    /**
     * Called by the page fragments; the down button scrolls whichever fragment was set last.
     */
    @Override
    public void setCurrentChatFragment(ChatFragment chatFragment) {
        mCurrentChatFragment = chatFragment;
    }

    /**
     * The input is hidden when BubbleUtils says the current bubble must not take input, and shown
     * otherwise.
     */
    @Override
    public void updateVisibleViews() {
        setVisibleInputViews(!BubbleUtils.isNeedHideInputBubble(mCurrentBubble));
    }

    @Override
    protected ViewGroup getStickerPreviewView() {
        return mLayoutStickerPreview;
    }

    /**
     * Focuses the field and sends it a synthetic tap at (0,0), a down event followed by an up
     * event, so the field handles it as a real touch.
     */
    @Override
    protected void openMessageKeyboard() {
        mMessageView.requestFocus();
        mMessageView.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0,
                0, 0));
        mMessageView.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0,
                0));
    }

    @Override
    protected BriviRioEmojEditText getMessageView() {
        return mMessageView;
    }

    /**
     * While the audio menu is shown by a method call, the pager gets bottom padding equal to how
     * much taller that menu is than the input: a 600 px menu over a 150 px input gives 450 px.
     * Otherwise the padding is 0.
     */
    @Override
    protected void onAudioRecordOpenChange() {
        final int bottomPadding = sAudioRecordHelper.isVisibleByMethodCall() ? mAudioRecordMenu.getHeight() - mChatInputLayout.getHeight() : 0;
        mViewPager.setPadding(mViewPager.getPaddingLeft(), mViewPager.getPaddingTop(), mViewPager.getPaddingRight(), bottomPadding);
        updateDownButtonPadding();
    }

    /**
     * Margin = default margin + extra audio menu height + (input height - 48 dp), the last term
     * only once the input has a height. With a 16 px default, no audio menu, a 150 px input and 48
     * dp = 144 px, the margin is 22 px; before the input is laid out it is just the default.
     */
    private void updateDownButtonPadding() {
        int defaultMargin = getResources().getDimensionPixelSize(R.dimen.down_button_margin);
        int inputMenuMargin = mChatInputLayout.getHeight();
        int audioMenuMargin = (sAudioRecordHelper.isVisibleByMethodCall() ? mAudioRecordMenu.getHeight() - inputMenuMargin : 0);
        int pixels = defaultMargin + audioMenuMargin;
        if (inputMenuMargin > 0) {
            pixels += inputMenuMargin - AndroidUtil.dp(this, 48);
        }
        final ViewGroup.MarginLayoutParams downButtonParams = (ViewGroup.MarginLayoutParams) mDownButton.getLayoutParams();
        downButtonParams.bottomMargin = pixels;
        mDownButton.setLayoutParams(downButtonParams);
    }

    /**
     * INVISIBLE rather than GONE keeps the input's space in the layout, so the views around it do
     * not shift.
     */
    private void setVisibleInputViews(boolean visible) {
        mChatInputLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected boolean isNeedStickersTab() {
        return true;
    }

    @Override
    protected Editable getTextOfMessage() {
        return mMessageView.getText();
    }

    @Override
    protected void onClearTextMessage() {
        mMessageView.setText("");
    }

    /**
     * Non-blank text shows the send button and hides the media and clamp buttons; blank or
     * whitespace-only text does the opposite.
     */
    @Override
    protected void onUpdateSendLayout(String editableText) {
        final boolean notEmpty = StringUtils.isNotBlank(editableText);
        mSendLayout.setVisibility(notEmpty ? View.VISIBLE : View.GONE);
        mMediaLayout.setVisibility(notEmpty ? View.GONE : View.VISIBLE);
        mClampButton.setVisibility(notEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setMessageText(String textMessage) {
        // With the keyboard closed, any open mention suggestions are hidden after the text is
        // replaced.
        mMessageView.setText(textMessage);
        if (!mKeyboardIsOpened) {
            mMentionHelper.hide();
        }
    }

    /**
     * Returns the visible children with the main bubble inserted in front, matching the page order
     * built by mainInit; the list from getVisibleChildren is changed in place.
     */
    @Override
    protected List<Bubble> getVisibleBubbles(Bubble mainBubble) {
        List<Bubble> result = BubbleUtils.getVisibleChildren(mainBubble);
        result.add(0, mainBubble);
        return result;
    }

    /**
     * The tab strip is the TabLayout's first child. The first tab with any visible part is
     * returned, or 0 when none is; getLocalVisibleRect overwrites the rect on each call.
     */
    @Override
    protected int getFirstVisibleSatelliteIndex() {
        Rect tabsContainerBound = new Rect();
        mTabLayout.getHitRect(tabsContainerBound);
        ViewGroup viewGroup = (ViewGroup) mTabLayout.getChildAt(0);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).getLocalVisibleRect(tabsContainerBound)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same scan, but it keeps the last tab with a visible part; 0 when no tab is visible.
     */
    @Override
    protected int getLastVisibleSatelliteIndex() {
        Rect tabsContainerBound = new Rect();
        mTabLayout.getHitRect(tabsContainerBound);
        ViewGroup viewGroup = (ViewGroup) mTabLayout.getChildAt(0);
        int tabLastPosition = 0;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).getLocalVisibleRect(tabsContainerBound)) {
                tabLastPosition = i;
            }
        }
        return tabLastPosition;
    }

    @Override
    protected ImageButton getLeftSatelliteButton() {
        return mLeftSatelliteButton;
    }

    @Override
    protected ImageButton getRightSatelliteButton() {
        return mRightSatelliteButton;
    }

    @Override
    protected int getTabsContainerWidth() {
        return mTabsContainer.getWidth();
    }

    @Override
    protected int getTabScrollX() {
        return mTabLayout.getScrollX();
    }

    /**
     * Total width of all tabs: tabs of 120, 80 and 100 px give 300; an empty strip gives 0.
     */
    @Override
    protected float getScrollAreaSize() {
        ViewGroup total = (ViewGroup) mTabLayout.getChildAt(0);
        int size = 0;
        for (int index = 0; index < total.getChildCount(); index++) {
            size += total.getChildAt(index).getWidth();
        }
        return size;
    }

    /**
     * 0 when the strip has no tabs.
     */
    @Override
    protected float getFirstTabWidth() {
        ViewGroup total = (ViewGroup) mTabLayout.getChildAt(0);
        return total.getChildCount() > 0 ? total.getChildAt(0).getWidth() : 0;
    }

    /**
     * Shows the ongoing-call banner with a duration text computed from durationStart, and a tap
     * reopens the call screen for contact; hiding also removes the listener, so the banner no
     * longer holds the contact.
     */
    @Override
    public void showCallView(boolean isShow, long durationStart, final Contact contact, boolean isIncoming) {
        if (isShow) {
            final String duration = MediaUtil.getCallStringDuration(durationStart);
            mCallWithAnotherDuration.setText(duration);
            mCallWithAnotherContainer.setVisibility(View.VISIBLE);
            mCallWithAnotherContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getCoreService().getCallManager().startCallActivityFor(BusinessChatActivity.this, contact);
                }
            });
        } else {
            mCallWithAnotherContainer.setVisibility(View.GONE);
            mCallWithAnotherContainer.setOnClickListener(null);
        }
    }
}
