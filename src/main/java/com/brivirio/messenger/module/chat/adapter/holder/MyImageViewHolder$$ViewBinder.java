/*
 * ButterKnife binder that adds two required views, the attachmentGif text view and the background
 * overlay, on top of what the MyMediaViewHolder binder sets, and nulls them after the parent
 * unbind.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MyImageViewHolder$$ViewBinder<T extends MyImageViewHolder> extends MyMediaViewHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);
        // A missing id here makes bind throw instead of leaving the field null.
        target.attachmentGif = finder.castView(finder.findRequiredView(source, R.id.attachmentGif, "field 'attachmentGif'"), R.id.attachmentGif, "field 'attachmentGif'");
        target.mBgOverlayContainer = finder.findRequiredView(source, R.id.bgOverlayContainer, "field 'mBgOverlayContainer'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);
        target.attachmentGif = null;
        target.mBgOverlayContainer = null;
    }
}
