/*
 * Finds the five text views of one poll list row by id in the given source, casts each one and
 * stores it in the holder. Each id must be present. unbind nulls the same five fields again.
 */
package com.brivirio.messenger.module.poll;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class PollViewHolder$$ViewBinder<T extends PollViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.voteName, "field 'voteName'");
    target.voteName = finder.castView(view, R.id.voteName, "field 'voteName'");
    view = finder.findRequiredView(source, R.id.voteChat, "field 'voteChat'");
    target.voteChat = finder.castView(view, R.id.voteChat, "field 'voteChat'");
    view = finder.findRequiredView(source, R.id.voteCounter, "field 'voteCounter'");
    target.voteCounter = finder.castView(view, R.id.voteCounter, "field 'voteCounter'");
    view = finder.findRequiredView(source, R.id.voteDone, "field 'voteDone'");
    target.voteDone = finder.castView(view, R.id.voteDone, "field 'voteDone'");
    // The field name pollInfo differs from its id, additionalPollInfo; the quoted description uses
    // the field name for error messages.
    view = finder.findRequiredView(source, R.id.additionalPollInfo, "field 'pollInfo'");
    target.pollInfo = finder.castView(view, R.id.additionalPollInfo, "field 'pollInfo'");
  }

  /**
   * Clears every field that bind assigned, so the holder keeps no views after unbinding.
   */
  @Override public void unbind(T target) {
    target.voteName = null;
    target.voteChat = null;
    target.voteCounter = null;
    target.voteDone = null;
    target.pollInfo = null;
  }
}
