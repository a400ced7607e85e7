/*
 * Fills the four views of an archive row holder by id from the row view: the title, avatar, time
 * and short-name views. bind fails if any of them is missing, and unbind nulls all four.
 * ArchiveViewHolder's constructor starts bind through ButterKnife.bind(this, itemView), so the
 * fields are set before onBindViewHolder uses them.
 */
package com.brivirio.messenger.module.archive;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;

public class ArchiveAdapter$ArchiveViewHolder$$ViewBinder<T extends com.brivirio.messenger.module.archive.ArchiveAdapter.ArchiveViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.bubbleName, "field 'bubbleName'");
    target.bubbleName = (TextView) finder.castView(view, R.id.bubbleName, "field 'bubbleName'");
    view = finder.findRequiredView(source, R.id.bubbleImage, "field 'bubbleImage'");
    // The avatar must be a BrivirioCircleImageView; castView fails if a different view type has
    // that id.
    target.bubbleImage = (BrivirioCircleImageView) finder.castView(view, R.id.bubbleImage, "field 'bubbleImage'");
    view = finder.findRequiredView(source, R.id.bubbleTime, "field 'bubbleTime'");
    target.bubbleTime = (TextView) finder.castView(view, R.id.bubbleTime, "field 'bubbleTime'");
    view = finder.findRequiredView(source, R.id.bubbleShortName, "field 'bubbleShortName'");
    target.bubbleShortName = (TextView) finder.castView(view, R.id.bubbleShortName, "field 'bubbleShortName'");
  }

  @Override public void unbind(T target) {
    target.bubbleName = null;
    target.bubbleImage = null;
    target.bubbleTime = null;
    target.bubbleShortName = null;
  }
}
