/*
 * Binds the optional system message text view after the chat holder binder's fields, and clears it
 * on unbind.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class SystemMessageHolder$$ViewBinder<T extends SystemMessageHolder> extends ChatViewHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);

        View view;
        // This is an optional lookup, so a layout without the id leaves the field null instead of
        // failing the bind.
        view = finder.findOptionalView(source, R.id.systemMessageText, null);
        target.systemMessageTextView = (TextView) finder.castView(view, R.id.systemMessageText, "field 'systemMessageTextView'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

        target.systemMessageTextView = null;
    }
}
