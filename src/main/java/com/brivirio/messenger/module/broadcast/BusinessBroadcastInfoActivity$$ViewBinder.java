/*
 * Binds the two optional views of the business broadcast info screen after the parent binder has
 * handled the inherited ones. bind looks each view up by id and casts it into the target's field,
 * and unbind clears the same fields after the parent's unbind.
 */
package com.brivirio.messenger.module.broadcast;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BusinessBroadcastInfoActivity$$ViewBinder<T extends BusinessBroadcastInfoActivity> extends BaseBroadcastActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findOptionalView yields null instead of failing when the layout lacks the id, which matches
    // the @Nullable fields on the target.
    view = finder.findOptionalView(source, R.id.broadcastName, null);
    target.mBroadcastNameView = finder.castView(view, R.id.broadcastName, "field 'mBroadcastNameView'");
    view = finder.findOptionalView(source, R.id.recyclerView, null);
    target.mRecyclerView = finder.castView(view, R.id.recyclerView, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mBroadcastNameView = null;
    target.mRecyclerView = null;
  }
}
