package com.brivirio.messenger.module.tag;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

/**
 * Finds the tagItem and messageCount views inside a tag row, casts both to TextView and assigns
 * them to mTagText and mMessageCountView; unbind nulls both. Both lookups are required, so any row
 * layout passed to TagAdapter must contain both ids.
 */
public class TagAdapter$TagHolder$$ViewBinder<T extends TagAdapter.TagHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.tagItem, "field 'mTagText'");
        target.mTagText = (TextView) finder.castView(view, R.id.tagItem, "field 'mTagText'");
        view = finder.findRequiredView(source, R.id.messageCount, "field 'mMessageCountView'");
        target.mMessageCountView = (TextView) finder.castView(view, R.id.messageCount, "field 'mMessageCountView'");
    }

    @Override public void unbind(T target) {
        target.mTagText = null;
        target.mMessageCountView = null;
    }
}
