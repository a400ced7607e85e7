/*
 * ButterKnife binder for MessageHolder. After the ChatViewHolder binder runs, it sets the optional
 * message-time and retry views, and it nulls both on unbind.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MessageHolder$$ViewBinder<T extends MessageHolder> extends ChatViewHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);
        target.mMessageTimeView = finder.castView(finder.findOptionalView(source, R.id.messageTime, null), R.id.messageTime, "field 'mMessageTimeView'");
        // retryView is a plain View, so no castView step is needed; a missing id leaves it null.
        target.retryView = finder.findOptionalView(source, R.id.retryView, null);
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);
        target.mMessageTimeView = null;
        target.retryView = null;
    }
}
