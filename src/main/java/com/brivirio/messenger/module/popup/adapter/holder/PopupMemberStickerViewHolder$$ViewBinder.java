/*
 * Binds the optional sticker image for sticker rows after the message-bubble views, leaving it
 * null when the layout lacks it. unbind clears it after the parent binder has nulled its own
 * fields.
 */
package com.brivirio.messenger.module.popup.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class PopupMemberStickerViewHolder$$ViewBinder<T extends PopupMemberStickerViewHolder> extends PopupBaseMessageHolder$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findOptionalView(source, R.id.sticker, null);
    target.stickerView = (ImageView) finder.castView(view, R.id.sticker, "field 'stickerView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.stickerView = null;
  }
}
