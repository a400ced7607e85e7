/*
 * Fills the inherited views through the parent binder, then the handset view, and clears it on
 * unbind after the parent clears its own fields.
 */
package com.brivirio.messenger.module.contact.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class HandsetBubContactHolder$$ViewBinder<T extends com.brivirio.messenger.module.contact.adapter.HandsetBubContactHolder> extends com.brivirio.messenger.module.contact.adapter.BubContactHolder$$ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);
        // An optional lookup leaves handsetView null when the layout lacks the id, so the adapter
        // checks it before wiring the CALL click.
        target.handsetView = finder.findOptionalView(source, R.id.headset, null);
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);
        target.handsetView = null;
    }
}
