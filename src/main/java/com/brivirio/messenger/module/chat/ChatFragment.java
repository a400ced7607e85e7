/*
 * Shows one chat's message history in a RecyclerView and keeps it in step with MessageManager and
 * the event bus. loadMoreIfNeed pages 20 messages at a time around the first or last row,
 * groupForLoad folds runs of four or more static images into one GroupedMessage row, and an unread
 * divider marks where received messages start. While resumed, event handlers rebind rows through
 * updateProgress, load newer messages, expand shrunken groups or refresh the typing and
 * last-activity line in BaseChatActivity. Selection drives an action mode, search loads
 * 150-message pages until a hit is listed, and mMessageToScroll holds back scroll-to-end until
 * searchLast places it.
 */
package com.brivirio.messenger.module.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.GroupedMessage;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.server.facade.impl.poll.PollByBubbleUpdatedEvent;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.server.facade.impl.sticker.DataObject;
import com.brivirio.messenger.common.ui.OnEndRecyclerListener;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.common.ui.dialog.AbstractMenuDialogFragment;
import com.brivirio.messenger.common.ui.dialog.DeleteMessageDialog;
import com.brivirio.messenger.core.RemoveMessagesHolder;
import com.brivirio.messenger.core.activity.UserTypeData;
import com.brivirio.messenger.core.activity.UserTypeSateEvent;
import com.brivirio.messenger.core.builder.MessageBuilder;
import com.brivirio.messenger.core.event.MessagePlayedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleClearEvent;
import com.brivirio.messenger.core.event.bubble.BubbleUpdatedEvent;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentDownloadFailed;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentDownloaded;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentLoading;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentLoadingCancel;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentOpenedByOtherUser;
import com.brivirio.messenger.core.event.bubble.MessageCreatedEvent;
import com.brivirio.messenger.core.event.bubble.MessageDeletedEvent;
import com.brivirio.messenger.core.event.bubble.MessageDeliveredEvent;
import com.brivirio.messenger.core.event.bubble.MessageDisplayedEvent;
import com.brivirio.messenger.core.event.bubble.MessagePreviewFoundEvent;
import com.brivirio.messenger.core.event.bubble.MessageRemovedEvent;
import com.brivirio.messenger.core.event.bubble.MessageSendEvent;
import com.brivirio.messenger.core.event.bubble.MessageUpdateEvent;
import com.brivirio.messenger.core.event.bubble.NewMessageReceivedEvent;
import com.brivirio.messenger.core.event.bubble.TextSearchDownEvent;
import com.brivirio.messenger.core.event.bubble.TextSearchEvent;
import com.brivirio.messenger.core.event.bubble.TextSearchUpEvent;
import com.brivirio.messenger.core.event.contact.ContactOnlineStatusEvent;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.event.sticker.StickerCreatedAndDownloadedEvent;
import com.brivirio.messenger.core.event.sticker.StickerDownloadedEvent;
import com.brivirio.messenger.core.extension.UploadingStateExtension;
import com.brivirio.messenger.core.extension.attachment.AttachmentContact;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentPoll;
import com.brivirio.messenger.core.extension.attachment.AttachmentSticker;
import com.brivirio.messenger.core.extension.attachment.AttachmentStickerV2;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.core.extension.attachment.ContactItem;
import com.brivirio.messenger.core.extension.attachment.ContactType;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.MessagePreviewManager;
import com.brivirio.messenger.core.manager.PollManager;
import com.brivirio.messenger.core.manager.StickerManager;
import com.brivirio.messenger.core.manager.StickerSoundManager;
import com.brivirio.messenger.core.manager.TagManager;
import com.brivirio.messenger.module.attach.ContactAttachInfoActivity;
import com.brivirio.messenger.module.attach.ContactItemFragment;
import com.brivirio.messenger.module.audio.SoundPlayerManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.behavior.ScrollableChat;
import com.brivirio.messenger.module.chat.grouped.GroupedImagesListActivity;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.module.contact.BaseContactInfoActivity;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;
import com.brivirio.messenger.module.gallery.viewer.MediaViewerActivity;
import com.brivirio.messenger.module.message.MessageInfoActivity;
import com.brivirio.messenger.module.poll.PollActivity;
import com.brivirio.messenger.module.stickershop.pack.preview.StickerPackPreviewActivity;
import com.brivirio.messenger.module.tag.TagsDialog;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.CollectionUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.StringUtils;

import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as listener for ChatAdapter row clicks, for the selection action mode, for the buttons of
 * the delete, security and contact-picker dialogs and for the contact menu dialog, and as the
 * ScrollableChat that the host activity can ask to scroll.
 */
