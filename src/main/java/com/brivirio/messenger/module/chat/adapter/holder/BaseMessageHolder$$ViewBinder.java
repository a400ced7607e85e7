/*
 * Connects a BaseMessageHolder's public view fields to views in its item layout, after the parent
 * binder has filled the inherited fields, and clears the same fields on unbind. Only the message
 * area is mandatory. The text, attachment, bottom and tag views may be absent from a given layout,
 * and the matching fields are then left null.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class BaseMessageHolder$$ViewBinder<T extends BaseMessageHolder> extends MessageHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // Throws if the layout lacks messageArea, so every layout bound through this holder must
    // include that id.
    view = finder.findRequiredView(source, R.id.messageArea, "field 'mMessageArea'");
    target.mMessageArea = view;
    view = finder.findOptionalView(source, R.id.messageText, null);
    target.mMessageTextView = finder.castView(view, R.id.messageText, "field 'mMessageTextView'");
    view = finder.findOptionalView(source, R.id.messageAttachmentView, null);
    target.mMessageAttachmentView = finder.castView(view, R.id.messageAttachmentView, "field 'mMessageAttachmentView'");
    view = finder.findOptionalView(source, R.id.bottomLayout, null);
    target.mBottomLayout = view;
    view = finder.findOptionalView(source, R.id.tag_container, null);
    target.mTagContainer = finder.castView(view, R.id.tag_container, "field 'mTagContainer'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mMessageArea = null;
    target.mMessageTextView = null;
    target.mMessageAttachmentView = null;
    target.mBottomLayout = null;
    target.mTagContainer = null;

  }
}
