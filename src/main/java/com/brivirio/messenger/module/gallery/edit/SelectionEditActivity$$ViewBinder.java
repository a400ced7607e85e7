/*
 * Binds the edit screen's views to the activity's fields and wires up the send button. bind looks
 * up eight views by id in the source, casts each one to its field's type and stores it on the
 * target. It then attaches a debouncing click listener to the send circle that calls
 * onSendButtonClick. unbind nulls the same eight fields so the activity no longer holds those
 * views after teardown; the send circle is never stored, so unbind has nothing to clear for it.
 */
package com.brivirio.messenger.module.gallery.edit;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class SelectionEditActivity$$ViewBinder<T extends SelectionEditActivity> implements ButterKnife.ViewBinder<T> {
	/**
	 * Each lookup is required, so a layout missing any of these ids makes bind throw, and the
	 * quoted description in the message names the field that failed.
	 */
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
		target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
		view = finder.findRequiredView(source, R.id.recyclerView, "field 'mRecyclerView'");
		target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
		view = finder.findRequiredView(source, R.id.filterRecyclerView, "field 'mFilterRecyclerView'");
		target.mFilterRecyclerView = finder.castView(view, R.id.filterRecyclerView, "field 'mFilterRecyclerView'");
		view = finder.findRequiredView(source, R.id.colorSeekBar, "field 'mColorSeekBar'");
		target.mColorSeekBar = finder.castView(view, R.id.colorSeekBar, "field 'mColorSeekBar'");
		view = finder.findRequiredView(source, R.id.image_text_input, "field 'mTextInput'");
		target.mTextInput = finder.castView(view, R.id.image_text_input, "field 'mTextInput'");
		view = finder.findRequiredView(source, R.id.toolbarContainer, "field 'mToolbarContainer'");
		target.mToolbarContainer = finder.castView(view, R.id.toolbarContainer, "field 'mToolbarContainer'");
		view = finder.findRequiredView(source, R.id.sendCircleContainer, "field 'mSendCircleContainer'");
		target.mSendCircleContainer = finder.castView(view, R.id.sendCircleContainer, "field 'mSendCircleContainer'");
		view = finder.findRequiredView(source, R.id.colorSeekBarContainer, "field 'mColorSeekBarContainer'");
		target.mColorSeekBarContainer = finder.castView(view, R.id.colorSeekBarContainer, "field 'mColorSeekBarContainer'");
		// The send circle is looked up only to attach its listener. ButterKnife's debouncing
		// listener collapses rapid repeat taps into one call, so a double tap does not start two
		// sends.
		view = finder.findRequiredView(source, R.id.sendCircle, "method 'onSendButtonClick'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.onSendButtonClick();
			}
		});
	}

	/**
	 * Only the field references are cleared; the click listener stays on the send view, which
	 * still points at the target.
	 */
	@Override public void unbind(T target) {
		target.mViewPager = null;
		target.mRecyclerView = null;
		target.mFilterRecyclerView = null;
		target.mColorSeekBar = null;
		target.mTextInput = null;
		target.mToolbarContainer = null;
		target.mSendCircleContainer = null;
		target.mColorSeekBarContainer = null;
	}
}
