/*
 * Emoji and sticker keyboard shown in a PopupWindow sized to the soft keyboard. A global-layout
 * listener on the root view compares the root height with the visible frame to detect whether the
 * keyboard is open and how tall it is. It then resizes the popup and calls the open and close
 * listeners only on changes of state. toggle either shows the popup over an open keyboard, or asks
 * for the keyboard and sets a pending flag that the next open layout uses to show the popup.
 * Clicks are wrapped so that recents are recorded before the builder's listeners run, and dismiss
 * writes the recents out.
 */
package com.vanniktech.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brivirio.messenger.common.db.Sticker;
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
import com.vanniktech.emoji.recent.IRecentSticker;
import com.vanniktech.emoji.recent.RecentEmoji;
import com.vanniktech.emoji.recent.RecentEmojiManager;
import com.vanniktech.emoji.recent.RecentStickerManager;

/**
 * The emoji and sticker keyboard: a popup window laid exactly over the soft keyboard. It watches
 * the root view's layout to learn when the soft keyboard opens or closes and how tall it is;
 * initGlobalLayoutListener must be called once to start that. Picked emojis and stickers go to the
 * recent stores before the listeners hear of them.
 */
public final class EmojiPopup {

    /**
     * A visible-frame shrink of more than this many dp counts as an open soft keyboard.
     */
    private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

    private final View rootView;
    private final AppCompatActivity context;
    private final RecentEmoji recentEmoji;
    /**
     * Records picked stickers; persist writes them out, as recentEmoji does for emojis.
     */
    private final IRecentSticker recentSticker;
    private final PopupWindow popupWindow;

    @Nullable private final OnEmojiPopupShownListener onEmojiPopupShownListener;
    @Nullable private final OnSoftKeyboardCloseListener onSoftKeyboardCloseListener;
    @Nullable private final OnSoftKeyboardOpenListener onSoftKeyboardOpenListener;

    /**
     * Set when toggle asked for the keyboard. The next layout that finds the keyboard open shows
     * the popup, and dismiss clears the flag.
     */
    private boolean isPendingOpen;
    /**
     * The last state found by onRootLayout; the open and close listeners fire only when it
     * changes.
     */
    private boolean isKeyboardOpen;

