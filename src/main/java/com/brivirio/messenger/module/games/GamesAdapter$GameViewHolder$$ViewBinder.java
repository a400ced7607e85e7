/*
 * Fills a game cell holder's thumbnail and title fields from its item view, and sets both back to
 * null on unbind.
 */
package com.brivirio.messenger.module.games;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioImageView;

public class GamesAdapter$GameViewHolder$$ViewBinder<T extends GamesAdapter.GameViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails if the layout lacks this id, and castView fails if the view is of
    // another type; the quoted field name appears in that error.
    target.thumb = (BrivirioImageView) finder.castView((View) finder.findRequiredView(source, R.id.thumb, "field 'thumb'"), R.id.thumb, "field 'thumb'");
    target.title = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'");
  }

  @Override public void unbind(T target) {
    target.thumb = null;
    target.title = null;
  }
}
