/*
 * Fills a search message row holder. bind finds the sender name, message text and message date
 * views by id in the source, then casts each one to its field type and assigns it. The quoted
 * field names describe the field if a required view is absent. unbind sets all three fields back
 * to null, leaving the holder without view references.
 */
package com.brivirio.messenger.module.main.search;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class HomeSearchAdapter$SearchResultMessageHolder$$ViewBinder<T extends HomeSearchAdapter.SearchResultMessageHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.senderName, "field 'senderNameView'");
    target.senderNameView = finder.castView(view, R.id.senderName, "field 'senderNameView'");
    view = finder.findRequiredView(source, R.id.messageText, "field 'messageTextView'");
    target.messageTextView = finder.castView(view, R.id.messageText, "field 'messageTextView'");
    view = finder.findRequiredView(source, R.id.messageDate, "field 'messageDateView'");
    target.messageDateView = finder.castView(view, R.id.messageDate, "field 'messageDateView'");
  }

  @Override public void unbind(T target) {
    target.senderNameView = null;
    target.messageTextView = null;
    target.messageDateView = null;
  }
}
