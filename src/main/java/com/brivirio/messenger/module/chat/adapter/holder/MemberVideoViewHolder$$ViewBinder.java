/*
 * ButterKnife binder that adds the optional attachmentLength text view to whatever the
 * MemberMediaViewHolder binder sets, and nulls it after the parent unbind.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class MemberVideoViewHolder$$ViewBinder<T extends MemberVideoViewHolder> extends MemberMediaViewHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);
        // Optional lookup: a layout without this id leaves the field null.
        target.attachmentLength = finder.castView(finder.findOptionalView(source, R.id.attachmentLength, null), R.id.attachmentLength, "field 'attachmentLength'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);
        target.attachmentLength = null;
    }
}
