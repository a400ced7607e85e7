/*
 * Base for the app's screens, built on BasePinLockActivity. onStart and onResume mark the app
 * foreground, try to connect unless that was turned off, show update info (finishing on a forced
 * update) and report online status; onPause reverses this and saves recent emojis. onCreate
 * restores the keyboard flags and ActivityStarter arguments and captures the root view, from which
 * onPostCreate builds the emoji popup for screens whose isNeedEmoji returns true. The popup's
 * listeners keep the keyboard flags current and forward events to overridable hooks.
 * Shared-element exit transitions are remapped to the item a returning activity reports.
 */
package com.brivirio.messenger.common.ui.base;

import activitystarter.ActivityStarter;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.SharedElementCallback;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.retain.ModelInitializer;
import com.brivirio.messenger.common.retain.RetainFragment;
import com.brivirio.messenger.common.server.facade.TokenKeeper;
import com.brivirio.messenger.common.ui.BriviRioEmojEditText;
import com.brivirio.messenger.common.ui.OnSharedViewListener;
import com.brivirio.messenger.core.event.ConnectEvent;
import com.brivirio.messenger.core.manager.AnalyticsManager;
import com.brivirio.messenger.core.manager.LanguageManager;
import com.brivirio.messenger.core.manager.UpdateManager;
import com.brivirio.messenger.module.faq.FaqActivity;
import com.brivirio.messenger.module.faq.FaqElement;
import com.brivirio.messenger.module.lock.BasePinLockActivity;
import com.brivirio.messenger.module.stickershop.StickerShopActivity;
import com.brivirio.messenger.utils.DebugUtils;
import com.brivirio.messenger.utils.DialogUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickedListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnEmojiconPreview;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;
import com.vanniktech.emoji.listeners.OnStickerClickedListener;
import com.vanniktech.emoji.listeners.OnStickerPlusClickedListener;

