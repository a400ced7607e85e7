/*
 * Binds a location message's text view and image view from the item layout, and clears both on
 * unbind. The parent binder runs first, so the shared status fields are set before these.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyLocationViewHolder$$ViewBinder<T extends MyLocationViewHolder> extends MyMessageViewHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);

        View view;
        // Both lookups are required. If the layout lacks either id, binding fails here with an
        // error naming the field, rather than leaving it null.
        view = finder.findRequiredView(source, R.id.attachmentInfoString, "field 'locationTextView'");
        target.locationTextView = (TextView) finder.castView(view, R.id.attachmentInfoString, "field 'locationTextView'");
        view = finder.findRequiredView(source, R.id.imageView, "field 'imageView'");
        target.imageView = (SimpleDraweeView) finder.castView(view, R.id.imageView, "field 'imageView'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

        // The parent's fields are released first, then this level's two views.
        target.locationTextView = null;
        target.imageView = null;
    }
}