    /**
     * Kept in a field so that initGlobalLayoutListener can remove this same instance before adding
     * it again.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            onRootLayout();
        }
    };

    private EmojiPopup(@NonNull final Builder builder, @NonNull final AppCompatActivity context, final boolean needStickers) {
        this.context = context;
        this.rootView = builder.rootView;
        this.onEmojiPopupShownListener = builder.onEmojiPopupShownListener;
        this.onSoftKeyboardCloseListener = builder.onSoftKeyboardCloseListener;
        this.onSoftKeyboardOpenListener = builder.onSoftKeyboardOpenListener;
        this.recentEmoji = new RecentEmojiManager(context);
        this.recentSticker = new RecentStickerManager(context);

        // Taken from the builder once, so changing the builder after build doesn't reach this
        // popup.
        final OnEmojiClickedListener userEmojiListener = builder.onEmojiClickedListener;
        final OnEmojiClickedListener emojiListener = new OnEmojiClickedListener() {
            @Override
            public void onEmojiClicked(final Emoji emoji) {
                recentEmoji.addEmoji(emoji);
                if (userEmojiListener != null) {
                    userEmojiListener.onEmojiClicked(emoji);
                }
            }
        };
        final OnStickerClickedListener userStickerListener = builder.onStickerClickedListener;
        final OnStickerClickedListener stickerListener = new OnStickerClickedListener() {
            @Override
            public void onStickerClicked(final Sticker sticker) {
                recentSticker.addSticker(sticker);
                if (userStickerListener != null) {
                    userStickerListener.onStickerClicked(sticker);
                }
            }
        };

        // The emoji page gets its own EmojiColorManager, which supplies the skin-colour variants
        // the grid cells show.
        final TabEmojiView emojiView = new TabEmojiView(context, emojiListener, stickerListener, null,
                builder.onEmojiconPreview, builder.onStickerPlusClickedListener, recentEmoji, recentSticker,
                needStickers, new EmojiColorManager(context));
        emojiView.setOnEmojiBackspaceClickListener(builder.onEmojiBackspaceClickListener);

        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(emojiView);
        // Lets the popup sit over the soft keyboard's area without the keyboard pushing or
        // resizing it.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Not focusable, so focus and the soft keyboard stay with the text field while the popup
        // is showing.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        final OnEmojiPopupDismissListener dismissListener = builder.onEmojiPopupDismissListener;
        // The dismiss listener is called for any dismissal of the window, including ones not made
        // through dismiss().
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onEmojiPopupDismiss();
                }
            }
        });
    }

    /**
     * Starts following the soft keyboard through the root view's layout changes.
     */
    public void initGlobalLayoutListener() {
        final ViewTreeObserver observer = rootView.getViewTreeObserver();
        // Removing first means repeated calls leave exactly one registration.
        observer.removeOnGlobalLayoutListener(onGlobalLayoutListener);
        observer.addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    private void onRootLayout() {
        final Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        // The keyboard height is what the visible frame loses at the bottom, minus the navigation
        // bar, which the frame leaves out even with no keyboard. For example, a root height of
        // 2000, a visible bottom of 1100 and an inset of 100 give 800; with no keyboard, a visible
        // bottom of 1900 gives 0.
        final int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom - bottomSystemInset();
        final float density = context.getResources().getDisplayMetrics().density;

        // The threshold is converted to pixels. At density 2.75 it is 275 px, so the 800 px above
        // counts as open and a 0 counts as closed.
        if (keyboardHeight > MIN_KEYBOARD_HEIGHT_DP * density) {
            // The size is set even while the popup is hidden, so that a later show already covers
            // the keyboard exactly.
            popupWindow.setHeight(keyboardHeight);
            popupWindow.setWidth(visible.right - visible.left);
            if (popupWindow.isShowing()) {
                // A popup that is already showing is resized in place, for example after rotation
                // or when the keyboard's height changes.
                popupWindow.update(visible.right - visible.left, keyboardHeight);
            }
            // Called only on the closed-to-open change; later layouts while the keyboard stays
            // open only resize the popup.
            if (!isKeyboardOpen && onSoftKeyboardOpenListener != null) {
                onSoftKeyboardOpenListener.onKeyboardOpen(keyboardHeight);
            }
            isKeyboardOpen = true;
            // A show requested through toggle waits until the keyboard height is known, then
            // happens here once.
            if (isPendingOpen) {
                showAtBottom();
                isPendingOpen = false;
            }
        } else if (isKeyboardOpen) {
            // Closing the keyboard only updates the state and calls the listener; the popup isn't
            // dismissed here.
            isKeyboardOpen = false;
            if (onSoftKeyboardCloseListener != null) {
                onSoftKeyboardCloseListener.onKeyboardClose();
            }
        }
    }

    /**
     * The navigation bar height at the bottom of the window, which the visible frame also leaves
     * out when no keyboard is shown.
     */
    private int bottomSystemInset() {
        // getRootWindowInsets exists from API 23. On older versions the inset is taken as 0, so
        // the computed keyboard height there includes any navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final WindowInsets insets = rootView.getRootWindowInsets();
            if (insets != null) {
                return insets.getStableInsetBottom();
            }
        }
        return 0;
    }