import io.reactivex.disposables.CompositeDisposable;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BaseActivity extends BasePinLockActivity implements OnSharedViewListener {
    /**
     * Bundle keys that carry the two keyboard flags across activity recreation.
     */
    private static final String SAVED_ARG_KEY_KEYBOARD_IS_OPENED = "BaseActivity.SAVED_ARG_KEY_KEYBOARD_IS_OPENED";
    private static final String SAVED_ARG_KEY_EMOJI_KEYBOARD_IS_OPENED = "BaseActivity.SAVED_ARG_KEY_EMOJI_KEYBOARD_IS_OPENED";

    /**
     * Set by initActionBar and checked in onPostCreate, which throws if it is true but no action
     * bar was installed.
     */
    private boolean mIsNeedBackAction;
    /**
     * Both flags are updated only by the emoji popup's listeners, saved in onSaveInstanceState and
     * restored in onCreate.
     */
    protected boolean mKeyboardIsOpened;
    protected boolean mEmojiKeyboardIsOpened;

    /**
     * Captured in onCreate; initEmojicons builds the popup from it, so the popup can only be built
     * after onCreate.
     */
    private View mRootView;
    /**
     * Stays null unless isNeedEmoji returned true in onPostCreate; closeEmojiPanel,
     * isKeyboardOpen, isEmojiconsShowing and switchKeyboard need it to exist.
     */
    private EmojiPopup mEmojiconsPopup;
    /**
     * Created by initActionBar; setOptionMenuItemProgress needs it, so initActionBar must run
     * first.
     */
    private ImageView mActionView;

    /**
     * Read in onResume; volatile makes a write from any thread visible there. When false, onResume
     * skips its connect attempt.
     */
    private volatile boolean mIsNeedAutoConnect = true;
    /**
     * enterPosition is the tag of the view that started the shared transition; exitPosition is the
     * tag a returning activity reports, read as a Long or String to match enterPosition.
     */
    private Serializable enterPosition;
    private Serializable exitPosition;
    protected boolean mStickerPreviewOpened;

    /**
     * Subclasses add their subscriptions here; onDestroy clears it, which disposes each one while
     * leaving the container reusable.
     */
    protected CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Registers this instance with DebugUtils at construction; finalize reports the matching
     * destruction.
     */
    public BaseActivity() {
        DebugUtils.fixCreate(this);
    }
    
    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy(this, true);
        super.finalize();
    }

    @Override
    public void onSharedViewListener(Serializable position) {
        setCallback(position);
    }

    /**
     * Decides which item the exit transition maps back to, but only for RESULT_OK with data;
     * otherwise exitPosition keeps its earlier value.
     */
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // The extra is read with enterPosition's type. Example: enterPosition 5L and extra 7L
            // give 7, while a missing extra falls back to 5 through the default. A null
            // enterPosition fails isInstance and takes the String path.
            if (Long.class.isInstance(enterPosition)) {
                exitPosition = data.getLongExtra("ARG_KEY_EXIT_POSITION", (Long) enterPosition);
            } else {
                exitPosition = data.getStringExtra("ARG_KEY_EXIT_POSITION");
                // A missing or empty String extra falls back to enterPosition, so the transition
                // returns to the original item.
                if (TextUtils.isEmpty((String) exitPosition)) {
                    exitPosition = enterPosition;
                }
            }
        }
    }

    /**
     * getTransitionName requires API 21, hence the target annotation.
     */
    @TargetApi(21)
    private void setCallback(Serializable position) {
        enterPosition = position;
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // Remapping happens only when the returning activity reported a different
                // position. Tags are compared with equals, so Long 7 and String "7" count as
                // different and no tagged view would be found for a mismatched type.
                if (exitPosition != null && position != null && !exitPosition.equals(position)) {
                    names.clear();
                    sharedElements.clear();
                    // The view carrying exitPosition as its tag anywhere under the content view
                    // becomes the sole shared element; if none is found, both collections stay
                    // empty and no element is shared.
                    View v = findViewById(android.R.id.content).findViewWithTag(exitPosition);
                    if (v != null) {
                        String transitionName = v.getTransitionName();
                        names.add(String.valueOf(exitPosition));
                        sharedElements.put(transitionName, v);
                    }
                }
                // Every shared SimpleDraweeView is forced visible and relaid out; post defers this
                // until after the callback returns and the framework has taken the mapping.
                for (String key : sharedElements.keySet()) {
                    View v = sharedElements.get(key);
                    if (v instanceof SimpleDraweeView) {
                        final View view = v;
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setVisibility(View.VISIBLE);
                                view.requestLayout();
                            }
                        });
                    }
                }
                // The callback is used only once
                setExitSharedElementCallback((SharedElementCallback) null);
            }
        });
    }

    /**
     * Handles ConnectEvent: a successful connect reports the user visible and online, and a failed
     * one sends nothing.
     */
    public void onEventMainThread(ConnectEvent event) {
        logger.debug("ConnectEvent isOk {}", event.isOk());
        if (event.isOk()) {
            getCoreService().getActivityManager().sendMyOnlineStatus(true, true);
        }
    }

    /**
     * Must be called before onResume for a false value to skip that resume's connect attempt.
     */
    public void setIsNeedAutoConnect(boolean isNeedAutoConnect) {
        this.mIsNeedAutoConnect = isNeedAutoConnect;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Foreground is set here as well as in onResume, so the flag is already true while the
        // activity is started but not yet resumed.
        BriviRioApplication.getInstance().setForeground(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsNeedAutoConnect) {
            // The connect attempt comes before the update check, so even a screen finished for a
            // forced update still tries to connect.
            getCoreService().getConnectionManager().tryConnect("onResume");
        }

        if (isNeedShowUpdateAtThisScreen()) {
            UpdateManager updateManager = getCoreService().getUpdateManager();
            updateManager.showUpdateInfo();
            // finish does not stop this method: the online status below is still sent for a screen
            // that is closing.
            if (updateManager.isForceUpdate()) {
                finish();
            }
        }

        // Reports the connection state at this instant; once a connect succeeds, the ConnectEvent
        // handler sends true, true again.
        boolean isOnline = getCoreService().getConnectionManager().isConnected();
        getCoreService().getActivityManager().sendMyOnlineStatus(true, isOnline);
        BriviRioApplication.getInstance().setForeground(true);
    }

    @Override
    protected void onPause() {
        // Foreground and online status are cleared before super.onPause runs.
        BriviRioApplication.getInstance().setForeground(false);
        getCoreService().getActivityManager().sendMyOnlineStatus(false, false);

        // Recent emojis are persisted only if the popup is showing at pause time.
        persisRecentEmojisIfNeed();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, disposing whatever subscriptions subclasses left in the
        // container.
        mCompositeDisposable.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SAVED_ARG_KEY_KEYBOARD_IS_OPENED, mKeyboardIsOpened);
        outState.putBoolean(SAVED_ARG_KEY_EMOJI_KEYBOARD_IS_OPENED, mEmojiKeyboardIsOpened);
        // Pairs with ActivityStarter.fill in onCreate, which reads the same bundle back.
        ActivityStarter.save(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate savedInstanceState {}", savedInstanceState);
        // Flags come back only on recreation; on a fresh start both keep their false defaults.
        if (savedInstanceState != null) {
            mKeyboardIsOpened = savedInstanceState.getBoolean(SAVED_ARG_KEY_KEYBOARD_IS_OPENED);
            mEmojiKeyboardIsOpened = savedInstanceState.getBoolean(SAVED_ARG_KEY_EMOJI_KEYBOARD_IS_OPENED);
        }
        ActivityStarter.fill(this, savedInstanceState);
        mRootView = getWindow().getDecorView().getRootView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // initActionBar must have run before this, e.g. in a subclass's onCreate. If it passed
        // true but the layout had no toolbar, getSupportActionBar returns null and this throws.
        if (mIsNeedBackAction) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                throw new IllegalStateException("You must init actionbar before use home icon back action.");
            }
        }

        // Built here, after a subclass's onCreate has set up its views; the popup exists only for
        // screens that override isNeedEmoji to return true.
        if (isNeedEmoji()) {
            initEmojicons();
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // On API 26 and up the base context is wrapped with the locale of the app's current
        // language; earlier versions get the context unchanged. This runs before onCreate, so the
        // language is read through the application singleton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Locale locale = new Locale(BriviRioApplication.getInstance().getCoreService().getLanguageManager()
                    .getCurrentLanguage().getShortLocaleName());
            context = LanguageManager.wrapContext(context, locale);
        }
        super.attachBaseContext(context);
    }

    /**
     * Installs the layout's toolbar as the action bar and prepares the progress view; call it
     * after the layout is set so the toolbar can be found.
     */
    protected void initActionBar(boolean isNeedBackAction) {
        this.mIsNeedBackAction = isNeedBackAction;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Inflated without a parent, because it is attached later as a menu item's action view.
        mActionView = (ImageView) LayoutInflater.from(this).inflate(R.layout.layout_action_view_progress, null);
    }

    /**
     * Resolves the theme's actionBarSize attribute as a pixel size, returning -1 when the theme
     * does not define it; the TypedArray is recycled before returning.
     */
    protected int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] textSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrTextSize = 0;
        TypedArray a = obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();
        return actionBarHeight;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button finishes the activity; super is still called and its result returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected BriviRioApplication getBriviRioApplication() {
        return (BriviRioApplication) getApplication();
    }

    /**
     * Read once in onPostCreate; return true to get the emoji popup.
     */
    public boolean isNeedEmoji() {
        return false;
    }

    /**
     * Valid only on screens where isNeedEmoji returns true, because the popup exists only then.
     */
    protected void closeEmojiPanel() {
        if(mEmojiconsPopup.isShowing()) {
            mEmojiconsPopup.dismiss();
        }
    }

    /**
     * Delegates to the popup, so it needs the same precondition as closeEmojiPanel.
     */
    protected boolean isKeyboardOpen() {
        return mEmojiconsPopup.isKeyboardOpen();
    }

    protected boolean isStickerPreviewOpened() {
        return mStickerPreviewOpened;
    }

    /**
     * Hook called from the popup's keyboard-open listener with the reported keyboard height,
     * before mKeyboardIsOpened is set.
     */
    protected void onKeyboardOpen(int keyBoardHeight) {

    }

    /**
     * Hook called only when mKeyboardIsOpened was true, so it fires once for each tracked open.
     */
    protected void onKeyboardClose() {

    }

    private void persisRecentEmojisIfNeed() {
        if (mEmojiconsPopup != null && mEmojiconsPopup.isShowing()) {
            mEmojiconsPopup.persistRecent();
        }
    }

    private void initEmojicons() {
        // Only used to log how long building the popup took.
        long startTime = System.currentTimeMillis();

        mEmojiconsPopup = EmojiPopup.Builder.fromRootView(mRootView)
                .setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
                    @Override
                    public void onEmojiBackspaceClicked(View v) {
                        // Deletes in the focused field by dispatching a synthetic DEL key-down
                        // (action 0) with soft-keyboard flags, as a key press would; with no
                        // focused BriviRioEmojEditText the click is ignored.
                        EditText mEditEmojicon = findFocusedEditText();
                        if (mEditEmojicon == null) {
                            return;
                        }
                        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                        mEditEmojicon.dispatchKeyEvent(event);
                    }
                })
                .setOnEmojiClickedListener(new OnEmojiClickedListener() {
                    @Override
                    public void onEmojiClicked(Emoji emoji) {
                        BriviRioEmojEditText mEditEmojicon = findFocusedEditText();
                        // Emojis are dropped when no BriviRioEmojEditText has focus.
                        if (mEditEmojicon == null || emoji == null) {
                            return;
                        }
                        mEditEmojicon.input(emoji);
                    }
                })
                .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        // The hook runs before the flag is set, so a subclass sees the old value
                        // of mEmojiKeyboardIsOpened.
                        onEmojiconsVisible(true);
                        mEmojiKeyboardIsOpened = true;
                        logger.debug("mEmojiKeyboardIsOpened {}", mEmojiKeyboardIsOpened);
                    }
                })
                .setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
                    @Override
                    public void onKeyboardOpen(final int keyBoardHeight) {
                        // The subclass hook runs first, then the flag is set, so the hook sees the
                        // pre-open value.
                        BaseActivity.this.onKeyboardOpen(keyBoardHeight);
                        mKeyboardIsOpened = true;
                    }
                })
                .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        // Mirrors the shown listener: the hook is told the emojis are hidden, then
                        // the flag is cleared.
                        onEmojiconsVisible(false);
                        mEmojiKeyboardIsOpened = false;
                        logger.debug("mEmojiKeyboardIsOpened {}", mEmojiKeyboardIsOpened);
                    }
                })
                .setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
                    @Override
                    public void onKeyboardClose() {
                        // Closing the soft keyboard also dismisses a showing emoji popup; the
                        // close hook runs only if an open was recorded, which avoids duplicate
                        // close calls.
                        if (mEmojiconsPopup.isShowing())
                            mEmojiconsPopup.dismiss();
                        if (mKeyboardIsOpened) {
                            BaseActivity.this.onKeyboardClose();
                            mKeyboardIsOpened = false;
                        }
                    }
                })
                .setOnEmojiconPreview(new OnEmojiconPreview() {
                    @Override
                    public void onEmojiconPreview(Sticker sticker) {
                        // A null sticker means the preview ended; anything else is shown, and
                        // mStickerPreviewOpened tracks which state is current.
                        if (sticker == null) {
                            hideEmojiconPreview();
                            mStickerPreviewOpened = false;
                        } else {
                            showEmojiconPreview(sticker);
                            mStickerPreviewOpened = true;
                        }
                    }
                })
                .setOnStickerPlusClickedListener(new OnStickerPlusClickedListener() {
                    @Override
                    public void onStickerPlusClicked() {
                        StickerShopActivity.start(BaseActivity.this);
                    }

                    @Override
                    public void onStickerSearchClicked() {
                        BaseActivity.this.showStickerSearchView();
                    }
                }).setOnStickerClickedListener(new OnStickerClickedListener() {
                    @Override
                    public void onStickerClicked(Sticker sticker) {
                        BaseActivity.this.onStickerClicked(sticker);
                    }
                })
                .build(this, isNeedStickersTab());
        // Called on the built popup once every listener has been registered.
        mEmojiconsPopup.initGlobalLayoutListener();
        logger.debug("initEmojicons {}", System.currentTimeMillis()-startTime);
    }

    /**
     * Return false on screens that must never show update info or be finished by a forced update
     * in onResume.
     */
    protected boolean isNeedShowUpdateAtThisScreen() {
        return true;
    }

    protected boolean isNeedStickersTab() {
        return false;
    }

    /**
     * Hook told when the emoji popup is shown (true) or dismissed (false).
     */
    protected void onEmojiconsVisible(boolean isVisible) {

    }

    protected void showEmojiconPreview(Sticker sticker) {

    }

    protected void hideEmojiconPreview() {

    }

    /**
     * Screens that enable the stickers tab must override this, because the popup's sticker
     * listener calls it and the base version throws.
     */
    protected void onStickerClicked(Sticker sticker) {
        throw  new UnsupportedOperationException("The method onStickerClicked Must be overridden");
    }

    /**
     * Hands the focused field to the popup's toggle; valid only on screens whose isNeedEmoji
     * returns true.
     */
    public void switchKeyboard() {
        BriviRioEmojEditText mEditEmojicon = findFocusedEditText();
        // Toggling needs a focused BriviRioEmojEditText; otherwise nothing happens.
        if (mEditEmojicon == null) {
            logger.debug("keyboard: switchKeyboard no focused view");
            return;
        }
        mEmojiconsPopup.toggle(mEditEmojicon);
    }

    /**
     * Asks the RetainFragment found or created under tag for its model, passing initializer along.
     */
    protected <T> T getModelInit(String tag, ModelInitializer<T> initializer) {
        return this.<T>getRetainFragment(tag).getModelInit(initializer);
    }

    protected <T> RetainFragment<T> getRetainFragment(String tag) {
        return RetainFragment.<T>getFragment(getSupportFragmentManager(), tag);
    }

    /**
     * Reads the popup directly, so it needs the popup to have been built.
     */
    public boolean isEmojiconsShowing() {
        return mEmojiconsPopup.isShowing();
    }

    @Nullable
    private BriviRioEmojEditText findFocusedEditText() {
        View view = getCurrentFocus();
        if (view instanceof BriviRioEmojEditText) {
            return (BriviRioEmojEditText) view;
        }
        return null;
    }

    /**
     * true attaches an endlessly repeating rotate animation to the shared progress view and sets
     * it as the item's action view; false stops the animation and removes the action view.
     * Requires initActionBar to have created mActionView.
     */
    protected void setOptionMenuItemProgress(MenuItem item, boolean isProgress) {
        Animation rotateAnimation = null;
        if (isProgress) {
            rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            mActionView.setAnimation(rotateAnimation);
            item.setActionView(mActionView);
        } else {
            mActionView.clearAnimation();
            item.setActionView(null);
        }
    }

    protected TokenKeeper getTokenKeeper() {
        return ((BriviRioApplication) getApplication()).getTokenKeeper();
    }

    public void showStickerSearchView() {
    }

    public boolean showFaqIfNeed(String screenName, List<FaqElement> faqs, int descriptionResId) {
        // FAQ 표시하기
        SettingsHelperPref prefHelper = getCoreService().getSettingsHelperPref();
        boolean hasSkipFaq = prefHelper.getSetting("faq_tag_skip", false);
        boolean hasScreenFaq = prefHelper.getSetting(screenName, false);
        if (hasSkipFaq || hasScreenFaq) {
            // NOP
        } else {
            if (descriptionResId != 0) {
                FaqActivity.displayFaq(this, faqs, descriptionResId, screenName);
            } else {
                FaqActivity.displayFaq(this, faqs, screenName);
            }
            return true;
        }
        return false;
    }

    /**
     * Reached through the application singleton, not this activity's core service accessor.
     */
    protected AnalyticsManager getAnalyticsManager() {
        return BriviRioApplication.getInstance().getCoreService().getAnalyticsManager();
    }

    protected ProgressDialog getProgressDialog() {
        // Passes false for the cancel-on-outside-touch argument; the overload below lets callers
        // choose.
        return DialogUtils.getProgressDialog(this, false);
    }

    protected ProgressDialog getProgressDialog(boolean isCancelableOnTouchOutside) {
        return DialogUtils.getProgressDialog(this, isCancelableOnTouchOutside);
    }

    protected void toast(String s) {
        // Short-duration toast shown from this activity's context.
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