public class ChatFragment extends BaseFragment implements
        ChatAdapter.ChatListener,
        ActionMode.Callback,
        AbstractDialogFragment.OnDialogButtonClickListener,
        ScrollableChat,
        AbstractMenuDialogFragment.OnMenuItemClickListener<Contact> {

    /**
     * getInstance sets exactly one of these two arguments. initBubble prefers the bubble key;
     * after a message-based start it writes the resolved bubble under KEY_ARG_BUBLE, so every
     * later initBubble call reads the bubble directly.
     */
    private static final String KEY_ARG_BUBLE = "KEY_ARG_BUBBLE";
    private static final String KEY_ARG_MESSAGE = "KEY_ARG_MESSAGE";


    /**
     * Keys for the two per-message audio maps handed to ChatAdapter; onCreateView restores them so
     * a recreated adapter keeps the played and total durations.
     */
    private static final String ARG_KEY_SAVED_PLAYED_DURATION_MAP = "ARG_KEY_SAVED_PLAYED_DURATION_MAP";
    private static final String ARG_KEY_SAVED_DURATION_MAP = "ARG_KEY_SAVED_DURATION_MAP";

    /**
     * Keys written by onSaveInstanceState: onCreateView reads the scrolled-to-end flag and the
     * search text, and onCreate reads the selection, the first visible message and the playing
     * message.
     */
    private static final String ARG_KEY_SAVED_IS_SCROLLED_TO_END = "arg_key_saved_is_scrolled_to_end";
    private static final String ARG_KEY_SAVED_FIRST_VISIBLE_MESSAGE_ID = "ARG_KEY_SAVED_FIRST_VISIBLE_MESSAGE_ID";
    private static final String ARG_KEY_SAVED_SELECTED_MESSAGES = "arg_key_saved_selected_messages";
    private static final String ARG_KEY_SAVED_SEARCH_TEXT = "arg_key_saved_search_text";
    private static final String ARG_KEY_SAVED_PLAYING_MESSAGE = "ARG_KEY_SAVED_PLAYING_MESSAGE";

    /**
     * Fragment tags are used both to show dialogs and, in onCreate, to find dialogs that the
     * fragment manager recreated, so their button callbacks can still dismiss them.
     */
    private static final String CHAT_SECURITY_DIALOG_TAG = "chat_security_dialog_tag";

    /**
     * REQUEST_ADD_CONTACT and REQUEST_CODE_SINGLE_IMAGE_RESEND return through onActivityResult and
     * the permission codes through onRequestPermissionsResult. The remaining dialog codes return
     * through onButtonOneClick, onButtonTwoClick, onExtraViewClick or onMenuItemClick.
     */
    public static final int REQUEST_ADD_CONTACT = 23;

    public static final int REQUEST_CODE_CONTACT_DIALOG = 4;
    private static final String TAG_CONTACT_MENU_DIALOG = "tag_contact_menu_dialog";
    private static final int REQUEST_CODE_CONTACT_MENU = 26;

    private static final int REQUEST_CODE_DIALOG_SECURITY_CHAT = 5;
    public static final int REQUEST_PERMISSION_CONTACTS = 25;
    public static final int REQUEST_PERMISSION_WRITE_TO_STORAGE = 24;
    private static final int REQUEST_SEND_MESSAGE_TO_CONTACT = 21;
    private static final int REQUEST_INVITE_CONTACT = 22;
    private static final int REQUEST_CODE_SINGLE_IMAGE_RESEND = 27;

    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;

    /**
     * Becomes true at the end of onResume; onNeedLoadBefore pages older messages only once it is
     * set, and logs an error otherwise.
     */
    private boolean mResumed;

    /**
     * mTotalScrolled sums every dy since the last scrollToEnd, so scrolling up drives it negative.
     * mNeedShowBottomArrow holds the percentage-based decision from onScrolled, which applies
     * while the scroll distance is under one list height.
     */
    private boolean mNeedShowBottomArrow;
    private int mTotalScrolled;
    private LinearLayoutManager mLayoutManager;
    private ChatAdapter mAdapter;
    private MessageManager mMessageManager;
    private ActivityManager mActivityManager;
    private Bubble mBubble;
    private String mTypingPattern;
    private TagManager mTagManager;
    private DeleteMessageDialog mDeleteDialog;
    private TagsDialog mTagsDialog;
    private ChatEncryptionDialog mChatEncryptionDialog;
    /**
     * The same list instance is handed to the adapter through setSelectedMessages, so toggles made
     * here are seen by the rows. It is saved and restored across recreation.
     */
    private final List<Message> mSelectedMessages = new ArrayList<>();
    /**
     * Maps each contact currently typing to the time of its last typing event; only the keys are
     * read, to build the typing line.
     */
    private final HashMap<Contact, Long> mTypingContacts = new HashMap<>();
    /**
     * Maps each contact currently uploading to its upload type; exactly one entry makes
     * updateTypeStatusView show that upload instead of typing.
     */
    private final HashMap<Contact, UploadingStateExtension.Type> mUploadingContacts = new HashMap<>();
    private ActionMode mActionMode;
    /**
     * Runs the delayed typing reset from updateAfterVisible on the main thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set from setUserVisibleHint. Unread clearing, displayed receipts and the date and
     * down-button updates in the activity only happen while it is true.
     */
    private volatile boolean mIsVisibleToUser;
    /**
     * Position last used for the date divider. Starting at -1 means the first position of 1 or
     * more always updates the divider.
     */
    private int mPreviousFirstCompletelyVisiblePositionForDate = -1;
    private ContactsManager mContactsManager;
    private FileDownloadManager mFileDownloadManager;
    private BubbleManager mBubbleManager;
    /**
     * Message the list should be anchored on, taken from getInstance(Message), a rotation restore
     * or moveTo. While it is non-null both scroll-to-end methods return at once; searchLast
     * scrolls to it and clears it one second later.
     */
    private Message mMessageToScroll;
    private ContactChatDialog mContactMenuDialog;
    /**
     * The current search hit and the ordered hits from findByText; searchUp and searchDown step
     * through mFoundMessages starting from the current hit.
     */
    private Message mCurrentFoundMessage;
    private List<Message> mFoundMessages;
    private StickerSoundManager mStickerSoundManager;
    private SettingsHelperPref mSettingsHelperPref;
    private SoundPlayerManager mSoundPlayer;
    private PollManager mPollManager;
    private StickerManager mStickerManager;
    private MessagePreviewManager mMessagePreviewManager;
    /**
     * Audio durations keyed by message id, shared by reference with ChatAdapter and written to the
     * saved state.
     */
    private HashMap<Long, Integer> mDurationMap;
    private HashMap<Long, Integer> mPlayedDurationMap;

    /**
     * Set when loadMoreIfNeed builds the first page from the first unread message; onGlobalLayout
     * clears it once the unread divider is on screen or has been scrolled to.
     */
    private volatile boolean mNeedScrollToUnread;
    /**
     * Restored from saved state; true makes onGlobalLayout scroll to the end after recreation, as
     * a fresh start would.
     */
    private volatile boolean mIsScrolledToEnd;
    /**
     * Set when a first-visible message was restored. onResume then skips setPickedMessage for that
     * pass and runs a search, so that searchLast scrolls to the restored message.
     */
    private boolean mNeedSearchForRotation = false;
    /**
     * Maps each image folded into a group to its GroupedMessage row. groupForLoad fills it, and
     * expansion in onResume and in the MessageRemovedEvent handler removes entries.
     * updateProgress, moveTo and searchLast use it to reach the visible row of a grouped image.
     */
    private HashMap<Message, GroupedMessage> mGroupedMessageMap = new HashMap<>();
    /**
     * The playing message loaded from saved state in onCreate; onResume only logs it and then
     * clears it.
     */
    private Message mMessageToPlayForRotation = null;

    @Bind(R.id.contactActionsLayout)
    protected View mContactActionsView;
    @Bind(R.id.addContactButton)
    protected Button mAddContactButton;
    @Bind(R.id.blockContactButton)
    protected Button mBlockContactButton;
    @Bind(R.id.unblockContactButton)
    protected Button mUnblockContactButton;
    @Bind(R.id.unblockButtonContainer)
    protected View mUnblockButtonContainer;

    /**
     * Static colour span for the status line. Each onCreate recreates it from the contact_online
     * colour, and it is set on every status Spannable built in updateTypeStatusView.
     */
    private static ForegroundColorSpan sOnlineColorSpan;

    /**
     * Page size for loadForSearch, used while a search walks toward a hit that is not yet in the
     * list.
     */
    public static final int LIMIT_MESSAGES_PER_LOAD_FOR_SEARCH = 150;

    /**
     * Page size for loadMoreIfNeed, in both directions, including the older messages loaded before
     * the first unread one.
     */
    public static final int LIMIT_MESSAGES_PER_LOAD = 20;

    /**
     * Opens the chat for a known bubble. No scroll target is set, so the list starts from the
     * first unread message or from the end.
     */
    public static ChatFragment getInstance(Bubble bubble) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_ARG_BUBLE, bubble);
        chatFragment.setArguments(arguments);
        return chatFragment;
    }

    /**
     * Opens the chat anchored on a message. initBubble finds the message's bubble and keeps the
     * message as mMessageToScroll, which holds back scrolling to the end.
     */
    public static ChatFragment getInstance(Message message) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_ARG_MESSAGE, message);
        chatFragment.setArguments(arguments);
        return chatFragment;
    }

    /**
     * Fetches the managers from the core service, reattaches recreated dialogs, resolves the
     * bubble and, after recreation, the message to scroll back to. It must run before
     * onCreateView, which reads mBubble to build the adapter.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mMessageManager = getCoreService().getMessageManager();
        mActivityManager = getCoreService().getActivityManager();
        mTagManager = getCoreService().getTagManager();
        mContactsManager = getCoreService().getContactsManager();
        mFileDownloadManager = getCoreService().getFileDownloadManager();
        mBubbleManager = getCoreService().getBubbleManager();
        mStickerSoundManager = getCoreService().getStickerSoundManager();
        mSettingsHelperPref = getCoreService().getSettingsHelperPref();

        // Dialogs survive recreation inside the fragment manager; reattaching them here lets
        // onButtonOneClick and onButtonTwoClick dismiss them.
        mDeleteDialog = (DeleteMessageDialog) getFragmentManager().findFragmentByTag("message_delete_dialog_tag");
        mTagsDialog = (TagsDialog) getFragmentManager().findFragmentByTag("tags_dialog_tag");
        mChatEncryptionDialog =
                (ChatEncryptionDialog) getFragmentManager().findFragmentByTag(CHAT_SECURITY_DIALOG_TAG);
        mContactMenuDialog =
                (ContactChatDialog) getFragmentManager().findFragmentByTag(TAG_CONTACT_MENU_DIALOG);

        mMessagePreviewManager = getCoreService().getMessagePreviewManager();
        mPollManager = getCoreService().getPollManager();
        mStickerManager = getCoreService().getStickerManager();
        sOnlineColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.contact_online));

        mSoundPlayer = getCoreService().getSoundPlayerManager();

        mTypingPattern = getString(R.string.chat_typing_pattern);
        if (savedInstanceState != null) {
            mSelectedMessages.clear();
            // Restored before initBubble; onCreateView later restarts the action mode when this
            // list is not empty.
            mSelectedMessages.addAll((List<Message>) savedInstanceState.getSerializable(ARG_KEY_SAVED_SELECTED_MESSAGES));

        }

        initBubble();

        if (savedInstanceState != null) {
            // A restored first-visible message overrides any message argument. It becomes the
            // scroll target, its bubble is re-derived, and the arguments are updated so that the
            // next initBubble call in onResume reads the same bubble.
            long lastVisibleMessage = savedInstanceState.getLong(ARG_KEY_SAVED_FIRST_VISIBLE_MESSAGE_ID);
            Message load = mMessageManager.load(lastVisibleMessage);
            if (load != null) {
                mNeedSearchForRotation = true;
                mMessageToScroll = load;
                mBubble = mBubbleManager.getBubbleFromMessage(mMessageToScroll.getId());
                getArguments().putSerializable(KEY_ARG_BUBLE, mBubble);
            }

            // The saved playing message id is loaded here and handled in onResume.
            long playingMessageId = savedInstanceState.getLong(ARG_KEY_SAVED_PLAYING_MESSAGE);
            mMessageToPlayForRotation = mMessageManager.load(playingMessageId);
        }

        // A bubble taken from a Bundle has no DAO session; attaching one lets its lazy relations,
        // such as getBubbleMemberList, load.
        if (mBubble != null) {
            mBubble.__setDaoSession(getCoreService().getDaoSession());
        }
    }

    /**
     * Reads the bubble from the arguments. For a message-based start it instead derives the bubble
     * from the message, keeps that message as the scroll target and stores the bubble back into
     * the arguments.
     */
    private void initBubble() {
        if (getArguments().containsKey(KEY_ARG_BUBLE)) {
            mBubble = (Bubble) getArguments().getSerializable(KEY_ARG_BUBLE);
        } else {
            mMessageToScroll = (Message) getArguments().getSerializable(KEY_ARG_MESSAGE);
            mBubble = mBubbleManager.getBubbleFromMessage(mMessageToScroll.getId());
            getArguments().putSerializable(KEY_ARG_BUBLE, mBubble);
        }
    }

    /**
     * Builds the list and an adapter over an empty list, the contact action panel for single
     * chats, the scroll listeners, and a layout listener that picks the first scroll position. The
     * rows themselves arrive from loadMoreIfNeed in onResume.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_chat, container, false);
        ButterKnife.bind(this, view);

        // Vertical and not reversed, so index 0 is the oldest loaded row at the top and newer
        // pages are appended at the end.
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // With no item animator, range inserts and payload rebinds change rows in place without
        // animation.
        mRecyclerView.setItemAnimator(null);

        if (savedInstanceState != null) {
            mPlayedDurationMap =
                    (HashMap<Long, Integer>) savedInstanceState.getSerializable(ARG_KEY_SAVED_PLAYED_DURATION_MAP);

            mDurationMap = (HashMap<Long, Integer>) savedInstanceState.getSerializable(ARG_KEY_SAVED_DURATION_MAP);
            logger.debug("onCreateView restore maps {}, {}", mPlayedDurationMap, mDurationMap);
        }

        // A fresh start or a missing saved map falls back to an empty map, so the adapter never
        // receives null.
        if (mPlayedDurationMap == null) {
            mPlayedDurationMap = new HashMap<>();
        }

        if (mDurationMap == null) {
            mDurationMap = new HashMap<>();
        }

        mAdapter = new ChatAdapter(new ArrayList<Message>(),
                getContext(),
                getCoreService().getDaoSession(), mSettingsHelperPref, this, mSoundPlayer,
                getCoreService().getSystemAttachmentManager(),
                mFileDownloadManager,
                mMessageManager, mBubble.getType(), mPlayedDurationMap, mDurationMap);
        mAdapter.setNeedShowSecurityChat(true);

        ChatDecoration decoration = new ChatDecoration(getActivity(), mAdapter);
        mRecyclerView.addItemDecoration(decoration);

        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 15);
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(2, 15);

        // Single chats show the add/block panel only for a contact that is not in the phone book
        // and has a phone number. Otherwise the panel is hidden and only the unblock container
        // reflects the blocked state.
        if (mBubble.getType() == BubbleType.SINGLE) {
            final Contact contact = BubbleUtils.extractSingleContact(mBubble);
            if (contact.getIsInPhoneBook() || TextUtils.isEmpty(contact.getPhoneNumber())) {
                updateContactActionView(false);
                updateUnBlockButton(contact);
            } else {
                updateContactActionView(true);
                updateBlockButton(contact);
            }
            // The buttons capture the contact extracted here; onActivityResult and the block
            // callbacks update that same object.
            mAddContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onContactAddClick(contact);
                }
            });
            mBlockContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onContactBlockClick(contact);
                }
            });
            mUnblockContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onContactUnblockClick(contact);
                }
            });
        }
        mRecyclerView.setAdapter(mAdapter);

        final int bubbleColor = BubbleUtils.getBubbleColor(getContext(), mBubble);

        mAdapter.setColor(bubbleColor);

        if (BubbleUtils.isGroupBubble(mBubble)) {
            mAdapter.updateBubbleMember(mBubble.getBubbleMemberList());
        }

        // A non-empty restored selection restarts the action mode, with the selection count as
        // title and the matching menu visibility.
        mAdapter.setSelectedMessages(mSelectedMessages);
        if (mSelectedMessages.size() > 0) {
            BaseActivity activity = (BaseActivity) getActivity();
            mActionMode = activity.startSupportActionMode(this);
            mActionMode.setTitle(String.valueOf(mSelectedMessages.size()));
            mAdapter.setMultiChoiceModeEnabled(true);
            updateActionMode();
        }

        mRecyclerView.addOnScrollListener(new OnEndRecyclerListener() {
            @Override
            protected void onNeedLoadBefore() {
                logger.debug("onNeedLoadBefore mResumed {}, this {}, bubble {}", mResumed, ChatFragment.this,
                        getCurrentBubbleId());
                if (mResumed) {
                    loadMoreIfNeed(true, true);
                } else {
                    logger.error("SCROLLBUG DETECTED {}", ChatFragment.this);
                }
            }

            @Override
            protected void onNeedLoadMore() {
                logger.debug("onNeedLoadMore mResumed {}, this {}, bubble {}", mResumed, ChatFragment.this,
                        getCurrentBubbleId());

                // When newer rows are loaded from the bottom, the divider is dropped if no unread
                // messages remain. A change in data size means new rows arrived, so the unread
                // count is cleared.
                final int oldSize = mAdapter.getData().size();
                loadMoreIfNeed(false, true);
                if (!mAdapter.hasUnreadMessages()) {
                    mAdapter.removeUnreadMessagesView();
                }

                if (oldSize != mAdapter.getData().size()) {
                    clearUnreadCount();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // dy is negative when scrolling toward older messages, so the sum goes negative as
                // the user moves up.
                mTotalScrolled += dy;
                if (!isShowDownButtonByRecyclerViewHeight()) {
                    int offset = recyclerView.computeVerticalScrollOffset();
                    int extent = recyclerView.computeVerticalScrollExtent();
                    int range = recyclerView.computeVerticalScrollRange();
                    // Worked example: offset 900, range 2000 and extent 1000 give 900*100/1000 =
                    // 90, so after any scrolling the arrow shows. At 96 or more, or at exactly 0,
                    // it hides.
                    int percentage = (int) (offset * 100.0 / (float) (range - extent));

                    mNeedShowBottomArrow = percentage <= 95 && percentage != 0 && mTotalScrolled != 0;
                }
                updateScrollInBaseActivity();
                updateDateInBaseActivity();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                updateDateInBaseActivity();
            }
        });

        // After recreation the saved search text is restored into the adapter; on a fresh start it
        // may come from the EXTRA_SEARCH_QUERY argument.
        if (savedInstanceState != null) {
            mIsScrolledToEnd = savedInstanceState.getBoolean(ARG_KEY_SAVED_IS_SCROLLED_TO_END);
            if (savedInstanceState.containsKey(ARG_KEY_SAVED_SEARCH_TEXT)) {
                String searchText = savedInstanceState.getString(ARG_KEY_SAVED_SEARCH_TEXT);
                mAdapter.setSearchText(searchText);
            }
        } else {
            final Bundle args = getArguments();
            if (args != null && args.containsKey("com.brivirio.messenger.module.chat.EXTRA_SEARCH_QUERY")) {
                String searchText = args.getString("com.brivirio.messenger.module.chat.EXTRA_SEARCH_QUERY");
                mAdapter.setSearchText(searchText);
            }
        }

        final Bundle finalSavedInstanceState = savedInstanceState;
        // The body runs only when the list height changes, including the first layout.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                final int recyclerViewHeight = mRecyclerView.getHeight();
                if (recyclerViewHeight != lastHeight) {
                    lastHeight = recyclerViewHeight;
                    final boolean hasUnreadMessageView = mAdapter.hasUnreadMessageView();
                    logger.debug("onGlobalLayout {}, mNeedScrollToUnread {}," +
                                    " hasUnreadMessageView {}, mIsScrolledToEnd {}, savedInstanceState {}, bubble {}",
                            recyclerViewHeight, mNeedScrollToUnread, hasUnreadMessageView, mIsScrolledToEnd,
                            finalSavedInstanceState, getCurrentBubbleId());
                    // Without a pending unread scroll, a fresh start, or a list that was at the
                    // end before recreation, is scrolled to the end; other restored lists keep
                    // their position.
                    if (!mNeedScrollToUnread || !hasUnreadMessageView) {
                        if (finalSavedInstanceState == null || mIsScrolledToEnd) {
                            logger.debug("onGlobalLayout savedInstanceState == null || mIsScrolledToEnd scrollToEnd," +
                                    " bubble {}", getCurrentBubbleId());
                            scrollToEnd();
                        }
                    } else {
                        // With an unread divider pending, the list is first sent to the end, then
                        // the divider is brought to the top if it lies above the visible range. If
                        // it is already visible the flag is also cleared; if it lies below, the
                        // flag stays set for the next height change.
                        scrollToEnd();
                        final int positionForScroll = mAdapter.getUnreadMessagesPosition();
                        final int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                        final int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                        logger.debug("onGlobalLayout, f u {}, f v {}, l v {}, bubble {}",
                                positionForScroll, firstVisibleItem, lastVisibleItem, getCurrentBubbleId());
                        if (positionForScroll < firstVisibleItem) {
                            mLayoutManager.scrollToPositionWithOffset(positionForScroll, 0);
                            logger.debug("onGlobalLayout scrollToPositionWithOffset {}, bubble {}",
                                    positionForScroll, getCurrentBubbleId());
                            mNeedScrollToUnread = false;
                        } else if (positionForScroll >= firstVisibleItem && positionForScroll <= lastVisibleItem) {
                            mNeedScrollToUnread = false;
                        }
                    }
                }
            }
        });

        logger.debug("onCreateView this {}, savedInstanceState {}, bubble {}",
                this, savedInstanceState, getCurrentBubbleId());
        return view;
    }

    /**
     * Returns null before a bubble is known; used in logging and in onSaveInstanceState.
     */
    private Long getCurrentBubbleId() {
        return mBubble != null ? mBubble.getId() : null;
    }

    /**
     * Shows the date of the top row in the host BaseChatActivity. It prefers the first fully
     * visible row and falls back to the first partly visible one. The date is set only when that
     * position changed and is at least 1; rows without a message leave it unchanged.
     */
    private void updateDateInBaseActivity() {
        if (!(getActivity() instanceof BaseChatActivity)) {
            return;
        }
        if (!mIsVisibleToUser) {
            return;
        }
        int visibleView = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (visibleView == RecyclerView.NO_POSITION) {
            visibleView = mLayoutManager.findFirstVisibleItemPosition();
        }
        if (mPreviousFirstCompletelyVisiblePositionForDate != visibleView && visibleView >= 1) {
            Message message = mAdapter.getMessage(visibleView);
            if (message != null) {
                ((BaseChatActivity) getActivity()).setDateDivider(message.getTime());
            }
        }
        mPreviousFirstCompletelyVisiblePositionForDate = visibleView;
    }

    /**
     * Shows the down button when the user is a full list height above the last scrollToEnd, and
     * otherwise follows the percentage flag from onScrolled.
     */
    private void updateScrollInBaseActivity() {
        final Activity activity = getActivity();
        if (!(activity instanceof BaseChatActivity)) {
            return;
        }
        if (!mIsVisibleToUser) {
            return;
        }
        if (isShowDownButtonByRecyclerViewHeight()) {
            ((BaseChatActivity) activity).showDownButton(true);
        } else {
            ((BaseChatActivity) activity).showDownButton(mNeedShowBottomArrow);
        }
    }

    /**
     * Example: with a height of 1200, a total of -1300 returns true and -800 returns false.
     */
    private boolean isShowDownButtonByRecyclerViewHeight() {
        return mTotalScrolled <= -mRecyclerView.getHeight();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        updateAfterVisible();
    }

    /**
     * When the chat becomes visible, the typing state is reset and the status line rebuilt after
     * 400 ms. The unread count is cleared, rows are rebound, and the activity is told this is its
     * current chat fragment. Becoming hidden does nothing.
     */
    private void updateAfterVisible() {
        if (mIsVisibleToUser) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearUserType();
                    updateTypeStatusView();
                }
            }, 400);
            clearUnreadCount();

            if (mAdapter != null) {
                mAdapter.notifyAdapterDataSetChanged();
            }

            BaseChatActivity activity = (BaseChatActivity) getActivity();
            if (activity != null) {
                activity.setCurrentChatFragment(ChatFragment.this);
            }
        }
    }

    /**
     * Repeats updateAfterVisible, because a hint set before attach found no activity to register
     * with.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        updateAfterVisible();
    }

    /**
     * Clears the bubble's unread notification at once and, 1500 ms later, marks all unread
     * messages as displayed. Both need a bubble and a visible fragment at call time.
     */
    private void clearUnreadCount() {
        if (mBubble != null && mIsVisibleToUser) {
            getCoreService().getBubbleManager().clearUnreadNotification(mBubble.getId());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMessageManager.sendAllUnreadMessagesAsDisplayed(mBubble);
                }
            }, 1500);
        }
    }

    /**
     * Places the unread divider at the top of the list when a scroll to it is pending;
     * loadMoreIfNeed posts this call after building the first-unread page.
     */
    private void scrollToUnreadIfNeed() {
        final boolean hasUnreadMessageView = mAdapter.hasUnreadMessageView();
        final Long currentBubbleId = getCurrentBubbleId();

        logger.debug("scrollToUnreadIfNeed  mNeedScrollToUnread {}, hasUnreadMessageView {}, mIsScrolledToEnd {}," +
                " bubble {}", mNeedScrollToUnread, hasUnreadMessageView, mIsScrolledToEnd, currentBubbleId);

        if (mNeedScrollToUnread && hasUnreadMessageView) {
            final int positionForScroll = mAdapter.getUnreadMessagesPosition();
            final int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            final int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            logger.debug("scrollToUnreadIfNeed, f u {}, f v {}, l v {}, bubble {}",
                    positionForScroll, firstVisibleItem, lastVisibleItem, currentBubbleId);
            mLayoutManager.scrollToPositionWithOffset(positionForScroll, 0);
        }
    }

    /**
     * Registers for events, re-reads the bubble, and applies removals made in other screens to
     * grouped rows. It then loads messages newer than the last row and refreshes the status line.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume this {}, bubble {}", this, getCurrentBubbleId());
        clearUserType();
        getCoreService().getEventBus().register(this);
        initBubble();
        if (!mNeedSearchForRotation) {
            // A rotation restore skips the picked marker; otherwise the scroll target, possibly
            // null, is passed to the adapter.
            mAdapter.setPickedMessage(mMessageToScroll);
        }
        // When the list cannot scroll further down, the newest rows are on screen, so the unread
        // count is cleared.
        if (!mRecyclerView.canScrollVertically(1)) {
            clearUnreadCount();
        }
        final List<GroupedMessage> needUpdate = new ArrayList<>();
        // RemoveMessagesHolder.LIST holds messages removed elsewhere. Each one that belonged to a
        // group is taken out of that group, and the touched groups are collected.
        for (final Message m : RemoveMessagesHolder.LIST) {
            final GroupedMessage mainMsg = mGroupedMessageMap.get(m);
            logger.debug("onResume process remove msg {}, mainMsg {}", m, mainMsg);
            if (mainMsg != null) {
                mainMsg.getGroupedMessages().remove(m);
                needUpdate.add(mainMsg);
            }
        }

        for (final GroupedMessage grouped : needUpdate) {
            // A group left with fewer than 4 images is replaced in place by its remaining images
            // as separate rows, and their map entries are dropped. Larger groups stay grouped with
            // fewer images, and a group not found in the adapter data is left as is.
            if (grouped.getGroupedMessages().size() < 4) {
                final int idxToInsert = mAdapter.getData().indexOf(grouped);
                if (idxToInsert != -1) {
                    mAdapter.getData().remove(grouped);
                    mAdapter.getData().addAll(idxToInsert, grouped.getGroupedMessages());
                    for (Message message : grouped.getGroupedMessages()) {
                        mGroupedMessageMap.remove(message);
                    }
                    logger.debug("onResume back expand size {}, idxToInsert {}",
                            grouped.getGroupedMessages().size(), idxToInsert);
                }
            }
        }

        logger.debug("onResume loadMoreIfNeed this {}, bubble {}", this, getCurrentBubbleId());

        // Appends messages newer than the last row; on the first resume, with an empty list,
        // loading starts from the first unread message.
        loadMoreIfNeed(false);
        updateTypeStatusView();

        mAdapter.notifyAdapterDataSetChanged();

        // One-shot: runs a search with empty text so that searchLast can scroll to the restored
        // mMessageToScroll.
        if (mNeedSearchForRotation) {
            mNeedSearchForRotation = false;
            search("");
        }

        if (mMessageToPlayForRotation != null) {
            logger.debug("onResume mMessageToPlayForRotation {}", mMessageToPlayForRotation.getId());
            mMessageToPlayForRotation = null;
        }

        // Set last, so onNeedLoadBefore only pages older messages after this resume has finished.
        mResumed = true;
    }

    /**
     * Stops event delivery and clears the typing state, so stale typing is not shown on return.
     */
    @Override
    public void onPause() {
        logger.debug("onPause this {}, bubble {}", this, getCurrentBubbleId());
        clearUserType();
        getCoreService().getEventBus().unregister(this);
        super.onPause();
    }

    /**
     * Saves the selection, whether the last row is visible, the search text, the audio maps and
     * the message to return to. A playing audio message in this bubble replaces the first visible
     * message as the return point, so the list reopens on the playing row.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable(ARG_KEY_SAVED_SELECTED_MESSAGES, (Serializable) mSelectedMessages);
        // Example: with 30 items and the last visible at index 29, true is saved.
        outState.putBoolean(ARG_KEY_SAVED_IS_SCROLLED_TO_END,
                mLayoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1);
        // Blank search text removes the key, so onCreateView does not restore an old search.
        if (StringUtils.isNotBlank(mAdapter.getSearchText())) {
            outState.putString(ARG_KEY_SAVED_SEARCH_TEXT, mAdapter.getSearchText());
        } else {
            outState.remove(ARG_KEY_SAVED_SEARCH_TEXT);
        }

        // NO_POSITION, or a row without a message or id, saves no first-visible id.
        int pos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        Message message = mAdapter.getMessage(pos);
        if (message != null) {
            final Long id = message.getId();
            if (id != null) {
                outState.putLong(ARG_KEY_SAVED_FIRST_VISIBLE_MESSAGE_ID, id);
            }
        }

        outState.putSerializable(ARG_KEY_SAVED_PLAYED_DURATION_MAP, mPlayedDurationMap);
        outState.putSerializable(ARG_KEY_SAVED_DURATION_MAP, mDurationMap);

        Message nowPlayingMessage = mSoundPlayer.getNowPlayingMessage();
        if (nowPlayingMessage != null) {
            Long bubbleId = getCurrentBubbleId();
            if (bubbleId != null) {
                boolean samePlayingBubble = nowPlayingMessage.getBubbleId() == bubbleId;
                if (samePlayingBubble) {
                    logger.debug("onSaveInstanceState nowPlayingMessage id {}", nowPlayingMessage.getId());
                    outState.putLong(ARG_KEY_SAVED_PLAYING_MESSAGE, nowPlayingMessage.getId());
                    final Long id = nowPlayingMessage.getId();
                    if (id != null) {
                        outState.putLong(ARG_KEY_SAVED_FIRST_VISIBLE_MESSAGE_ID, id);
                    }
                }
            }
        } else {
            logger.debug("onSaveInstanceState nowPlayingMessage is null");
        }

        super.onSaveInstanceState(outState);
    }


    /**
     * Loads without the scroll trigger, so loading newer messages after an existing row may scroll
     * the list to the end.
     */
    synchronized private void loadMoreIfNeed(final boolean loadOld) {
        loadMoreIfNeed(loadOld, false);
    }

    /*Warning must call in UI thread*/
    synchronized private void loadMoreIfNeed(final boolean loadOld, final boolean triggerFromScroll) {
        // Picks an anchor row, loads one page beside it and places the result. An empty list
        // anchors on the first unread message, loads the page after it, prepends the older page
        // with an unread divider and posts a scroll to the divider. Otherwise older pages are
        // prepended at index 0 and newer ones are appended, using range inserts.
        final long start = System.currentTimeMillis();
        synchronized (this) {
            final long s2 = System.currentTimeMillis();
            final List<Message> currentMessages = mAdapter.getData();
            final Message firstMessage;
            final Message messageForScroll;
            // With loadOld the anchor is the oldest row and older messages are fetched; otherwise
            // the anchor is the newest row and newer ones are fetched.
            if (loadOld) {
                firstMessage = CollectionUtils.findFirstWithGrouped(currentMessages);
            } else {
                firstMessage = CollectionUtils.findLastWithGrouped(currentMessages);
            }

            // Only an empty list loading newer messages looks up the first unread message; if
            // there is none, both anchors stay null.
            if (firstMessage == null && !loadOld) {
                messageForScroll = mMessageManager.findFirstUnreadMessage(mBubble.getId());
            } else {
                messageForScroll = null;
            }

            // Example: an empty list whose first unread message has id 500 loads with anchor 500,
            // while a list whose newest row has id 480 loads with anchor 480. A null id is passed
            // when the chat has no rows and nothing unread.
            Long lastMessageId = messageForScroll != null ? messageForScroll.getId() : null;
            if (firstMessage != null) {
                lastMessageId = firstMessage.getId();
            }

            List<Message> history = mMessageManager.loadMessage(mBubble.getId(),
                    lastMessageId,
                    loadOld,
                    LIMIT_MESSAGES_PER_LOAD);

            FileUtils.prepareForReadCache(history);

            logger.debug("loadMoreIfNeed isOld {}, firstUnreadMessageId {}, lasMessageId {}, this {}, bubble {}," +
                            " currentMessages size {}",
                    loadOld, messageForScroll != null ? messageForScroll.getId() : null,
                    lastMessageId, this, getCurrentBubbleId(), currentMessages.size());

            // Only this page is grouped; the unread message and the older page added before it are
            // inserted ungrouped.
            List<Message> messages = groupForLoad(history).second;
            if (messageForScroll != null) {
                // The order built here is: older page, divider, first unread message, grouped
                // newer page. The divider goes before the first RECEIVED row counted after the
                // unread message is prepended, so when the unread message is RECEIVED the divider
                // sits right before it.
                mNeedScrollToUnread = true;
                List<Message> newMessages = mMessageManager.loadMessage(mBubble.getId(), messageForScroll.getId(),
                        true, LIMIT_MESSAGES_PER_LOAD);
                FileUtils.prepareForReadCache(newMessages);

                if (!newMessages.isEmpty()) {
                    messages.add(0, messageForScroll);
                    addUnreadMessagesCount(messages);
                    messages.addAll(0, newMessages);
                } else {
                    messages.add(0, messageForScroll);
                }
                currentMessages.addAll(messages);
                mAdapter.notifyAdapterDataSetChanged();
                // Posted so the scroll runs after the adapter change has been laid out.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToUnreadIfNeed();
                    }
                });

            } else if (loadOld) {
                if (!messages.isEmpty()) {
                    currentMessages.addAll(0, messages);
                    mAdapter.notifyAdapterItemRangeInserted(0, messages.size());
                }
            } else {
                // endScrolled leaves out the rows the adapter counts through getChatSecuritySize.
                // When the user is not at the end and no divider exists yet, a divider is placed
                // before the first received message of the new page.
                final int oldSize = mAdapter.getItemCount();
                final boolean endScrolled =
                        mLayoutManager.findLastVisibleItemPosition() ==
                                mAdapter.getItemCount() - 1 - mAdapter.getChatSecuritySize();
                if (!endScrolled && !mAdapter.hasUnreadMessageView()) {
                    addUnreadMessagesCount(messages);
                }
                currentMessages.addAll(messages);
                if (!messages.isEmpty()) {
                    mAdapter.notifyAdapterItemRangeInserted(oldSize, messages.size());
                }
            }

            // Newer messages appended after an existing row scroll the list to the end, unless the
            // load came from the scroll listener or built the first-unread page.
            if (messages.size() > 0 &&
                    lastMessageId != null &&
                    !loadOld &&
                    messageForScroll == null &&
                    !triggerFromScroll
                    ) {
                scrollToEnd();
            }

            // A newer-side load that returned nothing removes the unread divider.
            if (messages.size() == 0 && !loadOld && mAdapter.hasUnreadMessageView()) {
                mAdapter.removeUnreadMessagesView();
            }

            final long currentTimeMillis = System.currentTimeMillis();
            logger.debug("loadMoreIfNeed time inner {}, time all {}", currentTimeMillis - s2, currentTimeMillis - start);
        }
    }

    /**
     * Null-safe contains; a message with no attachment payload never counts as a static image.
     */
    private boolean stringContains(final String str, final String pattern) {
        if (str == null) {
            return false;
        }
        return str.contains(pattern);
    }

    /**
     * Folds consecutive static images into GroupedMessage rows and returns the number of images
     * that stayed grouped, together with the resulting list. Example: five such images from one
     * contact on one day become one row, and a separate run of three becomes a row that is then
     * expanded back into three rows; needCount is 8 - 3 = 5.
     */
    private Pair<Integer, List<Message>> groupForLoad(List<Message> input) {
        final boolean debug = BriviRioApplication.getInstance().isDebugEnabled();
        long s2 = System.currentTimeMillis();
        final List<Message> result = new ArrayList<>(input.size());
        int needCount = 0;

        GroupedMessage tmpGroupedMessage = null;
        Message lastMessage = null;
        final String imageStaticPatt = AttachmentImage.ImageType.STATIC.name();
        final Long bubbleId = getCurrentBubbleId();
        for (final Message msg : input) {
            if (debug) {
                logger.debug("groupForLoad group msg id {}, type {}, contact {}, bubble {}",
                        msg.getId(), msg.getAttachmentType(), msg.getContact(), bubbleId);
            }
            // A message qualifies only as an IMAGE with no text, a payload containing the STATIC
            // image type name, no tags and no reply.
            if (msg.getAttachmentType().equals(AttachmentType.IMAGE) &&
                    TextUtils.isEmpty(msg.getText()) &&
                    stringContains(msg.getAttachmentPayload(), imageStaticPatt) &&
                    msg.getTagMessageList().isEmpty() &&
                    TextUtils.isEmpty(msg.getReplyStanzaId())
                    ) {
                // A new group starts at the first qualifying image, at a different contact object
                // (compared by reference), or on a different day from the previous image.
                // Otherwise the image joins the current group.
                if (lastMessage == null ||
                        lastMessage.getContact() != msg.getContact() ||
                        !DateTimeUtils.isSameDay(lastMessage.getTime(), msg.getTime())
                        ) {
                    tmpGroupedMessage = GroupedMessage.createFrom(msg);
                }
                tmpGroupedMessage.getGroupedMessages().add(msg);
                needCount++;
                lastMessage = msg;
            } else {
                // Any message that does not qualify ends the current run.
                lastMessage = null;
                tmpGroupedMessage = null;
            }

            // The group row is added once, where its first image stood; later images in the run
            // only grow its list.
            if (tmpGroupedMessage == null) {
                result.add(msg);
            } else {
                if (!result.contains(tmpGroupedMessage)) {
                    result.add(tmpGroupedMessage);
                }
            }
        }

        int minusNeed = 0;
        final List<Pair<GroupedMessage, List<Message>>> toBackExpand = new ArrayList<>();

        // Groups under 4 images are collected first and expanded afterwards, so the list is not
        // changed while it is being iterated.
        for (Message message : result) {
            if (message instanceof GroupedMessage) {
                final GroupedMessage grouped = (GroupedMessage) message;
                if (grouped.getGroupedMessages().size() < 4) {
                    final Pair<GroupedMessage, List<Message>> pair =
                            new Pair<>(grouped, grouped.getGroupedMessages());
                    toBackExpand.add(pair);
                }
            }
        }
        for (final Pair<GroupedMessage, List<Message>> pair : toBackExpand) {
            final int idxToInsert = result.indexOf(pair.first);
            if (debug) {
                logger.debug("back expand  minusNeed {}, size {}, idxToInsert {}, bubble {}",
                        minusNeed, pair.second.size(), idxToInsert, bubbleId);
            }
            result.remove(pair.first);
            result.addAll(idxToInsert, pair.second);
            minusNeed = minusNeed + pair.second.size();
        }

        // needCount ends as the number of images left inside groups of 4 or more.
        needCount = needCount - minusNeed;

        // Only the groups that survive are recorded in mGroupedMessageMap, with one entry per
        // member image.
        for (Message message : result) {
            int innerSize = 0;
            if (message instanceof GroupedMessage) {
                GroupedMessage groupedMessage = (GroupedMessage) message;
                final List<Message> grouped = groupedMessage.getGroupedMessages();
                innerSize = grouped.size();
                for (final Message m : grouped) {
                    mGroupedMessageMap.put(m, groupedMessage);
                }
            }
            if (debug) {
                logger.debug("groupForLoad finish msg {}, type {}, innerSize {}, bubble {}",
                        message, message.getAttachmentType(), innerSize, bubbleId);
            }
        }

        if (debug) {
            logger.debug("groupForLoad needCount {}, time {}, bubble {}",
                    needCount, System.currentTimeMillis() - s2, bubbleId);
        }

        return new Pair<>(needCount, result);
    }

    /**
     * Inserts one UNREAD_COUNT row before the first RECEIVED message in the list. Example: [sent,
     * received, received] with 3 unread in the store gives [sent, divider(3), received, received].
     * A count of 1 uses the singular pattern; a count of 0, or no received message, adds nothing.
     */
    private void addUnreadMessagesCount(final List<Message> messagesToAdd) {
        int index = 0;
        int positionFoUnreadView = -1;
        for (final Message m : messagesToAdd) {
            if (MessageStatus.RECEIVED.equals(m.getStatus())) {
                positionFoUnreadView = index;
                break;
            }
            index++;
        }

        if (positionFoUnreadView != -1) {
            long count = mMessageManager.unreadMessageCount(mBubble.getId());
            if (count != 0) {
                int patternForString = R.string.unread_messages_pattern;
                if (count == 1) {
                    patternForString = R.string.unread_message_pattern;
                }
                final String text = MessageFormat.format(getString(patternForString), count);
                final Message unRead = new MessageBuilder()
                        .initDefaults()
                        .withAttachmentType(AttachmentType.UNREAD_COUNT)
                        .withText(text)
                        .build();
                messagesToAdd.add(positionFoUnreadView, unRead);
            }
        }
    }

    /**
     * A typing event clears the contact's upload and marks it typing. Not typing with no uploading
     * type clears both, and an uploading type records the upload. Events for other bubbles are
     * ignored.
     */
    public void onEventMainThread(final UserTypeSateEvent event) {
        if (event.isOk()) {
            final UserTypeData data = event.getData();
            if (mBubble != null) {
                if (mBubble.getId()
                        .equals(data.getBubble().getId())) {
                    if (data.isType()) {
                        onUserEndUploading(data.getContact());
                        onUserType(data.getContact());
                    } else {
                        if (data.getUploadingType() == null) {
                            onUserEndUploading(data.getContact());
                            onUserEndType(data.getContact());
                        } else {
                            onUploading(data.getContact(), data.getUploadingType());
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the status line and, in group chats, the adapter's member list.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final BubbleUpdatedEvent event) {
        if (event.isOk()) {
            if (mBubble != null && mBubble.getId()
                    .equals(event.getData()
                            .getId())) {

                updateTypeStatusView();
                if (BubbleUtils.isGroupBubble(mBubble)) {
                    final boolean needUpdate = mAdapter.updateBubbleMember(mBubble.getBubbleMemberList());
                    if (needUpdate) {
                        mRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * When an audio message of this chat finishes, the next audio message starts.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessagePlayedEvent event) {
        if (event.isOk()) {
            final Message message = event.getData();
            if (mBubble != null && mBubble.getId().equals(message.getBubbleId())) {
                playAudioAfterNext(message);
            }
        }
    }

    /**
     * Refreshes the status line only if the updated contact is a member of this bubble.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final ContactUpdateEvent event) {
        if (event.isOk()) {
            if (mBubble == null) {
                return;
            }

            boolean isNeedUpdateTypeView = false;
            List<BubbleMember> bubbleMemberList = mBubble.getBubbleMemberList();
            for (BubbleMember bubbleMember : bubbleMemberList) {
                if (bubbleMember.getContactId().equals(event.getData().getId())) {
                    isNeedUpdateTypeView = true;
                    break;
                }
            }

            if (isNeedUpdateTypeView) {
                updateTypeStatusView();
            }
        }
    }

    /**
     * Clearing this bubble empties the list in place.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final BubbleClearEvent event) {
        if (event.isOk() && event.getData().getId().equals(mBubble.getId())) {
            mAdapter.getData().clear();
            mAdapter.notifyAdapterDataSetChanged();
        }
    }

    /**
     * A created message is shown by loading newer rows and scrolling to the end.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageCreatedEvent event) {
        if (event.isOk()) {
            loadMoreIfNeed(false);
            scrollToEnd();
        }
    }

    /**
     * A new message ends the sender's typing. It is loaded only while the user sees the last row;
     * otherwise it waits for scrolling to trigger onNeedLoadMore.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final NewMessageReceivedEvent event) {
        if (event.isOk()) {
            final boolean isSame = mBubble != null && mBubble.getId() == event.getData().getBubbleId();
            if (isSame) {
                onUserEndType(event.getData().getContact());
                boolean atBottom = isUserAtBottomMessage();
                if (atBottom) {
                    loadMoreIfNeed(false);
                    scrollToEnd();
                }
            }
        }
    }

    /**
     * Status changes pass the update_message_status payload, so the adapter receives a payload
     * rather than a plain rebind.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageSendEvent event) {
        if (event.isOk()) {
            updateProgress(event.getData(), "update_message_status");
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageUpdateEvent event) {
        if (event.isOk()) {
            updateProgress(event.getData());
        }
    }

    /**
     * Keeps the last row pinned when a link preview arrives while the user is at the bottom.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessagePreviewFoundEvent event) {
        if (event.isOk() && event.getData().getBubbleId() == mBubble.getId()) {
            boolean userAtBottomMessage = isUserAtBottomMessage();
            logger.debug("MessagePreviewFoundEvent userAtBottomMessage {}", userAtBottomMessage);
            if (userAtBottomMessage) {
                scrollToEndWithoutOffset();
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageDeliveredEvent event) {
        if (event.isOk()) {
            updateProgress(event.getData(), "update_message_status");
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageDisplayedEvent event) {
        if (event.isOk()) {
            updateProgress(event.getData(), "update_message_status");
        }
    }

    /**
     * A grouped image is dropped from its group and the whole list is refreshed, because rows may
     * shift. Any other message is only rebound through updateProgress and stays in the list.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageRemovedEvent event) {
        logger.debug("MessageRemovedEvent");
        if (event.isOk()) {
            final Message message = event.getData();

            final GroupedMessage groupedMessage = mGroupedMessageMap.get(message);
            /*when removed one message list of request can became less then 4 elems we must expand to normal state*/
            if (groupedMessage != null) {
                groupedMessage.getGroupedMessages().remove(message);
                if (groupedMessage.getGroupedMessages().size() < 4) {
                    final int idxToInsert = mAdapter.getData().indexOf(groupedMessage);
                    if (idxToInsert != -1) {
                        mAdapter.getData().remove(groupedMessage);
                        mAdapter.getData().addAll(idxToInsert, groupedMessage.getGroupedMessages());
                        for (Message messageForCleanUp : groupedMessage.getGroupedMessages()) {
                            mGroupedMessageMap.remove(messageForCleanUp);
                        }
                        logger.debug("MessageRemovedEvent back expand size {}, idxToInsert {}",
                                groupedMessage.getGroupedMessages().size(), idxToInsert);
                    }
                }
                mAdapter.notifyAdapterDataSetChanged();
            } else {
                updateProgress(message);
            }
        }
    }

    /**
     * Download results rebind the affected row.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageAttachmentDownloaded event) {
        if (event.isOk()) {
            updateProgress(event.getData());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageAttachmentDownloadFailed event) {
        if (event.isOk()) {
            updateProgress(event.getData());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageAttachmentOpenedByOtherUser event) {
        if (event.isOk()) {
            updateProgress(event.getData());
        }
    }

    /**
     * Online status changes refresh the status line only for members of this bubble.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final ContactOnlineStatusEvent event) {
        if (event.isOk()) {
            final Contact data = event.getData();
            logger.debug("ContactOnlineStatusEvent {}", ContactsUtil.getContactName(data));
            if (mBubble != null && BubbleUtils.contactIsMember(data, mBubble)) {
                updateTypeStatusView();
            }
        }
    }

    /**
     * Loading events rebind only rows with media attachments.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageAttachmentLoading event) {
        if (event.isOk()) {
            final Message data = event.getData();
            if (MessageUtils.isMediaAttachment(data.getAttachmentType())) {
                updateProgress(data);
            }

        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageAttachmentLoadingCancel event) {
        if (event.isOk()) {
            final Message data = event.getData();
            if (MessageUtils.isMediaAttachment(data.getAttachmentType())) {
                updateProgress(data);
            }
        }
    }

    /**
     * Starts a new search in this bubble; the event is ignored while the fragment is hidden.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final TextSearchEvent event) {
        if (event.isOk() && !isHidden() && event.getBubbleId() != null) {
            if (mBubble.getId()
                    .equals(event.getBubbleId())) {
                logger.debug("onEventMainThread TextSearchEvent {}", event.getData());
                search(event.getData());
            }
        }
    }

    /**
     * Steps to the previous hit for this bubble's search.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final TextSearchUpEvent event) {

        if (event.isOk() && event.getBubbleId() != null) {
            if (mBubble.getId()
                    .equals(event.getBubbleId())) {
                searchUp(event.getData());
            }
        }
    }

    /**
     * Steps to the next hit for this bubble's search.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final TextSearchDownEvent event) {
        if (event.isOk() && event.getBubbleId() != null) {
            if (mBubble.getId()
                    .equals(event.getBubbleId())) {
                searchDown(event.getData());
            }
        }
    }

    /**
     * The event data is the bubble id; every poll row of this chat is rebound.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final PollByBubbleUpdatedEvent event) {
        if (mBubble.getId().equals(event.getData())) {
            final List<Message> toUpdate = new ArrayList<>();
            for (final Message msg : mAdapter.getData()) {
                if (AttachmentType.POLL.equals(msg.getAttachmentType())) {
                    toUpdate.add(msg);
                }
            }
            for (final Message message : toUpdate) {
                updateProgress(message);
            }
        }
    }

    /**
     * Rebinds rows whose STICKERV2 attachment has the downloaded sticker's server id.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final StickerDownloadedEvent event) {
        if (event.isOk()) {
            final List<Message> toUpdate = new ArrayList<>();
            for (final Message msg : mAdapter.getData()) {
                if (AttachmentType.STICKERV2.equals(msg.getAttachmentType()) &&
                        ((AttachmentStickerV2) MessageUtils.extractAttachment(msg)).getStickerId() ==
                                event.getData().getServerId()
                        ) {
                    logger.debug("update msg for sticker {}", event.getData().getServerId());
                    toUpdate.add(msg);
                }
            }

            for (final Message message : toUpdate) {
                updateProgress(message);
            }
        }
    }

    /**
     * Rebinds every SYSTEM row when a sticker is created and downloaded.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final StickerCreatedAndDownloadedEvent event) {
        if (event.isOk()) {
            final List<Message> toUpdate = new ArrayList<>();
            for (final Message msg : mAdapter.getData()) {
                if (AttachmentType.SYSTEM.equals(msg.getAttachmentType())) {
                    toUpdate.add(msg);
                }
            }

            for (final Message message : toUpdate) {
                updateProgress(message);
            }
        }
    }

    /**
     * Removes the deleted message by equality and refreshes the list.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final MessageDeletedEvent event) {
        if (event.isOk()) {
            logger.debug("MessageDeletedEvent {}", event.getData());
            mAdapter.getData().remove(event.getData());
            mAdapter.notifyAdapterDataSetChanged();
        }
    }

    /**
     * The map is locked while it is changed and the status line is rebuilt from it.
     */
    private void onUserType(final Contact contact) {
        synchronized (mTypingContacts) {
            mTypingContacts.put(contact, System.currentTimeMillis());
            updateTypeStatusView();
        }
    }

    private void onUserEndType(final Contact contact) {
        synchronized (mTypingContacts) {
            mTypingContacts.remove(contact);
            updateTypeStatusView();
        }
    }

    private void onUploading(final Contact contact, UploadingStateExtension.Type type) {
        synchronized (mUploadingContacts) {
            mUploadingContacts.put(contact, type);
            updateTypeStatusView();
        }
    }

    /**
     * Does not rebuild the status line; callers follow it with a call that does.
     */
    private void onUserEndUploading(final Contact contact) {
        synchronized (mUploadingContacts) {
            mUploadingContacts.remove(contact);
        }
    }

    /**
     * Clears both maps under the typing lock, the same lock updateTypeStatusView holds while
     * reading them.
     */
    private void clearUserType() {
        synchronized (mTypingContacts) {
            mTypingContacts.clear();
            mUploadingContacts.clear();
        }
    }

    /**
     * Plays the first audio message in list order whose id is greater than the finished one, then
     * rebinds it. Rows without an id are skipped.
     */
    private void playAudioAfterNext(final Message messageBefore) {
        for (final Message m : mAdapter.getData()) {
            if (m.getId() == null) {
                continue;
            }
            if (m.getId() > messageBefore.getId() && AttachmentType.AUDIO.equals(m.getAttachmentType())) {
                mAdapter.play(m);


                updateProgress(m);
                break;
            }

        }
    }

    private void updateProgress(final Message message) {
        updateProgress(message, null);
    }

    /**
     * Rebinds one row on the next frame if the message is in this bubble. A grouped image rebinds
     * its group row with the payload updategroupedmessage_<id>. If the rebind throws, it is
     * retried once on another post and after that only logged.
     */
    private void updateProgress(final Message message, final Object payload) {
        if (message.getBubbleId() == mBubble.getId()) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Message groupedMessage = mGroupedMessageMap.get(message);
                        if (groupedMessage != null) {
                            mAdapter.updateProgressForMessage(groupedMessage,
                                    "updategroupedmessage_" + message.getId());
                        } else {
                            mAdapter.updateProgressForMessage(message, payload);
                        }
                    } catch (Exception e) {
                        mRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final Message groupedMessage = mGroupedMessageMap.get(message);
                                    if (groupedMessage != null) {
                                        mAdapter.updateProgressForMessage(groupedMessage,
                                                "updategroupedmessage_" + message.getId());
                                    } else {
                                        mAdapter.updateProgressForMessage(message, payload);
                                    }
                                } catch (Exception e1) {
                                    logger.error("Error when update msg with payload " + payload, e1);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * No dialog is shown once the fragment is detached.
     */
    private void showDeleteDialog() {
        if (!isAdded()) {
            return;
        }
        mDeleteDialog = ChatUtils.showDeleteDialog(mSelectedMessages,
                mBubble,
                getContext(),
                getFragmentManager(),
                this);
    }

    /**
     * The value 3 given to TagsDialog.newInstance is the code onExtraViewClick handles by tagging
     * the selection.
     */
    private void showTagDialog() {
        mTagsDialog = TagsDialog.newInstance(3);
        mTagsDialog.setTargetFragment(this, 2);
        mTagsDialog.show(getFragmentManager(), "tags_dialog_tag");
    }

    /**
     * Sets menu visibility from the current selection. Any grouped row leaves only favorite and
     * resend visible among these seven items. Otherwise reply needs exactly one row, info needs
     * one own sent message and share needs one row of share-only items. Copy is hidden when media
     * is selected, stickers hide share, favorite and resend, and polls hide resend.
     */
    private void updateActionMode() {
        if (mActionMode == null) {
            return;
        }
        MenuItem itemReply = mActionMode.getMenu()
                .findItem(R.id.actionMessageReply);

        MenuItem itemInfo = mActionMode.getMenu()
                .findItem(R.id.actionMessageInfo);

        MenuItem actionMessageCopy = mActionMode.getMenu()
                .findItem(R.id.actionMessageCopy);

        MenuItem actionMessageShare = mActionMode.getMenu()
                .findItem(R.id.actionMessageShare);

        MenuItem actionMessageFavorite = mActionMode.getMenu()
                .findItem(R.id.actionMessageFavorite);

        MenuItem actionMessageResend = mActionMode.getMenu()
                .findItem(R.id.actionMessageResend);

        MenuItem actionMessageSave = mActionMode.getMenu().findItem(R.id.actionMessageSave);

        if (ChatUtils.hasSelectedGroupedMessages(mSelectedMessages)) {
            itemReply.setVisible(false);
            itemInfo.setVisible(false);
            actionMessageCopy.setVisible(false);
            actionMessageShare.setVisible(false);
            actionMessageFavorite.setVisible(true);
            actionMessageResend.setVisible(true);
            actionMessageSave.setVisible(false);
        } else {

            itemReply.setVisible(mSelectedMessages.size() == 1);
            actionMessageShare.setVisible(false);
            actionMessageSave.setVisible(FileUtils.isHiddenGalleryAttachments(mSelectedMessages));

            if (mSelectedMessages.size() > 1) {
                itemInfo.setVisible(false);
            } else if (mSelectedMessages.size() == 1) {
                Message message = mSelectedMessages.get(0);
                if (message.getIsMy() && !MessageUtils.isNotSent(message.getStatus())) {
                    itemInfo.setVisible(true);
                } else {
                    itemInfo.setVisible(false);
                }
                actionMessageShare.setVisible(ChatUtils.isSelectedOnlyShareItems(mSelectedMessages));
            } else {
                itemInfo.setVisible(false);
            }

            if (MessageUtils.containsMedia(mSelectedMessages)) {
                actionMessageCopy.setVisible(false);
            } else {
                actionMessageCopy.setVisible(true);
            }

            if (MessageUtils.containsSticker(mSelectedMessages)) {
                actionMessageShare.setVisible(false);
                actionMessageFavorite.setVisible(false);
                actionMessageResend.setVisible(false);
            }

            if (MessageUtils.containsPoll(mSelectedMessages)) {
                actionMessageResend.setVisible(false);
            }
        }
    }

    /**
     * Applies only to incoming messages: a new one sends a displayed receipt while the chat is
     * visible, and a URL preview is requested either way.
     */
    @Override
    public void onMessageDisplayed(Message message, final boolean atBottom) {
        if (!message.getIsMy()) {
            if (mIsVisibleToUser && MessageUtils.isNewForMe(message)) {
                mMessageManager.sendMessageDisplayed(mBubble, message);
            }
            mMessagePreviewManager.loadUrlPreviewIfNeed(message);
        }
    }

    /**
     * In selection mode an avatar tap toggles the row instead of opening the contact.
     */
    @Override
    public void onMessageContactAvatarClick(Message message, int position) {
        if (!mAdapter.isMultiChoiceModeEnabled()) {
            startActivity(BaseContactInfoActivity.prepareFor(getContext(), message.getContact().getId()));
        } else {
            onMessageChecked(message, position);
        }
    }

    /**
     * Dispatches an attachment tap by type. Local images and non-continuous videos open the media
     * viewer, and missing files go through clickOnAttach. Contacts act on the span index, stickers
     * play their sound, and polls open when stored locally.
     */
    @Override
    public void onMessageAttachClick(final Message message,
                                     final int position,
                                     final int clickSpanIndex,
                                     final List<View> sharedViews) {
        switch (message.getAttachmentType()) {
            case FILE: {
                mMessageManager.clickOnAttach(message, getActivity(), true);
                break;
            }
            case IMAGE: {
                if (message instanceof GroupedMessage) {
                    final GroupedMessage groupedMessage = (GroupedMessage) message;
                    final List<Message> groupedMessages = groupedMessage.getGroupedMessages();
                    // For a group row, clickSpanIndex is the index of the tapped image within the
                    // group; the whole group list is passed to the grouped viewer.
                    final Message imgToShow = groupedMessages.get(clickSpanIndex);
                    Uri uri = ImageUtil.getUriForString(FileUtils.createLocalFileNameFor(imgToShow,
                            FileUtils.IO.READ));
                    final long messageId = imgToShow.getId();

                    GroupedImagesListActivity.startFor(mBubble, imgToShow, new ArrayList<>(groupedMessages),
                            getActivity(), uri, messageId, sharedViews);
                } else {
                    // A single image opens the viewer only when its file exists locally; otherwise
                    // clickOnAttach is called with false.
                    final String path = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
                    if (FileUtils.isFileExists(path)) {

                        final Uri uri = ImageUtil.getUriForString(path);
                        final long messageId = message.getId();
                        MediaViewerActivity.startForBubble(message, message.getBubbleId(),
                                getContext(), uri, messageId, sharedViews, AttachmentType.IMAGE, AttachmentType.VIDEO);
                    } else {
                        mMessageManager.clickOnAttach(message, getActivity(), false);
                    }
                }
                break;
            }
            case CONTACT: {
                final AttachmentContact attachmentContact = (AttachmentContact) MessageUtils.extractAttachment(message);
                // Span indexes: 1 messages the contact's phones known to BriviRio, 2 adds the
                // contact to the phone book, 3 opens the contact info, 4 invites the phones not on
                // BriviRio.
                switch (clickSpanIndex) {
                    case 1: {
                        final ArrayList<String> phoneList = new ArrayList<>();
                        for (final ContactItem contacts : attachmentContact.getContacts()) {
                            if (ContactType.PHONE.equals(contacts.getType()) && contacts.isBriviRio()) {
                                phoneList.add(contacts.getValue());
                            }
                        }

                        // The chosen phone comes back through onExtraViewClick with
                        // REQUEST_SEND_MESSAGE_TO_CONTACT.
                        ContactItemFragment contactFragment = ContactItemFragment.newInstance(REQUEST_SEND_MESSAGE_TO_CONTACT,
                                getString(R.string.contact_send_message),
                                phoneList,
                                attachmentContact.getName());
                        contactFragment.setTargetFragment(this, REQUEST_SEND_MESSAGE_TO_CONTACT);
                        contactFragment.show(getFragmentManager(), "SEND_MESSAGE_TO_CONTACT");
                        break;
                    }
                    case 2: {
                        startActivity(getCoreService().getContactsManager().createIntentForAddContact(
                                attachmentContact.getName(),
                                attachmentContact.getContacts(),
                                attachmentContact.getAvatar()));
                        break;
                    }
                    case 3: {
                        ContactAttachInfoActivity.start(attachmentContact, getContext());
                        break;
                    }
                    case 4: {
                        final ArrayList<String> phoneList = new ArrayList<>();
                        for (final ContactItem contacts : attachmentContact.getContacts()) {
                            if (ContactType.PHONE.equals(contacts.getType()) && !contacts.isBriviRio()) {
                                phoneList.add(contacts.getValue());
                            }
                        }

                        // The chosen phone comes back through onExtraViewClick with
                        // REQUEST_INVITE_CONTACT and opens an SMS.
                        ContactItemFragment contactFragment = ContactItemFragment.newInstance(REQUEST_INVITE_CONTACT,
                                getString(R.string.contact_invite),
                                phoneList,
                                attachmentContact.getName());
                        contactFragment.setTargetFragment(this, REQUEST_INVITE_CONTACT);
                        contactFragment.show(getFragmentManager(), "INVITE_CONTACT_TO_BRIVIRIO");
                        break;
                    }
                }
                break;
            }
            case VIDEO: {
                final AttachmentVideo attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);
                final String path = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
                // A continuous video, or one not stored locally, goes to clickOnAttach with a flag
                // that is the inverse of the continuous setting.
                if (!attachmentVideo.isContinuous() && FileUtils.isFileExists(path)) {
                    final Uri uri = ImageUtil.getUriForString(path);
                    final long messageId = message.getId();
                    MediaViewerActivity.startForBubble(message, message.getBubbleId(),
                            getContext(), uri, messageId, sharedViews, AttachmentType.IMAGE, AttachmentType.VIDEO);
                } else {
                    mMessageManager.clickOnAttach(message, getActivity(), !attachmentVideo.isContinuous());
                }
                break;
            }
            case STICKER: {
                AttachmentSticker attachmentSticker =
                        (AttachmentSticker) MessageUtils.extractAttachment(message);

                mStickerSoundManager.playSoundFor(attachmentSticker.getName());
                break;
            }
            case STICKERV2: {
                AttachmentStickerV2 attachmentSticker =
                        (AttachmentStickerV2) MessageUtils.extractAttachment(message);

                mStickerSoundManager.playSoundFor(attachmentSticker);
                break;
            }
            case POLL: {
                AttachmentPoll poll = (AttachmentPoll) MessageUtils.extractAttachment(message);
                // Nothing opens if the poll is not in the local store.
                final Poll dbPoll = mPollManager.getPollByServerId(poll.getPollId());
                if (dbPoll != null) {
                    PollActivity.startFor(getContext(), dbPoll);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onCancelMessageLoadClick(Message message) {
        mMessageManager.cancelLoadingFor(message);
    }

    /**
     * Own messages are un-cancelled, saved and resent; incoming messages with an attachment are
     * downloaded again.
     */
    @Override
    public void onRetryClick(Message message) {
        if (message.getIsMy()) {
            message.setIsCanceled(false);
            mMessageManager.update(message);
            mMessageManager.resendMessage(message);
        } else if (MessageUtils.extractAttachment(message) != null) {
            mFileDownloadManager.downloadAttach(message, getContext(), false, true);
        }
    }

    /**
     * Replaces a grouped image by its group row, so the target exists in the list. The forced
     * empty search runs searchLast, which scrolls to mMessageToScroll and clears it a second
     * later.
     */
    @Override
    public void moveTo(Message message) {
        final GroupedMessage groupedMessage = mGroupedMessageMap.get(message);
        if (groupedMessage != null) {
            message = groupedMessage;
        }

        mMessageToScroll = message;
        mAdapter.setPickedMessage(mMessageToScroll);
        search("", true);
    }

    @Override
    public void onChatNameClick(Message message) {
        final Contact contact = message.getContact();
        if (contact != null) {
            mContactMenuDialog = ContactChatDialog.newInstance(REQUEST_CODE_CONTACT_MENU, contact);
            mContactMenuDialog.setTargetFragment(this, REQUEST_CODE_CONTACT_DIALOG);
            mContactMenuDialog.show(getFragmentManager(), TAG_CONTACT_MENU_DIALOG);
        }
    }

    /**
     * Shown in the child fragment manager; if show throws, the reference is dropped and the error
     * logged.
     */
    @Override
    public void onSecurityChatClick() {
        mChatEncryptionDialog =
                ChatEncryptionDialog.newInstance(REQUEST_CODE_DIALOG_SECURITY_CHAT);
        try {
            mChatEncryptionDialog.show(getChildFragmentManager(), null);
        } catch (Exception e) {
            mChatEncryptionDialog = null;
            logger.error("onSecurityChatClick error", e);
        }
    }

    /**
     * Fetches the pack and opens its preview. The subscription is kept in mCompositeDisposable,
     * and errors are only logged.
     */
    @Override
    public void onOpenStickerPack(long packId) {
        mCompositeDisposable.add(getCoreService().getApiManager()
                .getPack(packId, true)
                .subscribe(new Consumer<DataObject<ApiStickerPack>>() {
                    @Override
                    public void accept(DataObject<ApiStickerPack> stickerPackRsp) throws Exception {
                        StickerPackPreviewActivity.start(getContext(), stickerPackRsp.getData());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("Error when load stickerpack", throwable);
                    }
                }));
    }

    /**
     * Uses the storage request code, which onRequestPermissionsResult passes on to the superclass.
     */
    @Override
    public void requestPermission(String[] permissions) {
        PermissionUtil.requestPermission(this, permissions, REQUEST_PERMISSION_WRITE_TO_STORAGE);
    }

    /**
     * A granted contacts permission retries adding the single chat's contact.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CONTACTS: {
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    onContactAddClick(BubbleUtils.extractSingleContact(mBubble));
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Starts selection only for a message not removed remotely, when selection is not already on
     * and the bubble is not archived.
     */
    @Override
    public void onMessageLongClick(Message message, int position) {
        if (!message.getRemoteRemoved()) {
            if (!mAdapter.isMultiChoiceModeEnabled() && !mBubble.getIsArchived()) {
                mAdapter.setMultiChoiceModeEnabled(true);
                BaseActivity activity = (BaseActivity) getActivity();
                mActionMode = activity.startSupportActionMode(this);

                onMessageChecked(message, position);
            }
        }
    }

    /**
     * Toggles the row, then updates the menu and the visible rows. The title shows ChatUtils'
     * count of selected messages; a count of 0 finishes the mode, and onDestroyActionMode then
     * clears the selection.
     */
    @Override
    public void onMessageChecked(Message message, int position) {
        if (!message.getRemoteRemoved()) {
            if (mSelectedMessages.contains(message)) {
                mSelectedMessages.remove(message);
            } else {
                mSelectedMessages.add(message);
            }
            updateActionMode();
            updateVisibleItems("update_selection");

            int selectedSize = ChatUtils.calcSelectedMessagesSize(mSelectedMessages);
            if (selectedSize > 0) {
                mActionMode.setTitle(String.valueOf(selectedSize));
            } else {
                mActionMode.finish();
            }
        }
    }

    /**
     * Example: with rows 5 to 12 visible, 8 items starting at 5 are marked changed with the
     * payload.
     */
    private void updateVisibleItems(Object payload) {
        int from = mLayoutManager.findFirstVisibleItemPosition();
        int to = mLayoutManager.findLastVisibleItemPosition();
        mAdapter.notifyItemRangeChanged(from, to - from + 1, payload);
    }

    /**
     * Archived chats hide delete.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_chat_action, menu);

        if (mBubble.getIsArchived()) {
            MenuItem item = menu.findItem(R.id.actionMessageDelete);
            item.setVisible(false);
        }

        return true;
    }

    /**
     * Every action item is shown as a toolbar icon.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(R.id.actionMessageReply)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.actionMessageInfo)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.actionMessageDelete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.actionMessageSave)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.actionMessageFavorite)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.actionMessageCopy)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.actionMessageResend)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.actionMessageShare)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Delete, favorite and resend keep the mode open. Favorite finishes it in onExtraViewClick,
     * while delete and resend hand mActionMode to ChatUtils. Always returns false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionMessageReply: {
                reply();
                mode.finish();
                break;
            }
            case R.id.actionMessageInfo: {
                if (!mSelectedMessages.isEmpty()) {
                    MessageInfoActivity.start(mSelectedMessages.get(0), getContext());
                }
                mode.finish();
                break;
            }
            case R.id.actionMessageDelete: {
                showDeleteDialog();
                break;
            }
            case R.id.actionMessageSave: {
                moveMessageFromHideToNormalFolder();
                mode.finish();
                break;
            }
            case R.id.actionMessageFavorite: {
                showTagDialog();
                break;
            }
            case R.id.actionMessageCopy: {
                ChatUtils.copyMessages(getContext(), mSelectedMessages, mActionMode, true);
                mode.finish();
                break;
            }
            case R.id.actionMessageResend: {
                ChatUtils.copyMessages(getContext(), mSelectedMessages, mActionMode, false);
                break;
            }
            case R.id.actionMessageShare: {
                shareMessage();
                mode.finish();
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Passes the single selected message to the activity's updateReply; other selection sizes or
     * other hosts do nothing.
     */
    private void reply() {
        Activity activity = getActivity();
        if (!(activity instanceof BaseChatActivity)) {
            return;
        }
        if (mSelectedMessages.size() != 1) {
            return;
        }
        ((BaseChatActivity) activity).updateReply(mSelectedMessages.get(0));
    }

    private void moveMessageFromHideToNormalFolder() {
        mMessageManager.moveFromHideToOriginalFolder(mSelectedMessages);
    }

    /**
     * Shares only a single selected message.
     */
    private void shareMessage() {
        if (mSelectedMessages.size() != 1) {
            return;
        }
        MediaUtil.share(mSelectedMessages.get(0), getActivity());
    }

    /**
     * Leaving selection mode clears the shared selection list and rebinds the visible rows with
     * update_selection.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mAdapter.setMultiChoiceModeEnabled(false);
        mSelectedMessages.clear();
        updateVisibleItems("update_selection");
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_ADD_CONTACT: {
                // The contact is the bubble's first member, which is the single chat's contact.
                final Contact contact = mBubble.getBubbleMemberList().get(0).getContact();
                final Uri contactUri;
                // The picked contact URI comes from the result or, when there is no data, from the
                // newest contact in the provider.
                if (data != null) {
                    contactUri = data.getData();
                } else {
                    contactUri = ContactsUtil.getNewestContactUri(getContext());
                }

                if (contactUri != null) {
                    // The contact id is the URI's last path segment. Example: a provider phone
                    // +123 becomes 123 and matches a stored number 123, which marks the contact as
                    // in the phone book and hides the panel.
                    final Long contactId = Long.parseLong(contactUri.getLastPathSegment());
                    final String phoneFromProvider =
                            ContactsUtil.findPhoneNumberByContactId(getContext(), contactId);
                    if (phoneFromProvider != null && contact.getPhoneNumber()
                            .equals(phoneFromProvider.replace("+", ""))) {
                        contact.setRawId(contactId);
                        contact.setIsInPhoneBook(true);
                        mContactsManager.update(contact);
                        updateContactActionView(false);
                        updateUnBlockButton(contact);
                    }
                }

                // The phone book sync runs whether or not a match was found.
                mContactsManager.updateFromPhoneBook();
                break;
            }
            case REQUEST_CODE_SINGLE_IMAGE_RESEND: {
                if (resultCode == Activity.RESULT_OK) {
                    // Builds one image message per edited item, skipping items without a file
                    // path, with the description passed through MentionHelper.replaceNameWithHash.
                    // An empty result is only logged.
                    final List<FullMediaItem> editedImages =
                            (List<FullMediaItem>) data.getSerializableExtra("SelectionEditActivity.ARG_KEY_EDITED_IMAGES");

                    final List<Message> msgToSend = new ArrayList<>();

                    for (final FullMediaItem item : editedImages) {
                        if (item.getFullPath() == null) {
                            logger.debug("sendFullMediaItems: skip, fullPath is null");
                            continue;
                        }

                        msgToSend.add(
                                MessageManager.prepareImageMessage(
                                        getContext(),
                                        MentionHelper.replaceNameWithHash(mBubble, item.getDescription()),
                                        Uri.parse(item.getFullPath()).toString()
                                )
                        );
                    }

                    if (msgToSend.isEmpty()) {
                        logger.error("msgToSend is empty");
                    } else {
                        ChatUtils.startResend(getContext(), mActionMode, msgToSend);
                    }
                }

                break;
            }
        }
    }

    /**
     * Shows or hides the panel and sets the list's top padding. Regular designs use the panel
     * padding, doubled when the panel is visible; BUSINESSV2 uses the doubled padding when visible
     * and the business padding when hidden.
     */
    private void updateContactActionView(final boolean visible) {
        mContactActionsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        int pad;
        DesignType designType = getDesignType();
        if (DesignType.BUSINESSV2.equals(designType)) {
            pad = visible ? ((int) getResources().getDimension(R.dimen.chat_top_panel_padding)) * 2 :
                    (int) getResources().getDimension(R.dimen.chat_top_panel_padding_business);
        } else {
            pad = (int) getResources().getDimension(R.dimen.chat_top_panel_padding);
            pad = visible ? 2 * pad : pad;
        }
        mRecyclerView.setPadding(0, pad, 0, mRecyclerView.getPaddingBottom());
    }

    /**
     * Request code 1 belongs to the delete dialog, whose first button just dismisses it.
     */
    @Override
    public void onButtonOneClick(int requestCode, Bundle data) {
        switch (requestCode) {
            case 1: {
                mDeleteDialog.dismiss();
                break;
            }
            case REQUEST_CODE_DIALOG_SECURITY_CHAT: {
                mChatEncryptionDialog.dismiss();
                break;
            }
        }
    }

    /**
     * The delete dialog's second button removes the selection through ChatUtils.
     */
    @Override
    public void onButtonTwoClick(int requestCode, Bundle data) {
        switch (requestCode) {
            case 1: {
                ChatUtils.removeMessagesFromDialog(data,
                        mMessageManager,
                        mSelectedMessages,
                        mAdapter,
                        getContext(),
                        getCoreService().getAnalyticsManager(),
                        mDeleteDialog,
                        mActionMode);
                break;
            }
            case REQUEST_CODE_DIALOG_SECURITY_CHAT: {
                mChatEncryptionDialog.dismiss();
                break;
            }
        }
    }

    /**
     * Handles the picker dialogs and the tag dialog, which finishes the action mode after tagging.
     */
    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {
        switch (requestCode) {
            case REQUEST_INVITE_CONTACT: {
                final String phoneNumber = ContactItemFragment.getPhoneFromData(data);
                AndroidUtil.showSMSIntent(getContext(), phoneNumber);
                break;
            }
            case 3: {
                addTagToMessages((Tag) data.getSerializable("arg_key_selected_tag"));
                mActionMode.finish();
                break;
            }
            case REQUEST_SEND_MESSAGE_TO_CONTACT: {
                final String phone = ContactItemFragment.getPhoneFromData(data);
                final String name = ContactItemFragment.getNameFromData(data);
                // Keeps only the digits, so "+1 (23) 45" becomes 12345, before the chat is
                // started.
                final String finalPhone = phone.replaceAll("[^0-9]", "");
                // Posted so the chat starts after the dialog callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bubble bubble = getCoreService().getBubbleManager().startChatWith(finalPhone, name);
                        Intent intent = BaseChatActivity.prepareFor(getContext(), bubble);
                        startActivity(intent);
                    }
                });
                break;
            }
        }
    }

    /**
     * Grouped rows are expanded into their images before tagging; the visible rows then rebind
     * with update_tags.
     */
    private void addTagToMessages(Tag tag) {
        final List<Message> messages = ChatUtils.extractWithGroupMessages(mSelectedMessages);
        mTagManager.addTag(messages, tag);
        updateVisibleItems("update_tags");

        getAnalyticsManager().sendAction("Add tag to message");
    }

    /**
     * Builds the status line by priority. Exactly one uploading contact shows its upload text;
     * otherwise typing contacts are joined, for example as "Alpha, Beta", into the typing pattern.
     * Otherwise the last-activity text comes from a single chat's parent bubble, or from the
     * bubble itself. Other bubble types get no update, and a non-chat host returns early.
     */
    private void updateTypeStatusView() {
        synchronized (mTypingContacts) {
            FragmentActivity activity = getActivity();
            if (!(activity instanceof BaseChatActivity)) {
                return;
            }
            BaseChatActivity chatActivity = (BaseChatActivity) activity;
            if (chatActivity != null) {
                if (mUploadingContacts.size() == 1) {
                    Map.Entry<Contact, UploadingStateExtension.Type> contactUploadingType = null;
                    if (mUploadingContacts.entrySet().iterator().hasNext()) {
                        contactUploadingType = mUploadingContacts.entrySet().iterator().next();
                    }
                    if (contactUploadingType != null) {
                        String str = getString(contactUploadingType.getValue().getStringRes());
                        str = MessageFormat.format(str, contactUploadingType.getKey().getName());
                        final Spannable statusSpannable = new SpannableString(str);
                        statusSpannable.setSpan(sOnlineColorSpan, 0, str.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        chatActivity.updateTypeStatusView(statusSpannable, mBubble.getId());
                    }
                } else if (mTypingContacts.size() > 0) {
                    List<String> users = new ArrayList<>();
                    for (Map.Entry<Contact, Long> entry : mTypingContacts.entrySet()) {
                        users.add(entry.getKey()
                                .getName());
                    }

                    String result = TextUtils.join(", ", users);
                    String str = MessageFormat.format(mTypingPattern, result);
                    final Spannable statusSpannable = new SpannableString(str);
                    statusSpannable.setSpan(sOnlineColorSpan, 0, str.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    chatActivity.updateTypeStatusView(statusSpannable, mBubble.getId());
                } else {
                    Bubble lastActivityBubble = null;
                    if (BubbleType.SINGLE.equals(mBubble.getType())) {
                        if (mBubble.getParent() != null) {
                            lastActivityBubble = mBubble.getParent();
                        } else {
                            lastActivityBubble = mBubble;
                        }
                    } else if (BubbleType.GROUP.equals(mBubble.getType())) {
                        lastActivityBubble = mBubble;
                    }
                    if (lastActivityBubble != null) {
                        lastActivityBubble.__setDaoSession(getCoreService().getDaoSession());
                        chatActivity.updateTypeStatusView(BubbleUtils.getLastInfo(activity,
                                lastActivityBubble), mBubble.getId());
                    }
                }
            }
        }
    }

    @Override
    public void scrollToStart() {
        if (mRecyclerView == null || mAdapter == null) {
            return;
        }
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void scrollToFirstMessage() {

    }

    /**
     * Does nothing while a scroll target exists. When the last row is already visible, the list
     * scrolls by its offset plus that row's height to reach the very bottom; otherwise it jumps to
     * the last position. Resets mTotalScrolled and the down button.
     */
    @Override
    public void scrollToEnd() {
        if (mMessageToScroll != null) {
            return;
        }
        if (mRecyclerView == null || mAdapter == null) {
            return;
        }

        int lastFullyVisibleItem = mLayoutManager.findLastVisibleItemPosition();

        if (lastFullyVisibleItem >= mAdapter.getItemCount() - 1) {
            View view = mLayoutManager.findViewByPosition(lastFullyVisibleItem);
            int offset = view != null ? view.getHeight() : 0;
            mRecyclerView.scrollBy(0, mRecyclerView.computeVerticalScrollOffset() + offset);
        } else {
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }

        mTotalScrolled = 0;
        updateScrollInBaseActivity();
    }

    /**
     * Puts the last position at offset 0 without the extra scrollBy, with the same guards and
     * reset as scrollToEnd.
     */
    private void scrollToEndWithoutOffset() {
        if (mMessageToScroll != null) {
            return;
        }
        if (mRecyclerView == null || mAdapter == null) {
            return;
        }

        mLayoutManager.scrollToPositionWithOffset(mAdapter.getItemCount() - 1, 0);

        mTotalScrolled = 0;
        updateScrollInBaseActivity();

    }

    /**
     * Loads newer pages until the newest stored message is in the list, directly or inside a
     * group, or until a load adds nothing. It then scrolls to the end and marks all loaded
     * messages displayed in the background.
     */
    @Override
    public void scrollToLastMessage() {
        mAdapter.notifyAdapterDataSetChanged();

        final Message lastMessage = mMessageManager.findLastMessage(mBubble);
        int previousSize = -1;
        while (lastMessage != null && previousSize != mAdapter.getData().size() &&
                !mAdapter.getData().contains(lastMessage) && !mGroupedMessageMap.containsKey(lastMessage)) {
            previousSize = mAdapter.getData().size();
            loadMoreIfNeed(false);
        }

        scrollToEnd();
        new StatusSender().execute();
    }

    /**
     * Only the send-message item of the contact menu is handled; it opens a chat with that
     * contact.
     */
    @Override
    public void onMenuItemClick(int requestCode, int menuItemId, Boolean hasRecord, Contact data) {
        switch (requestCode) {
            case REQUEST_CODE_CONTACT_MENU: {
                if (mContactMenuDialog != null) {
                    mContactMenuDialog.dismiss();
                }
                switch (menuItemId) {
                    case R.id.menuContactSendMessage:
                        startActivity(BaseChatActivity.prepareFor(BriviRioApplication.getInstance(),
                                data));
                        break;
                }
            }
            break;
        }
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * With contacts permission, opens the system add-contact screen prefilled with the name, one
     * phone and the avatar, if any app can handle it; the result returns as REQUEST_ADD_CONTACT.
     * Without permission it is requested, and onRequestPermissionsResult retries.
     */
    public void onContactAddClick(final Contact contact) {
        final boolean canReadContacts = PermissionUtil.isCanReadContacts(getContext());
        logger.debug("onContactAddClick canReadContacts {}", canReadContacts);
        if (canReadContacts) {
            final ContactItem contactItem = new ContactItem();
            contactItem.setIsBriviRio(true);
            contactItem.setType(ContactType.PHONE);
            contactItem.setValue(contact.getPhoneNumber());
            final List<ContactItem> items = new ArrayList<>();
            items.add(contactItem);
            logger.debug("onContactAddClick before prepare intent, phone {}", contact.getPhoneNumber());
            Intent intent = getCoreService().getContactsManager().createIntentForAddContact(
                    contact.getName(),
                    items,
                    AvatarUtils.getCurrentAvatarUrl(contact));

            logger.debug("onContactAddClick after prepare intent");
            final boolean canResolveActivity = intent.resolveActivity(getContext().getPackageManager()) != null;
            logger.debug("onContactAddClick canResolveActivity {}", canResolveActivity);
            if (canResolveActivity) {
                startActivityForResult(intent, REQUEST_ADD_CONTACT);
            }
        } else {
            PermissionUtil.requestPermissionForReadContacts(this, REQUEST_PERMISSION_CONTACTS);
        }
    }

    /**
     * Flips the block state, and the progress dialog closes on both outcomes. On success the
     * contact and its last activity are refreshed and, while the activity is alive, the UI is
     * updated on the main thread, with the toast chosen from the state before the flip.
     */
    public void onContactBlockClick(final Contact contact) {
        final boolean blockedBefore = contact.getIsBlocked();
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();
        mContactsManager.updateBlock(contact, !blockedBefore, new ResultListener() {
            @Override
            public void onEnd() {
                progressDialog.dismiss();
                mContactsManager.updateContactInfoFromProfile(contact);
                mActivityManager.updateLastActivity(contact);


                final FragmentActivity activity = getActivity();
                if (activity != null && !activity.isDestroyed()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateBlockButton(contact);
                            ((BaseChatActivity) getActivity()).updateVisibleViews();
                            Toast.makeText(getContext(),
                                    blockedBefore ? R.string.contact_unblocked : R.string.contact_blocked,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailed() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Always unblocks. On success it refreshes the contact, shows a toast and hides the unblock
     * container.
     */
    private void onContactUnblockClick(final Contact contact) {
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();
        mContactsManager.updateBlock(contact, false, new ResultListener() {
            @Override
            public void onEnd() {
                progressDialog.dismiss();
                mContactsManager.updateContactInfoFromProfile(contact);
                mActivityManager.updateLastActivity(contact);


                final FragmentActivity activity = getActivity();
                if (activity != null && !activity.isDestroyed()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.contact_unblocked, Toast.LENGTH_SHORT).show();
                            ((BaseChatActivity) getActivity()).updateVisibleViews();
                            updateUnBlockButton(contact);
                        }
                    });
                }
            }

            @Override
            public void onFailed() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The label names the action to take: unblock for a blocked contact, block otherwise.
     */
    private void updateBlockButton(final Contact contact) {
        final Boolean nowBlocked = contact.getIsBlocked();
        final int textResId = nowBlocked ? R.string.contact_unblock : R.string.contact_block;
        mBlockContactButton.setText(textResId);
    }

    /**
     * The unblock container is visible only while the contact is blocked.
     */
    private void updateUnBlockButton(final Contact contact) {
        final Boolean nowBlocked = contact.getIsBlocked();
        mUnblockButtonContainer.setVisibility(nowBlocked ? View.VISIBLE : View.GONE);
    }

    public void search(final String text) {
        search(text, false);
    }

    /**
     * Runs only when forced or when the text changed; searchLast runs before the adapter receives
     * the new text.
     */
    public void search(final String text, final boolean force) {
        if (force || !text.equals(mAdapter.getSearchText())) {
            mFoundMessages = mMessageManager.findByText(text, mBubble.getId());
            searchLast();

            if (mAdapter != null) {
                mAdapter.setSearchText(text);
            }
        }
    }

    /**
     * Moves to the next hit; with no current hit the index is -1 + 1 = 0. A hit not yet in the
     * list loads 150 newer messages and retries.
     */
    private void searchDown(final String searchText) {
        final int nextIdx = mFoundMessages.indexOf(mCurrentFoundMessage) + 1;
        if (nextIdx < mFoundMessages.size()) {
            final Message foundMessage = mFoundMessages.get(nextIdx);
            if (mAdapter.getData()
                    .contains(foundMessage)) {
                mCurrentFoundMessage = foundMessage;
                final int scrollToPos = mAdapter.getMessagePos(mCurrentFoundMessage);
                mRecyclerView.scrollToPosition(scrollToPos);
            } else {
                loadForSearch(false);
                searchDown(searchText);
            }
        } else {
            Toast.makeText(getContext(), R.string.not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves to the previous hit; at the first hit the index is 0 - 1 = -1 and "not found" is
     * shown. A hit not yet loaded loads 150 older messages and retries.
     */
    private void searchUp(final String searchText) {
        if (mCurrentFoundMessage == null) {
            return;
        }
        final int prevIdx = mFoundMessages.indexOf(mCurrentFoundMessage) - 1;
        if (prevIdx != -1) {
            final Message foundMessage = mFoundMessages.get(prevIdx);
            if (mAdapter.getData()
                    .contains(foundMessage)) {
                mCurrentFoundMessage = foundMessage;
                final int scrollToPos = mAdapter.getMessagePos(mCurrentFoundMessage);
                mRecyclerView.scrollToPosition(scrollToPos);

            } else {
                loadForSearch(true);
                searchUp(searchText); // recursive call
            }
        } else {
            Toast.makeText(getContext(), R.string.not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the scroll target or the newest hit, maps a grouped image to its group and scrolls it
     * to the top, loading 150 older messages per round until it is present. Nothing happens when
     * there are no hits.
     */
    private void searchLast() {
        if (mFoundMessages.size() > 0) {
            if (mMessageToScroll != null) {
                mCurrentFoundMessage = mMessageToScroll;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMessageToScroll = null;
                    }
                }, 1000);
            } else {
                int lastFoundIdx = mFoundMessages.size() - 1;
                mCurrentFoundMessage = mFoundMessages.get(lastFoundIdx);
            }

            GroupedMessage groupedMessage = mGroupedMessageMap.get(mCurrentFoundMessage);
            if (groupedMessage != null) {
                mCurrentFoundMessage = groupedMessage;
            }

            if (mAdapter.getData()
                    .contains(mCurrentFoundMessage)) {
                int pos = mAdapter.getMessagePos(mCurrentFoundMessage);
                mLayoutManager.scrollToPositionWithOffset(pos, 0);
            } else {
                loadForSearch(true);
                searchLast(); // recursive call
            }
        }
    }

    /**
     * Loads LIMIT_MESSAGES_PER_LOAD_FOR_SEARCH messages beyond the first or last row. Older ones
     * are inserted at the head and newer ones appended at the tail, in the order returned, without
     * grouping.
     */
    private void loadForSearch(final boolean isOld) {
        final List<Message> currentData = mAdapter.getData();
        // Anchors on the plain first or last row, not on the grouped variant that loadMoreIfNeed
        // uses.
        Message firstOrLast = isOld ? CollectionUtils.findFirst(currentData) : CollectionUtils.findLast(currentData);
        final List<Message> messageList = mMessageManager.loadMessage(mBubble.getId(), firstOrLast.getId(), isOld,
                LIMIT_MESSAGES_PER_LOAD_FOR_SEARCH);
        for (int i = 0; i < messageList.size(); i++) {
            currentData.add(isOld ? i : currentData.size(), messageList.get(i));
        }
        mAdapter.notifyAdapterDataSetChanged();
    }

    /**
     * Compares with the full item count, unlike endScrolled in loadMoreIfNeed, which subtracts
     * getChatSecuritySize.
     */
    public boolean isUserAtBottomMessage() {
        return mLayoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1;
    }

    /**
     * Copies the adapter data, then calls onMessageDisplayed for each message on a background
     * thread, sending receipts for new incoming ones.
     */
    class StatusSender extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            final List<Message> messages = new ArrayList<>();
            messages.addAll(mAdapter.getData());

            for (Message message : messages) {
                onMessageDisplayed(message, false);
            }

            return null;
        }
    }

}