    /**
     * Shows the popup over the open soft keyboard, or opens the keyboard for editText and shows
     * the popup once it is up; hides the popup when it is showing.
     */
    public void toggle(@NonNull final EditText editText) {
        // Showing takes priority, so a second toggle always hides the popup.
        if (popupWindow.isShowing()) {
            dismiss();
        } else if (isKeyboardOpen) {
            showAtBottom();
        } else {
            // showSoftInput only acts on a focused view, so the field is made focusable and
            // focused first.
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            // Set before asking for the keyboard, so that the layout that follows the keyboard
            // opening finds it.
            isPendingOpen = true;
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    private void showAtBottom() {
        // Guards against showing twice, and against showing a window for a finishing activity,
        // which can fail with a bad window token.
        if (popupWindow.isShowing() || context.isFinishing()) {
            return;
        }
        // Gravity.BOTTOM with zero offsets puts the popup at the bottom of the window, where the
        // keyboard is.
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        if (onEmojiPopupShownListener != null) {
            onEmojiPopupShownListener.onEmojiPopupShown();
        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Hides the popup and stores the recent emojis and stickers.
     */
    public void dismiss() {
        // Cleared so that a keyboard opening later doesn't show the popup from a toggle that came
        // before.
        isPendingOpen = false;
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Runs even when the popup wasn't showing, so every dismiss writes the recents out.
        persistRecent();
    }

    public boolean isKeyboardOpen() {
        return isKeyboardOpen;
    }

    /**
     * Writes both recent stores out.
     */
    public void persistRecent() {
        recentEmoji.persist();
        recentSticker.persist();
    }

    public static final class Builder {
        @NonNull private final View rootView;
        @Nullable private OnEmojiPopupShownListener onEmojiPopupShownListener;
        @Nullable private OnSoftKeyboardCloseListener onSoftKeyboardCloseListener;
        @Nullable private OnSoftKeyboardOpenListener onSoftKeyboardOpenListener;
        @Nullable private OnEmojiBackspaceClickListener onEmojiBackspaceClickListener;
        @Nullable private OnEmojiClickedListener onEmojiClickedListener;
        @Nullable private OnEmojiPopupDismissListener onEmojiPopupDismissListener;
        @Nullable private OnEmojiconPreview onEmojiconPreview;
        @Nullable private OnStickerPlusClickedListener onStickerPlusClickedListener;
        @Nullable private OnStickerClickedListener onStickerClickedListener;

        private Builder(@NonNull final View rootView) {
            // Fails at once with the given message instead of later, when the layout listener uses
            // the view.
            this.rootView = Utils.checkNotNull(rootView, "The root View can't be null");
        }

        /**
         * @param rootView the root view of the activity the popup is shown in
         */
        public static Builder fromRootView(@NonNull final View rootView) {
            return new Builder(rootView);
        }

        public Builder setOnSoftKeyboardCloseListener(@Nullable final OnSoftKeyboardCloseListener listener) {
            onSoftKeyboardCloseListener = listener;
            return this;
        }

        public Builder setOnEmojiClickedListener(@Nullable final OnEmojiClickedListener listener) {
            onEmojiClickedListener = listener;
            return this;
        }

        public Builder setOnSoftKeyboardOpenListener(@Nullable final OnSoftKeyboardOpenListener listener) {
            onSoftKeyboardOpenListener = listener;
            return this;
        }

        public Builder setOnEmojiPopupShownListener(@Nullable final OnEmojiPopupShownListener listener) {
            onEmojiPopupShownListener = listener;
            return this;
        }

        public Builder setOnEmojiPopupDismissListener(@Nullable final OnEmojiPopupDismissListener listener) {
            onEmojiPopupDismissListener = listener;
            return this;
        }

        public Builder setOnEmojiBackspaceClickListener(@Nullable final OnEmojiBackspaceClickListener listener) {
            onEmojiBackspaceClickListener = listener;
            return this;
        }

        public Builder setOnEmojiconPreview(@Nullable final OnEmojiconPreview listener) {
            onEmojiconPreview = listener;
            return this;
        }

        public Builder setOnStickerPlusClickedListener(@Nullable final OnStickerPlusClickedListener listener) {
            onStickerPlusClickedListener = listener;
            return this;
        }

        public Builder setOnStickerClickedListener(@Nullable final OnStickerClickedListener listener) {
            onStickerClickedListener = listener;
            return this;
        }

        /**
         * @param needStickers whether the sticker page is shown beside the emoji page
         */
        public EmojiPopup build(@NonNull final AppCompatActivity activity, final boolean needStickers) {
            // Fails early with IllegalStateException when EmojiManager.install hasn't run, before
            // any views are built.
            EmojiManager.getInstance().verifyInstalled();
            Utils.checkNotNull(activity, "activity == null");
            return new EmojiPopup(this, activity, needStickers);
        }
    }
}
