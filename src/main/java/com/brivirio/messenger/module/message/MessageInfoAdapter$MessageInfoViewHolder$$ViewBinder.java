/*
 * Looks up the seven status views every message-info row needs and stores them, cast to their
 * declared types, in the holder's fields. These are the sent, seen and attachment-opened icon and
 * text pairs, plus the container that wraps the attachment row. The member-row binder extends this
 * class and calls bind and unbind here before handling its own three fields, so both row layouts
 * must contain all seven ids. Unbind nulls the same seven fields so the holder no longer keeps
 * views alive.
 */
package com.brivirio.messenger.module.message;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MessageInfoAdapter$MessageInfoViewHolder$$ViewBinder<T extends MessageInfoAdapter.MessageInfoViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each id is required, and a missing view stops binding with a message naming the field. The
   * cast checks that the found view has the declared type, such as ImageView or ViewGroup.
   */
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sentStatusImageView, "field 'sentStatusImageView'");
    target.sentStatusImageView = (ImageView) finder.castView(view, R.id.sentStatusImageView, "field 'sentStatusImageView'");
    view = finder.findRequiredView(source, R.id.sentStatusTextView, "field 'sentStatusTextView'");
    target.sentStatusTextView = (TextView) finder.castView(view, R.id.sentStatusTextView, "field 'sentStatusTextView'");
    view = finder.findRequiredView(source, R.id.seenStatusImageView, "field 'seenStatusImageView'");
    target.seenStatusImageView = (ImageView) finder.castView(view, R.id.seenStatusImageView, "field 'seenStatusImageView'");
    view = finder.findRequiredView(source, R.id.seenStatusTextView, "field 'seenStatusTextView'");
    target.seenStatusTextView = (TextView) finder.castView(view, R.id.seenStatusTextView, "field 'seenStatusTextView'");
    view = finder.findRequiredView(source, R.id.attachmentOpenedStatusImageView, "field 'attachmentOpenedStatusImageView'");
    target.attachmentOpenedStatusImageView = (ImageView) finder.castView(view, R.id.attachmentOpenedStatusImageView, "field 'attachmentOpenedStatusImageView'");
    view = finder.findRequiredView(source, R.id.attachmentOpenedStatusTextView, "field 'attachmentOpenedStatusTextView'");
    target.attachmentOpenedStatusTextView = (TextView) finder.castView(view, R.id.attachmentOpenedStatusTextView, "field 'attachmentOpenedStatusTextView'");
    // The adapter shows or hides this container per row, so the attachment icon and text are found
    // even when they are never displayed.
    view = finder.findRequiredView(source, R.id.attachmentOpenedContainer, "field 'attachmentOpenedContainer'");
    target.attachmentOpenedContainer = (ViewGroup) finder.castView(view, R.id.attachmentOpenedContainer, "field 'attachmentOpenedContainer'");
  }

  /**
   * Only clears the references and does not touch the views themselves.
   */
  @Override public void unbind(T target) {
    target.sentStatusImageView = null;
    target.sentStatusTextView = null;
    target.seenStatusImageView = null;
    target.seenStatusTextView = null;
    target.attachmentOpenedStatusImageView = null;
    target.attachmentOpenedStatusTextView = null;
    target.attachmentOpenedContainer = null;
  }
}
