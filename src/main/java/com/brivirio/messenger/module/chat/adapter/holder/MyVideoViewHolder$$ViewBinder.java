/*
 * Adds an optional length text view to the media binding. The media binder runs first, so the
 * image, progress and info views are already set.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MyVideoViewHolder$$ViewBinder<T extends MyVideoViewHolder> extends MyMediaViewHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);

        View view;
        // A layout without this id leaves attachmentLength null instead of failing.
        view = finder.findOptionalView(source, R.id.attachmentLength, null);
        target.attachmentLength = (TextView) finder.castView(view, R.id.attachmentLength, "field 'attachmentLength'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

        target.attachmentLength = null;
    }
}
