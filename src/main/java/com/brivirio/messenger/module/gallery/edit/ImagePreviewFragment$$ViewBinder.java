/*
 * Wires ImagePreviewFragment's view fields to their layout views. bind looks up each required id
 * in the source, casts it into the matching field, and routes clicks on the keyboard switch to
 * keyboardSwitch through a debouncing listener. unbind clears the same six fields, so the fragment
 * keeps no view references afterwards.
 */
package com.brivirio.messenger.module.gallery.edit;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class ImagePreviewFragment$$ViewBinder<T extends ImagePreviewFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is not in the layout, and the message names the field
    // that needed it.
    view = finder.findRequiredView(source, R.id.preview, "field 'mPreview'");
    target.mPreview = finder.castView(view, R.id.preview, "field 'mPreview'");
    view = finder.findRequiredView(source, R.id.description, "field 'mDescriptionView'");
    target.mDescriptionView = finder.castView(view, R.id.description, "field 'mDescriptionView'");
    view = finder.findRequiredView(source, R.id.layout_bubble_members, "field 'mBubbleMembers'");
    target.mBubbleMembers = finder.castView(view, R.id.layout_bubble_members, "field 'mBubbleMembers'");
    view = finder.findRequiredView(source, R.id.keyboardSwitch, "field 'mKeyBoardSwitch' and method 'keyboardSwitch'");
    target.mKeyBoardSwitch = finder.castView(view, R.id.keyboardSwitch, "field 'mKeyBoardSwitch'");
    // DebouncingOnClickListener filters out repeated clicks that arrive together, so one tap calls
    // keyboardSwitch once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.keyboardSwitch();
        }
      });
    view = finder.findRequiredView(source, R.id.free_draw_view, "field 'mFreeDrawView'");
    target.mFreeDrawView = finder.castView(view, R.id.free_draw_view, "field 'mFreeDrawView'");
    view = finder.findRequiredView(source, R.id.contentContainer, "field 'mContentContainer'");
    target.mContentContainer = finder.castView(view, R.id.contentContainer, "field 'mContentContainer'");
  }

  @Override public void unbind(T target) {
    target.mPreview = null;
    target.mDescriptionView = null;
    target.mBubbleMembers = null;
    target.mKeyBoardSwitch = null;
    target.mFreeDrawView = null;
    target.mContentContainer = null;
  }
}
