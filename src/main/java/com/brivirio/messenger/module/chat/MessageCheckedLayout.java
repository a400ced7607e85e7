/*
 * Marks a message row as selected by tinting its background with mColor at half opacity, and
 * implements Checkable for that. The colour is read only when the state changes, so setColor has
 * to come before setChecked or toggle for the tint to use it.
 */
package com.brivirio.messenger.module.chat;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class MessageCheckedLayout extends FrameLayout implements Checkable {

	public static final int ALPHA_VALUE = 128;
	private boolean mIsChecked;
	private ColorDrawable mBackgroundDrawable;
	private int mColor = 0;

	public MessageCheckedLayout(Context context) {
		super(context);
	}

	public MessageCheckedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageCheckedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MessageCheckedLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setColor(int color) {
		this.mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	@Override
	public void setChecked(boolean b) {
		mIsChecked = b;
		// Colour 0 is fully transparent, so an unchecked row shows no tint. Alpha 128 of 255 then
		// roughly halves the opacity of an opaque checked colour.
		setBackgroundColor(b ? mColor : 0);
		getBackground().setAlpha(ALPHA_VALUE);
	}

	@Override
	public boolean isChecked() {
		return mIsChecked;
	}

	@Override
	public void toggle() {
		mIsChecked = !mIsChecked;
		setBackgroundColor(mIsChecked ? mColor : 0);
		getBackground().setAlpha(ALPHA_VALUE);
	}

}
