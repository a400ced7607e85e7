/*
 * Animates a view's width, and optionally its left margin, by writing the layout params on each
 * frame and requesting layout. With decent set, both values move from start to target. Otherwise
 * the target is treated as an amount added to the start. Margins change only for
 * LinearLayout.LayoutParams.
 */
package com.brivirio.messenger.module.chat;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ResizeAnimation extends Animation {

	View view;
	final int targetWidth;
	int startWidth;
	private boolean decent;
	private boolean needMarginLeft;
	private int targetLeftMargin;
	private int startLeftMargin;

	public ResizeAnimation(View v, int targetWidth, int startWidth, boolean decent, boolean needMarginLeft,
	                       int targetLeftMargin, int startLeftMargin) {
		this.view = v;
		this.targetWidth = targetWidth;
		this.startWidth = startWidth;
		this.decent = decent;
		this.needMarginLeft = needMarginLeft;
		this.targetLeftMargin = targetLeftMargin;
		this.startLeftMargin = startLeftMargin;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		int newLeftMargin;
		int newWidth;

		// Example with start 100 and target 40: with decent set, the width is 70 at t=0.5 and 40
		// at the end; without it, the width is 120 and then 140. The int cast truncates fractions,
		// and the margin follows the same rule.
		if (decent) {
			newWidth = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
		} else {
			newWidth = (int) (startWidth + targetWidth * interpolatedTime);
		}

		view.getLayoutParams().width = newWidth;

		if (needMarginLeft) {
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			if (layoutParams instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;

				if (decent) {
					newLeftMargin = (int) (startLeftMargin + (targetLeftMargin - startLeftMargin) * interpolatedTime);
				} else {
					newLeftMargin = (int) (startLeftMargin + targetLeftMargin * interpolatedTime);
				}


				params.leftMargin = newLeftMargin;
			}
		}

		view.requestLayout();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	public int getTargetWidth() {
		return targetWidth;
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
