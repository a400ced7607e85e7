/*
 * Shows one emoji category in an auto-fitting grid whose column width and spacing come from
 * dimension resources. init must run first: it stores the recent-emoji source, copies the
 * category's emojis into list and builds the adapter, which invalidateEmojis later refills from
 * the recent list. While attached, the grid is registered on the default EventBus, and each
 * ReloadEvent rebinds the visible cell holding that emoji. An optional touch listener can take
 * over touch interception.
 */
package com.vanniktech.emoji.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirio.messenger.R;
import com.vanniktech.emoji.EmojiArrayAdapter;
import com.vanniktech.emoji.EmojiColorManager;
import com.vanniktech.emoji.OnEmojiLongClickedListener;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.listeners.OnEmojiClickedListener;
import com.vanniktech.emoji.listeners.OnEmojiconPreview;
import com.vanniktech.emoji.listeners.ReloadEvent;
import com.vanniktech.emoji.recent.RecentEmoji;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmojiGridView extends GridView {

    private static final String TAG = "EmojiGridView";
    private View.OnTouchListener mMyOnTouchListener;
    private OnEmojiconPreview mOnEmojiconPreview;
    protected EmojiArrayAdapter emojiArrayAdapter;
    List<Emoji> list;
    private RecentEmoji mRecentEmoji;

    public EmojiGridView(Context context) {
        super(context);

        int columnWidth = getResources().getDimensionPixelSize(R.dimen.emoji_grid_view_column_width);
        int spacing = getResources().getDimensionPixelSize(R.dimen.emoji_grid_view_spacing);

        setColumnWidth(columnWidth);
        setHorizontalSpacing(spacing);
        setVerticalSpacing(spacing);
        setPadding(spacing, spacing, spacing, spacing);
        setNumColumns(AUTO_FIT);
        // Lets cells scroll through the padding area instead of being clipped at its edge.
        setClipToPadding(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When a listener is set, its result alone decides whether the grid intercepts the touch.
        // init clears it, so the default behaviour applies unless a listener is set again later.
        if (mMyOnTouchListener != null) {
            return mMyOnTouchListener.onTouch(this, ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregister on detach, so reload events reach the grid only while it is
        // attached to a window, and the bus stops referencing it afterwards.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void setMyOnTouchListener(OnTouchListener myOnTouchListener) {
        mMyOnTouchListener = myOnTouchListener;

    }

    /**
     * EventBus calls this on the main thread because of its method name. It does nothing until
     * init has filled list.
     */
    public void onEventMainThread(final ReloadEvent event) {
        if (list == null) {
            return;
        }
        int indexOf = list.indexOf(event.getEmoji());
        int visibleFirstPosition = getFirstVisiblePosition();
        int visibleLastPosition = getLastVisiblePosition();
        // Scans only the visible positions and maps each one to a child index by subtracting the
        // first visible position, e.g. first visible 12 and a match at 15 gives child 3. Passing
        // that child as the convert view makes the adapter rebind it in place. Only the first
        // match is refreshed.
        for (int i = visibleFirstPosition; i <= visibleLastPosition; i++) {
            if (event.getEmoji().equals(getItemAtPosition(i))) {
                final View view = getChildAt(i - visibleFirstPosition);
                getAdapter().getView(i, view, this);
                break;
            }
        }
    }

    public EmojiGridView init(@Nullable final OnEmojiClickedListener onEmojiClickedListener,
                              @Nullable final OnEmojiLongClickedListener onEmojiLongClickedListener,
                              OnEmojiconPreview onEmojiconPreview,
                              @NonNull final EmojiCategory category, EmojiColorManager emojiColorManager, RecentEmoji recentEmoji) {
        mRecentEmoji = recentEmoji;
        mOnEmojiconPreview = onEmojiconPreview;

        // list is a mutable copy of the category's emojis that the reload handler checks before
        // doing anything, while the adapter receives the category array itself.
        list = new ArrayList<>(Arrays.asList(category.getEmojis()));
        emojiArrayAdapter = new EmojiArrayAdapter(getContext(), category.getEmojis(), onEmojiClickedListener, onEmojiLongClickedListener, emojiColorManager);
        // For the recent category, the adapter's contents are replaced at once with the stored
        // recent emojis.
        if (category.isRecent()) {
            invalidateEmojis();
        }
        setAdapter(emojiArrayAdapter);
        setMyOnTouchListener(null);

        return this;
    }

    public void invalidateEmojis() {
        // Requires init to have run, since both the adapter and the recent source are set there.
        emojiArrayAdapter.updateEmojis(mRecentEmoji.getRecentEmojis());
    }

}
