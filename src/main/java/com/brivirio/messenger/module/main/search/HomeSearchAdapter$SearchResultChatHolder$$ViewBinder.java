/*
 * Fills a search chat row holder. bind finds the avatar image, the name text and the status text
 * views by id in the source, then casts each one to its field type and assigns it. The quoted
 * field names describe the field if a required view is absent. unbind sets all three fields back
 * to null.
 */
package com.brivirio.messenger.module.main.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class HomeSearchAdapter$SearchResultChatHolder$$ViewBinder<T extends HomeSearchAdapter.SearchResultChatHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.statusInfo, "field 'statusInfoView'");
    target.statusInfoView = finder.castView(view, R.id.statusInfo, "field 'statusInfoView'");
  }

  @Override public void unbind(T target) {
    target.avatar = null;
    target.name = null;
    target.statusInfoView = null;
  }
}
