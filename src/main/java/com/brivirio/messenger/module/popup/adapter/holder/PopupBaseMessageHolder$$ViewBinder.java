/*
 * Binds the message-bubble views of PopupBaseMessageHolder with ButterKnife, after the parent
 * binder has bound the reply views. messageArea is a required lookup, so a layout without it fails
 * binding. The other five views are optional, and each field is left null when the layout lacks
 * that id. unbind calls the parent first and then nulls the same six fields, so the holder drops
 * its view references.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;

public class PopupBaseMessageHolder$$ViewBinder<T extends PopupBaseMessageHolder> extends PopupChatViewHolder$$ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);

        View view;
        // A required lookup fails binding with this field description when the id is absent from
        // the row layout.
        view = finder.findRequiredView(source, R.id.messageArea, "field 'mMessageArea'");
        target.mMessageArea = view;
        view = finder.findOptionalView(source, R.id.msgAreaContainer, null);
        // castView on a null optional view leaves the field null instead of failing.
        target.mMsgAreaContainer = (LinearLayout) finder.castView(view, R.id.msgAreaContainer, "field 'mMsgAreaContainer'");
        view = finder.findOptionalView(source, R.id.messageText, null);
        target.mMessageTextView = (BriviRioEmojTextView) finder.castView(view, R.id.messageText, "field 'mMessageTextView'");
        view = finder.findOptionalView(source, R.id.messageAttachmentView, null);
        target.mMessageAttachmentView = (ViewGroup) finder.castView(view, R.id.messageAttachmentView, "field 'mMessageAttachmentView'");
        view = finder.findOptionalView(source, R.id.messageTag, null);
        target.mMessageTagView = (TextView) finder.castView(view, R.id.messageTag, "field 'mMessageTagView'");
        view = finder.findOptionalView(source, R.id.bottomLayout, null);
        target.mBottomLayout = view;
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.mMessageArea = null;
        target.mMsgAreaContainer = null;
        target.mMessageTextView = null;
        target.mMessageAttachmentView = null;
        target.mMessageTagView = null;
        target.mBottomLayout = null;
    }
}
