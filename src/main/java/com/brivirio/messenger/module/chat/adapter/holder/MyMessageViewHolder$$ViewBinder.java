/*
 * Binds the optional message status and broadcast icons shared by outgoing message holders, after
 * the base binder's fields. It nulls them on unbind. The media and location binders extend it.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MyMessageViewHolder$$ViewBinder<T extends MyMessageViewHolder> extends BaseMessageHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);

        View view;
        // These are optional lookups, so a layout without these ids yields null fields rather than
        // a binding failure.
        view = finder.findOptionalView(source, R.id.messageStatus, null);
        target.mMessageStatusView = (ImageView) finder.castView(view, R.id.messageStatus, "field 'mMessageStatusView'");
        view = finder.findOptionalView(source, R.id.broadcastIcon, null);
        target.mBroadcastIcon = (ImageView) finder.castView(view, R.id.broadcastIcon, "field 'mBroadcastIcon'");
    }

    @Override
    public void unbind(T target) {
        // Parent fields are released first, then this level's, in the same order as bind.
        super.unbind(target);

        target.mMessageStatusView = null;
        target.mBroadcastIcon = null;
    }
}
