/*
 * Adds the player container to the bindings made by the video holder's binder, and clears it on
 * unbind.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MemberContinuousVideoViewHolder$$ViewBinder<T extends MemberContinuousVideoViewHolder> extends MemberVideoViewHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // Required: binding throws if the layout lacks playerContainer, and the cast fails if that
    // view is not a ViewGroup.
    view = finder.findRequiredView(source, R.id.playerContainer, "field 'mPlayerContainer'");
    target.mPlayerContainer = finder.castView(view, R.id.playerContainer, "field 'mPlayerContainer'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mPlayerContainer = null;
  }
}
