/*
 * Looks up the five views of one search result row by id and stores them in the row holder's
 * fields, casting all of them except the blackout view, which is kept as a plain View; unbind
 * clears the same fields. The holder's constructor calls ButterKnife.bind, so the fields are
 * filled before any data is bound.
 */
package com.brivirio.messenger.module.search;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MediaSearchAdapter$SearchItemHolder$$ViewBinder<T extends MediaSearchAdapter.SearchItemHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.thumb, "field 'mThumbView'");
    target.mThumbView = finder.castView(view, R.id.thumb, "field 'mThumbView'");
    view = finder.findRequiredView(source, R.id.check, "field 'checkView'");
    target.checkView = finder.castView(view, R.id.check, "field 'checkView'");
    view = finder.findRequiredView(source, R.id.blackout, "field 'blackoutView'");
    target.blackoutView = view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.icon, "field 'iconView'");
    target.iconView = finder.castView(view, R.id.icon, "field 'iconView'");
  }

  @Override
  public void unbind(T target) {
    // Dropping the references lets the row's views be released along with the holder.
    target.mThumbView = null;
    target.checkView = null;
    target.blackoutView = null;
    target.title = null;
    target.iconView = null;
  }
}
