/*
 * Abstract base for the chat screens. onCreate resolves the top-level bubble and the bubble being
 * written to from intent extras or saved state, and fetches the core-service managers.
 * onPostCreate wires the attachment ("clamp") menu and a process-wide audio recorder. Attachment
 * actions start other screens with request codes; onActivityResult turns their results into
 * MessageManager sends to mCurrentBubble, mostly attaching the reply-to stanza id and then
 * clearing the reply. Typed text is kept as a draft per top-level bubble in a static map shared by
 * all instances. Subclasses supply the concrete views and text handling through the abstract
 * hooks, and the static prepareFor methods pick the subclass from the design setting.
 */
package com.brivirio.messenger.module.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import butterknife.Bind;
import butterknife.OnClick;

import com.afollestad.materialcamera.MaterialCamera;
import com.afollestad.materialcamera.util.ManufacturerUtil;
import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.common.local.ContactForAttach;
import com.brivirio.messenger.common.local.ContactValueSelection;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.BriviRioEmojEditText;
import com.brivirio.messenger.common.ui.DocumentInfo;
import com.brivirio.messenger.core.TimerListener;
import com.brivirio.messenger.core.event.ConnectEvent;
import com.brivirio.messenger.core.event.bubble.TextSearchDownEvent;
import com.brivirio.messenger.core.event.bubble.TextSearchEvent;
import com.brivirio.messenger.core.event.bubble.TextSearchUpEvent;
import com.brivirio.messenger.core.extension.attachment.AttachmentAudio;
import com.brivirio.messenger.core.extension.attachment.ContactItem;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.CallManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.GalleryManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.PollManager;
import com.brivirio.messenger.module.attach.ContactAttachActivity;
import com.brivirio.messenger.module.attach.file.FilePickerActivity;
import com.brivirio.messenger.module.audio.SoundPlayerManager;
import com.brivirio.messenger.module.broadcast.BaseBroadcastActivity;
import com.brivirio.messenger.module.bubbble.BubbleContextActivity;
import com.brivirio.messenger.module.camera.CameraActivity;
import com.brivirio.messenger.module.chat.bubble.BubbleChatActivity;
import com.brivirio.messenger.module.chat.business.BusinessChatActivity;
import com.brivirio.messenger.module.chat.clamp.ClampListener;
import com.brivirio.messenger.module.chat.clamp.ClampMenuHelper;
import com.brivirio.messenger.module.contact.BaseContactInfoActivity;
import com.brivirio.messenger.module.contact.BaseContactSubGroupInfoActivity;
import com.brivirio.messenger.module.gallery.BucketsActivity;
import com.brivirio.messenger.module.gallery.cropper.CropperActivity;
import com.brivirio.messenger.module.gallery.edit.SelectionEditActivity;
import com.brivirio.messenger.module.gallery.entity.FullMediaItem;
import com.brivirio.messenger.module.gallery.entity.MediaItem;
import com.brivirio.messenger.module.games.GamesActivity;
import com.brivirio.messenger.module.gifrec.VidRecActivity;
import com.brivirio.messenger.module.group.BaseGroupInfoActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.poll.NewPollActivity;
import com.brivirio.messenger.module.search.MediaSearchActivity;
import com.brivirio.messenger.module.video.VideoCutActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.StickerUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.desmond.squarecamera.MediaType;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseChatActivity extends BubbleContextActivity implements AudioRecordHelper.RecorderListener, TimerListener, ClampListener, CallManager.CallActivityListener, BubbleProvider {

    /**
     * initBubbles reads these extras. EXTRA_BUBBLE_ID carries the top-level bubble.
     * EXTRA_BUBBLE_SUB_ID carries a child bubble when the chat should write into that child
     * instead.
     */
    public static final String EXTRA_BUBBLE_ID = "com.brivirio.messenger.module.chat.EXTRA_BUBBLE_ID";
    public static final String EXTRA_BUBBLE_SUB_ID = "com.brivirio.messenger.module.chat.EXTRA_BUBBLE_SUB_ID";
    public static final String EXTRA_SEARCH_QUERY = "com.brivirio.messenger.module.chat.EXTRA_SEARCH_QUERY";
    public static final String EXTRA_CONTACT_ID = "com.brivirio.messenger.module.chat.EXTRA_CONTACT_ID";
    public static final String EXTRA_MESSAGE_ID = "com.brivirio.messenger.module.chat.EXTRA_MESSAGE_ID";
    public static final String CHAT_WAKE_LOCK_TAG = "chat_wake_lock_tag";
    /**
     * Keys for onSaveInstanceState. onCreate restores the photo uri and both bubble ids from them,
     * and onPostCreate reopens the record menu if it was open.
     */
    public static final String KEY_SAVED_ARG_IS_RECORD_MENU_VISIBLE = "key_saved_arg_is_record_menu_visible";
    public static final String KEY_SAVED_ARG_PHOTO_URI = "key_saved_arg_photo_uri";
    public static final String KEY_SAVED_ARG_MAIN_BUBBLE_ID = "KEY_SAVED_ARG_MAIN_BUBBLE_ID";
    public static final String KEY_SAVED_ARG_CURRENT_BUBBLE_ID = "KEY_SAVED_ARG_CURRENT_BUBBLE_ID";
    public static final String KEY_SAVED_ARG_EDIT_TEXT_SELECTION = "KEY_SAVED_ARG_EDIT_TEXT_SELECTION";
    public static final String KEY_SAVED_ARG_IS_SEARCH_PANEL_VISIBLE = "key_saved_arg_is_search_panel_visible";
    /**
     * Request codes used for startActivityForResult and permission requests. onActivityResult and
     * onRequestPermissionsResult switch on them. Case labels in one switch must differ, so a new
     * code may not equal any other code matched in the same switch, including those taken from
     * other screens.
     */
    public static final int REQUEST_CODE_PLACE_PICKER = 32;
    public static final int REQUEST_CODE_SELECT_DOCUMENT = 33;
    public static final int REQUEST_CODE_MAKE_PHOTO = 34;
    public static final int REQUEST_CODE_PICK_CONTACT = 35;
    public static final int REQUEST_CODE_ATTACH_CONTACT = 36;
    public static final int REQUEST_CODE_PERMISSION_WRITE_STORAGE = 37;
    public static final int REQUEST_CODE_PERMISSION_CAMERA_FOR_PHOTO = 38;
    public static final int REQUEST_CODE_SELECT_VIDEO = 39;
    public static final int REQUEST_CODE_SELECT_AUDIO = 40;
    public static final int REQUEST_CODE_VIDEO_CAPTURE = 41;
    public static final int REQUEST_CODE_PERMISSION_WRITE_STORAGE_FOR_WALLPAPER = 42;
    public static final int REQUEST_CODE_PERMISSION_CAMERA_FOR_VIDEO = 43;
    public static final int REQUEST_CODE_CONTACT_SUB_GROUP_INFO = 44;
    public static final int REQUEST_CODE_MEDIA_SEARCH = 45;
    public static final int REQUEST_CODE_VID_REC = 46;
    public static final int REQUEST_CODE_PERMISSION_GIF_REC = 47;
    public static final int REQUEST_CODE_REPLY = 49;
    public static final int REQUEST_CODE_BUBBLE_INFO = 1;
    /**
     * Maps the "design_type" setting to the concrete chat activity. BUBBLE and BUSINESS share
     * BubbleChatActivity, and only BUSINESSV2 opens BusinessChatActivity.
     */
    private static final Map<DesignType, Class> DESIGN_CHAT_MAP = new HashMap<>();

    static {
        DESIGN_CHAT_MAP.put(DesignType.BUBBLE, BubbleChatActivity.class);
        DESIGN_CHAT_MAP.put(DesignType.BUSINESS, BubbleChatActivity.class);
        DESIGN_CHAT_MAP.put(DesignType.BUSINESSV2, BusinessChatActivity.class);
    }

    /**
     * Drafts keyed by top-level bubble id. The map is static, so it outlives activity recreation
     * and is shared by every chat instance in the process, but it is held only in memory. All
     * access goes through synchronized blocks on the map itself.
     */
    private static final LongSparseArray<String> mChatMessages = new LongSparseArray<>();
    /**
     * sendMessage ignores a send that comes within this many milliseconds of the last accepted
     * one. For example, taps at 1000 ms and 1300 ms send only once.
     */
    public static final long DELAY_BETWEEN_SENT = 500L;
    /**
     * Time of the last "is typing" notification. onUserTypingMessage uses it to send at most one
     * notification per 3000 ms.
     */
    private volatile long mLastTypeStatusSend;
    protected SoundPlayerManager mSoundPlayerManager;

    /**
     * mMainBubble is the top-level chat: it keys drafts, restores and isForThisActivity checks.
     * mCurrentBubble is where outgoing messages go, either mMainBubble itself or one of its
     * children.
     */
    protected Bubble mMainBubble;
    protected Bubble mCurrentBubble;

    @Bind(R.id.clampMenu)
    protected View mClampMenu;

    @Bind(R.id.audioRecordMenu)
    protected View mAudioRecordMenu;

    protected ClampMenuHelper mClampHelper;
    protected int mColor;
    protected int mDarkColor;

    /**
     * Cursor position saved in onPause and restored in onResume. Any value below 0, the initial -1
     * included, skips the restore.
     */
    private int mEditTextSelection = -1;
    /**
     * True between onStart and onStop. OpenKeyboardRunnable stops rescheduling itself once this is
     * false.
     */
    private boolean mActive;

    protected ContactsManager mContactsManager;
    protected ActivityManager mActivityManager;
    protected MessageManager mMessageManager;
    protected BubbleManager mBubbleManager;
    protected GalleryManager mGalleryManager;
    protected PollManager mPollManager;
    protected CallManager mCallManager;
    protected SettingsHelperPref mSettingsHelper;
    /**
     * Set only when the chat is opened through EXTRA_MESSAGE_ID, to the message loaded for that
     * id.
     */
    protected Message mMessageToScroll;
    protected Uri mPhotoUri;
    /**
     * Time of the last accepted sendMessage call, compared against DELAY_BETWEEN_SENT.
     */
    private long lastSentTime;
    /**
     * Static, so one recorder outlives activity recreation. initAudioHelper rebinds it to each new
     * instance's view and listeners, and onDestroy releases it only when the activity is
     * finishing.
     */
    public static AudioRecordHelper sAudioRecordHelper;

    /**
     * A child bubble opens with its parent as the main bubble and itself as the sub bubble. A
     * bubble without a parent opens as the main bubble only.
     */
    public static Intent prepareFor(Context context, Bubble mMainBubble) {
        if (mMainBubble.getParent() != null) {
            return prepareFor(context, mMainBubble.getParentId(), mMainBubble.getId());
        }
        return prepareFor(context, mMainBubble.getId());
    }

    public static Intent prepareFor(Context context, Contact contact) {
        Class aClass = findChatForDesign();
        Intent intent = new Intent(context, aClass);
        intent.putExtra(EXTRA_CONTACT_ID, contact.getId());
        // With CLEAR_TOP, an instance of the same class already in the task has the activities
        // above it removed. If that instance gets the intent, onNewIntent drops any pending reply.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent prepareFor(Context context, long bubbleId) {
        Class aClass = findChatForDesign();
        Intent intent = new Intent(context, aClass);
        intent.putExtra(EXTRA_BUBBLE_ID, bubbleId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent prepareFor(Context context, long mainBubbleId, long bubbleId) {
        Class aClass = findChatForDesign();
        Intent intent = new Intent(context, aClass);
        intent.putExtra(EXTRA_BUBBLE_ID, mainBubbleId);
        intent.putExtra(EXTRA_BUBBLE_SUB_ID, bubbleId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Only the message id is passed here. initBubbles finds the owning bubble and writes the
     * bubble ids back into the intent.
     */
    public static Intent prepareForMessage(Context context, long messageId) {
        Class aClass = findChatForDesign();
        Intent intent = new Intent(context, aClass);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Reads "design_type", falling back to Settings.DEFAULT_DESIGN_TYPE, and returns the class
     * registered for it in DESIGN_CHAT_MAP.
     */
    private static Class findChatForDesign() {
        BriviRioApplication briviRioApplication = BriviRioApplication
                .getInstance();
        SettingsHelperPref settingsHelperPref = briviRioApplication.getCoreService().getSettingsHelperPref();
        DesignType setting = settingsHelperPref.getSetting("design_type", Settings.DEFAULT_DESIGN_TYPE);
        Class aClass = DESIGN_CHAT_MAP.get(setting);
        return aClass;
    }

    /**
     * When a connection event reports success, refreshes presence or group description through
     * updateLastActivity.
     */
    @Override
    public void onEventMainThread(ConnectEvent event) {
        super.onEventMainThread(event);
        logger.debug("ConnectEvent updateLastActivity {}", event.isOk());
        if (event.isOk()) {
            updateLastActivity();
        }
    }

    /**
     * Needs mSettingsHelper and mMainBubble to be set, so it can only run after onCreate has
     * called initBubbles. With BubbleColor.NONE the bubble's own color is used; any other choice
     * maps to its color resource. mDarkColor is always derived from mColor through
     * ColorFilterUtil.getDarkerColor.
     */
    protected void initColors() {
        BubbleColor setting = mSettingsHelper.getSetting("color_generation", Settings.DEFAULT_COLOR_GENERATION);
        if (setting == BubbleColor.NONE) {
            mColor = mMainBubble.getColor();
        } else {
            mColor = ContextCompat.getColor(this, setting.getColorResId());
        }
        mDarkColor = ColorFilterUtil.getDarkerColor(mColor, 0.6f);
    }

    /**
     * Picks the source of the bubbles in a fixed priority: message id, then contact id, then
     * explicit bubble ids. Example: a message in child bubble 7 whose parent is 3 gives main 3 and
     * current 7, and writes EXTRA_BUBBLE_ID=3 and EXTRA_BUBBLE_SUB_ID=7 into the intent. A later
     * reopen through EXTRA_BUBBLE_ID therefore finds the main id.
     */
    protected void initBubbles() {
        long messageId = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1L);
        if (messageId != -1) {
            mMessageToScroll = mMessageManager.load(messageId);
            Bubble bubbleFromMessage = mBubbleManager.getBubbleFromMessage(messageId);
            if (bubbleFromMessage.getParentId() == null) {
                mMainBubble = bubbleFromMessage;
                mCurrentBubble = mMainBubble;
                getIntent().putExtra(EXTRA_BUBBLE_ID, mMainBubble.getId());
            } else {
                mCurrentBubble = bubbleFromMessage;
                Bubble parent = bubbleFromMessage.getParent();
                mMainBubble = parent;
                getIntent().putExtra(EXTRA_BUBBLE_ID, mMainBubble.getId());
                getIntent().putExtra(EXTRA_BUBBLE_SUB_ID, mCurrentBubble.getId());
            }
        } else {
            // A contact id opens, or first creates, the one-to-one bubble for that contact, and
            // the main bubble is also the current one.
            long contactId = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1L);
            if (contactId != -1) {
                Contact contact = mContactsManager.find(contactId);
                mMainBubble = mBubbleManager.getOrCreateMainSingle(contact);
                mCurrentBubble = mMainBubble;
            } else {
                long bubbleId = getIntent().getLongExtra(EXTRA_BUBBLE_ID, -1L);
                // Without a sub id the current bubble is the main bubble. A missing
                // EXTRA_BUBBLE_ID is passed on as -1.
                long bubbleSubId = getIntent().getLongExtra(EXTRA_BUBBLE_SUB_ID, -1L);
                mMainBubble = mBubbleManager.getBubble(bubbleId);
                if (bubbleSubId != -1L) {
                    mCurrentBubble = mBubbleManager.getBubble(bubbleSubId);
                } else {
                    mCurrentBubble = mMainBubble;
                }
            }
        }
        if (mMainBubble == null || mCurrentBubble == null) {
            logger.error("initBubbles: mMainBubble {}, mCurrentBubble {}, messageId {}, contactId {}",
                    mMainBubble, mCurrentBubble, getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1L),
                    getIntent().getLongExtra(EXTRA_CONTACT_ID, -1L));
        }
        // finish() only schedules the close, so the rest of onCreate still runs after this
        // returns.
        if (mMainBubble == null) {
            finish();
        }
        if (mMainBubble != null) {
            mMainBubble.resetChildren();
        }
        if (mCurrentBubble != null) {
            mCurrentBubble.resetChildren();
        }
    }

    /**
     * The managers are fetched before initBubbles because it uses the bubble, message and contact
     * managers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingsHelper = BriviRioApplication.getInstance().getSettingsHelperPref();
        mSoundPlayerManager = getCoreService().getSoundPlayerManager();
        mSoundPlayerManager.onCreate(this);
        mContactsManager = getCoreService().getContactsManager();
        mActivityManager = getCoreService().getActivityManager();
        mMessageManager = getCoreService().getMessageManager();
        mBubbleManager = getCoreService().getBubbleManager();
        mGalleryManager = getCoreService().getGalleryManager();
        mPollManager = getCoreService().getPollManager();
        mCallManager = getCoreService().getCallManager();

        initBubbles();
        mPollManager.updatePollsByMainBubble(mMainBubble);

        // On recreation the saved bubble ids replace whatever initBubbles resolved from the
        // intent. The saved photo uri is also restored for the camera flow.
        if (savedInstanceState != null) {
            mPhotoUri = savedInstanceState.getParcelable(KEY_SAVED_ARG_PHOTO_URI);
            long mainBubbleId = savedInstanceState.getLong(KEY_SAVED_ARG_MAIN_BUBBLE_ID, -1);
            mMainBubble = mBubbleManager.getBubble(mainBubbleId);
            long currentBubbleId = savedInstanceState.getLong(KEY_SAVED_ARG_CURRENT_BUBBLE_ID, -1);
            mCurrentBubble = mBubbleManager.getBubble(currentBubbleId);
            logger.debug("onCreate restore. main {}, current {}, main obj {}, curr obj {}",
                    mainBubbleId, currentBubbleId, mMainBubble, mCurrentBubble);
        }
        // Runs after the bubbles are known because the setting it reads depends on the main
        // bubble's type.
        enableWakeLockIfNeed(mSettingsHelper);
        updateBubbleInfoFromServer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        clearReplyToMessage();
    }

    /**
     * Takes the wake lock again if onStop released it. A one-to-one chat registers for active-call
     * updates with its contact; other chat types register with null.
     */
    @Override
    public void onStart() {
        super.onStart();
        mActive = true;
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        if (BubbleType.SINGLE.equals(mMainBubble.getType())) {
            Contact contact = BubbleUtils.extractSingleContact(mMainBubble);
            mCallManager.attachActiveCallListener(this, contact);
        } else {
            mCallManager.attachActiveCallListener(this, null);
        }
    }

    /**
     * If reading storage is not allowed, write permission is requested under
     * REQUEST_CODE_PERMISSION_WRITE_STORAGE. onRequestPermissionsResult then opens the gallery
     * once it is granted.
     */
    @Override
    public void onGalleryViewClick() {
        mClampHelper.hideMenu(false);
        if (PermissionUtil.isCanReadStorage(this)) {
            BucketsActivity.start(this, mCurrentBubble);
        } else {
            PermissionUtil.requestPermissionForWriteToStorage(this, REQUEST_CODE_PERMISSION_WRITE_STORAGE);
        }
    }

    @Override
    public void onAudioViewClick() {
        mClampHelper.hideMenu(false);
        Intent intent = ImageUtil.prepareAudioChooser(this);
        startActivityForResult(intent, REQUEST_CODE_SELECT_AUDIO);
    }

    @Override
    public void onContactViewClick() {
        mClampHelper.hideMenu(false);
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
    }


    @Override
    public void onDocumentViewClick() {
        mClampHelper.hideMenu(false);
        Intent intent = FilePickerActivity.prepareIntent(this);
        startActivityForResult(intent, REQUEST_CODE_SELECT_DOCUMENT);
    }

    /**
     * Play services are checked before the menu is hidden, so an unavailable service leaves the
     * menu open. If building the picker intent throws, the stack trace is printed and nothing is
     * started.
     */
    @Override
    public void onLocationViewClick() {
        boolean success = AndroidUtil.checkPlayServices(this);
        if (!success) {
            return;
        }
        mClampHelper.hideMenu(false);
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            Intent intent = builder.build(this);
            startActivityForResult(intent, REQUEST_CODE_PLACE_PICKER);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPhotoViewClick() {
        mClampHelper.hideMenu(false);
        makePhoto();
    }

    @Override
    public void onVideoViewClick() {
        mClampHelper.hideMenu(false);
        captureVideo();
    }

    @Override
    public void onSearchViewClick() {
        getAnalyticsManager().sendAction("Media search click");
        mClampHelper.hideMenu(false);
        Intent intent = new Intent(this, MediaSearchActivity.class);
        startActivityForResult(intent, REQUEST_CODE_MEDIA_SEARCH);
    }

    /**
     * The recording is saved into the temporary folder, so write permission is required, and
     * mkdirs creates the folder if needed. The camera's result returns under REQUEST_CODE_VID_REC
     * and is forwarded to VidRecActivity.
     */
    @Override
    public void onGifRecViewClick() {
        if (PermissionUtil.isCanWriteStorage(this)) {
            File saveDir = FileUtils.getTmpFolder();
            saveDir.mkdirs();
            getAnalyticsManager().sendAction("Gif rec click");
            mClampHelper.hideMenu(false);
            MaterialCamera materialCamera = new MaterialCamera(this)
                    .saveDir(saveDir)
                    .showPortraitWarning(false)
                    .allowRetry(true)
                    .audioDisabled(true)
                    .countdownSeconds(2)
                    .qualityProfile(4)
                    .labelConfirm(R.string.ok)
                    .primaryColorRes(android.R.color.black)
                    .allowRetry(false)
                    .defaultToFrontFacing(true)
                    .iconStop(R.drawable.mcam_action_capture_red_vector)
                    .iconFrontCamera(R.drawable.ic_rotate_camera_vector)
                    .iconRearCamera(R.drawable.ic_rotate_camera_vector);
            // Camera1 is forced only when both the manufacturer check and the
            // AndroidUtil.isGreaterOrN version check pass.
            if (ManufacturerUtil.isHuawei()) {
                if (AndroidUtil.isGreaterOrN()) {
                    materialCamera.forceCamera1();
                }
            }
            materialCamera.start(REQUEST_CODE_VID_REC);
        } else {
            // Once the permission is granted, onRequestPermissionsResult calls this method again.
            PermissionUtil.requestPermissionForWriteToStorage(this, REQUEST_CODE_PERMISSION_GIF_REC);
        }
    }

    @Override
    public void onVoteViewClick() {
        mClampHelper.hideMenu(false);
        NewPollActivity.startFor(this, mCurrentBubble);
    }

    @Override
    public void onGamesClick() {
        mClampHelper.hideMenu(false);
        GamesActivity.start(this);
    }

    /**
     * Runs after onCreate and uses the bound menu views. The audio helper is set up before the
     * restore below, which may reopen its menu.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        initAudioHelper();

        DesignType designType = getDesignType();
        // Besides handling preview actions, this helper subclass keeps the down button clear of
        // the menu. It raises the button while the menu shows and resets its margin to a fixed
        // value when the menu hides.
        mClampHelper = new ClampMenuHelper(mClampMenu, mGalleryManager, designType, getSupportFragmentManager()) {
            @Override
            public void onBeforeShow() {
                super.onBeforeShow();
                // The menu's height is known only after layout, so the margin change waits until
                // the menu is drawn. Example: a 600 px menu with a 150 px bottom_menu_height
                // raises the margin by 450 px. Because the change is added to the current margin,
                // onBeforeHide has to set an absolute value.
                AndroidUtil.runOnDrawn(mClampMenu, new Runnable() {
                    @Override
                    public void run() {
                        int measuredHeight = mClampMenu.getMeasuredHeight();
                        View downButtonView = getDownButtonView();
                        if (downButtonView != null) {
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) downButtonView.getLayoutParams();
                            layoutParams.bottomMargin += measuredHeight - getResources().getDimensionPixelSize(R.dimen.bottom_menu_height);
                            downButtonView.requestLayout();
                        }
                    }
                });

            }

            @Override
            public void onBeforeHide() {
                super.onBeforeHide();
                View downButtonView = getDownButtonView();
                if (downButtonView != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) downButtonView.getLayoutParams();
                    // Business v2 chats reset the margin to their own dimension; all other designs
                    // use down_button_margin.
                    if (DesignType.BUSINESSV2.equals(BaseChatActivity.this.getDesignType())) {
                        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.down_button_margin_business);
                    } else {
                        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.down_button_margin);
                    }
                    downButtonView.requestLayout();
                }
            }

            // A lone video goes to VideoCutActivity for trimming. Any other selection, including
            // several videos or an empty list, is sent at once as FullMediaItems. Items with id -1
            // keep only their path, with no full-path lookup.
            @Override
            public void onPreviewSendClick(List<MediaItem> selected) {
                mClampHelper.hideMenu(false);
                if (selected.size() == 1 && selected.get(0).isVideo()) {
                    MediaItem mediaItem = selected.get(0);
                    Uri uri = Uri.parse(mGalleryManager.getFullVideoPath(mediaItem.getId()));
                    VideoCutActivity.startFor(BaseChatActivity.this, uri, mCurrentBubble);
                } else {
                    List<FullMediaItem> itemsFromSelection = new ArrayList<>();
                    for (MediaItem item : selected) {
                        FullMediaItem mediaItem = new FullMediaItem(item.getId(), item.getPath());
                        mediaItem.setVideo(item.isVideo());
                        if (mediaItem.getId() != -1) {
                            mediaItem.setFullPath(item.isVideo() ? mGalleryManager.getFullVideoPath(mediaItem.getId()) : mGalleryManager.getFullImagePath(mediaItem.getId()));
                        }
                        itemsFromSelection.add(mediaItem);
                    }
                    mMessageManager.sendFullMediaItems(mCurrentBubble, itemsFromSelection, getReplyToStanzaId());
                    clearReplyToMessage();
                }
            }

            @Override
            protected boolean isUseNewAnimation() {
                return true;
            }

            // Tapping a preview opens the trimming screen for a video, or the edit screen for an
            // image with the given views used for the transition.
            @Override
            public void onPreviewClick(MediaItem item, List<View> viewsToTransition) {
                Uri uri = Uri.parse(item.getPath());
                if (item.isVideo()) {
                    VideoCutActivity.startFor(BaseChatActivity.this, uri, mCurrentBubble);
                } else {
                    SelectionEditActivity.startWith(uri, BaseChatActivity.this, mCurrentBubble,
                            SelectionEditActivity.generateTag(item), viewsToTransition);
                }
            }
        };

        // If the record menu was open before recreation, it is reopened and the subclass is told
        // its state changed.
        if (savedInstanceState != null) {
            boolean arg = savedInstanceState.getBoolean(KEY_SAVED_ARG_IS_RECORD_MENU_VISIBLE);
            if (arg) {
                sAudioRecordHelper.showMenu();
                onAudioRecordOpenChange();
            }
        }

        mClampHelper.updateVoteView();
    }

    /**
     * The static recorder is released only when finishing, so a configuration change keeps it. The
     * wake lock is released on every destroy.
     */
    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            if (sAudioRecordHelper != null) {
                sAudioRecordHelper.release();
            }
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Clearing mActive stops keyboard retries. Playback is stopped unless the activity is being
     * recreated for a configuration change. Any exception from getting or stopping the player is
     * ignored.
     */
    @Override
    protected void onStop() {
        mActive = false;
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mCallManager.detachActiveCallListener(this);
        boolean recreating = isRecreating();
        logger.debug("onStop isRecreating {}", recreating);
        try {
            SoundPlayerManager soundPlayerManager = ((BriviRioApplication) getApplication()).getCoreService().getSoundPlayerManager();
            if (!recreating) {
                soundPlayerManager.stopPlaying();
            }
        } catch (Exception ignored) {

        }
        super.onStop();
    }


    public boolean isRecreating() {
        return isChangingConfigurations();
    }

    // while recording, all touches go to the audio record helper
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isRecording = sAudioRecordHelper != null && sAudioRecordHelper.isRecording();
        if (isRecording) {
            sAudioRecordHelper.dispatchTouchEvent(ev);
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Stores the record-menu state, photo uri and both bubble ids, which onCreate and onPostCreate
     * read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_SAVED_ARG_IS_RECORD_MENU_VISIBLE, sAudioRecordHelper.isOpen());
        outState.putParcelable(KEY_SAVED_ARG_PHOTO_URI, mPhotoUri);
        outState.putLong(KEY_SAVED_ARG_MAIN_BUBBLE_ID, mMainBubble.getId());
        outState.putLong(KEY_SAVED_ARG_CURRENT_BUBBLE_ID, mCurrentBubble.getId());
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers for timer ticks until onPause and reloads the draft into the input. If the
     * keyboard was open, it focuses the input, restores the cursor and shows the keyboard. A retry
     * is then scheduled 100 ms later; removeCallbacks first keeps at most one pending copy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getCoreService().addTimerListener(this);
        updateMessageFromDraft();
        mSoundPlayerManager.onResume(this);
        logger.debug("mKeyboardIsOpened {}, mEmojiKeyboardIsOpened {}, mEditTextSelection {}, focus {}",
                mKeyboardIsOpened, mEmojiKeyboardIsOpened, mEditTextSelection, getFocusedInputView());
        if (mKeyboardIsOpened) {
            final EditText editText = getFocusedInputView();
            if (editText != null) {
                editText.requestFocus();
                if (mEditTextSelection >= 0) {
                    // setSelection throws when the saved position lies past the current text, for
                    // example when the restored draft is shorter. That failure is ignored.
                    try {
                        editText.setSelection(mEditTextSelection);
                    } catch (Exception ignored) {
                    }
                }
                AndroidUtil.showSoftKeyBoard(this, editText);

                mOpenKeyboardRunnable.setView(editText);
                mOpenKeyboardRunnable.setOpenEmojiKeyboard(mEmojiKeyboardIsOpened);
                mOpenKeyboardRunnable.setPos(mEditTextSelection);
                getBriviRioApplication().getApplicationHandler().removeCallbacks(mOpenKeyboardRunnable);
                getBriviRioApplication().getApplicationHandler().postDelayed(mOpenKeyboardRunnable, 100);
            }
        }
    }

    private EditText getFocusedInputView() {
        View focus = getCurrentFocus();
        if (focus instanceof EditText) {
            return (EditText) focus;
        }
        return null;
    }

    /**
     * A single shared instance, so removeCallbacks finds it by identity and reposting never stacks
     * duplicates.
     */
    private OpenKeyboardRunnable mOpenKeyboardRunnable = new OpenKeyboardRunnable();

    private class OpenKeyboardRunnable implements Runnable {

        private EditText mView;
        private int pos;
        private boolean openEmojiKeyboard;

        public void setOpenEmojiKeyboard(boolean openEmojiKeyboard) {
            this.openEmojiKeyboard = openEmojiKeyboard;
        }

        public void setView(EditText view) {
            mView = view;
        }

        public void setPos(int pos) {
            this.pos = pos;
        }

        @Override
        public void run() {
            // Retries every 100 ms until isKeyboardOpen reports true or the activity stops being
            // active. A null view ends the loop at once.
            boolean keyboardOpen = isKeyboardOpen();
            logger.debug("OpenKeyboardRunnable mEmojiKeyboardIsOpened {}, keyboardOpen {}, for {}", openEmojiKeyboard, keyboardOpen, mView);
            if (mView == null) {
                return;
            }
            if (keyboardOpen) {
                return;
            }

            mView.requestFocus();
            if (pos >= 0) {
                try {
                    mView.setSelection(pos);
                } catch (Exception ignored) {
                }
            }
            AndroidUtil.showSoftKeyBoard(BaseChatActivity.this, mView);
            // retry until the keyboard is open while the activity is active
            getBriviRioApplication().getApplicationHandler().removeCallbacks(mOpenKeyboardRunnable);
            if (mActive) {
                getBriviRioApplication().getApplicationHandler().postDelayed(mOpenKeyboardRunnable, 100);
            } else {
                logger.debug("OpenKeyboardRunnable not active, stop");
            }
            logger.debug("OpenKeyboardRunnable done");
        }
    }


    /**
     * Marks the current bubble as the active one while the chat is in the foreground; onPause
     * clears it.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        mBubbleManager.setCurrentActiveBubbleId(mCurrentBubble.getId());
    }

    @Override
    protected void onPause() {
        mSoundPlayerManager.onPause(this);
        getCoreService().removeTimerListener(this);
        mBubbleManager.clearCurrentActiveBubbleId();

        final EditText editText = getFocusedInputView();
        if (editText != null) {
            // Remembers the cursor so onResume can put it back.
            mEditTextSelection = editText.getSelectionStart();
        }
        super.onPause();
    }

    @Override
    public void onTimerTickEvent() {

    }

    /**
     * These searches only post events on the bus, tagged with the current bubble id; any
     * registered listener does the searching.
     */
    protected void searchDown(String query) {
        getCoreService().getEventBus().post(new TextSearchDownEvent(query, mCurrentBubble.getId()));
    }

    protected void searchUp(String query) {
        getCoreService().getEventBus().post(new TextSearchUpEvent(query, mCurrentBubble.getId()));
    }

    protected void search(String query) {
        getCoreService().getEventBus().post(new TextSearchEvent(query, mCurrentBubble.getId()));
    }

    /**
     * Acts only when the permission was granted; a denial reaches no branch, super included. Codes
     * not listed here go to the audio recorder first and to super only if the recorder does not
     * claim them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PermissionUtil.isPermissionGranted(grantResults)) {
            switch (requestCode) {
                case REQUEST_CODE_PERMISSION_WRITE_STORAGE_FOR_WALLPAPER:
                    BucketsActivity.startWallpaperPicker(this);
                    break;
                case REQUEST_CODE_PERMISSION_WRITE_STORAGE:
                    BucketsActivity.start(this, mCurrentBubble);
                    break;
                case REQUEST_CODE_PERMISSION_CAMERA_FOR_PHOTO:
                    makePhoto();
                    break;
                case REQUEST_CODE_PERMISSION_CAMERA_FOR_VIDEO:
                    captureVideo();
                    break;
                case REQUEST_CODE_PERMISSION_GIF_REC:
                    onGifRecViewClick();
                    break;
                default:
                    boolean record = sAudioRecordHelper.requestPermission(requestCode, permissions, grantResults);
                    if (!record) {
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
            }
        }
    }

    /**
     * Any result other than RESULT_OK is logged and handed to super, so every case below handles
     * only confirmed results.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, final Intent data) {
        if (result != Activity.RESULT_OK) {
            logger.error("result is {}, request code {}, data {}", result, requestCode, data);
            super.onActivityResult(requestCode, result, data);
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_REPLY: {
                // Without the extra, the message id falls back to 0.
                long messageId = data.getLongExtra("ARG_KEY_MESSAGE_ID", 0);
                Message message = mMessageManager.load(messageId);
                updateReply(message);
                break;
            }
            // Defaults apply when the trimming screen leaves values out: -1 for start and end,
            // 640x480 and a bitrate of 900000.
            case VideoCutActivity.REQUEST_CODE_VIDEO_CUT: {
                mClampHelper.hideMenu(true);
                Uri videoMP4 = data.getData();
                long startS = data.getLongExtra("arg_key_start", -1);
                long endS = data.getLongExtra("arg_key_end", -1);
                int width = data.getIntExtra("arg_key_width", 640);
                int height = data.getIntExtra("arg_key_height", 480);
                int bitrate = data.getIntExtra("arg_key_bitrate", 900000);
                mMessageManager.sendVideoMessage(mCurrentBubble, null, videoMP4.toString(), getReplyToStanzaId(), startS, endS, width, height, bitrate);
                clearReplyToMessage();
                break;
            }
            case CropperActivity.REQUEST_CODE_CROPPER: {
                Uri uri = data.getParcelableExtra("com.brivirio.messenger.module.gallery.cropper.arg_key_cropped_image_url");
                mMessageManager.sendImageMessage(mCurrentBubble, null, uri.toString(), getReplyToStanzaId());
                clearReplyToMessage();
                break;
            }
            // The crop result is for a wallpaper. Whether it applies to all chats comes from
            // mApplyWallpaperForAllChats, stored before the crop started.
            case UCrop.REQUEST_CROP: {
                String path = UCrop.getOutput(data).getPath();
                saveWallpaper(path, mApplyWallpaperForAllChats);
                break;
            }
            // A picked image goes to the cropper, whose result comes back under
            // CropperActivity.REQUEST_CODE_CROPPER and is sent as an image.
            case REQUEST_SELECT_IMAGE: {
                CropperActivity.start(data.getData(), this);
                break;
            }
            case REQUEST_CODE_PLACE_PICKER: {
                Place place = PlacePicker.getPlace(this, data);
                // A missing place name or address becomes an empty string.
                String text = place.getName() != null ? place.getName().toString() : "";
                String desc = place.getAddress() != null ? place.getAddress().toString() : "";
                LatLng latLng = place.getLatLng();
                mMessageManager.sendLocationMessage(mCurrentBubble, null, latLng.latitude, latLng.longitude, text, desc, getReplyToStanzaId());
                clearReplyToMessage();
                break;
            }
            case REQUEST_CODE_SELECT_DOCUMENT: {
                // Sends one message per picked document, each with the same reply id, and clears
                // the reply once afterwards.
                for (DocumentInfo info : FilePickerActivity.getDocuments(data)) {
                    mMessageManager.sendDocument(mCurrentBubble, null, info.getUri(), getReplyToStanzaId());
                }
                clearReplyToMessage();
                break;
            }
            // If the sub bubble was deleted, the chat closes and reopens on the main bubble
            // through EXTRA_BUBBLE_ID.
            case REQUEST_CODE_CONTACT_SUB_GROUP_INFO: {
                Bundle extras = data.getExtras();
                if (extras.containsKey("ContactSubGroupInfoActivity.ARG_KEY_RESULT_DELETED_BUBBLE_ID")) {
                    closeChat();
                    startActivity(prepareFor(this, getIntent().getLongExtra(EXTRA_BUBBLE_ID, -1L)));
                }
                break;
            }
            case REQUEST_CODE_BUBBLE_INFO: {
                Bundle extras = data.getExtras();
                // An update reloads the main bubble from the manager, and a deletion closes the
                // chat.
                if (extras.containsKey("arg_key_result_updated_buble_id")) {
                    mMainBubble = mBubbleManager.getBubble(mMainBubble.getId());
                } else if (extras.containsKey("arg_key_result_deleted_bubble_id")) {
                    closeChat();
                }
                break;
            }
            case REQUEST_CODE_MEDIA_SEARCH: {
                List selected = (List) data.getSerializableExtra("MediaSearchActivity.ARG_KEY_SELECTED_ITEMS");
                mMessageManager.sendSearchResult(mCurrentBubble, selected);
                break;
            }
            case REQUEST_CODE_VID_REC: {
                VidRecActivity.start(data.getData(), this);
                break;
            }
            case VidRecActivity.REQUEST_CODE_VID_REC: {
                Uri uri = data.getParcelableExtra("com.brivirio.messenger.module.gifrec.arg_key_processed_mp4_url");
                if (uri != null) {
                    mMessageManager.sendVideoMessage(mCurrentBubble, null, uri.toString(), getReplyToStanzaId(), true);
                    clearReplyToMessage();
                }
                break;
            }
            // A single video goes to trimming, while several are sent unchanged with -1 for every
            // trim and encoding value. Photos become a wallpaper or are sent as edited images. A
            // wallpaper pick passes a resource id.
            case BucketsActivity.REQUEST_CODE_BUCKET_ACTIVITY: {
                GalleryManager.GalleryType galleryType = (GalleryManager.GalleryType) data.getSerializableExtra("BucketsActivity.ARG_KEY_GALLERY_TYPE");
                if (galleryType != null && galleryType == GalleryManager.GalleryType.VIDEO) {
                    List<MediaItem> selected = (List<MediaItem>) data.getSerializableExtra("ThumbsActivity.ARG_KEY_SELECTED_IMAGES");
                    if (selected.size() == 1) {
                        VideoCutActivity.startFor(this, Uri.parse(selected.get(0).getPath()), mCurrentBubble);
                    } else {
                        for (MediaItem item : selected) {
                            mMessageManager.sendVideoMessage(mCurrentBubble, null, Uri.parse(item.getPath()).toString(), getReplyToStanzaId(), -1, -1, -1, -1, -1);
                        }
                        clearReplyToMessage();
                    }
                } else if (galleryType != null && galleryType == GalleryManager.GalleryType.PHOTO) {
                    if (data.getExtras().containsKey("ARG_KEY_SELECTED_WALLPAPER_IMAGE")) {
                        saveAsWallpaper(
                                data.getStringExtra("ARG_KEY_SELECTED_WALLPAPER_IMAGE"),
                                data.getBooleanExtra("BucketsActivity.SKIP_CROP", false),
                                data.getBooleanExtra("ARG_KEY_SELECTED_WALLPAPER_FOR_ALL_CHATS", false));
                    } else {
                        List<FullMediaItem> selected = (List<FullMediaItem>) data.getSerializableExtra("SelectionEditActivity.ARG_KEY_EDITED_IMAGES");
                        mMessageManager.sendFullMediaItems(mCurrentBubble, selected, getReplyToStanzaId());
                    }
                    clearReplyToMessage();
                } else if (galleryType != null && galleryType == GalleryManager.GalleryType.WALLPAPER) {
                    saveAsWallpaper(
                            data.getIntExtra("ARG_KEY_SELECTED_WALLPAPER_RESOURCE", 0),
                            data.getBooleanExtra("ARG_KEY_SELECTED_WALLPAPER_FOR_ALL_CHATS", false));
                    clearReplyToMessage();
                }
                break;
            }
            // Nothing is sent when the edit screen reports it was cancelled.
            case SelectionEditActivity.REQUEST_CODE_EDITED_IMAGES: {
                if (!SelectionEditActivity.isCancelled(data)) {
                    List<FullMediaItem> items = (List<FullMediaItem>) data.getSerializableExtra("SelectionEditActivity.ARG_KEY_EDITED_IMAGES");
                    mMessageManager.sendFullMediaItems(mCurrentBubble, items, getReplyToStanzaId());
                    mClampHelper.hideMenu(true);
                    clearReplyToMessage();
                }
                break;
            }
            case REQUEST_CODE_SELECT_VIDEO:
                VideoCutActivity.startFor(this, data.getData(), mCurrentBubble);
                break;
            // The picked contact goes to the attach screen, whose result returns as
            // REQUEST_CODE_ATTACH_CONTACT below.
            case REQUEST_CODE_PICK_CONTACT: {
                startActivityForResult(ContactAttachActivity.prepareFor(this, data.getData()), REQUEST_CODE_ATTACH_CONTACT);
                break;
            }
            case REQUEST_CODE_ATTACH_CONTACT: {
                ContactForAttach contactForAttach = ContactAttachActivity.getFrom(data);
                // Only the values the user left selected go into the contact message.
                List<ContactItem> values = new ArrayList<>();
                for (ContactValueSelection value : contactForAttach.getContacts()) {
                    if (value.isSelected()) {
                        values.add(new ContactItem(value.getType(), value.getValue(), value.isBriviRio()));
                    }
                }
                mMessageManager.sendContactMessage(mCurrentBubble, null, contactForAttach.getName(), contactForAttach.getAvatar(), values, contactForAttach.isBriviRio(), getReplyToStanzaId());
                clearReplyToMessage();
                break;
            }
            case REQUEST_CODE_SELECT_AUDIO: {
                Uri uri = data.getData();
                mMessageManager.sendAudioMessage(mCurrentBubble, null, uri, AttachmentAudio.AudioType.TRACK, getReplyToStanzaId());
                clearReplyToMessage();
                break;
            }
            // The camera screen can return a photo or a video. A photo opens the edit screen and a
            // video opens trimming; anything else is only logged.
            case REQUEST_CODE_MAKE_PHOTO: {
                final MediaType type = MediaType.extractMediaType(data);
                final boolean camera = MediaType.extractFromCamera(data);
                final Uri uri = data.getData();
                if (MediaType.PHOTO.equals(type)) {
                    SelectionEditActivity.startAfterPhoto(uri, this, mCurrentBubble, camera);
                } else if (MediaType.VIDEO.equals(type)) {
                    VideoCutActivity.startFor(this, uri, mCurrentBubble);
                } else {
                    logger.error("no media type for REQUEST_CODE_MAKE_PHOTO");
                }
                break;
            }
            case REQUEST_CODE_VIDEO_CAPTURE:
                VideoCutActivity.startFor(this, data.getData(), mCurrentBubble);
                break;
            default:
                super.onActivityResult(requestCode, result, data);
        }
    }

    /**
     * Copies the image into the wallpaper directory under "WALLPAPER_" plus the current millis and
     * ".jpg", so the source file is no longer needed. The copy is set for the current bubble, and
     * also as the default when it applies to all chats.
     */
    private void saveWallpaper(String filePath, boolean applyForAllChats) {
        File sourcePath = new File(filePath);
        String toPath = FileUtils.getDirectoryFor(FileUtils.DirectoryType.WALLPAPER, true, FileUtils.IO.WRITE)
                + File.separator + "WALLPAPER_" + System.currentTimeMillis() + ".jpg";
        Uri source = Uri.fromFile(sourcePath);
        File dest = FileUtils.copy(this, source, toPath);
        String destPath = dest.getAbsolutePath();
        mBubbleManager.setWallPaper(mCurrentBubble, destPath);
        if (applyForAllChats) {
            mBubbleManager.setDefaultWallpaper(destPath);
        }
    }

    /**
     * Creates the recorder once per process. Later instances only rebind it to their own view,
     * activity and listener, so recording state survives recreation.
     */
    protected void initAudioHelper() {
        if (sAudioRecordHelper == null) {
            sAudioRecordHelper = new AudioRecordHelper(mAudioRecordMenu, this, this);
        } else {
            sAudioRecordHelper.initView(mAudioRecordMenu, this, this);
        }
        sAudioRecordHelper.setActivity(this);
        sAudioRecordHelper.setRecorderListener(this);
    }

    /**
     * Returns true when back was consumed. The open clamp menu is closed first, then the open
     * record menu. While either is animating, back is swallowed without action. false lets the
     * caller handle back normally.
     */
    protected boolean onUserBackPressed() {
        if (mClampHelper.isOpen()) {
            boolean animationInProgress = mClampHelper.isAnimationInProgress();
            logger.debug("onUserBackPressed mClampHelper {}", animationInProgress);
            if (animationInProgress) {
                return true;
            }
            mClampHelper.hideMenu(true);
            return true;
        }
        if (sAudioRecordHelper != null && sAudioRecordHelper.isOpen()) {
            boolean animationInProgress = sAudioRecordHelper.isAnimationInProgress();
            logger.debug("onUserBackPressed sAudioRecordHelper {}", animationInProgress);
            if (animationInProgress) {
                return true;
            }
            sAudioRecordHelper.hideMenu(true);
            onAudioRecordOpenChange();
            return true;
        }
        return false;
    }

    /**
     * Sends a finished recording as a RECORD audio message to the current bubble and drops the
     * reply.
     */
    @Override
    public void onRecordSend(Uri mResultFile) {
        mMessageManager.sendAudioMessage(mCurrentBubble, null, mResultFile, AttachmentAudio.AudioType.RECORD, getReplyToStanzaId());
        clearReplyToMessage();
    }

    /**
     * Called after this class shows or hides the record menu, on restore and on back press.
     */
    protected abstract void onAudioRecordOpenChange();

    protected abstract void setMessageText(String text);

    protected abstract void updateTypeStatusView(CharSequence typeName, long userId);

    protected abstract ViewGroup getStickerPreviewView();

    protected abstract void onClearTextMessage();

    protected abstract Editable getTextOfMessage();

    /**
     * An opening keyboard hides the clamp menu.
     */
    @Override
    protected void onKeyboardOpen(int keyboardHeight) {
        super.onKeyboardOpen(keyboardHeight);
        mClampHelper.hideMenu(false);
    }

    @Override
    protected void onKeyboardClose() {
        super.onKeyboardClose();

        hideEmojiconPreview();
    }

    /**
     * The emoji panel and soft keyboard close before the menu opens. If the keyboard reopens
     * later, onKeyboardOpen hides the menu again.
     */
    protected void onClampClick() {
        closeEmojiPanel();
        AndroidUtil.hideSoftKeyBoard(this);
        mClampHelper.showMenu();
    }

    /**
     * Group and broadcast info return under REQUEST_CODE_BUBBLE_INFO. A child one-to-one bubble
     * opens sub-group info with its own code. A top-level one-to-one bubble opens contact info
     * without a result. A null bubble or other types do nothing.
     */
    protected void showBubbleInfo(Bubble bubble) {
        if (bubble == null) {
            return;
        }
        switch (bubble.getType()) {
            case GROUP:
                startActivityForResult(BaseGroupInfoActivity.prepareFor(this, bubble.getId()), REQUEST_CODE_BUBBLE_INFO);
                break;
            case BROADCAST:
                startActivityForResult(BaseBroadcastActivity.prepareFor(this, bubble.getId()), REQUEST_CODE_BUBBLE_INFO);
                break;
            case SINGLE:
                if (bubble.getParentId() != null) {
                    BaseContactSubGroupInfoActivity.start(bubble.getId(), this, REQUEST_CODE_CONTACT_SUB_GROUP_INFO);
                } else {
                    Contact contact = BubbleUtils.extractSingleContact(bubble);
                    startActivity(BaseContactInfoActivity.prepareFor(this, contact.getId()));
                }
                break;
        }
    }

    protected void makePhoto() {
        if (PermissionUtil.isCanMakePhotoStorage(this)) {
            Intent intent = new Intent(this, CameraActivity.class);
            startActivityForResult(intent, REQUEST_CODE_MAKE_PHOTO);
        } else {
            PermissionUtil.requestPermissionForMakePhotoStorage(this, REQUEST_CODE_PERMISSION_CAMERA_FOR_PHOTO);
        }
    }

    /**
     * If no app handles ACTION_VIDEO_CAPTURE, nothing starts. Once the permission is granted,
     * onRequestPermissionsResult calls this method again.
     */
    protected void captureVideo() {
        if (PermissionUtil.isCanMakePhotoStorage(this)) {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takeVideoIntent, REQUEST_CODE_VIDEO_CAPTURE);
            }
        } else {
            PermissionUtil.requestPermissionForMakePhotoStorage(this, REQUEST_CODE_PERMISSION_CAMERA_FOR_VIDEO);
        }
    }

    /**
     * Carries the "apply to all chats" choice across the crop round trip to UCrop.REQUEST_CROP.
     */
    private boolean mApplyWallpaperForAllChats;

    /**
     * skipCrop uses the source uri's path directly. Otherwise the image is cropped at 6:8 into a
     * timestamped temporary file, and the result arrives as UCrop.REQUEST_CROP.
     */
    private void saveAsWallpaper(String source, boolean skipCrop, boolean applyWallpaperForAllChats) {
        if (skipCrop) {
            saveWallpaper(Uri.parse(source).getPath(), applyWallpaperForAllChats);
        } else {
            Uri imageUri = Uri.fromFile(new File(FileUtils.getTmpFolder(), "croppedWallpaper" + System.currentTimeMillis()));
            mApplyWallpaperForAllChats = applyWallpaperForAllChats;
            UCrop.Options options = new UCrop.Options();
            UCrop.of(Uri.parse(source), imageUri)
                    .withAspectRatio(6, 8)
                    .withOptions(options)
                    .start(this);
        }
    }

    /**
     * A built-in wallpaper is stored by resource id. As the default wallpaper the id is stored as
     * its decimal text, while the bubble receives the int.
     */
    private void saveAsWallpaper(int resourceId, boolean applyWallpaperForAllChats) {
        if (applyWallpaperForAllChats) {
            mBubbleManager.setDefaultWallpaper(String.valueOf(resourceId));
        }
        mBubbleManager.setWallPaper(mCurrentBubble, resourceId);
    }

    /**
     * Finishes the chat and brings up MainActivity; SINGLE_TOP reuses it if it is already on top.
     */
    protected void closeChat() {
        finish();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * lastSentTime is stamped before the blank check, so even a blank tap opens a new 500 ms
     * window. A real send drops the reply, clears the input and the draft, and leaves the emoji
     * panel if it is showing with the keyboard.
     */
    protected void sendMessage() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastSentTime >= DELAY_BETWEEN_SENT) {
            lastSentTime = currentTimeMillis;
            Editable body = getTextOfMessage();
            if (StringUtils.isNotBlank(body)) {
                String spannableTextMessage = mMessageManager.prepareSpannableTextMessage(body).trim();
                mMessageManager.sendTextMessage(mCurrentBubble, spannableTextMessage, getReplyToStanzaId());
                clearReplyToMessage();
                onClearTextMessage();
                removeDraft();
                if (isEmojiconsShowing() && isKeyboardOpen()) {
                    switchKeyboard();
                }
            }
        }
    }

    protected abstract void onUpdateSendLayout(String trim);

    /**
     * Sends "is typing" only for non-blank text and only when more than 3000 ms have passed.
     * Example: with the last send at 10000, a keystroke at 12000 sends nothing and one at 13001
     * sends. The draft is saved on every call, blank text included.
     */
    protected void onUserTypingMessage(String text) {
        if (StringUtils.isNotBlank(text)) {
            long timeNow = System.currentTimeMillis();
            if (mCurrentBubble != null && Math.abs(timeNow - mLastTypeStatusSend) > 3000 /*3000 ms*/) {
                mLastTypeStatusSend = timeNow;
                mActivityManager.sendIsTyping(mCurrentBubble, true);
            }
        }
        onUpdateSendLayout(text);
        saveDraft(text);
    }

    /**
     * Keyed by the main bubble id, so all child bubbles of a chat share one draft. The call is
     * ignored while there is no main bubble.
     */
    protected void saveDraft(String what) {
        synchronized (mChatMessages) {
            if (mMainBubble != null)
                mChatMessages.put(mMainBubble.getId(), what);
        }
    }

    protected String getDraft() {
        synchronized (mChatMessages) {
            if (mMainBubble != null) {
                return mChatMessages.get(mMainBubble.getId());
            }
            return null;
        }
    }

    protected void removeDraft() {
        synchronized (mChatMessages) {
            if (mMainBubble != null)
                mChatMessages.remove(mMainBubble.getId());
        }
    }

    /**
     * Passes null to the subclass when no draft exists.
     */
    protected void updateMessageFromDraft() {
        String draft = getDraft();
        setMessageText(draft);
    }

    /**
     * Checks whether the bubble is the main bubble of this chat or one of its children.
     *
     * @param bubble incoming Bubble
     * @return boolean of result checking
     */
    protected boolean isForThisActivity(Bubble bubble) {
        if (mMainBubble == null || bubble == null) {
            return false;
        }
        if (mMainBubble.getId().equals(bubble.getId())) {
            return true;
        }
        // Children are checked through BubbleUtils.containsChild here, while the Message overload
        // scans getChildren directly.
        return BubbleUtils.containsChild(mMainBubble, bubble.getId());
    }

    /**
     * True when the message's bubble id equals the main bubble's or one of its direct children's.
     * Null arguments give false.
     */
    protected boolean isForThisActivity(Message message) {
        if (mMainBubble == null || message == null) {
            return false;
        }
        if (mMainBubble.getId().equals(message.getBubbleId())) {
            return true;
        }
        for (Bubble c : mMainBubble.getChildren()) {
            if (c.getId().equals(message.getBubbleId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only SINGLE and GROUP chats consult their screen setting; other types never take the lock.
     * The lock wakes the screen and keeps it fully on while the chat is started; onStop releases it
     * and onStart takes it again.
     */
    private void enableWakeLockIfNeed(SettingsHelperPref settingsHelper) {
        // Called from onCreate, where the lock is first acquired. onStart reacquires it only if it
        // is not already held, so one start cycle holds it once.
        if (mMainBubble == null) {
            return;
        }
        boolean enabled = false;
        switch (mMainBubble.getType()) {
            case SINGLE:
                enabled = settingsHelper.getSetting("single_enable_screen", false);
                break;
            case GROUP:
                enabled = settingsHelper.getSetting("group_enable_screen", false);
                break;
        }
        if (enabled) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, CHAT_WAKE_LOCK_TAG);
            mWakeLock.acquire();
        }
    }

    /**
     * Stays null unless the chat type's screen setting is enabled.
     */
    protected PowerManager.WakeLock mWakeLock;

    public abstract void setCurrentChatFragment(ChatFragment chatFragment);

    /**
     * For a one-to-one chat, refreshes the contact's profile and presence. For a group, refreshes
     * the group, each child bubble and the contacts across main and children.
     */
    protected void updateBubbleInfoFromServer() {
        if (BubbleUtils.isSingleBubble(mMainBubble)) {
            Contact contact = BubbleUtils.extractSingleContact(mMainBubble);
            mContactsManager.updateContactInfoFromProfile(contact);
            mActivityManager.updateLastActivity(contact, 200);
            logger.debug("UPD:2 LAST updateBubbleInfoFromServer");
        } else if (BubbleUtils.isGroupBubble(mMainBubble)) {
            mBubbleManager.updateAllBubbleInfoServer(mMainBubble);
            List<Contact> contacts = BubbleUtils.getContactsWithChildren(mMainBubble);
            mContactsManager.updateContactInfoFromServer(contacts, false);
            mActivityManager.updateLastActivity(contacts, 50);
            if (mMainBubble != null) {
                for (Bubble bubble : mMainBubble.getChildren()) {
                    mBubbleManager.updateAllBubbleInfoServer(bubble);
                }
            }
        }
    }

    /**
     * Lighter than updateBubbleInfoFromServer: a one-to-one chat refreshes only presence, and a
     * group only its description.
     */
    protected void updateLastActivity() {
        logger.debug("UPD:2 LAST updateLastActivity");
        if (BubbleUtils.isSingleBubble(mMainBubble)) {
            mActivityManager.updateLastActivity(BubbleUtils.extractSingleContact(mMainBubble), 200);
        } else if (BubbleUtils.isGroupBubble(mMainBubble)) {
            mBubbleManager.updateBubbleDescFromServer(mMainBubble, 100);
        }
    }

    protected abstract View getDownButtonView();

    protected abstract BriviRioEmojEditText getMessageView();

    private void showViewWithFade(View view) {
        view.setVisibility(View.VISIBLE);
        AlphaAnimation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setDuration(300);
        view.startAnimation(fadeInAnim);
    }

    /**
     * The 400 ms fade-out starts and the view is set GONE in the same call.
     */
    private void hideViewWithFade(View view) {
        AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setDuration(400);
        view.startAnimation(fadeOutAnim);
        view.setVisibility(View.GONE);
    }

    /**
     * Changes only GONE to VISIBLE or VISIBLE to GONE, so an INVISIBLE button is never touched.
     * Subclasses without a down button return null and nothing happens.
     */
    public void showDownButton(boolean show) {
        final View downButtonView = getDownButtonView();
        if (downButtonView == null) {
            return;
        }
        if (show) {
            if (downButtonView.getVisibility() == View.GONE) {
                showViewWithFade(downButtonView);
            }
        } else {
            if (downButtonView.getVisibility() == View.VISIBLE) {
                hideViewWithFade(downButtonView);
            }
        }
    }

    /**
     * Wraps the text from start to end in tipsChar. Example: "hello world", start 0, end 5, '*'
     * first gives "*hello world", then "*hello" + "*" + " world" = "*hello* world". end+1 allows
     * for the first inserted char. String concatenation drops any spans.
     */
    protected CharSequence insertFontTips(char tipsChar, CharSequence s, int start, int end) {
        getAnalyticsManager().sendAction("Insert font tips");
        CharSequence chain =
                s.subSequence(0, start) + String.valueOf(tipsChar) + s.subSequence(start, s.length());
        return chain.subSequence(0, end + 1) + String.valueOf(tipsChar) + chain.subSequence(end + 1, chain.length());
    }


    public abstract void setDateDivider(Date date);

    public abstract void updateVisibleViews();

    /**
     * Polls are offered only when the current bubble is a group.
     */
    @Override
    public boolean isNeedVote() {
        return BubbleType.GROUP.equals(mCurrentBubble.getType());
    }

    @Override
    protected void hideEmojiconPreview() {
        final ViewGroup stickerPreview = getStickerPreviewView();
        if (stickerPreview == null) {
            return;
        }
        stickerPreview.setVisibility(View.GONE);
    }

    /**
     * The scale animation plays only when isStickerPreviewOpened reports false. It does nothing if
     * the subclass has no preview view.
     */
    @Override
    protected void showEmojiconPreview(Sticker sticker) {
        final ViewGroup stickerPreview = getStickerPreviewView();
        if (stickerPreview == null) {
            return;
        }
        stickerPreview.setVisibility(View.VISIBLE);

        ImageView previewSticker = (ImageView) stickerPreview.findViewById(R.id.sticker);
        StickerUtils.loadStickerImage(previewSticker, sticker);

        if (!isStickerPreviewOpened()) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale);
            previewSticker.startAnimation(anim);
        }

    }

    /**
     * With an empty input the sticker is sent at once; otherwise it is inserted into the text
     * being typed.
     */
    @Override
    protected void onStickerClicked(Sticker sticker) {
        BriviRioEmojEditText messageView = getMessageView();
        Editable text = messageView.getText();
        if (TextUtils.isEmpty(text.toString())) {
            mMessageManager.sendStickerMessage(mCurrentBubble, sticker, getReplyToStanzaId());
            clearReplyToMessage();
        } else {
            messageView.input(sticker);
        }
    }

    @Bind(R.id.layout_activity_reply_to)
    protected ViewGroup mActivityReplyTo;

    /**
     * Its stanza id goes with outgoing messages as the reply target; null means no reply.
     */
    protected Message mReplyToMessage;

    protected String getReplyToStanzaId() {
        if (mReplyToMessage == null) {
            return null;
        }
        return mReplyToMessage.getStanzaId();
    }

    /**
     * The binder also wires this to the reply close button.
     */
    @OnClick(R.id.replyClose)
    protected void clearReplyToMessage() {
        updateReply(null);
    }

    /**
     * The background of messageArea must be a NinePatchDrawable for the cast. It is tinted with
     * the message color using SRC_IN, and the keyboard is opened so the reply can be typed.
     */
    public void updateReply(Message message) {
        mReplyToMessage = message;
        if (message == null) {
            mActivityReplyTo.setVisibility(View.GONE);
        } else {
            mActivityReplyTo.setVisibility(View.VISIBLE);
            View view = mActivityReplyTo.findViewById(R.id.messageArea);
            NinePatchDrawable background = (NinePatchDrawable) view.getBackground();
            int messageColor = ChatHelper.getMessageColor(this, message);
            background.setColorFilter(new PorterDuffColorFilter(messageColor, PorterDuff.Mode.SRC_IN));
            ChatHelper.fillReplyView(this, message, (ViewGroup) mActivityReplyTo.findViewById(R.id.replyToAreaActivity));
            openMessageKeyboard();
        }
    }

    @Override
    public Bubble getCurrentBubble() {
        return mCurrentBubble;
    }

    protected abstract void openMessageKeyboard();

    @Override
    public boolean isNeedEmoji() {
        return true;
    }
}
