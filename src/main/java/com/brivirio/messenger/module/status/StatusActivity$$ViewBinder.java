/*
 * Binds StatusActivity's views: the status input, the emoji keyboard switch and the status list
 * are found in the source by id, cast and stored in the activity's fields. The switch also gets a
 * debouncing click listener that calls onSwitchKeyboardClick. unbind clears the same three fields
 * so the activity keeps no view references. If a required view is missing, the lookup fails with a
 * message naming the field.
 */
package com.brivirio.messenger.module.status;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

// Generated code from Butter Knife. Do not modify!
public class StatusActivity$$ViewBinder<T extends com.brivirio.messenger.module.status.StatusActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.statusTextInput, "field 'mStatusInput'");
    target.mStatusInput = finder.castView(view, R.id.statusTextInput, "field 'mStatusInput'");
    view = finder.findRequiredView(source, R.id.statusKeyboardSwitch, "field 'mEmojiconButton' and method 'onSwitchKeyboardClick'");
    target.mEmojiconButton = finder.castView(view, R.id.statusKeyboardSwitch, "field 'mEmojiconButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View clickedView) {
          target.onSwitchKeyboardClick();
        }
      });
    view = finder.findRequiredView(source, R.id.statusList, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.statusList, "field 'mRecyclerView'");
  }

  @Override
  public void unbind(T target) {
    target.mStatusInput = null;
    target.mEmojiconButton = null;
    target.mRecyclerView = null;
  }
}
