/*
 * Shows one bubble as a toggle: a round badge in the bubble's colour, then its name. The whole row
 * flips a checked state, and a change shows as full or half opacity. The badge has its own click
 * listener, so a tap on it goes to the listener as a badge tap and does not toggle the row. Call
 * setBubble before the view is shown; until then the badge and name are blank.
 */
package com.brivirio.messenger.module.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.utils.BubbleUtils;

import java.util.Locale;

/**
 * One satellite (theme) bubble in a row of toggles: a round badge in the bubble's colour with the
 * first letter of its name, then the name. A tap on the view toggles it; a tap on the badge is
 * reported separately. Views are built in code.
 */
public class ThemeView extends LinearLayout implements Checkable {

    private final TextView mAvatarView;
    private final TextView mNameView;
    private Bubble mBubble;
    private boolean mChecked;
    /**
     * Receives both check changes and badge taps; it may stay null, and every call site checks for
     * that.
     */
    private OnSatelliteCheckedChangeListener mListener;

    public ThemeView(Context context) {
        this(context, null);
    }

    public ThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        // With density 2 the padding is 8 px on three sides, and 16 px on the right to leave room
        // after the name.
        int padding = (int) (4 * density);
        setPadding(padding, padding, padding * 2, padding);

        // A square of 32 dp, so the oval background drawn in setBubble comes out as a circle.
        int avatarSize = (int) (32 * density);
        mAvatarView = new TextView(context);
        mAvatarView.setGravity(Gravity.CENTER);
        mAvatarView.setTextColor(Color.WHITE);
        addView(mAvatarView, new LayoutParams(avatarSize, avatarSize));

        mNameView = new TextView(context);
        mNameView.setSingleLine(true);
        mNameView.setEllipsize(TextUtils.TruncateAt.END);
        mNameView.setPadding(padding * 2, 0, 0, 0);
        addView(mNameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // A click listener also makes the row clickable, so a tap anywhere outside the badge
        // toggles it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        mAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSatelliteAvatarClick(ThemeView.this, mBubble);
                }
            }
        });
        // Starts at the unchecked look; setChecked(false) returns early while mChecked is already
        // false, so it would never set this.
        setAlpha(0.5f);
    }

    public void setBubble(Bubble bubble) {
        mBubble = bubble;
        // A null bubble clears the name and leaves an empty grey badge.
        String name = bubble != null ? bubble.getName() : null;
        mNameView.setText(name);
        // Only the first character is taken and upper-cased in the device locale, e.g. "news"
        // gives "N"; a null or empty name leaves the badge blank.
        mAvatarView.setText(TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault()));
        // A fresh drawable on each call, so a new colour does not touch any drawable that was set
        // before.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(bubble != null ? BubbleUtils.getBubbleColor(getContext(), bubble) : Color.GRAY);
        mAvatarView.setBackground(circle);
    }

    public Bubble getBubble() {
        return mBubble;
    }

    public void setOnSatelliteCheckedChangeListener(OnSatelliteCheckedChangeListener listener) {
        mListener = listener;
    }

    /**
     * Changes the state and tells the listener, if the state really changes.
     */
    @Override
    public void setChecked(boolean checked) {
        // Without this guard, setting the same state again would still notify the listener.
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        // Selection also passes down to the badge and name, so state-based colours on them follow
        // the check.
        setSelected(checked);
        setAlpha(checked ? 1f : 0.5f);
        if (mListener != null) {
            mListener.onSatelliteCheckedChange(this, checked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
