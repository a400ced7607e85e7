/*
 * Binds a gift sticker row's text and image views after the chat holder binder's fields, and nulls
 * both on unbind.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class StickerGiftViewHolder$$ViewBinder<T extends StickerGiftViewHolder> extends ChatViewHolder$$ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        super.bind(finder, target, source);

        View view;
        // Both lookups are required. A layout missing either id fails binding with an error that
        // names the field, so these fields are never left null by a successful bind.
        view = finder.findRequiredView(source, R.id.text, "field 'text'");
        target.text = (TextView) finder.castView(view, R.id.text, "field 'text'");
        view = finder.findRequiredView(source, R.id.image, "field 'image'");
        target.image = (ImageView) finder.castView(view, R.id.image, "field 'image'");
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

        target.text = null;
        target.image = null;
    }
}
