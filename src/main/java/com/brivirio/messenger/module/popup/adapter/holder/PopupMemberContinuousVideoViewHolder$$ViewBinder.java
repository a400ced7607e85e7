/*
 * Binds the player container for continuous-video rows after the parent binder has bound the media
 * views. The lookup is required, so the layout must contain playerContainer. unbind nulls this
 * field after the parent binder clears its own.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class PopupMemberContinuousVideoViewHolder$$ViewBinder<T extends PopupMemberContinuousVideoViewHolder> extends PopupMemberMediaViewHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.playerContainer, "field 'mPlayerContainer'");
    target.mPlayerContainer = (ViewGroup) finder.castView(view, R.id.playerContainer, "field 'mPlayerContainer'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mPlayerContainer = null;
  }
}
